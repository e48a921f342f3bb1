/*
 * Handles the result of a back-navigation script run in the WebView. If the page did not report
 * that it handled back, it navigates the WebView back, or moves the task to the background when
 * there is no history.
 */
package tr.com.ralnolia.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Objects;

public final class BackNavigationCallback implements ValueCallback {
    public final WebView webView;
    public final MainActivity activity;

    public BackNavigationCallback(MainWebView mainWebView, MainActivity mainActivity) {
        this.webView = mainWebView;
        this.activity = mainActivity;
    }

    /**
     * The result may arrive JSON-quoted ("\"1\"") or bare ("1"), and both mean the page handled
     * back. Any other value, including null, leads to native back handling.
     */
    @Override
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        if (Objects.equals(str, "\"1\"") || Objects.equals(str, "1")) {
            return;
        }
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            this.activity.moveTaskToBack(true);
        }
    }
}
