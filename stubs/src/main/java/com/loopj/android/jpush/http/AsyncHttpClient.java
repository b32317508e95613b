package com.loopj.android.jpush.http;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IM library's repackaged HTTP client (not served in this form): a real GET through
 * HttpURLConnection on the calling thread, handing the body to the handler piece by piece as it
 * arrives, then as a whole: onSuccess for a 2xx status, else onFailure (status 0 when no answer came).
 */
public class AsyncHttpClient {
	/**
	 * loopj's client sends the request from a thread pool and returns at once; this get returns
	 * only after the body has been read and every callback has run.
	 */
	public void get(String url, DataAsyncHttpResponseHandler handler) {
		HttpURLConnection connection = null;
		int status = 0;
		Header[] headers = null;
		byte[] body = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			status = connection.getResponseCode();
			List<Header> list = new ArrayList<Header>();
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				for (String value : field.getValue()) {
					if (field.getKey() != null) {
						list.add(new BasicHeader(field.getKey(), value));
					}
				}
			}
			headers = list.toArray(new Header[0]);
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					if (status / 100 == 2) {
						handler.onProgressData(Arrays.copyOf(buffer, n), connection.getContentLength());
					}
				}
				in.close();
			}
			body = out.toByteArray();
		} catch (IOException e) {
			handler.onFailure(status, headers, body, e);
			return;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (status / 100 == 2) {
			handler.onSuccess(status, headers, body);
		} else {
			handler.onFailure(status, headers, body, new IOException("HTTP " + status));
		}
	}
}
