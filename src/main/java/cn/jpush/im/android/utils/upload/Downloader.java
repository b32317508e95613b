/*
 * Fetches the media behind a received message (full image, thumbnail, voice clip or file) and
 * stores it under the conversation's local directories. Each public download method first calls
 * prepareDownload, which checks permission, validates the content and short-circuits when the file
 * already exists locally. It then records the caller's callback on this instance and hands a
 * DownloadResponseHandler to loadMedia. loadMedia builds a URL from the media ID's storage type
 * and issues the GET either on EXECUTOR or on the calling thread. The handler verifies the
 * checksum, saves the bytes, updates the cached conversation and notifies the callback, retrying
 * with growing delays on failure.
 */
package cn.jpush.im.android.utils.upload;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.db.ConversationCache;
import cn.jpush.im.android.internal.InternalConversation;
import cn.jpush.im.android.internal.InternalMessage;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.tasks.ThreadPools;
import cn.jpush.im.android.utils.BitmapUtils;
import cn.jpush.im.android.utils.FeatureFlags;
import cn.jpush.im.android.utils.FileStore;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.android.utils.ProgressCallbacks;
import cn.jpush.im.android.utils.SqlUtils;

import com.loopj.android.jpush.http.DataAsyncHttpResponseHandler;
import com.qiniu.android.utils.Crc32;
import com.qiniu.android.utils.Etag;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.apache.http.Header;

public class Downloader {

    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] strings = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // The XOR key cycles with a period of five characters, so character k uses the key
                // chosen by k % 5.
                int mod = k % 5;
                chars[k] = (char) (chars[k] ^ (mod == 0 ? 125 : mod == 1 ? 81 : mod == 2 ? 11 : mod == 3 ? 54 : 36));
            }
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
    }

    /**
     * Shared by every Downloader instance; only requests whose handler has async set are submitted
     * here.
     */
    public static final ExecutorService EXECUTOR = ThreadPools.create();

    /**
     * Overwritten by each download call that passes prepareDownload, and read by the response
     * handler and by loadMedia's error paths, so one instance serves one download at a time.
     */
    private DownloadCompletionCallback callback;

    /**
     * Counts failed attempts across every handler created by this instance; retry compares it
     * against three.
     */
    private int retryCount = 0;

    /**
     * Only messages received from others have their status changed in the cached conversation;
     * sent messages are left untouched, and true is returned either way.
     */
    private static boolean updateStatus(InternalMessage message, MessageStatus status) {
		if (message.getDirect() == MessageDirect.receive) {
            InternalConversation c = ConversationCache.getInstance().findConversation(
	            message.getTargetType(), message.getTargetID(), message.getTargetAppKey()
            );
            if (c != null) {
                c.updateStatus(message, status);
            }
        }
        return true;
    }

    /**
     * Unlike updateStatus, this applies to messages in any direction, and silently does nothing
     * when the conversation is not cached.
     */
    private static boolean updateContent(InternalMessage message, MessageContent content) {
        InternalConversation c = ConversationCache.getInstance().findConversation(
	        message.getTargetType(), message.getTargetID(), message.getTargetAppKey()
        );
        if (c != null) {
            c.updateContent(message, content);
        }
        return true;
    }

    /**
     *
     * @param message The message that want to download its resource.
     * @param callback The callback
     * @param async Whether the request is started on the download executor.
     */
    public final void downloadThumbnail(InternalMessage message, final DownloadCompletionCallback callback, final boolean async) {
        // 1.check permission
        // 2.check param
        // 3.check exist
        boolean cont = prepareDownload(message, callback, 2);
        // A false result means the callback has already been answered, either with an error or
        // with the existing local file.
        if (!cont) return;
        this.callback = callback;
        ImageContent content = ((ImageContent)message.getContent());
        String mediaId = content.getMediaID();

        int targetWidth;
        int targetHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = content.getWidth();
        options.outHeight = content.getHeight();
        // The stored dimensions are fed in as if decoded, so the sample size is computed without
        // touching any bitmap data.
        int sampleSize = BitmapUtils.sampleSize(options, 150);
        // Integer division: a 1200 x 900 image with a sample size of 8 gives a 150 x 112 target.
        targetWidth = options.outWidth / sampleSize;
        targetHeight = options.outHeight / sampleSize;

        // The action tag passed here is what retry and onSuccess later compare against to decide
        // which download to repeat and where to save.
        DownloadResponseHandler responseHandler = new DownloadResponseHandler(message, STRINGS[18]);
        responseHandler.async = async;
        loadMedia(mediaId, message.getContentType(), true, targetWidth, targetHeight, responseHandler);
    }

    public final void downloadImage(InternalMessage message, DownloadCompletionCallback callback, boolean async) {
        boolean cont = prepareDownload(message, callback, 1);
        if (!cont) return;
        this.callback = callback;
        ImageContent content = ((ImageContent)message.getContent());
        String mediaId = content.getMediaID();

        DownloadResponseHandler responseHandler = new DownloadResponseHandler(message, STRINGS[17]);
        responseHandler.async = async;
        loadMedia(mediaId, message.getContentType(), false, 0, 0, responseHandler);
    }

    public final void downloadVoice(InternalMessage message, DownloadCompletionCallback callback, boolean async) {
        boolean cont = prepareDownload(message, callback, 3);
        if (!cont) return;
        this.callback = callback;
        VoiceContent content = ((VoiceContent)message.getContent());
        String mediaId = content.getMediaID();
        // The storage type is derived from the media ID itself, so it is known before any request
        // is made.
        final String serviceType = SqlUtils.getStorageType(mediaId);
        String fileId = mediaId;
        // For every storage type except one, a suffix is appended to the ID used for the request,
        // while the local file name still comes from the plain media ID.
        if (serviceType != null && !serviceType.equalsIgnoreCase(STRINGS[10])) {
            fileId = mediaId + STRINGS[20];
        }

        DownloadResponseHandler responseHandler = new DownloadResponseHandler(message, STRINGS[19]);
        responseHandler.async = async;
        loadMedia(fileId, message.getContentType(), false, 0, 0, responseHandler);
    }

    /**
     * Follows the same sequence as downloadImage, using action code 6 so prepareDownload looks in
     * the file directory.
     */
    public final void downloadFile(InternalMessage message, DownloadCompletionCallback callback, boolean async) {
        boolean cont = prepareDownload(message, callback, 6);
        if (!cont) return;
        this.callback = callback;

        FileContent content = ((FileContent)message.getContent());
        String mediaId = content.getMediaID();

        DownloadResponseHandler responseHandler = new DownloadResponseHandler(message, STRINGS[0]);
        responseHandler.async = async;
        loadMedia(mediaId, message.getContentType(), false, 0, 0, responseHandler);
    }

    /**
     * Selects a URL builder by storage type; if the type is empty, or no branch produces a URL,
     * the callback receives error 871101 and no request is made.
     */
    private void loadMedia(String mediaId, ContentType contentType, boolean isThumb, int targetWidth, int targetHeight,
                           final DownloadResponseHandler responseHandler) {
        String serviceType = SqlUtils.getStorageType(mediaId);
        String url = "";
        if (!TextUtils.isEmpty(serviceType)) {
            if (serviceType.equalsIgnoreCase(STRINGS[7])) {
                // Only thumbnails get extra parameters, with the target width and height at
                // positions 3 and 5 of the array; full downloads pass an empty array.
                url = SqlUtils.buildUrlWithParams(mediaId, isThumb ? new String[] {STRINGS[9], "", "", String.valueOf(targetWidth), "", String.valueOf(targetHeight)} : new String[]{});
            } else if (serviceType.equalsIgnoreCase(STRINGS[14])) {
                // For this storage type a content type other than image, voice or file leaves url
                // empty, which the check below turns into an error.
                if (contentType.equals(ContentType.image)) {
                    if (isThumb) {
                        url = SqlUtils.buildUrlWithOps(mediaId, STRINGS[12], STRINGS[8]);
                    } else {
                        url = SqlUtils.buildUrlWithOps(mediaId, STRINGS[12], null);
                    }
                } else if (contentType.equals(ContentType.voice)) {
                    url = SqlUtils.buildUrlWithOps(mediaId, STRINGS[13], null);
                } else if (contentType.equals(ContentType.file)) {
                    url = SqlUtils.buildUrlWithOps(mediaId, STRINGS[16], null);
                }
            } else if (serviceType.equalsIgnoreCase(STRINGS[10])) {
                url = SqlUtils.buildUrl(mediaId, isThumb);
            }
        } else {
            Logger.warn(STRINGS[1], STRINGS[6]);
            FeatureFlags.invokeCallback(callback, 871101, STRINGS[2]);
            return;
        }

        Logger.info(STRINGS[1], STRINGS[11] + url);
        // Also catches a recognised storage type that matched none of the three branches above.
        if (SqlUtils.isEmpty(url)) {
            Logger.warn(STRINGS[1], STRINGS[15]);
            FeatureFlags.invokeCallback(callback, 871101, STRINGS[2]);
            return;
        }
        // In async mode the request is queued on EXECUTOR; otherwise it runs on the caller's
        // thread, and the handler then reports through invokeCallback instead of notifyCallback.
        if (responseHandler.async) {
            final String requestUrl = url;
            Task.call(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    FeatureFlags.getHttpClient().get(requestUrl, responseHandler);
                    return null;
                }
            }, EXECUTOR);
        } else {
            FeatureFlags.getHttpClient().get(url, responseHandler);
        }
    }

    /**
     * The action code selects the local directory: 1 image, 2 thumbnail, 3 voice, 6 file; any
     * other code skips the existing-file check and lets the download proceed.
     */
    private static boolean prepareDownload(InternalMessage message, DownloadCompletionCallback callback, int action) {
        boolean allowCall = FeatureFlags.checkPermission(STRINGS[4], callback);
        if (!allowCall) {
            return false;
        }
        // A null message or non-media content is rejected here, before the cast to MediaContent
        // below.
        if (message == null || !(message.getContent() instanceof MediaContent)) {
            Logger.warn(STRINGS[1], STRINGS[3]);
            FeatureFlags.invokeCallback(callback, 871101, STRINGS[2]);
            return false;
        }

        // check exist
        MediaContent content = (MediaContent) message.getContent();
        String mediaId = content.getMediaID();
        String localPath = null;
        switch (action) {
            case 1 : {
                localPath = FileStore.imageDir(message.getTargetType(), message.getTargetID(), message.getTargetAppKey()) + File.separator + SqlUtils.fileNameOf(mediaId);
                break;
            }
            case 2 : {
                localPath = FileStore.thumbnailDir(message.getTargetType(), message.getTargetID(), message.getTargetAppKey()) + File.separator + SqlUtils.fileNameOf(mediaId);
                break;
            }
            case 3 : {
                localPath = FileStore.voiceDir(message.getTargetType(), message.getTargetID(), message.getTargetAppKey()) + File.separator + SqlUtils.fileNameOf(mediaId);
                break;
            }
            case 6 : {
                localPath = FileStore.fileDir(message.getTargetType(), message.getTargetID(), message.getTargetAppKey()) + File.separator + SqlUtils.fileNameOf(mediaId);
                break;
            }
            default:
            // nothing
        }

        // When the file is already on disk, the content and status are updated as if the download
        // had succeeded, and the callback gets that file.
        if (localPath != null && (new File(localPath)).exists()) {
            // Thumbnails keep their path in a separate field, which is why code 2 casts to
            // ImageContent.
            if (2 == action) {
                ((ImageContent) content).setLocalThumbnailPath(localPath);
            } else {
                content.setLocalPath(localPath);
            }
            updateContent(message, content);
            updateStatus(message, MessageStatus.receive_success);
            FeatureFlags.notifyCallback(true, callback, 0, STRINGS[5], new Object[]{new File(localPath)});
            return false;
        }
        return true;
    }

    /**
     * A CRC of zero means no CRC was recorded, so the data is checked against the stored hash with
     * an Etag comparison that ignores case; otherwise the CRC32 of the bytes must equal the stored
     * CRC.
     */
    static boolean checksumMatches(MediaContent content, byte[] data) {
        if (content.getCrc() == 0) {
            String etag = Etag.data(data);
            return etag != null && etag.equalsIgnoreCase(content.getHash());
        } else{
            return content.getCrc() == Crc32.bytes(data);
        }
    }

    /**
     * The response handler for download.
     */

    final class DownloadResponseHandler extends DataAsyncHttpResponseHandler {

        private static final String[] HANDLER_STRINGS;

        // Decodes the obfuscated string table.
        static {
            String[] strings = new String[]{"", "", "", "", "", "", "", "", ""};
            for (int n = 0; n < strings.length; n++) {
                char[] chars = strings[n].toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mod = k % 5;
                    chars[k] = (char) (chars[k] ^ (mod == 0 ? 100 : mod == 1 ? 41 : mod == 2 ? 77 : mod == 3 ? 5 : 19));
                }
                strings[n] = new String(chars).intern();
            }
            HANDLER_STRINGS = strings;
        }

        /**
         * Set by the download method right after construction and read when choosing how to notify
         * the callback and when retrying.
         */
        boolean async;
        private InternalMessage message;
        private String action;
        /**
         * Highest progress fraction already reported, so a later-running task never reports a
         * smaller value.
         */
        private double lastProgress = 0;

        /**
         * Running byte total across every progress chunk this handler receives.
         */
        private int received = 0;

        public DownloadResponseHandler(InternalMessage message, String action) {
            super();
            this.message = message;
            this.action = action;
        }

        /**
         * On success the bytes are checksummed, written to the directory matching the content
         * type, and the new local path is stored in the content before the conversation cache is
         * updated.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            MediaContent content = (MediaContent) message.getContent();
            // Two of the action tags skip the checksum check; for the others a mismatch counts as
            // a failure and goes through retry without saving anything.
            if (!action.equals(HANDLER_STRINGS[4]) && !action.equals(HANDLER_STRINGS[2]) && !checksumMatches(content, responseBody)) {
                Logger.info(HANDLER_STRINGS[7], HANDLER_STRINGS[5]);
                retry(action);
                return;
            }

            File file = null;
            switch (message.getContentType()) {
                case image : {
                    ImageContent iContent = (ImageContent)content;
                    // One image tag saves to the image directory and sets the local path; any
                    // other image action is treated as a thumbnail.
                    if (action.equals(HANDLER_STRINGS[0])) {
                        String fileDir = FileStore.imageDir(message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
                        file = FileStore.saveFile(responseBody, fileDir, SqlUtils.fileNameOf(content.getMediaID()));
                        iContent.setLocalPath(file.getAbsolutePath());
                    } else {
                        String fileDir = FileStore.thumbnailDir(message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
                        file = FileStore.saveFile(responseBody, fileDir, SqlUtils.fileNameOf(content.getMediaID()));
                        iContent.setLocalThumbnailPath(file.getAbsolutePath());
                    }
                    break;
                }
                case voice:
                    String fileDir = FileStore.voiceDir(message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
                    file = FileStore.saveFile(responseBody, fileDir, SqlUtils.fileNameOf(content.getMediaID()));
                    content.setLocalPath(file.getAbsolutePath());
                    break;
                case file: {
                    fileDir = FileStore.fileDir(message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
                    file = FileStore.saveFile(responseBody, fileDir, SqlUtils.fileNameOf(content.getMediaID()));
                    content.setLocalPath(file.getAbsolutePath());
                    break;
                }

            }

            // Status and content are written back before the callback runs, so a caller reading
            // the message inside the callback sees the new path.
            updateStatus(message, MessageStatus.receive_success);
            updateContent(message, content);

            if (async) {
                FeatureFlags.notifyCallback(true, callback, 0, HANDLER_STRINGS[6], new Object[]{file});
            } else {
                FeatureFlags.invokeCallback(callback, 0, HANDLER_STRINGS[6], file);
            }

        }

        /**
         * Every HTTP failure, whatever its status code, leads to retry with the same action tag.
         */
        @Override
        public void onFailure(int statusCode, Header[] header, byte[] responseBody, Throwable e) {
            Logger.warn(HANDLER_STRINGS[7], HANDLER_STRINGS[8] + statusCode);
            retry(action);
        }

        @Override
        public void onProgressData(byte[] data, int contentLength) {
            received += data.length;
            // Fraction of the body received so far, e.g. 25,000 of 100,000 bytes gives 0.25.
            final double progress = received / ((double) contentLength);
            // The progress callback is looked up per message rather than taken from the download
            // callback, and nothing is sent if none is registered.
            final ProgressUpdateCallback callback = ProgressCallbacks.get(
                    message.getTargetID(), message.getTargetAppKey(), message.getId());
            if (callback != null) {
                Task.call(new Callable<Void>() {
                    private static final String[] PROGRESS_STRINGS;

                    // Decodes the obfuscated string table.
                    static {
                        String[] strings = new String[]{"", "", ""};
                        for (int n = 0; n < strings.length; n++) {
                            char[] chars = strings[n].toCharArray();
                            for (int k = 0; k < chars.length; k++) {
                                int mod = k % 5;
                                chars[k] = (char) (chars[k] ^ (mod == 0 ? 29 : mod == 1 ? 43 : mod == 2 ? 11 : mod == 3 ? 105 : 74));
                            }
                            strings[n] = new String(chars).intern();
                        }
                        PROGRESS_STRINGS = strings;
                    }

                    private Void notifyProgress() throws Exception {
                        try {
                            // Tasks may run out of order on the executor, so only values above the
                            // last reported one are forwarded.
                            if (DownloadResponseHandler.this.lastProgress < progress) {
                                FeatureFlags.notifyCallback(true, callback, 0, PROGRESS_STRINGS[0], new Object[]{progress});
                                DownloadResponseHandler.this.lastProgress = progress;
                            }
                        } catch (Throwable e) {
                            // Errors from the progress callback are logged here and never reach
                            // the download itself.
                            Logger.error(PROGRESS_STRINGS[2], PROGRESS_STRINGS[1], e);
                        }
                        return null;
                    }

                    @Override
                    public Void call() throws Exception {
                        return this.notifyProgress();
                    }
                }, callback.isRunInUIThread() ? Task.UI_EXECUTOR : Task.BACKGROUND_EXECUTOR);
            }
        }

        /**
         * Waits and then reissues the download matching the action tag; once the shared count
         * exceeds three, the message is marked as failed and the callback gets error 871404.
         */
        private void retry(String action) {
            retryCount++;
            if (retryCount <= 3) {
                try {
                    // Delays grow as 2^retryCount seconds: 2, 4 and 8 seconds for the three
                    // retries, and the wait blocks the thread delivering the response.
                    Thread.sleep((long) (Math.pow(2, retryCount) * 1000));
                } catch (InterruptedException e) {
                    // An interrupted wait is only printed, and the retry still goes ahead.
                    e.printStackTrace();
                }
                // Reissuing goes through the public download methods, so prepareDownload runs
                // again and a file saved meanwhile ends the retries early.
                if (action.equals(HANDLER_STRINGS[0])) {
                    downloadImage(message, callback, async);
                } else if (action.equals(HANDLER_STRINGS[4])) {
                    downloadThumbnail(message, callback, async);
                } else if (action.equals(HANDLER_STRINGS[2])) {
                    downloadVoice(message, callback, async);
                } else if (action.equals(HANDLER_STRINGS[1])) {
                    downloadFile(message, callback, async);
                }
            } else {
                // Failure status is recorded only for received messages, because updateStatus
                // ignores other directions.
                updateStatus(message, MessageStatus.receive_fail);
                FeatureFlags.invokeCallback(callback, 871404, HANDLER_STRINGS[3]);
            }
        }
    }
}
