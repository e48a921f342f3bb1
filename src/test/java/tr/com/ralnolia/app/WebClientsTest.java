/*
 * Calls the callbacks that the activity gave its WebView (the chrome client, the download listener
 * and the back handling) the way the WebView would, after the launch in start. Permission requests
 * are answered by the page's origin and the app's runtime grants. A request that needs a missing
 * permission is parked in pendingPermissionRequests until the permission dialog is answered. File
 * choosers and downloads are checked through what Robolectric records for the activity and the
 * DownloadManager.
 */
package tr.com.ralnolia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView's chrome client, download listener and back handling, called as the WebView would.
 */
public class WebClientsTest extends AppTestBase {
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private WebChromeClient chrome;

    @Before
    public void start() throws Exception {
        launch(null);
        // Taken after launch, so each test talks to the client the activity actually installed.
        chrome = shadowOf(activity.webView).getWebChromeClient();
    }

    @Test
    public void pagePermissionRequestsAreAnsweredByOriginAndGrants() {
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        Request granted = new Request(activity.currentUrl, AUDIO);
        // The origin matches the loaded page and RECORD_AUDIO is held, so exactly the requested
        // audio resource is granted.
        chrome.onPermissionRequest(granted);
        assertArrayEquals(new String[]{AUDIO}, granted.granted);
        Request foreign = new Request("https://other.example/", AUDIO);
        // A request from another origin is denied and nothing is granted, although the app holds
        // the permission.
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        assertNull(foreign.granted);
    }

    @Test
    public void requestWithAMissingPermissionWaitsForTheResult() {
        Request both = new Request(activity.currentUrl, AUDIO, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Neither permission is held, so the activity asks for both with request code 1001:
        // RECORD_AUDIO for audio capture and CAMERA for video, in resource order. The request
        // stays unanswered in the pending list.
        chrome.onPermissionRequest(both);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        assertArrayEquals(new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"}, asked.requestedPermissions);
        assertEquals(List.of(both), activity.pendingPermissionRequests);

        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        // Only audio was allowed. The request gets just the audio resource and leaves the pending
        // list, and the page is told which Android permissions it now has.
        answerPermissionDialog();
        assertArrayEquals(new String[]{AUDIO}, both.granted);
        assertTrue(activity.pendingPermissionRequests.isEmpty());
        assertEquals(List.of("window.dispatchEvent(new CustomEvent('ralnolia-android-perms', { detail: { audio: true, camera: false } }));"), scripts());

        Request camera = new Request(activity.currentUrl, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Camera is still not granted, so after the dialog a camera-only request is denied
        // outright.
        chrome.onPermissionRequest(camera);
        answerPermissionDialog();
        assertTrue(camera.denied);
    }

    @Test
    public void cancelledRequestIsDropped() {
        Request audio = new Request(activity.currentUrl, AUDIO);
        chrome.onPermissionRequest(audio);
        // Cancelling removes the request, so the later dialog answer neither grants nor denies it.
        chrome.onPermissionRequestCanceled(audio);
        assertTrue(activity.pendingPermissionRequests.isEmpty());
        answerPermissionDialog();
        assertFalse(audio.denied);
        assertNull(audio.granted);
    }

    @Test
    public void fileChooserAnswersEachCallbackOnce() {
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(activity.webView, first::add, null));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1002, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        // A second chooser opened while the first is still open answers the first with null, once,
        // and the next result goes to the second.
        assertTrue(chrome.onShowFileChooser(activity.webView, second::add, null));
        assertEquals(java.util.Collections.singletonList(null), first);
        activity.onActivityResult(1002, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        // A further result with no chooser open reaches neither callback, and each still holds
        // exactly one answer.
        activity.onActivityResult(1002, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/2")));
        assertEquals(1, second.size());
        // FileChooserParamsShadow turns the OK result into a one-element array holding its data
        // URI.
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, (Uri[]) second.get(0));
        assertEquals(1, first.size());
    }

    @Test
    public void webDownloadsAreEnqueuedWithTheirFileName() {
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // An ftp URL enqueues nothing; the https one below is enqueued.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("ftp://example.com/a.pdf", "UA", null, "application/pdf", 10);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://example.com/files/report.pdf", "UA", null, "application/pdf", 10);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The title is the URL's last path segment, report.pdf.
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
        assertEquals("application/pdf", shadowOf(request).getMimeType());
    }

    @Test
    public void backAsksThePageFirst() {
        ShadowWebView page = shadowOf(activity.webView);
        activity.onBackPressed();
        // evaluateJavascript hands back a JSON value, so the page's answer arrives as a quoted
        // string. An answer of 1 means the page took the back press, so there is no navigation and
        // the task stays in front.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertEquals(0, page.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        page.setCanGoBack(true);
        activity.onBackPressed();
        // The page declined and the WebView has history, so the WebView goes back once.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals(1, page.getGoBackInvocations());

        page.setCanGoBack(false);
        activity.onBackPressed();
        // The page declined and there is no history, so there is no further goBack and the task
        // moves to the back.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void defaultVideoPosterIsOnePlaceholder() {
        Bitmap poster = chrome.getDefaultVideoPoster();
        assertNotNull(poster);
        assertEquals(160, poster.getWidth());
        // The same bitmap comes back on every call, so it is made only once.
        assertSame(poster, chrome.getDefaultVideoPoster());
    }

    /**
     * A page's request for capture resources, as the WebView hands it over.
     */
    static final class Request extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        /**
         * grant and deny only record their answer here, so a null granted and a false denied mean
         * the request was never answered.
         */
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        public Uri getOrigin() {
            return origin;
        }

        public String[] getResources() {
            return resources;
        }

        public void grant(String[] resources) {
            granted = resources;
        }

        public void deny() {
            denied = true;
        }
    }
}
