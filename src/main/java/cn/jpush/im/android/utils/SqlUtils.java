/*
 * Collects string helpers for SQL selection text, splitting media ids, and media URLs built from
 * the im.storage.url system property.
 */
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
		// For example, {"a", "b"} gives "a = ? AND b = ?", and an empty array gives "".
		return TextUtils.join(" AND ", terms);
	}

	/** A media id is "{storage type}/{path}": its storage type, or null when it has none. */
	public static String getStorageType(String mediaId) {
		int slash = mediaId == null ? -1 : mediaId.indexOf('/');
		// slash <= 0 also covers an id that starts with "/", which gives null; for example,
		// "store/x/a.png" gives "store".
		return slash <= 0 ? null : mediaId.substring(0, slash);
	}

	/** The name of the media's file: the last part of its id. */
	public static String fileNameOf(String mediaId) {
		// With no slash, lastIndexOf is -1 and the whole id is returned; for example,
		// "store/x/a.png" gives "a.png".
		return mediaId.substring(mediaId.lastIndexOf('/') + 1);
	}

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	/**
	 * The media's URL on the storage server, whose address is the setting (system property)
	 * "im.storage.url"; none ("") when it is not set.
	 */
	private static String mediaUrl(String path) {
		String server = System.getProperty("im.storage.url");
		return server == null ? "" : server + "/" + path;
	}

	/** The URL with the image operations as its query, their parts joined by "/". */
	public static String buildUrlWithParams(String mediaId, String[] params) {
		String url = mediaUrl(mediaId);
		// An unset server returns "" with no query. For example, server S, "m/a.png" and
		// {"thumbnail"} give "S/m/a.png?thumbnail".
		return url.isEmpty() || params.length == 0 ? url : url + "?" + TextUtils.join("/", params);
	}

	/** The URL in the bucket, with the thumbnail's version name after "!" when there is one. */
	public static String buildUrlWithOps(String mediaId, String bucket, String version) {
		String url = mediaUrl(bucket + "/" + mediaId);
		// For example, server S, id "m", bucket "b" and version "v" give "S/b/m!v"; a null version
		// leaves off the "!" part.
		return url.isEmpty() || version == null ? url : url + "!" + version;
	}

	public static String buildUrl(String mediaId, boolean isThumb) {
		return buildUrlWithParams(mediaId, isThumb ? new String[] { "thumbnail" } : new String[0]);
	}
}
