/*
 * Sends the platform's screenshot notification to the activity's throttledRefresh.
 */
package tr.com.ralnolia.app;

import android.app.Activity;

public final class ScreenCaptureCallbackImpl implements Activity.ScreenCaptureCallback {
    public final MainActivity activity;

    public ScreenCaptureCallbackImpl(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScreenCaptured() {
        this.activity.throttledRefresh();
    }
}
