package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's renderer, which Robolectric doesn't have: Robolectric's own WebView
 * shadow, which also keeps every script that the app evaluates in the page, in order.
 */
@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Robolectric's shadow runs no script, so, unlike Android, the callback gets no result.
        super.evaluateJavascript(script, callback);
    }
}
