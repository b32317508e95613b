/*
 * Tests Downloader.downloadImage. An image already saved in the conversation's image folder, under
 * the file name at the end of the media id, is returned with status 0, and the message's local
 * path is set to that file. An image not found there ends with an error status and no file.
 */
package cn.jpush.im.android.utils.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jpush.im.android.ConversationManager;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.internal.InternalMessage;
import cn.jpush.im.android.utils.FileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	/**
	 * Records what onComplete gives and opens the latch, so the test can wait for completion on
	 * another thread.
	 */
	static class Result extends DownloadCompletionCallback {
		final CountDownLatch done = new CountDownLatch(1);
		int status;
		File file;

		Result() {
			super(false);
		}

		@Override
		public void onComplete(int status, String desc, File file) {
			this.status = status;
			this.file = file;
			done.countDown();
		}
	}

	private static InternalMessage imageMessage(String mediaId) {
		ImageContent content = new ImageContent();
		content.setMediaID(mediaId);
		return new InternalMessage(MessageDirect.receive, content, ConversationType.single, "alice", "key");
	}

	@Test
	public void givesTheLocalFileElseItsErrorWhenNoUrlCanBeBuilt() throws Exception {
		ConversationManager.init(RuntimeEnvironment.getApplication());
		// Saved where downloadImage looks for this conversation's images, under the same name that
		// ends the media id.
		File local = FileStore.saveFile(new byte[] { 1, 2, 3 },
				FileStore.imageDir(ConversationType.single, "alice", "key"), "a.jpg");
		InternalMessage message = imageMessage("qiniu/image/a.jpg");
		Result here = new Result();
		new Downloader().downloadImage(message, here, false);
		assertTrue(here.done.await(5, TimeUnit.SECONDS));
		assertEquals(0, here.status);
		assertEquals(local, here.file);
		// The message's content is updated in place with the found file's path.
		assertEquals(local.getPath(), ((ImageContent) message.getContent()).getLocalPath());

		// not here: the storage type's names are hidden (empty), so no URL is built
		Result missing = new Result();
		// Not awaited: the failure is asserted at once, so it is reported before downloadImage
		// returns.
		new Downloader().downloadImage(imageMessage("qiniu/image/b.jpg"), missing, false);
		assertEquals(871101, missing.status);
		assertNull(missing.file);
	}
}
