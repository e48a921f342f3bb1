/*
 * Asks ScreenCaptureService to stop by sending it the STOP_SCREEN_CAPTURE action. If starting the
 * service throws, it clears isCapturing directly so frame loops end.
 */
package tr.com.ralnolia.app;

import android.content.Intent;

public final class ScreenCaptureStopper {
    public static void stopScreenCapture(MainActivity activity) {
        try {
            Intent intent = new Intent(activity, ScreenCaptureService.class);
            intent.setAction("tr.com.ralnolia.app.action.STOP_SCREEN_CAPTURE");
            activity.startService(intent);
        } catch (Throwable th) {
            ScreenCaptureService.isCapturing = false;
        }
    }
}
