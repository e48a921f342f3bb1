/*
 * Runs the full sharing flow through the bridge under Robolectric: startScreenCapture, a granted
 * consent result, then a ScreenCaptureService built from the intent the app started. The capture
 * thread's looper is drained by hand after the clock moves. The tests check the scripts the page
 * receives, the JPEG and its endpoint, sizes that follow display rotation, the switch from data
 * URLs to the binary endpoint, and the stop reports for user stop, revoked projection, refused
 * consent and a missing token.
 */
package tr.com.ralnolia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import host.VirtualDisplayShadow;

/**
 * Screen sharing as the page asks for it: consent, the foreground service, the frames and the
 * stop, on the projection stand-in.
 */
public class ScreenCaptureTest extends AppTestBase {
    private static final String STARTED = "window.__mcOnAndroidScreenStarted && window.__mcOnAndroidScreenStarted();";
    /**
     * In the frame template the numbers are sequence, width and height. In the stop template the
     * reason comes already quoted.
     */
    private static final String FRAME_SEQ = "window.__mcOnAndroidScreenFrameSeq && window.__mcOnAndroidScreenFrameSeq(%d, %d, %d);";
    private static final String STOPPED = "window.__mcOnAndroidScreenStopped && window.__mcOnAndroidScreenStopped(%s);";

    @Before
    public void start() throws Exception {
        launch(null);
    }

    @Test
    public void pageSharesTheScreenUntilItStops() throws Exception {
        // maxEdge 1000 on the default display gives a 360 by 470 first frame with sequence 1, sent
        // after the started script.
        ServiceController<ScreenCaptureService> service = share(1000);
        assertTrue(bridge.isScreenCaptureActive());
        assertEquals(List.of(STARTED, String.format(FRAME_SEQ, 1, 360, 470)), scripts());
        byte[] jpeg = ScreenCaptureService.latestJpegBytes;
        // (180, 235) is the centre of the 360 by 470 frame. Each channel may differ by 2 to allow
        // for JPEG loss.
        int pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(180, 235);
        int screen = VirtualDisplayShadow.SCREEN_COLOUR;
        assertArrayEquals(new float[]{Color.red(screen), Color.green(screen), Color.blue(screen)},
                new float[]{Color.red(pixel), Color.green(pixel), Color.blue(pixel)}, 2f);
        WebResourceResponse frame = pollFrame();
        assertEquals(List.of(200, "image/jpeg"), List.of(frame.getStatusCode(), frame.getMimeType()));
        // Polling the endpoint returns latestJpegBytes unchanged, as image/jpeg with status 200.
        assertArrayEquals(jpeg, frame.getData().readAllBytes());

        bridge.stopScreenCapture();
        Intent stop = shadowOf(app).getNextStartedService();
        // The stop intent is delivered twice, with start ids 2 and 3. The first delivery reports
        // stopped_by_user and the second projection_revoked, after the two earlier scripts.
        service.withIntent(stop).startCommand(0, 2).startCommand(0, 3);
        idle();
        assertFalse(bridge.isScreenCaptureActive());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(List.of(String.format(STOPPED, "\"stopped_by_user\""), String.format(STOPPED, "\"projection_revoked\"")),
                scripts().subList(2, scripts().size()));
    }

    @Test
    public void ticksFollowTheDisplaySizeAndSendDataUrlsUntilTheEndpointIsPolled() throws Exception {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // A 1080 by 2400 display with maxEdge 1920 gives 864 by 1920: the long side is capped at
        // 1920 and the short side is scaled by the same 0.8. After rotation the next reported
        // frame is 1920 by 864, with sequence 3.
        display.setRealWidth(1080);
        display.setRealHeight(2400);
        share(1920);
        display.setRealWidth(2400);
        display.setRealHeight(1080);
        tick();
        assertEquals(List.of(STARTED, String.format(FRAME_SEQ, 1, 864, 1920), String.format(FRAME_SEQ, 3, 1920, 864)), scripts());

        // Ticks 4 to 29 run unchecked. Clearing the list leaves only the 30th tick's scripts.
        for (int seq = 4; seq < 30; seq++) {
            tick();
        }
        scripts().clear();
        tick();
        assertEquals(String.format(FRAME_SEQ, 30, 1920, 864), scripts().get(0));
        // Until the endpoint is polled, this tick also sends the frame as a base64 JPEG data URL,
        // with its slash escaped.
        assertTrue(scripts().get(1).startsWith("window.__mcOnAndroidScreenFrame && window.__mcOnAndroidScreenFrame(\"data:image\\/jpeg;base64,"));
        pollFrame();
        tick();
        // Once polled, the next tick sends only the sequence script, so three entries remain.
        assertEquals(String.format(FRAME_SEQ, 31, 1920, 864), scripts().get(2));
        assertEquals(3, scripts().size());
    }

    @Test
    public void refusedConsentTellsThePageCancelled() {
        activity.onActivityResult(1004, Activity.RESULT_CANCELED, null);
        // Refused consent reports 'cancelled' in single quotes, unlike the double-quoted reasons
        // from the service.
        assertEquals(List.of("window.__mcOnAndroidScreenStopped && window.__mcOnAndroidScreenStopped('cancelled');"), scripts());
    }

    @Test
    public void serviceWithoutATokenStopsAndReportsIt() {
        // Consent succeeds, but the service gets a start intent without the projection token, so
        // it stops itself and reports invalid_projection_token.
        activity.onActivityResult(1004, Activity.RESULT_OK, new Intent());
        Intent noToken = new Intent(app, ScreenCaptureService.class).setAction(ScreenCaptureService.ACTION_START);
        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, noToken).create().startCommand(0, 1).get();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(List.of(String.format(STOPPED, "\"invalid_projection_token\"")), scripts());
    }

    /**
     * The page asks to share, the person grants the consent and the system starts the service
     * with the intent that the app built.
     */
    private ServiceController<ScreenCaptureService> share(int maxEdge) {
        bridge.startScreenCapture(maxEdge, 24);
        // The granted result carries an intent whose action is "consent". The next started service
        // is the intent that the app built from that result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent("consent"));
        ServiceController<ScreenCaptureService> service = Robolectric.buildService(ScreenCaptureService.class, shadowOf(app).getNextStartedService());
        // Start id 1. The stop commands later use 2 and 3.
        service.create().startCommand(0, 1);
        idleCapture();
        return service;
    }

    private WebResourceResponse pollFrame() {
        return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView,
                InviteNavigationTest.request(activity.currentUrl + "__mc_android_screen_frame.jpg"));
    }

    /**
     * One second on the clock: the capture thread's ticks that came due, then the main thread.
     */
    private static void tick() {
        // Moving the clock on makes the capture thread's delayed ticks due, and idleCapture then
        // runs them.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        idleCapture();
    }

    /**
     * Runs what the capture thread has queued, then what it handed to the main thread.
     */
    private static void idleCapture() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the capture thread's looper, found by its name and only while its thread is
            // alive, is drained.
            if (looper.getThread().getName().equals("VoxhallScreenCap") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // The main looper goes last, so the work the capture thread posted reaches the page
        // scripts.
        idle();
    }
}
