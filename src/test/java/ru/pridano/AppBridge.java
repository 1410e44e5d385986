/*
 * Starts MainActivity under Robolectric and talks to its Capacitor bridge by posting JSON messages
 * straight into the page's JavaScript interface, then reading each reply out of the last script
 * the bridge evaluated in the WebView. post() and answer() can be used apart, so a test can act
 * between sending a call and collecting its answer. send(), call() and rejection() chain the two
 * for the common cases. Callback ids are numbered per instance, starting at 1.
 */
package ru.pridano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The launched app, and its bridge spoken to as Capacitor's JavaScript speaks to it. */
public final class AppBridge {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> activity;
    public final WebView webView;
    private final MessageHandler handler;
    /**
     * Incremented on each post(), so ids within one AppBridge never repeat; answer() finds a reply
     * by this id.
     */
    private int nextCallbackId = 1;

    public AppBridge() {
        // Gives Robolectric's WebView shadow a current package with a name and version, set before
        // the activity is built so any read of it during startup finds one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Launches through the app's own launch intent, so the activity starts as from the
        // launcher; setup() drives it through create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        webView = activity.get().getBridge().getWebView();
        // The object registered under the JavaScript interface name androidBridge; messages posted
        // to it take the same path as calls from the page.
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Sends the call as the web code does and returns its callback id. */
    public String post(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", plugin).put("methodName", method).put("options", options);
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Capacitor's whole answer to a call (success, data, error), once the main looper has run. */
    public JSONObject answer(String callbackId) throws Exception {
        // Polls for up to 10 s of real time, because a reply may be produced off the main thread.
        // Each round runs the main looper, then sleeps 5 ms.
        long until = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the most recently evaluated script is checked. The reply's JSON is taken from
            // between its first '(' and its last ')'.
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to call " + callbackId);
    }

    public JSONObject send(String plugin, String method, JSONObject options) throws Exception {
        return answer(post(plugin, method, options));
    }

    /** The data of a call that must succeed. */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        JSONObject answer = send(plugin, method, options);
        if (!answer.getBoolean("success")) throw new AssertionError(answer.toString());
        // A successful call without data yields an empty object, so callers can read fields
        // without a null check.
        return answer.has("data") ? answer.getJSONObject("data") : new JSONObject();
    }

    /** The error message of a call that must be rejected. */
    public String rejection(String plugin, String method, JSONObject options) throws Exception {
        JSONObject answer = send(plugin, method, options);
        if (answer.getBoolean("success")) throw new AssertionError(answer.toString());
        return answer.getJSONObject("error").getString("message");
    }
}
