/*
 * Stores a request name, its params and a callback, and on execute hands the name and params to
 * JCoreInterface.sendRequest.
 */
package cn.jpush.im.android.tasks;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.callback.BasicCallback;
import cn.jpush.im.android.utils.FeatureFlags;
import cn.jpush.im.android.utils.Logger;

import java.util.Arrays;

/**
 * A request to the IM server, sent through the push service's connection, whose answer arrives
 * through it later; when it can't be sent, the callback (if any) hears REQUEST_FAILED at once.
 */
abstract class ServerRequestTask {
	static final int REQUEST_FAILED = 871104;
	private final String request;
	private final BasicCallback callback;
	private final Object[] params;

	/**
	 * params keeps the varargs in the order the subclass passes them, and they are sent in that
	 * form.
	 */
	ServerRequestTask(String request, BasicCallback callback, Object... params) {
		this.request = request;
		this.callback = callback;
		this.params = params;
	}

	public void execute() {
		// Only a false return from sendRequest is handled here. After a successful send nothing in
		// this class calls the callback; after a failed one it is called synchronously, on the
		// executing thread, with REQUEST_FAILED.
		if (!JCoreInterface.sendRequest(request, params)) {
			Logger.warn("ServerRequestTask", request + Arrays.toString(params) + ": not sent, no connection");
			FeatureFlags.invokeCallback(callback, REQUEST_FAILED, request + ": no connection to the IM server");
		}
	}
}
