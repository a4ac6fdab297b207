/*
 * Drives the app's real Capacitor bridge inside Robolectric so the plugin tests can use it. The
 * constructor registers a WebView package and builds MainActivity through its full lifecycle. send
 * passes a call straight to the bridge's JavaScript interface. pump runs the plugin thread and
 * then the main looper, collecting each answer the bridge evaluates. answer repeats pump until the
 * wanted callback id arrives. All answers go into one map, so a test may send several calls and
 * read them back in any order.
 */
package com.welravia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity as the host does and sends plugin calls to the bridge the way Capacitor's
 * JavaScript does; answers are read back from the JavaScript the bridge evaluates.
 */
final class AppHarness {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    final WebView webView;
    /**
     * Answers keyed by callback id and filled only by pump; a later answer with the same id
     * replaces the earlier one.
     */
    private final Map<String, JSONObject> answers = new HashMap<>();
    private int nextCallbackId;

    AppHarness() {
        // Registered before buildActivity so that it is in place when setup creates the bridge's
        // WebView.
        final PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
    }

    /** Posts a plugin call and returns its callback id without waiting for the answer. */
    String send(final String pluginId, final String method, final String options) {
        final String callbackId = String.valueOf(++nextCallbackId);
        final MessageHandler handler =
                (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // options is inserted as raw JSON text, so it must be a JSON object such as "{}"; the
        // other three values go in as quoted strings.
        handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Sends a plugin call and waits for its answer. */
    JSONObject call(final String pluginId, final String method, final String options)
            throws Exception {
        return answer(send(pluginId, method, options));
    }

    /** Capacitor's answer to one call: {success, data} or {success: false, error}. */
    JSONObject answer(final String callbackId) throws Exception {
        // Wall-clock limit of 30 seconds, checked before every pump, so an answer that never comes
        // fails with an AssertionError instead of hanging.
        final long deadline = System.currentTimeMillis() + 30_000;
        while (!answers.containsKey(callbackId)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("No answer for call " + callbackId);
            }
            pump();
        }
        return answers.get(callbackId);
    }

    /** The message of a rejected call's answer. */
    static String error(final JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    /** Lets the plugin thread finish its queue, then runs the main looper's tasks one by one. */
    void pump() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The plugin thread runs its tasks in order, so once this countdown runs, every plugin
        // task queued before it has run too; the await result is not checked, so after 30 seconds
        // pump carries on regardless.
        bridge.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Tasks run one at a time because the shadow keeps only the last evaluated script;
        // draining the whole queue first would lose every answer but the last.
        while (!main.isIdle()) {
            main.runOneTask();
            final String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
                final JSONObject answer = new JSONObject(
                        script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                answers.put(answer.getString("callbackId"), answer);
            }
        }
    }
}
