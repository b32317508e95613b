/*
 * Exercises the Exit plugin through the JS bridge on a running MainActivity: moving the task back,
 * the device id behind a permission request, media duration, and opening remote videos and PDFs in
 * their own screens. A local HTTP server serves a small PDF and a zero-filled video and answers
 * 404 for any other path, which the failure cases use. Results that come from other threads are
 * waited for with await, which keeps idling the main looper. The PDF processor is shadowed so
 * rendering works without a native engine.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.NewPlayActivity;
import com.activity.PdfActivity;
import com.d.lib.commenplayer.CommenPlayer;
import com.lorrabex.MainActivity;
import com.lorrabex.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.engine.JsBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExitTest.ShadowPdfProcessor.class)
public class ExitTest {
    /** A one-page PDF, 200 x 300 points. */
    static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n"
            + "xref\n0 4\n0000000000 65535 f \n0000000009 00000 n \n0000000052 00000 n \n0000000101 00000 n \n"
            + "trailer<</Size 4/Root 1 0 R>>\nstartxref\n165\n%%EOF\n";

    private HttpServer server;
    private ActivityController<MainActivity> app;
    private JsBridge js;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // ISO-8859-1 gives one byte per char, so the body length equals PDF.length(), which
            // the PDF test compares with the size the processor received.
            byte[] body = path.equals("/doc.pdf") ? PDF.getBytes("ISO-8859-1")
                    : path.equals("/video.mp4") ? new byte[64 * 1024] : null;
            // A length of -1 tells the server there is no body, used for the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        js = new JsBridge(MainActivity.getWebView());
    }

    @After
    public void stop() {
        app.destroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent opened(String action, String path) {
        // Sends a one-element argument array holding the URL; the answer must name the action, and
        // the returned intent is null if the action started nothing.
        String answer = js.exec("Exit", action, "[\"" + url(path) + "\"]");
        assertTrue(answer, answer.contains(" S01 Exit" + action));
        return shadowOf(app.get()).getNextStartedActivity();
    }

    /** Idles the main thread until the condition holds (work arrives from other threads). */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; each idle runs what other threads posted to the
        // main thread, and the final assert fails the test if time ran out.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void exitGoesToBackgroundAndAnUnknownActionIsRefused() {
        // exit answers with a trailing 0 and moves the task back; quit is no action and gets the
        // refusal text.
        assertTrue(js.exec("Exit", "exit", "[]").contains(" S01 Exitexit0"));
        assertTrue(shadowOf(app.get()).isTaskMovedToBack());
        assertTrue(js.exec("Exit", "quit", "[]").contains("方法无效！"));
    }

    @Test
    public void getDeviceAsksForPermissionsThenAnswersDeviceIdOrStoredUuid() throws Exception {
        js.exec("Exit", "getDevice", "[]");
        ShadowActivity.PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        // Every requested permission is answered as denied, which the plugin reports in a later
        // answer read with poll.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertTrue(js.poll().contains("获取权限失败"));

        shadowOf(app.get().getApplication()).grantPermissions(asked.requestedPermissions);
        String first = js.exec("Exit", "getDevice", "[]");
        // With permissions granted and no device id set, the payload is 36 characters of lowercase
        // hex and dashes; the next call must end with the same 36, so the value is kept and
        // reused.
        assertTrue(first, first.matches("\\d+ S01 ExitgetDevice1 s[0-9a-f-]{36}"));
        assertEquals(first.substring(first.length() - 36), js.exec("Exit", "getDevice", "[]").substring(first.length() - 36));
        TelephonyManager tm = (TelephonyManager) app.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        // Once the telephony shadow has a device id, that id is answered instead of the kept
        // value.
        assertTrue(js.exec("Exit", "getDevice", "[]").endsWith(" s860000000000001"));
    }

    @Test
    public void durationOfAMediaFileReleasesThePlayerOrFails() {
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // Keeps the shadow of the player the plugin creates so its state can be checked after the
        // call returns; END means it was released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        // Registers a 4200 ms duration for this path only; the second path has no media info, so
        // loading it fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.get(), Uri.parse("/sdcard/voice.amr")),
                new ShadowMediaPlayer.MediaInfo(4200, 0));
        assertTrue(js.exec("Exit", "duration", "[\"/sdcard/voice.amr\"]").endsWith(" s4200"));
        assertEquals(ShadowMediaPlayer.State.END, created[0].getState());
        String answer = js.exec("Exit", "duration", "[\"/sdcard/none.amr\"]");
        assertTrue(answer, answer.contains(" F") && answer.endsWith("s获取时长失败"));
    }

    private TextView play(String path, int network) throws Exception {
        // The network type set here decides whether the player starts at once or waits for
        // consent.
        ConnectivityManager cm = (ConnectivityManager) app.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                network, 0, true, NetworkInfo.State.CONNECTED));
        Intent open = opened("video", path);
        assertEquals(NewPlayActivity.class.getName(), open.getComponent().getClassName());
        NewPlayActivity player = Robolectric.buildActivity(NewPlayActivity.class, open).setup().get();
        // The control text view reports the player's state, which the video test waits on.
        return ((CommenPlayer) player.findViewById(R.id.player)).getControl();
    }

    @Test
    public void videoPlaysAndPausesOnMobileNetworkUntilAllowed() throws Exception {
        final TextView mobile = play("/video.mp4", ConnectivityManager.TYPE_MOBILE);
        await(() -> mobile.getText().toString().startsWith("当前为移动网络"));
        // Waits a further 200 ms and idles again to show playback stays on the mobile prompt until
        // the control is clicked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mobile.getText().toString().startsWith("当前为移动网络"));
        mobile.performClick();
        await(() -> mobile.getText().toString().equals("播放完成"));

        final TextView wifi = play("/video.mp4", ConnectivityManager.TYPE_WIFI);
        await(() -> wifi.getText().toString().equals("播放完成"));
        app.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) is the first log under that tag in this test; 1 is the value of
        // ConnectivityManager.TYPE_WIFI, the type set for the last play.
        assertEquals("tester: Network state--> 1", ShadowLog.getLogsForTag("CommenPlayer").get(0).msg);
        // The server answers 404 for this path, which the player shows as its error text.
        final TextView missing = play("/none.mp4", ConnectivityManager.TYPE_WIFI);
        await(() -> missing.getText().toString().equals("播放出错"));
    }

    @Test
    public void pdfOpensTheScreenShowingItsPage() throws Exception {
        Intent open = opened("pdf", "/doc.pdf");
        PdfActivity screen = Robolectric.buildActivity(PdfActivity.class, open).setup().get();
        // The screen's content holds a scroll view whose first child gets one image view per page,
        // added later, hence await.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        final ViewGroup pages = (ViewGroup) scroll.getChildAt(0);
        await(() -> pages.getChildCount() == 1);
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        // The page bitmap keeps the shadowed 200 x 300 proportion: a width of 1080 would need a
        // height of 1620.
        assertEquals(page.getWidth() * 300 / 200, page.getHeight());
        assertEquals(PDF.length(), ShadowPdfProcessor.received);

        // The missing PDF gets a 404 and the screen shows the load-failure toast.
        Robolectric.buildActivity(PdfActivity.class, opened("pdf", "/none.pdf")).setup();
        await(() -> "PDF加载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Robolectric has no PDF engine (pdfium): the platform's processor, for the one-page 200 x 300 test file. */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class ShadowPdfProcessor {
        /**
         * Size of the file descriptor the last create received, read back by the PDF test.
         */
        static long received;

        @Implementation
        protected void create(ParcelFileDescriptor input, android.graphics.pdf.LoadParams params) {
            // The stat size is the downloaded file's length, showing the whole body reached the
            // processor.
            received = input.getStatSize();
        }

        @Implementation
        protected int getNumPages() {
            // Count and sizes are fixed to the test file's single 200 x 300 page; retain, release,
            // render and destroy do nothing, so the bitmap stays blank.
            return 1;
        }

        @Implementation
        protected int getPageWidth(int index) {
            return 200;
        }

        @Implementation
        protected int getPageHeight(int index) {
            return 300;
        }

        @Implementation
        protected void retainPage(int index) {
        }

        @Implementation
        protected void releasePage(int index) {
        }

        @Implementation
        protected void renderPage(int index, Bitmap bitmap, android.graphics.Rect clip, android.graphics.Matrix transform,
                android.graphics.pdf.RenderParams params, boolean forPrinting) {
        }

        @Implementation
        protected void ensurePdfDestroyed() {
        }
    }
}
