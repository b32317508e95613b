/*
 * exec sends one gap call tagged with the secret from gap_init, then appends what poll drains
 * after the main thread has run its pending tasks.
 */
package org.apache.cordova.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;

/**
 * Test helper: plays cordova.js's side of the prompt bridge (gap_init, gap exec, gap_poll),
 * which the shadow WebView can't run. Results come back in Cordova's encoded message form,
 * e.g. "S01 Toastshow0 " for success or "F09 ..." for an error, with the payload after it.
 */
public final class JsBridge {
    private static final String ORIGIN = "file:///android_asset/www/index.html";
    private final CordovaBridge bridge;
    private final int secret;
    private int calls;

    public JsBridge(CordovaWebView webView) {
        // The class sits in Cordova's engine package so that it can read the engine's bridge
        // field; the cast assumes the web view runs on SystemWebViewEngine.
        bridge = ((SystemWebViewEngine) webView.getEngine()).bridge;
        // bridge mode 0 (no-op): results wait in the queue until polled
        secret = Integer.parseInt(bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0"));
    }

    /** cordova.exec(service, action, argsJson); returns all results delivered so far. */
    public String exec(String service, String action, String argsJson) {
        // Ids stay unique per bridge: the first Toast show gives "Toastshow0", the next
        // "Toastshow1".
        String callbackId = service + action + (calls++);
        String header = "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + callbackId + "\"]";
        // The prompt's answer holds the results sent during execute; poll adds those sent later
        // from main-thread tasks.
        return bridge.promptOnJsPrompt(ORIGIN, argsJson, header) + poll();
    }

    /** Runs what was posted to the main thread, then takes the queued results. */
    public String poll() {
        shadowOf(Looper.getMainLooper()).idle();
        return bridge.promptOnJsPrompt(ORIGIN, "0", "gap_poll:" + secret);
    }
}
