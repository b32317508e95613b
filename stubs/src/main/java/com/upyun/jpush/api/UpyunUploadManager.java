package com.upyun.jpush.api;

import com.upyun.jpush.api.listener.CompleteListener;
import com.upyun.jpush.api.listener.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the IM library's repackaged client of its storage server (served by no registry).
 * It posts the file's bytes, on the calling thread, to {endpoint}/{bucket}/{type}/{file name}, the
 * secret in the Authorization header, where the endpoint is the setting (system property)
 * "upyun.endpoint"; it reports the bytes sent, then success for a 2xx status, else failure with the
 * status (0 when no answer came) and the server's body.
 */
public class UpyunUploadManager {
	public void upload(String bucket, String secret, Object type, String localPath,
			ProgressListener progressListener, CompleteListener completeListener) {
		String endpoint = System.getProperty("upyun.endpoint");
		if (endpoint == null) {
			throw new IllegalStateException("upyun.endpoint is not set");
		}
		File file = new File(localPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(endpoint + "/" + bucket + "/" + type + "/" + file.getName())
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", secret);
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(file.length());
			OutputStream out = connection.getOutputStream();
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			long written = 0;
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				written += n;
				progressListener.transferred(written, file.length());
			}
			in.close();
			out.close();
			int status = connection.getResponseCode();
			InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String text = body == null ? "" : new String(body.readAllBytes(), "UTF-8");
			completeListener.result(status / 100 == 2, status, status / 100 == 2 ? null : text);
		} catch (IOException e) {
			completeListener.result(false, 0, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
