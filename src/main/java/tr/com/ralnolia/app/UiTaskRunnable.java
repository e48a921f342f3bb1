/*
 * Runs one of several actions on a MainActivity, chosen by an integer code, so a single Runnable
 * type can be posted for many tasks. Code 0 sets immersive mode; codes 1 to 4 reapply fullscreen
 * flags, but only while immersiveEnabled is set. Code 5 invalidates the web view and root layout,
 * then tells the page that screen capture started. Code 6 tells the page a screenshot was taken.
 * Codes 7 and 8 stop and start capture through AndroidBridge, and 9 or any other code calls
 * throttledRefresh.
 */
package tr.com.ralnolia.app;

import android.view.View;
import android.webkit.WebView;

public final class UiTaskRunnable implements Runnable {
    public final int id;
    public final MainActivity activity;

    public UiTaskRunnable(MainActivity activity, int caseId) {
        this.id = caseId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0: {
                this.activity.setImmersive(true);
                return;
            }
            case 1: {
                if (this.activity.immersiveEnabled) {
                    this.activity.applyFullscreenFlags(true);
                }

                return;
            }
            case 2: {
                if (this.activity.immersiveEnabled) {
                    this.activity.applyFullscreenFlags(true);
                }

                return;
            }
            case 3: {
                if (this.activity.immersiveEnabled) {
                    this.activity.applyFullscreenFlags(true);
                }

                return;
            }
            case 4: {
                if (this.activity.immersiveEnabled) {
                    this.activity.applyFullscreenFlags(true);
                }

                return;
            }
            case 5: {
                View mainWebView = this.activity.webView;
                if (mainWebView != null) {
                    mainWebView.postInvalidate();
                }

                View rootLayout = this.activity.rootLayout;
                // rootLayout is dereferenced without a check, so it must exist before code 5 runs.
                rootLayout.postInvalidate();

                WebView webView = this.activity.webView;
                if (webView != null) {
                    // The script checks that the page function exists before calling it, so a page
                    // without the hook ignores the call.
                    webView.evaluateJavascript("window.__mcOnAndroidScreenStarted && window.__mcOnAndroidScreenStarted();", null);
                }

                return;
            }
            case 6: {
                // Any failure while notifying the page is swallowed.
                try {
                    WebView view = this.activity.webView;
                    if (view != null) {
                        view.evaluateJavascript("window.__mcOnScreenshotCaptured && window.__mcOnScreenshotCaptured('android');", null);
                    }
                } catch (Throwable ignored) {
                }

                return;
            }
            case 7: {
                MainActivity.AndroidBridge.stopCaptureImpl(this.activity);
                return;
            }
            case 8: {
                MainActivity.AndroidBridge.startCaptureImpl(this.activity);
                return;
            }
            case 9: {
                this.activity.throttledRefresh();
                return;
            }
            default: {
                this.activity.throttledRefresh();
            }
        }
    }
}
