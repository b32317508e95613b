/*
 * Maps each level to the matching android.util.Log call; severe goes to Log.wtf, the level for
 * conditions that should never happen.
 */
package cn.jpush.im.android.utils;

import android.util.Log;

/** The library's log, written to android.util.Log. */
public final class Logger {
	private Logger() {
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}

	public static void severe(String tag, String msg) {
		Log.wtf(tag, msg);
	}
}
