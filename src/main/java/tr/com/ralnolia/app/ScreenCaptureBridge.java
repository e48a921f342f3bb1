package tr.com.ralnolia.app;

import s.CaptureStatus;
import functions.CaptureCallback;
import functions.CaptureStopListener;
import functions.FrameListener;

/**
 * Adapts capture requests and frame data to activity work on the UI thread.
 */
public final class ScreenCaptureBridge implements FrameListener, CaptureCallback, CaptureStopListener {
    public final Object activity;

    public ScreenCaptureBridge(Object obj) {
        this.activity = obj;
    }

    @Override
    public Object onCaptureRequested() {
        MainActivity activity = (MainActivity) this.activity;
        activity.runOnUiThread(new UiTaskRunnable(activity, 5));
        // Returns PENDING at once. The real outcome comes later from command 5.
        return CaptureStatus.PENDING;
    }

    @Override
    public void onFrame(Object obj, Integer num, Integer num2) {
        MainActivity activity = (MainActivity) this.activity;
        // Here the frame is a string payload, not the long stamp used by ScreenFrameListener.
        String data = (String) obj;
        int width = num.intValue();
        int height = num2.intValue();
        activity.runOnUiThread(new ScreenFrameNotifier(activity, data, width, height));
    }
}
