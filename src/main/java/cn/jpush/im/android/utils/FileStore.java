/*
 * Builds media folder paths for each conversation under the app's files directory and writes byte
 * arrays into them. Every path needs ConversationManager.appContext to be set, since dir reads its
 * files folder.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.ConversationManager;
import cn.jpush.im.android.api.enums.ConversationType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The media files of each conversation, in folders by kind under the app's files folder. */
public final class FileStore {
	private FileStore() {
	}

	private static String dir(ConversationType type, String targetId, String appKey, String kind) {
		// For example, type single, target "u1" and key "k" give "single/u1_k", using the type's
		// string form. A null key adds no suffix, while "" still adds "_".
		String conversation = type + File.separator + targetId + (appKey == null ? "" : "_" + appKey);
		return new File(ConversationManager.appContext.getFilesDir(), "im" + File.separator + conversation
				+ File.separator + kind).getAbsolutePath();
	}

	public static String imageDir(ConversationType type, String targetId, String appKey) {
		return dir(type, targetId, appKey, "images");
	}

	public static String thumbnailDir(ConversationType type, String targetId, String appKey) {
		return dir(type, targetId, appKey, "thumbnails");
	}

	public static String voiceDir(ConversationType type, String targetId, String appKey) {
		return dir(type, targetId, appKey, "voices");
	}

	public static String fileDir(ConversationType type, String targetId, String appKey) {
		return dir(type, targetId, appKey, "files");
	}

	/** Writes the data to dir/name, making the folder; null when it can't be written. */
	public static File saveFile(byte[] data, String dir, String name) {
		File file = new File(dir, name);
		// The result of mkdirs is not checked; if the folder can't be made, opening the stream
		// fails and the IOException handler returns null.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return file;
		} catch (IOException e) {
			Logger.warn("FileStore", "can't write " + file + ": " + e);
			return null;
		}
	}
}
