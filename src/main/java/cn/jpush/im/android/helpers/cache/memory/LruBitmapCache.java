/*
 * Keeps Bitmaps by string key in an access-ordered LinkedHashMap, adds each bitmap's byte size
 * into currentSize, and evicts least recently used entries until the total fits maxSize. put adds
 * the new bitmap's size, subtracts the size of any bitmap it replaces, then calls trimToSize. get
 * also marks the entry as most recently used. The map and currentSize are read and written only
 * while holding the instance's monitor.
 */
package cn.jpush.im.android.helpers.cache.memory;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruBitmapCache implements BitmapCache {

	// 运行时解码的字符串常量
	private static final String[] STRINGS = {
			decode(""), decode(""), decode(""), decode(""), decode("")
	};

	private final LinkedHashMap<String, Bitmap> map;

	/** Size of this cache in bytes. */
	private int currentSize;

	/** Maximum sum of the sizes of the Bitmaps in the cache. */
	private final int maxSize;

	/**
	 * @param maxSize 缓存的总容量
	 */
	public LruBitmapCache(int maxSize) {
		if (maxSize <= 0) {
			throw new IllegalArgumentException(STRINGS[2]);
		}
		this.maxSize = maxSize;
		// Access order is true, so each get moves its entry to the tail, and the iterator's first
		// entry is always the least recently used one that trimToSize evicts.
		this.map = new LinkedHashMap<String, Bitmap>(0, 0.75f, true);
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mod = index % 5;
			// XORs each char with one of five fixed values, chosen by the index mod 5, and interns
			// the result.
			chars[index] = (char) (chars[index] ^ (mod == 0 ? 21 : mod == 1 ? 69 : mod == 2 ? 57 : mod == 3 ? 101 : 28));
			index++;
		}
		return new String(chars).intern();
	}

	private static int sizeOf(Bitmap value) {
		// Bytes per row times rows; for example, a 100x50 ARGB_8888 bitmap has 400-byte rows,
		// giving 20000.
		return value.getRowBytes() * value.getHeight();
	}

	/**
	 * 按最近最少使用的顺序移除对象，直到集合总占用空间不超过指定空间
	 * 
	 * @param maxSize 集合总占用空间
	 */
	private void trimToSize(int maxSize) {
		
		// The lock is taken and released for each eviction, so other threads can run get or put
		// between two evictions.
		while (true) {
			synchronized (this) {
				if (currentSize < 0 || map.isEmpty() && currentSize != 0) {
					throw new IllegalStateException(getClass().getName() + STRINGS[4]);
				}

				// A single bitmap larger than maxSize is also evicted; for example, with maxSize
				// 1000, putting 1500 bytes evicts it and currentSize drops to 0.
				if (currentSize <= maxSize || map.isEmpty()) {
					break;
				}

				String key;
				Bitmap value;
				Map.Entry<String, Bitmap> toEvict = map.entrySet().iterator().next();
				if (toEvict == null) {
					break;
				}
				key = toEvict.getKey();
				value = toEvict.getValue();
				map.remove(key);
				currentSize -= sizeOf(value);
			}
		}
	}

	/**
	 * 获取图片 这是一个同步方法
	 * 
	 * @return the Bitmap for key if it exists in the cache, otherwise
	 *         <code>null</code>.
	 */
	@Override
	public final Bitmap get(String key) {
		if (key == null) {
			throw new NullPointerException(STRINGS[1]);
		}
		synchronized (this) {
			return map.get(key);
		}
	}

	/**
	 * 添加图片进缓存 这也是一个同步方法 调用trimToSize方法，所有无需手动调用
	 * 
	 * @return 始终返回 <code>true</code>
	 */
	@Override
	public final boolean put(String key, Bitmap value) {
		if (key == null || value == null) {
			throw new NullPointerException(STRINGS[0]);
		}

		synchronized (this) {
			// A replaced value's size is subtracted, so putting the same key twice counts only the
			// newest bitmap.
			currentSize += sizeOf(value);
			Bitmap previous = map.put(key, value);
			if (previous != null) {
				currentSize -= sizeOf(previous);
			}
		}
		// Runs after the put's lock is released; trimToSize takes the lock again for each step.
		trimToSize(maxSize);
		return true;
	}

	@Override
	public synchronized final String toString() {
		return String.format(STRINGS[3], maxSize);
	}
}
