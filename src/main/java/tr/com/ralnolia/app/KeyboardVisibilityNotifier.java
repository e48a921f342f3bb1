/*
 * Passes a boolean state to the page or to MainActivity.AndroidBridge, chosen by kind. Kinds 0 and
 * 1 toggle the page's keyboard-open class, kind 2 sets screenshot guarding, and any other kind
 * sets immersive fullscreen.
 */
package tr.com.ralnolia.app;

import android.webkit.WebView;

public final class KeyboardVisibilityNotifier implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final boolean enabled;

    public KeyboardVisibilityNotifier(MainActivity activity, boolean enabled, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kinds 0 and 1 act the same; WindowInsetsHandler posts 0 on older platforms and 1 on
            // API 30 and above. Nothing happens while webView is null.
            case 0:
            case 1:
                WebView mainWebView = this.activity.webView;
                if (mainWebView != null) {
                    mainWebView.evaluateJavascript("document.body&&document.body.classList.toggle('mc-kbd-open', " + this.enabled + ");", null);
                    return;
                }
                return;
            case 2:
                MainActivity.AndroidBridge.guardScreenshotsOnUi(this.activity, this.enabled);
                return;
            default:
                MainActivity.AndroidBridge.setImmersiveFullscreenOnUi(this.activity, this.enabled);
                return;
        }
    }
}
