/*
 * Runs one bridge action against MainActivity with a single string value, chosen by kind. Kind 2
 * starts the native client and reports its result back through runOnUiThread. It posts kind 3 of
 * this class with the error message, or a PermissionGrantRunnable with the returned url when
 * startup succeeds. If it throws, it posts ActivityTaskRunnable kind 1. The other kinds dispatch
 * invite events, notify the page that screen sharing stopped, or delegate to
 * MainActivity.AndroidBridge helpers.
 */
package tr.com.ralnolia.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;
import android.widget.TextView;

import tasks.PermissionGrantRunnable;

import org.json.JSONObject;

public final class BridgeActionRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String value;

    public BridgeActionRunnable(MainActivity activity, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        String value = this.value;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // Kind 0 dispatches the invite and then clears pendingInviteCode, so the same code
                // is not dispatched again. Kinds 8 and default dispatch without clearing it.
                activity.dispatchInviteEvent(value);
                activity.pendingInviteCode = null;
                break;
            case 1:
                // Clears window flag 8192 before telling the page that screen sharing stopped.
                // JSONObject.quote turns the value into a valid JavaScript string literal.
                activity.getWindow().clearFlags(8192);
                WebView mainWebView = activity.webView;
                if (mainWebView != null) {
                    mainWebView.evaluateJavascript("window.__mcOnAndroidScreenStopped && window.__mcOnAndroidScreenStopped(" + JSONObject.quote(value) + ");", null);
                }
                break;
            case 2:
                try {
                    NativeRustBridge nativeRustBridge = NativeRustBridge.INSTANCE;
                    ApplicationInfo applicationInfo = activity.getApplicationContext().getApplicationInfo();
                    String sourceDir;
                    // If the application info or its sourceDir is missing, an empty string is
                    // passed as the package path.
                    if (applicationInfo == null || (sourceDir = applicationInfo.sourceDir) == null) {
                        sourceDir = "";
                    }
                    nativeRustBridge.setPackagePath(sourceDir);
                    Context applicationContext = activity.getApplicationContext();
                    String serverConfig = nativeRustBridge.startClient(applicationContext, "");
                    // startClient's return value is parsed as JSON. A parse failure is caught
                    // below and reported as a startup failure.
                    JSONObject result = new JSONObject(serverConfig);
                    if (!result.optBoolean("ok", false)) {
                        // If "ok" is false or missing, the result's "error" string is shown, or a
                        // default message when that key is absent.
                        activity.runOnUiThread(new BridgeActionRunnable(activity, result.optString("error", "Bilinmeyen başlatma hatası"), 3));
                        break;
                    } else {
                        // The value here is the launch link's invite code, handed on to the page's
                        // WebView client.
                        String url = result.optString("url", "");
                        activity.runOnUiThread(new PermissionGrantRunnable(activity, url, value, 1));
                        break;
                    }
                } catch (Throwable error) {
                    // The Throwable is shown in the status text by ActivityTaskRunnable kind 1.
                    activity.runOnUiThread(new ActivityTaskRunnable(activity, error, 1));
                    break;
                }
            case 3:
                TextView textView = activity.statusText;
                if (textView != null) {
                    textView.setText("Başlatma hatası: " + value);
                    break;
                }
                break;
            case 4:
                MainActivity.AndroidBridge.setScreenOrientationOnUi(activity, value);
                break;
            case 5:
                MainActivity.AndroidBridge.copyToClipboardOnUi(activity, value);
                break;
            case 6:
                MainActivity.AndroidBridge.dispatchInviteOnUi(activity, value);
                break;
            case 7:
                MainActivity.AndroidBridge.openInBrowserOnUi(activity, value);
                break;
            case 8:
                activity.dispatchInviteEvent(value);
                break;
            default:
                activity.dispatchInviteEvent(value);
                break;
        }
    }
}
