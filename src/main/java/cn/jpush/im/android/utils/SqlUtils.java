package cn.jpush.im.android.utils;

import android.text.TextUtils;

/** Helpers for the library's SQL. */
public final class SqlUtils {
	private SqlUtils() {
	}

	/** A selection matching each column to a parameter: "a = ? AND b = ?". */
	public static String buildSelection(String[] columns) {
		String[] terms = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			terms[i] = columns[i] + " = ?";
		}
		return TextUtils.join(" AND ", terms);
	}
}
