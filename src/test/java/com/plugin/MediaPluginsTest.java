/*
 * Drives the image, QR code and voice plugins through the JS bridge on a running MainActivity. For
 * screen-based actions, exec returns the intent MainActivity started for a result; the test builds
 * that screen from it, answers the screen's own gallery or camera request, and deliver passes the
 * finished screen's result back to MainActivity as the system would, then polls the answer. Voice
 * actions run on the main looper's clock, so those tests advance it with idleFor instead of
 * sleeping.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorrabex.MainActivity;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.sun.net.httpserver.HttpServer;

import io.github.xudaojie.qrcodelib.CaptureActivity;

import org.apache.cordova.engine.JsBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaPluginsTest {
    private ActivityController<MainActivity> app;
    private MainActivity main;
    private JsBridge bridge;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        bridge = new JsBridge(MainActivity.getWebView());
    }

    @After
    public void stop() {
        app.destroy();
    }

    @Test
    public void pickAnswersCompressedImagesAndGifsAsTheyAre() throws Exception {
        // A 1600 x 1200 PNG and a six-byte file holding only a GIF header; the GIF must come back
        // untouched.
        File photo = picture("photo.png", 1600, 1200);
        File gif = new File(main.getFilesDir(), "anim.gif");
        Files.write(gif.toPath(), "GIF89a".getBytes());

        Intent request = exec("ImagePlugin", "pick", "[]");
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, request).setup().get();
        Intent gallery = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // ClipData carries both picks, as a gallery allowing multiple choice returns them.
        ClipData chosen = ClipData.newRawUri("", Uri.fromFile(photo));
        chosen.addItem(new ClipData.Item(Uri.fromFile(gif)));
        Intent picked = new Intent();
        picked.setClipData(chosen);
        shadowOf(grid).receiveResult(gallery, Activity.RESULT_OK, picked);

        String answer = deliver(request, grid);
        // The payload is the JSON array from the answer's first bracket, one object with path and
        // size per picked file, in pick order.
        JSONArray images = new JSONArray(answer.substring(answer.indexOf('[')));
        assertEquals(2, images.length());
        File compressed = new File(images.getJSONObject(0).getString("path"));
        // The PNG is re-encoded as JPEG under the same base name, and its size field is the new
        // file's length.
        assertEquals("photo.jpg", compressed.getName());
        assertEquals(compressed.length(), images.getJSONObject(0).getLong("size"));
        Bitmap shrunk = BitmapFactory.decodeFile(compressed.getPath());
        // Scaled with the ratio kept: 1600 x 1200 times 0.45 gives 720 x 540.
        assertEquals(720, shrunk.getWidth());
        assertEquals(540, shrunk.getHeight());
        assertEquals(gif.getAbsolutePath(), images.getJSONObject(1).getString("path"));
        assertEquals(6, images.getJSONObject(1).getLong("size"));
    }

    @Test
    public void pickWithNothingChosenOrCancelledFailsAndUnknownActionFails() throws Exception {
        Intent request = exec("ImagePlugin", "pick", "[]");
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, request).setup().get();
        // The gallery is cancelled, so the grid screen finishes with nothing chosen and
        // MainActivity shows and answers the no-data message.
        shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        String answer = deliver(request, grid);
        assertEquals("没有数据", ShadowToast.getTextOfLatestToast());
        assertTrue(answer, answer.contains(" F") && answer.endsWith("s没有数据"));

        // the picker screen left with back: it answers RESULT_CANCELED
        shadowOf(main).receiveResult(exec("ImagePlugin", "pick", "[]"), Activity.RESULT_CANCELED, null);
        answer = bridge.poll();
        assertTrue(answer, answer.contains(" F") && answer.endsWith("s您已取消"));

        // An unknown action is refused in the direct answer.
        answer = bridge.exec("ImagePlugin", "rotate", "[]");
        assertTrue(answer, answer.contains(" F") && answer.contains("s方法无效！"));
    }

    @Test
    public void headerCropsOnePictureAndPostsItWithTheUserIdOrFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the request body, so the answer carries the multipart upload the plugin sent,
        // with its user_id field and file part.
        server.createContext("/avatar", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/avatar";
        String answer;
        try {
            answer = header(url);
            assertTrue(answer, answer.contains("name=\"user_id\"") && answer.contains("u42"));
            assertTrue(answer, answer.contains("name=\"file\"; filename=\"crop"));
        } finally {
            server.stop(0);
        }
        // no server any more: the upload fails
        answer = header(url);
        assertTrue(answer, answer.contains(" F") && answer.endsWith("s上传失败"));
    }

    private String header(String url) throws Exception {
        Intent request = exec("ImagePlugin", "header", "[\"" + url + "\",\"u42\"]");
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, request).setup().get();
        Intent gallery = shadowOf(grid).getNextStartedActivityForResult().intent;
        // The default of true means a missing extra fails too: the header picker must ask for
        // exactly one picture.
        assertFalse(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        shadowOf(grid).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture("face.png", 1600, 1200))));

        String answer = deliver(request, grid);
        // The upload answers later from another thread; this polls every 50 ms for up to about 10
        // s until the header answer appears, keeping only the latest poll.
        for (int i = 0; i < 200 && !answer.contains("ImagePluginheader"); i++) {
            Thread.sleep(50);
            answer = bridge.poll();
        }
        return answer;
    }

    @Test
    public void scanAnswersTheDecodedTextOrCancelled() throws Exception {
        String text = "https://example.org/invite?id=7";
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        // Copies the QR matrix into row-major ARGB pixels, black where a module is set; index i is
        // column i % 240 and row i / 240, so i = 241 is (1, 1).
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % 240, i / 240) ? 0xFF000000 : 0xFFFFFFFF;
        }
        Bitmap photo = Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888);

        Intent request = exec("QrcodePlugin", "sao", "[]");
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo goes back in the data extra, where a camera puts its thumbnail; the answer
        // must carry the encoded text.
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertTrue(deliver(request, scan).contains(" s" + text));

        request = exec("QrcodePlugin", "sao", "[]");
        scan = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        String answer = deliver(request, scan);
        assertTrue(answer, answer.contains(" F") && answer.contains("s您已取消"));
    }

    @Test
    public void voiceRecordsStopsWithPathAndDurationPlaysAndCancelDiscards() throws Exception {
        bridge.exec("VoicePlugin", "speed", "[]");
        // Recording is timed by the main looper's clock; in all 1200 + 1300 = 2500 ms pass here,
        // and stop reports a duration of 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // cancel followed by continue does not end the recording: stop still returns its path and
        // duration.
        bridge.exec("VoicePlugin", "cancel", "[]");
        bridge.exec("VoicePlugin", "continue", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        String answer = bridge.exec("VoicePlugin", "stop", "[]");
        // The stop answer's payload is the JSON object from its first brace.
        JSONObject voice = new JSONObject(answer.substring(answer.indexOf('{')));
        assertEquals(2, voice.getInt("duration"));
        File file = new File(voice.getString("path"));
        assertTrue(file.exists());
        assertEquals("RD_VOICE", file.getParentFile().getName());

        bridge.exec("VoicePlugin", "speed", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        bridge.exec("VoicePlugin", "cancel", "[]");
        bridge.exec("VoicePlugin", "cancelEnd", "[]");
        // A second recording ended by cancel and cancelEnd is discarded, so RD_VOICE still holds
        // only the first file.
        assertEquals(1, file.getParentFile().list().length);

        // Gives the saved file an 800 ms length, so playback completes within the one second idled
        // below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(800, 0));
        String play = "[\"" + file.getPath() + "\"]";
        answer = bridge.exec("VoicePlugin", "play", play);
        // play does not answer at once; its answer comes when playback completes.
        assertFalse(answer, answer.contains("VoicePluginplay"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bridge.poll().contains("VoicePluginplay"));

        bridge.exec("VoicePlugin", "play", play);
        // stopPlay answers straight away, and the stopped playback sends no later answer.
        assertTrue(bridge.exec("VoicePlugin", "stopPlay", "[]").contains("VoicePluginstopPlay"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", bridge.poll());
    }

    @Test
    public void voiceStopWithNothingSavedFails() throws Exception {
        bridge.exec("VoicePlugin", "speed", "[]");
        // A 500 ms recording stopped at once is answered as a failure, just like one cancelled
        // before stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String answer = bridge.exec("VoicePlugin", "stop", "[]");
        assertTrue(answer, answer.contains(" F") && answer.endsWith("s没有录音"));

        bridge.exec("VoicePlugin", "speed", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        bridge.exec("VoicePlugin", "cancel", "[]");
        answer = bridge.exec("VoicePlugin", "stop", "[]");
        assertTrue(answer, answer.contains(" F") && answer.endsWith("s没有录音"));
    }

    /** Runs an action that starts a screen for its result; returns the started intent. */
    private Intent exec(String service, String action, String args) {
        bridge.exec(service, action, args);
        // Callers use this only for actions that start a screen for a result; the returned intent
        // is the request later passed to deliver.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Hands the finished screen's result back to MainActivity, as the system does. */
    private String deliver(Intent request, Activity finished) {
        // The screen must have finished itself; its recorded code and data go back with the
        // original request, which lets the shadow find the request code it was started with.
        assertTrue(finished.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return bridge.poll();
    }

    private File picture(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid color is enough, since the tests check only sizes and names.
        bitmap.eraseColor(0xFF3366CC);
        File file = new File(main.getFilesDir(), name);
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
