/*
 * Parses JSON into the generic type a TypeToken carries, for example new
 * TypeToken<List<String>>(){} for a list of strings, through one shared Gson.
 */
package cn.jpush.im.android.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/** JSON through gson. */
public final class JsonUtils {
	private static final Gson GSON = new Gson();

	private JsonUtils() {
	}

	public static <T> T fromJson(String json, TypeToken<T> type) {
		return GSON.fromJson(json, type.getType());
	}
}
