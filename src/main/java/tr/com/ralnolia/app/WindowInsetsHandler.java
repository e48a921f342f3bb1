/*
 * Applies window insets as padding on the content view and tracks whether the soft keyboard is
 * open. When the state changes, it stores the new value in MainActivity.keyboardVisible and posts
 * a KeyboardVisibilityNotifier to the WebView. In immersive mode it removes all padding and
 * consumes the insets. Otherwise it uses the typed inset API from API 30 on, and the older system
 * window insets below that.
 */
package tr.com.ralnolia.app;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public final class WindowInsetsHandler implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public final FrameLayout contentLayout;

    public WindowInsetsHandler(MainActivity activity, FrameLayout frameLayout) {
        this.activity = activity;
        this.contentLayout = frameLayout;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        // These getClass calls throw NullPointerException right away if either argument is null.
        view.getClass();
        windowInsets.getClass();
        MainActivity activity = this.activity;
        // In immersive mode the content is drawn edge to edge, and keyboard state is not updated.
        if (activity.immersiveEnabled) {
            view.setPadding(0, 0, 0, 0);
            return Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : windowInsets.consumeSystemWindowInsets();
        } else if (Build.VERSION.SDK_INT >= 30) {
            Insets systemBars = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            systemBars.getClass();
            Insets ime = windowInsets.getInsets(WindowInsets.Type.ime());
            ime.getClass();
            // The keyboard counts as open when the IME inset is more than 80 px above the system
            // bar inset. For example, bars of 48 and an IME of 900 mean open, while an IME of 0
            // means closed.
            boolean keyboardVisible = ime.bottom > systemBars.bottom + 80;
            // The notifier is only posted when the state actually changes, so repeated inset
            // passes do not run the script again.
            if (keyboardVisible != activity.keyboardVisible) {
                activity.keyboardVisible = keyboardVisible;
                View mainWebView = activity.webView;
                if (mainWebView != null) {
                    mainWebView.post(new KeyboardVisibilityNotifier(activity, keyboardVisible, 1));
                }
            }
            // The bottom padding is the larger of the bar and IME insets, which keeps content
            // above the keyboard while it is shown.
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, Math.max(systemBars.bottom, ime.bottom));
            return WindowInsets.CONSUMED;
        } else {
            int systemWindowInsetLeft = windowInsets.getSystemWindowInsetLeft();
            int systemWindowInsetTop = windowInsets.getSystemWindowInsetTop();
            int systemWindowInsetRight = windowInsets.getSystemWindowInsetRight();
            int systemWindowInsetBottom = windowInsets.getSystemWindowInsetBottom();
            // Below API 30 the bottom inset includes the keyboard, so it counts as open when that
            // inset is more than 120 dp in pixels. At density 2.75 that is 330 px.
            boolean keyboardVisible = systemWindowInsetBottom > (int) (120f * this.contentLayout.getResources().getDisplayMetrics().density);
            if (keyboardVisible != activity.keyboardVisible) {
                activity.keyboardVisible = keyboardVisible;
                View mainWebView = activity.webView;
                if (mainWebView != null) {
                    mainWebView.post(new KeyboardVisibilityNotifier(activity, keyboardVisible, 0));
                }
            }
            view.setPadding(systemWindowInsetLeft, systemWindowInsetTop, systemWindowInsetRight, systemWindowInsetBottom);
            return windowInsets.consumeSystemWindowInsets();
        }
    }
}
