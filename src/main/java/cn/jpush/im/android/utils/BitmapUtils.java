/*
 * Computes a BitmapFactory sample size from the bounds decoded into options.
 */
package cn.jpush.im.android.utils;

import android.graphics.BitmapFactory;

public final class BitmapUtils {
	private BitmapUtils() {
	}

	/** The largest power of two that keeps the image's longer side at least maxSide (1 at the least). */
	public static int sampleSize(BitmapFactory.Options options, int maxSide) {
		int longer = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// For example, with a longer side of 4000 and maxSide 1000: 2000 >= 1000 gives 2, 1000 >=
		// 1000 gives 4, and 500 stops the loop, so the result is 4.
		while (longer / (sampleSize * 2) >= maxSide) {
			sampleSize *= 2;
		}
		return sampleSize;
	}
}
