/*
 * Checks that LruBitmapCache, sized in bytes, holds two bitmaps and evicts the least recently used
 * one. It also checks that a null key is refused with NullPointerException.
 */
package cn.jpush.im.android.helpers.cache.memory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LruBitmapCacheTest {

	@Test
	public void keepsBitmapsUpToItsSizeEvictingTheLeastRecentlyUsed() {
		Bitmap a = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Bitmap c = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// A 10x10 ARGB_8888 bitmap has 40-byte rows, so the size is 2*40*10 = 800 bytes: room for
		// exactly two of them.
		BitmapCache cache = new LruBitmapCache(2 * a.getRowBytes() * a.getHeight());
		cache.put("a", a);
		cache.put("b", b);
		// Reading a here makes b the least recently used entry, so adding c evicts b instead of a.
		assertSame(a, cache.get("a"));
		cache.put("c", c);
		assertNull(cache.get("b"));
		assertSame(a, cache.get("a"));
		assertNotNull(cache.get("c"));
		try {
			cache.put(null, a);
			fail();
		} catch (NullPointerException expected) {
		}
	}
}
