package com.upyun.jpush.api.listener;

/** Stand-in (see UpyunUploadManager): the bytes of the file sent so far. */
public interface ProgressListener {
	void transferred(long bytesWritten, long contentLength);
}
