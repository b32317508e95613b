package com.upyun.jpush.api.listener;

/** Stand-in (see UpyunUploadManager): how an upload ended, with the server's status code. */
public interface CompleteListener {
	void result(boolean isSuccess, int statusCode, String error);
}
