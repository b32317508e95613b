/*
 * Runs UpyunUploadTask against a local HTTP server that a system property points the endpoint at.
 * The server's handler stores each request body under its path and answers 507 for paths under
 * /full/ and 200 otherwise. The same 20,000-byte voice file is uploaded to a bucket that succeeds
 * and to one that fails. The test then checks the stored bytes, the callback results in order, and
 * the progress values reported.
 */
package cn.jpush.im.android.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.jpush.im.android.api.callback.BasicCallback;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.internal.InternalMessage;
import cn.jpush.im.android.utils.ProgressCallbacks;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpyunUploadTaskTest {
	private final Map<String, byte[]> stored = new ConcurrentHashMap<String, byte[]>();
	private final List<Double> progress = Collections.synchronizedList(new ArrayList<Double>());
	/**
	 * Five progress reports are expected across both uploads together.
	 */
	private final CountDownLatch progressDone = new CountDownLatch(5);
	/**
	 * Filled by the callback in call order: the status, then the first result, for each upload.
	 */
	private final List<Object> results = new ArrayList<Object>();

	private void upload(File file, String bucket) {
		VoiceContent voice = new VoiceContent();
		voice.setMediaID("voice/v.amr");
		InternalMessage message = new InternalMessage(MessageDirect.send, voice, ConversationType.single, "alice", "key");
		// results is asserted right after both calls with no wait, so the callback must have run
		// by the time upload returns.
		new UpyunUploadTask(new UploadContext(message, voice, file, ContentType.voice, "v.amr", true, new BasicCallback(false) {
			@Override
			public void gotResult(int status, String desc, Object... result) {
				results.add(status);
				results.add(result[0]);
			}
		})).upload("apiKey", bucket, "secret");
	}

	@Test
	public void uploadsWithProgressAndFailsOnAnErrorStatus() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			stored.put(exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
			// -1 sends the status with no response body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/full/") ? 507 : 200, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("upyun.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
		File file = File.createTempFile("voice", ".amr");
		byte[] data = new byte[20000];
		Arrays.fill(data, (byte) 7);
		Files.write(file.toPath(), data);
		// Keyed by the same target and app key as the message built in upload.
		ProgressCallbacks.put("alice", "key", 0, new ProgressUpdateCallback(false) {
			@Override
			public void onProgressUpdate(double value) {
				progress.add(value);
				progressDone.countDown();
			}
		});
		try {
			upload(file, "bucket");
			upload(file, "full");
		} finally {
			server.stop(0);
		}
		// The successful upload arrived under the bucket, the media id's folder and the temp
		// file's name, with its bytes unchanged.
		assertArrayEquals(data, stored.get("/bucket/voice/" + file.getName()));
		// The success gives status 0 and the media id; the failed upload gives its error status
		// and a null result.
		assertEquals(Arrays.asList(0, "voice/v.amr", 871403, null), results);
		assertTrue(progressDone.await(5, TimeUnit.SECONDS));
		// Sorted because the two uploads' reports can interleave. 0.4096 and 0.8192 are 8192 and
		// 16384 of the 20,000 bytes.
		Collections.sort(progress);
		// each upload reports its parts sent; only the one that succeeded reports 1
		assertEquals(Arrays.asList(0.4096, 0.4096, 0.8192, 0.8192, 1.0), progress);
	}
}
