package tr.com.ralnolia.app;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import app.text.StringUtils;
import tuples.HttpHeader;

public final class AppWebViewClient extends WebViewClient {

    public final MainActivity activity;
    /**
     * URL the page was started with, read for an invite code after a finished load and set to null
     * once that code is dispatched.
     */
    public String launchUrl;

    public AppWebViewClient(MainActivity activity, String launchUrl) {
        this.activity = activity;
        this.launchUrl = launchUrl;
    }

    @Override
    public void onPageFinished(WebView webView, String str) {
        View splash = this.activity.contentLayout;
        if (splash != null) splash.setVisibility(View.GONE);

        // A pending code wins over the launch URL; both are cleared once dispatched, so a later
        // page load or reload does not dispatch the invite again.
        String code = this.activity.pendingInviteCode;
        if (code == null) code = MainActivity.extractInviteCode(this.launchUrl);
        // An empty code means no invite, and nothing is cleared, so the launch URL is checked
        // again on the next finished load.
        if (code.length() > 0) {
            this.activity.pendingInviteCode = null;
            this.launchUrl = null;
            if (webView != null) {
                // JSONObject.quote turns the code into a quoted, escaped JavaScript string
                // literal, so its characters stay inside the event detail.
                webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('ralnolia-invite', { detail: " + JSONObject.quote(code) + " }));", null);
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri uri;
        if (webResourceRequest != null) {
            uri = webResourceRequest.getUrl();
        } else uri = null;

        // Returning false lets the WebView load same-origin URLs itself; every other branch below
        // returns true, so the WebView never navigates off the origin.
        if (uri == null || MainActivity.isSameOrigin(this.activity, uri)) return false;

        String uri2 = uri.toString();

        MainActivity mainActivity = this.activity;
        if (StringUtils.startsWith(uri2, "ralnolia://", true)) {
            String code = MainActivity.extractInviteCode(uri2);
            if (code.length() > 0 && webView != null) {
                webView.post(new BridgeActionRunnable(mainActivity, code, 8));
            }
            return true;
        }
        if (StringUtils.startsWith(uri2, "http://", false) || StringUtils.startsWith(uri2, "https://", false)) {
            // An /invite/ link whose extracted code is empty is not consumed here but falls
            // through to the external browser like any other web link.
            if (StringUtils.contains(uri2, "/invite/", false)) {
                String code2 = MainActivity.extractInviteCode(uri2);
                if (code2.length() > 0) {
                    if (webView != null) webView.post(new BridgeActionRunnable(mainActivity, code2, 9));
                    return true;
                }
            }
            mainActivity.openInBrowser(uri2);
            return true;
        }

        // Other schemes, for example mailto:, are blocked without opening anything.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        Uri uri = webResourceRequest != null ? webResourceRequest.getUrl() : null;
        String path = uri == null ? null : uri.getPath();
        if (path == null) path = "";
        // Every other request gets the default handling unchanged.
        if (!path.equals("/__mc_android_screen_frame.jpg")) {
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }

        // The latest screen frame is only served to the app's own origin
        if (!MainActivity.isSameOrigin(this.activity, uri)) {
            // The refusal carries no-store and an empty body, so neither it nor a frame is cached.
            return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
        }

        // Records that the page reads frames over this endpoint; FrameCaptureTask stops sending
        // base64 data URLs once this is set.
        ScreenCaptureService.binaryEndpointPolled = true;
        // The static field is read once, so the null and length checks and the response body all
        // use the same array.
        byte[] jpegBytes = ScreenCaptureService.latestJpegBytes;
        HttpHeader[] headers = {new HttpHeader("Cache-Control", "no-store, no-cache, must-revalidate"), new HttpHeader("X-Content-Type-Options", "nosniff")};
        Map<String, String> linkedHashMap = new LinkedHashMap<>(3);
        for (HttpHeader header : headers) {
            linkedHashMap.put(header.name, header.value);
        }

        if (jpegBytes != null && jpegBytes.length != 0) {
            return new WebResourceResponse("image/jpeg", null, 200, "OK", linkedHashMap, new ByteArrayInputStream(jpegBytes));
        }

        // A 204 with an empty body answers each poll until a frame has been captured.
        return new WebResourceResponse("text/plain", "utf-8", 204, "No Content", linkedHashMap, new ByteArrayInputStream(new byte[0]));
    }
}
