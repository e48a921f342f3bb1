package tr.com.ralnolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import refs.IntHolder;
import tuples.CaptureMetrics;

/**
 * Consent, the foreground service and the frames, fed at the edge where a device would project
 * the screen.
 */
public class ScreenCaptureTest extends AppTestBase {
    private static final String STOPPED = "window.__mcOnAndroidScreenStopped && window.__mcOnAndroidScreenStopped(%s);";

    @Before
    public void start() throws Exception {
        launch(null);
    }

    @Test
    public void grantedConsentStartsTheServiceWithTheCaptureSettings() {
        activity.maxCaptureEdge = 1920;
        activity.captureFps = 24;
        Intent consent = new Intent("consent");
        activity.onActivityResult(1004, Activity.RESULT_OK, consent);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenCaptureService.ACTION_START, started.getAction());
        assertEquals(Activity.RESULT_OK, started.getIntExtra("result_code", 0));
        assertEquals("consent", ((Intent) IntentExtras.getResultData(started)).getAction());
        assertEquals(1920, started.getIntExtra("max_edge", 0));
        assertEquals(24, started.getIntExtra("fps", 0));
    }

    @Test
    public void refusedConsentTellsThePageCancelled() {
        activity.onActivityResult(1004, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("window.__mcOnAndroidScreenStopped && window.__mcOnAndroidScreenStopped('cancelled');"), scripts());
    }

    @Test
    public void serviceWithoutATokenStopsAndReportsIt() {
        activity.onActivityResult(1004, Activity.RESULT_OK, new Intent());
        Intent noToken = new Intent(app, ScreenCaptureService.class).setAction(ScreenCaptureService.ACTION_START);
        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, noToken).create().startCommand(0, 1).get();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(List.of(String.format(STOPPED, "\"invalid_projection_token\"")), scripts());
    }

    @Test
    public void stopIntentEndsARunningCaptureAndReportsOnce() {
        activity.onActivityResult(1004, Activity.RESULT_OK, new Intent());
        ScreenCaptureService.isCapturing = true;
        Intent stop = new Intent(app, ScreenCaptureService.class).setAction(ScreenCaptureService.ACTION_STOP);
        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, stop).create().startCommand(0, 1).startCommand(0, 2).get();
        idle();
        assertEquals(false, ScreenCaptureService.isCapturing);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(List.of(String.format(STOPPED, "\"stopped_by_user\"")), scripts());
    }

    @Test
    public void framesReachThePageAsSequenceAndWithoutTheEndpointAsDataUrls() {
        activity.onActivityResult(1004, Activity.RESULT_OK, new Intent());
        ScreenCaptureService service = Robolectric.setupService(ScreenCaptureService.class);
        CaptureMetrics metrics = service.computeCaptureMetrics(1280);
        ScreenCaptureService.isCapturing = true;
        ScreenCaptureService.latestJpegBytes = new byte[]{1, 2, 3};
        ScreenCaptureService.latestFrameWidth = 640;
        ScreenCaptureService.latestFrameHeight = 360;
        ScreenCaptureService.latestFrameSeq = 28L;
        FrameCaptureTask tick = new FrameCaptureTask(service, 1280, holder(metrics.width), holder(metrics.height), 41L, new Handler(Looper.getMainLooper()), holder(metrics.densityDpi));

        ScreenCaptureService.lastFramePushMs = SystemClock.elapsedRealtime() - 1000L;
        tick.run();
        idle();
        ScreenCaptureService.lastFramePushMs = SystemClock.elapsedRealtime() - 1000L;
        tick.run();
        idle();
        ScreenCaptureService.binaryEndpointPolled = true;
        ScreenCaptureService.lastFramePushMs = SystemClock.elapsedRealtime() - 1000L;
        tick.run();
        idle();
        assertEquals(List.of(
                "window.__mcOnAndroidScreenFrameSeq && window.__mcOnAndroidScreenFrameSeq(29, 640, 360);",
                "window.__mcOnAndroidScreenFrameSeq && window.__mcOnAndroidScreenFrameSeq(30, 640, 360);",
                "window.__mcOnAndroidScreenFrame && window.__mcOnAndroidScreenFrame(\"data:image\\/jpeg;base64,AQID\", 640, 360);",
                "window.__mcOnAndroidScreenFrameSeq && window.__mcOnAndroidScreenFrameSeq(31, 640, 360);"), scripts());
    }

    private static IntHolder holder(int value) {
        IntHolder holder = new IntHolder();
        holder.value = value;
        return holder;
    }
}
