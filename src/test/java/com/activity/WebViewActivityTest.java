/*
 * Tests WebViewActivity through Robolectric. The first test starts MainActivity and calls the
 * WebJump plugin's jump action over the JS bridge with a title and a URL. It then opens the
 * activity that was started and checks its title, loaded URL, progress bar and back button. The
 * other two tests open a page directly. They check that its WebViewClient turns mail and sms links
 * into system intents, moving the query values into extras and dropping the query from the data,
 * while other links load in the same view.
 */
package com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrabex.MainActivity;
import com.lorrabex.R;

import org.apache.cordova.engine.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void webJumpOpensPageWithTitleBarAndProgress() {
        // setup runs the full create, start and resume cycle, so MainActivity's web view exists
        // before the bridge call.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Intent open;
        try {
            // The arguments are a JSON array with the title first and the URL second.
            String answer = new JsBridge(MainActivity.getWebView()).exec("WebJump", "jump", "[\"Help\",\"https://example.org/help\"]");
            // The answer doubles as the failure message, so an unexpected reply shows up in the
            // report.
            assertTrue(answer, answer.contains("S01 "));
            // The jump started the page for a result, so that is where its intent is recorded.
            open = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        } finally {
            // Destroyed in finally so a failed call does not leave the host activity running.
            app.destroy();
        }
        // Built from the exact intent the jump produced, so its extras are the ones the plugin
        // set.
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, open).setup();
        WebViewActivity activity = page.get();
        assertEquals("Help", ((TextView) activity.findViewById(R.id.title_name)).getText().toString());
        WebView web = (WebView) activity.findViewById(R.id.wv_web_view);
        assertEquals("https://example.org/help", shadowOf(web).getLastLoadedUrl());

        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.pb_download_progress);
        // Below 100 the bar shows with that value, for example 40; at 100 it is hidden.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // The title bar's left button finishes the page.
        activity.findViewById(R.id.title_left_btn).performClick();
        assertTrue(activity.isFinishing());
        page.destroy();
    }

    @Test
    public void plainClientHandsMailAndSmsToSystemAndLoadsOthers() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("titleName", "Links").putExtra("httpUrl", "https://example.org/");
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, open).setup();
        WebView web = (WebView) page.get().findViewById(R.id.wv_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // true means the link was handled by starting an intent, not loaded into the view.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.org?subject=Hi&body=Hello"));
        Intent mail = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The sms body is carried in the sms_body extra instead of the standard text extra.
        client.shouldOverrideUrlLoading(web, "sms:10086?body=Balance");
        Intent sms = shadowOf(page.get()).getNextStartedActivity();
        assertEquals("sms", sms.getData().getScheme());
        assertEquals("Balance", sms.getStringExtra("sms_body"));

        // Ordinary links are loaded into the same web view instead of being handed out.
        client.shouldOverrideUrlLoading(web, "https://example.org/next");
        assertEquals("https://example.org/next", shadowOf(web).getLastLoadedUrl());
        page.destroy();
    }

    @Test
    public void mailAndSmsLinksKeepRecipientAndOpenWithoutQuery() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("titleName", "Links").putExtra("httpUrl", "https://example.org/");
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, open).setup();
        WebView web = (WebView) page.get().findViewById(R.id.wv_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The data keeps only the scheme and recipient; subject and body move to extras.
        client.shouldOverrideUrlLoading(web, "mailto:help@example.org?subject=Hi&body=Hello");
        Intent mail = shadowOf(page.get()).getNextStartedActivity();
        assertEquals("mailto:help@example.org", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        client.shouldOverrideUrlLoading(web, "sms:10086?body=Balance");
        assertEquals("sms:10086", shadowOf(page.get()).getNextStartedActivity().getDataString());

        // With only a subject, the data is still stripped of its query and the subject is kept as
        // an extra.
        client.shouldOverrideUrlLoading(web, "mailto:help@example.org?subject=Hi");
        mail = shadowOf(page.get()).getNextStartedActivity();
        assertEquals("mailto:help@example.org", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without a query, the link is passed on unchanged as the intent data, for mail and sms
        // alike.
        client.shouldOverrideUrlLoading(web, "mailto:help@example.org");
        assertEquals("mailto:help@example.org", shadowOf(page.get()).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web, "sms:10086");
        assertEquals("sms:10086", shadowOf(page.get()).getNextStartedActivity().getDataString());
        page.destroy();
    }
}
