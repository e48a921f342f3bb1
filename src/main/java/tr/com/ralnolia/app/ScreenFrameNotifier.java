/*
 * Runs on the UI thread and passes one frame's string data and size to the page script, doing
 * nothing if the WebView is null.
 */
package tr.com.ralnolia.app;

import android.webkit.WebView;

import org.json.JSONObject;

public final class ScreenFrameNotifier implements Runnable {
    public final MainActivity activity;
    public final String frameData;
    public final int width;
    public final int height;

    public ScreenFrameNotifier(MainActivity mainActivity, String frameData, int width, int height) {
        this.activity = mainActivity;
        this.frameData = frameData;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        WebView mainWebView = this.activity.webView;
        if (mainWebView != null) {
            // JSONObject.quote escapes the frame data into a JavaScript string literal, so quotes
            // or newlines in it cannot break the script.
            mainWebView.evaluateJavascript("window.__mcOnAndroidScreenFrame && window.__mcOnAndroidScreenFrame(" + JSONObject.quote(this.frameData) + ", " + this.width + ", " + this.height + ");", null);
        }
    }
}
