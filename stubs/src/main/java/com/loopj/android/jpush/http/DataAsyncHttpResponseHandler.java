package com.loopj.android.jpush.http;

import org.apache.http.Header;

/**
 * Stand-in for the IM library's repackaged HTTP client's response handler (this form, with
 * onProgressData and org.apache.http headers, is served by no registry): what a GET hands back.
 */
public abstract class DataAsyncHttpResponseHandler {
	public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

	public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

	/** Each piece of the body as it arrives, with the body's whole length (-1 when not known). */
	public void onProgressData(byte[] data, int contentLength) {
	}
}
