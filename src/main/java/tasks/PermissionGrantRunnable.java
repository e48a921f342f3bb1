/*
 * Packs three untyped arguments and a kind into one Runnable, so either of two UI tasks can be
 * posted as a single object. run casts the fields by kind. Kind 1 builds and wires the activity's
 * MainWebView and starts loading. Any other kind takes the permission path, so a caller must pass
 * fields of the matching types, or run fails with ClassCastException.
 */
package tasks;

import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import java.util.List;

import tr.com.ralnolia.app.AppWebChromeClient;
import tr.com.ralnolia.app.AppWebViewClient;
import tr.com.ralnolia.app.DownloadStartListener;
import tr.com.ralnolia.app.MainActivity;
import tr.com.ralnolia.app.MainWebView;

/**
 * Runs one of two UI tasks chosen by kind. Kind 1 gets the activity, the URL that the native core
 * answered and the value handed on from onCreate; kind 2 gets the missing permissions, the page's
 * request and the activity.
 */
public final class PermissionGrantRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public PermissionGrantRunnable(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 1 creates the page's WebView and loads the URL. currentUrl is set first, since
            // isSameOrigin compares every later request against it.
            case 1: {
                MainActivity activity = (MainActivity) this.first;
                String url = (String) this.second;
                MainWebView webView = new MainWebView(activity);
                // The activity keeps the new view and the loaded URL as shared state for the rest
                // of the activity and its clients.
                activity.webView = webView;
                activity.currentUrl = url;
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                // Lets page media start playing without a tap.
                settings.setMediaPlaybackRequiresUserGesture(false);
                // The third field, handed on from onCreate, goes only to AppWebViewClient.
                webView.setWebViewClient(new AppWebViewClient(activity, (String) this.third));
                webView.setWebChromeClient(new AppWebChromeClient(activity));
                webView.setDownloadListener(new DownloadStartListener(activity));
                // The bridge is an inner instance bound to this activity, and page scripts see it
                // under the name AndroidBridge.
                webView.addJavascriptInterface(activity.new AndroidBridge(), "AndroidBridge");
                // Index 0 keeps the splash on top until onPageFinished hides it.
                activity.rootLayout.addView(webView, 0, new FrameLayout.LayoutParams(-1, -1));
                // Loading starts only after the clients, the bridge and the attachment are in
                // place, so the first page already has them all.
                webView.loadUrl(url);
                return;
            }
            // Kind 2 grants a request whose permissions are all held. Otherwise the request waits
            // in pendingPermissionRequests, under its lock, for the 1001 result.
            default: {
                List missing = (List) this.first;
                PermissionRequest request = (PermissionRequest) this.second;
                MainActivity activity = (MainActivity) this.third;
                // An empty list means nothing is missing, so all the resources the page asked for
                // are granted at once.
                if (missing.isEmpty()) {
                    request.grant(request.getResources());
                    return;
                }
                synchronized (activity.pendingPermissionRequests) {
                    // The request is queued before requestPermissions is called, so it is already
                    // listed when result 1001 comes back.
                    activity.pendingPermissionRequests.add(request);
                }
                // missing must hold Strings. A zero-length array lets toArray allocate one of the
                // right size.
                activity.requestPermissions((String[]) missing.toArray(new String[0]), 1001);
            }
        }
    }
}
