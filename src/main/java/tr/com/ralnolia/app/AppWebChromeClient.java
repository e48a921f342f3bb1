/*
 * Handles the WebView's browser-chrome callbacks for the MainActivity it holds: a default video
 * poster, web requests for microphone and camera, and file uploads. Permission requests from any
 * origin other than the app's own are denied at once. For the app's origin, the Android runtime
 * permissions still missing are gathered and handed, with the request, to a
 * PermissionGrantRunnable on the UI thread. A cancelled request is removed from the activity's
 * pendingPermissionRequests under that list's own lock. The file chooser keeps one callback in
 * activity.fileChooserCallback for the activity result with request code 1002.
 */
package tr.com.ralnolia.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tasks.PermissionGrantRunnable;

public final class AppWebChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public AppWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return activity.videoPoster.getPoster();
    }

    @Override
    public void onPermissionRequest(PermissionRequest permissionRequest) {
        if (permissionRequest == null) return;

        // The user is never asked for a foreign origin; a throw from deny() is swallowed so the
        // method still returns quietly.
        if (!MainActivity.isSameOrigin(this.activity, permissionRequest.getOrigin())) {
            try { permissionRequest.deny(); } catch (Throwable th) { /* Ignored */ }
            return;
        }

        MainActivity mainActivity = this.activity;
        List<String> missing = new ArrayList<>();

        // Collect the runtime permissions still missing for the requested resources
        for (String resource : permissionRequest.getResources()) {
            // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held, so
            // only permissions not yet granted are added. A request for audio and video can yield
            // two entries, and one whose permissions are all held leaves the list empty.
            if (Objects.equals(resource, "android.webkit.resource.AUDIO_CAPTURE") && mainActivity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                missing.add("android.permission.RECORD_AUDIO");
            }
            if (Objects.equals(resource, "android.webkit.resource.VIDEO_CAPTURE") && mainActivity.checkSelfPermission("android.permission.CAMERA") != 0) {
                missing.add("android.permission.CAMERA");
            }
        }

        // The request is posted even when the list is empty, so the runnable decides about both
        // granting and asking.
        mainActivity.runOnUiThread(new PermissionGrantRunnable(missing, permissionRequest, mainActivity, 2));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        if (permissionRequest != null) {
            synchronized (this.activity.pendingPermissionRequests) {
                this.activity.pendingPermissionRequests.remove(permissionRequest);
            }
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Only one chooser is served at a time: an earlier unanswered callback is completed with
        // null so that page stops waiting before the new callback replaces it.
        ValueCallback old = this.activity.fileChooserCallback;
        if (old != null) old.onReceiveValue(null);

        this.activity.fileChooserCallback = filePathCallback;
        try {
            Intent intent;
            // The intent built from the page's own parameters is preferred; with no params, or
            // when createIntent returns null, a generic picker for any openable file is used.
            if (fileChooserParams != null && (intent = fileChooserParams.createIntent()) != null) {
                // created intent
            } else {
                intent = new Intent("android.intent.action.GET_CONTENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
            }
            this.activity.startActivityForResult(intent, 1002);
            return true;
        } catch (Exception e) {
            this.activity.fileChooserCallback = null;
            return false;
        }
    }
}
