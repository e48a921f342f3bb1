/*
 * A WebView that keeps reporting itself as visible while screen capture or voice audio mode is
 * active, so the page is not treated as hidden at those times.
 */
package tr.com.ralnolia.app;

import android.view.View;
import android.webkit.WebView;

public final class MainWebView extends WebView {
    public final MainActivity activity;

    public MainWebView(MainActivity mainActivity) {
        super(mainActivity);
        this.activity = mainActivity;
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        // A VISIBLE change is always passed through as is. Only hidden states are rewritten.
        if (visibility == View.VISIBLE) {
            super.onWindowVisibilityChanged(visibility);
            return;
        }
        // Keep the page treated as visible while screen capture or voice audio mode is active
        if (ScreenCaptureService.isCapturing || this.activity.voiceAudioMode) {
            super.onWindowVisibilityChanged(View.VISIBLE);
        } else {
            super.onWindowVisibilityChanged(visibility);
        }
    }
}
