/*
 * Tests how invite codes are pulled from links and reach the page as ralnolia-invite events,
 * either at once or after the page finishes loading. Also tests how the WebView client splits
 * navigation between the WebView, the page and other apps, and how it answers the screen-frame
 * endpoint. request builds a minimal GET request for the client calls and is shared with
 * ScreenCaptureTest.
 */
package tr.com.ralnolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import host.AppLauncher;

public class InviteNavigationTest extends AppTestBase {
    @Test
    public void extractInviteCodeTakesTheCodeAfterItsMarker() {
        // A code after an "invite=" marker, in a fragment or a query, ends before the following
        // "?" or "#".
        assertEquals("X", MainActivity.extractInviteCode("#invite=X?ref=1"));
        assertEquals("q_1", MainActivity.extractInviteCode("https://ralnolia.app/join?x=1&invite=q_1#top"));
        // The /invite/ and /rooms/ path forms also work, with surrounding spaces and a trailing
        // slash ignored, and a bare code is taken as it stands.
        assertEquals("AbC-12", MainActivity.extractInviteCode(" https://ralnolia.app/invite/AbC-12/ "));
        assertEquals("AbC-12", MainActivity.extractInviteCode("https://ralnolia.app/rooms/AbC-12"));
        assertEquals("AbC-12", MainActivity.extractInviteCode("AbC-12"));
        // 64 characters is the longest code accepted. 65 gives "", as do a "$", a code made only
        // of punctuation, and null.
        assertEquals("a".repeat(64), MainActivity.extractInviteCode("a".repeat(64)));
        assertEquals("", MainActivity.extractInviteCode("a".repeat(65)));
        assertEquals("", MainActivity.extractInviteCode("ralnolia://invite/Ab$C"));
        assertEquals("", MainActivity.extractInviteCode("https://ralnolia.app/invite/.,;"));
        assertEquals("", MainActivity.extractInviteCode(null));
    }

    @Test
    public void newIntentWhileThePageIsUpDispatchesAtOnce() throws Exception {
        launch(null);
        // finishPage marks the page as loaded, so a later intent is dispatched on idle and nothing
        // stays pending.
        AppLauncher.finishPage(activity);
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ralnolia://invite/Up-1")));
        idle();
        assertEquals(List.of(invite("Up-1")), scripts());
        assertNull(activity.pendingInviteCode);
    }

    @Test
    public void newIntentBeforeThePageWaitsForPageFinishedOnce() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The activity is only created. Waiting on an empty task lets the test go on only after
        // the activity's executor has run it.
        activity.executor.submit(() -> { }).get();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ralnolia.app/invite/Early-2")));
        // No WebView exists yet, so the code waits in pendingInviteCode and idling sends nothing.
        assertNull(activity.webView);
        assertEquals("Early-2", activity.pendingInviteCode);
        idle();
        assertEquals(List.of(), scripts());
        AppLauncher.finishPage(activity);
        // The second finish sends nothing more, so a pending code is delivered once and then
        // cleared.
        AppLauncher.finishPage(activity);
        assertEquals(List.of(invite("Early-2")), scripts());
    }

    @Test
    public void navigationStaysOnTheOriginAndRoutesEverythingElse() throws Exception {
        launch(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A same-origin path stays in the WebView (false). Invite links in both forms and other
        // schemes such as mailto are consumed (true) without starting an activity.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(activity.currentUrl + "rooms")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("ralnolia://invite/Nav-1")));
        // The query after the code does not become part of the dispatched code.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://ralnolia.app/invite/Nav-2?x=1")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:someone@example.com")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle();
        // Only the two invites produce scripts, in order, and mailto adds nothing.
        assertEquals(List.of(invite("Nav-1"), invite("Nav-2")), scripts());

        // A foreign https page is consumed and handed to another app as a view intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/page")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
    }

    @Test
    public void screenFrameEndpointAnswersTheOriginOnlyAndNothingBeforeAFrame() throws Exception {
        launch(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The endpoint is the page's origin followed by this fixed file name.
        String frameUrl = activity.currentUrl + "__mc_android_screen_frame.jpg";
        // Other same-origin requests pass through (null). The frame path on another origin gets
        // 403 and does not count as a poll.
        assertNull(client.shouldInterceptRequest(activity.webView, request(activity.currentUrl + "app.js")));
        assertEquals(403, client.shouldInterceptRequest(activity.webView, request("https://other.example/__mc_android_screen_frame.jpg")).getStatusCode());
        assertFalse(ScreenCaptureService.binaryEndpointPolled);

        // Before any frame exists the endpoint answers 204 with no-store headers, and that request
        // still marks the endpoint as polled.
        WebResourceResponse empty = client.shouldInterceptRequest(activity.webView, request(frameUrl));
        assertEquals(204, empty.getStatusCode());
        assertEquals(Map.of("Cache-Control", "no-store, no-cache, must-revalidate", "X-Content-Type-Options", "nosniff"), empty.getResponseHeaders());
        assertTrue(ScreenCaptureService.binaryEndpointPolled);
    }

    static WebResourceRequest request(String url) {
        // Everything but the URL is fixed: a main-frame GET with a gesture, no redirect and no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
