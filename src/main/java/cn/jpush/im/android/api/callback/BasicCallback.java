package cn.jpush.im.android.api.callback;

/** A caller's callback: its result arrives on the UI thread or on a background thread, as it asks. */
public abstract class BasicCallback {
	private final boolean runInUIThread;

	protected BasicCallback(boolean runInUIThread) {
		this.runInUIThread = runInUIThread;
	}

	public boolean isRunInUIThread() {
		return runInUIThread;
	}

	public abstract void gotResult(int status, String desc, Object... result);
}
