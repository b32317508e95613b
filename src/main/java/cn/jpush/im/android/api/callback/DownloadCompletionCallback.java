package cn.jpush.im.android.api.callback;

import java.io.File;

public abstract class DownloadCompletionCallback extends BasicCallback {
	protected DownloadCompletionCallback(boolean runInUIThread) {
		super(runInUIThread);
	}

	public abstract void onComplete(int status, String desc, File file);

	@Override
	public void gotResult(int status, String desc, Object... result) {
		onComplete(status, desc, result.length > 0 ? (File) result[0] : null);
	}
}
