package tr.com.ralnolia.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;
import android.widget.TextView;

import tasks.PermissionGrantRunnable;

import org.json.JSONObject;

/**
 * Runs one bridge action chosen by kind, passing a single string value to the activity.
 */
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
        int kind = this.kind;
        String value = this.value;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                MainActivity activity2 = activity;
                String code = value;
                // The code is dispatched before the pending code is cleared, so it is delivered
                // once. Kinds 8 and default dispatch without clearing it.
                activity2.dispatchInviteEvent(code);
                activity2.pendingInviteCode = null;
                break;
            case 1:
                MainActivity activity3 = activity;
                String error = value;
                activity3.getWindow().clearFlags(8192);
                WebView mainWebView = activity3.webView;
                if (mainWebView != null) {
                    // JSONObject.quote turns the error into a valid JS string literal, escaping
                    // quotes and backslashes. A null WebView skips the callback.
                    mainWebView.evaluateJavascript("window.__mcOnAndroidScreenStopped && window.__mcOnAndroidScreenStopped(" + JSONObject.quote(error) + ");", null);
                }
                break;
            case 2:
                MainActivity activity4 = activity;
                String publicBaseUrl = value;
                try {
                    NativeRustBridge nativeRustBridge = NativeRustBridge.INSTANCE;
                    ApplicationInfo applicationInfo = activity4.getApplicationContext().getApplicationInfo();
                    String sourceDir;
                    // A missing application info or sourceDir passes an empty path.
                    if (applicationInfo == null || (sourceDir = applicationInfo.sourceDir) == null) {
                        sourceDir = "";
                    }
                    nativeRustBridge.setPackagePath(sourceDir);
                    Context applicationContext = activity4.getApplicationContext();
                    String serverConfig = nativeRustBridge.startClient(applicationContext, "");
                    // startClient returns JSON. A malformed reply throws and is reported through
                    // kind 1 of ActivityTaskRunnable.
                    JSONObject result = new JSONObject(serverConfig);
                    // "ok" false or absent counts as failure. Its error text, or a default
                    // message, is shown through kind 3.
                    if (!result.optBoolean("ok", false)) {
                        activity4.runOnUiThread(new BridgeActionRunnable(activity4, result.optString("error", "Bilinmeyen başlatma hatası"), 3));
                        break;
                    } else {
                        String optString = result.optString("url", "");
                        activity4.runOnUiThread(new PermissionGrantRunnable(activity4, optString, publicBaseUrl, 1));
                        break;
                    }
                } catch (Throwable error2) {
                    activity4.runOnUiThread(new ActivityTaskRunnable(activity4, error2, 1));
                    break;
                }
            case 3:
                MainActivity activity5 = activity;
                String error3 = value;
                TextView textView = activity5.statusText;
                if (textView != null) {
                    textView.setText("Başlatma hatası: " + error3);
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
                MainActivity activity6 = activity;
                String code2 = value;
                activity6.dispatchInviteEvent(code2);
                break;
            default:
                MainActivity activity7 = activity;
                String code3 = value;
                activity7.dispatchInviteEvent(code3);
                break;
        }
    }
}
