package cn.jiguang.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.jpush.im.android.ConversationManager;

/**
 * Stand-in for the push SDK's core interface (a push service that can't be had here): the app
 * key, read from the app's manifest meta-data JPUSH_APPKEY as the push SDK is configured (null
 * when the app sets none, or before the IM library is initialized).
 */
public final class JCoreInterface {
	private JCoreInterface() {
	}

	public static String getAppKey() {
		Context context = ConversationManager.appContext;
		if (context == null) {
			return null;
		}
		try {
			Bundle meta = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return meta == null ? null : meta.getString("JPUSH_APPKEY");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** Also a stand-in: sends a request to the IM server over the push connection; there is none here, so false. */
	public static boolean sendRequest(String request, Object... params) {
		return false;
	}
}
