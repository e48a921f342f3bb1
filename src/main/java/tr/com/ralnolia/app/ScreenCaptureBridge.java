/*
 * Connects screen capture callbacks to the UI thread. A capture start posts UiTaskRunnable command
 * 5, and each frame is passed to the page through ScreenFrameNotifier.
 */
package tr.com.ralnolia.app;

import functions.CaptureCallback;
import functions.CaptureStopListener;
import functions.FrameListener;

public final class ScreenCaptureBridge implements FrameListener, CaptureCallback, CaptureStopListener {
    public final MainActivity activity;

    public ScreenCaptureBridge(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCaptureStarted() {
        // The callback may arrive on another thread, so the activity work is posted with
        // runOnUiThread.
        activity.runOnUiThread(new UiTaskRunnable(activity, 5));
    }

    @Override
    public void onFrame(Object frame, Integer width, Integer height) {
        // Here the frame is a string payload, not the sequence number used by ScreenFrameListener.
        activity.runOnUiThread(new ScreenFrameNotifier(activity, (String) frame, width, height));
    }
}
