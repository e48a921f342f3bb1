/*
 * Base for the Robolectric app tests. launch starts MainActivity through AppLauncher with a main
 * or view intent, closes the permission dialog it opened and fetches the AndroidBridge object the
 * page sees. Helpers build the invite script the app is expected to run, read the scripts that
 * PageWebViewShadow recorded, and drain the main looper. After each test the static
 * ScreenCaptureService fields are reset, because they outlive the activity.
 */
package tr.com.ralnolia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import host.AppLauncher;
import host.PageWebViewShadow;

/**
 * Launches the app as AppLauncher does and reads what reached the page.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected MainActivity activity;
    protected MainActivity.AndroidBridge bridge;

    protected MainActivity launch(String link) throws Exception {
        // A null link launches like the home screen. Any other string is parsed into the view
        // intent's data.
        activity = AppLauncher.launch(link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        answerPermissionDialog();
        // The view may not exist yet, and then bridge stays unset.
        if (activity.webView != null) {
            bridge = (MainActivity.AndroidBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBridge");
        }
        return activity;
    }

    /**
     * Closes the permission dialog as a person would, after any grants; until then the platform
     * answers a second request at once with nothing.
     */
    protected void answerPermissionDialog() {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
    }

    protected static String invite(String code) {
        // The code goes raw between double quotes, so expected and emitted scripts must match
        // character for character. For example, invite("Ext-3") yields a detail of "Ext-3".
        return "window.dispatchEvent(new CustomEvent('ralnolia-invite', { detail: \"" + code + "\" }));";
    }

    protected List<String> scripts() {
        // Returns the shadow's own list, so a test can clear it to ignore earlier scripts.
        return ((PageWebViewShadow) Shadow.extract(activity.webView)).scripts;
    }

    protected static void idle() {
        // Runs every task queued on the main looper, including work that background threads
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetCapture() {
        // These fields are static, so without this reset one test's capture state and callbacks
        // would leak into the next.
        ScreenCaptureService.isCapturing = false;
        ScreenCaptureService.binaryEndpointPolled = false;
        ScreenCaptureService.latestJpegBytes = null;
        ScreenCaptureService.latestFrameSeq = 0L;
        ScreenCaptureService.onFrameReady = null;
        ScreenCaptureService.onFrameDataUrl = null;
        ScreenCaptureService.onCaptureStarted = null;
        ScreenCaptureService.onCaptureStopped = null;
    }
}
