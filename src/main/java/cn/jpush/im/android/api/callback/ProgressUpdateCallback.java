package cn.jpush.im.android.api.callback;

public abstract class ProgressUpdateCallback extends BasicCallback {
	protected ProgressUpdateCallback(boolean runInUIThread) {
		super(runInUIThread);
	}

	public abstract void onProgressUpdate(double progress);

	@Override
	public void gotResult(int status, String desc, Object... result) {
		onProgressUpdate((Double) result[0]);
	}
}
