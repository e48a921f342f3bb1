package tr.com.ralnolia.app;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import functions.FrameListener;

/**
 * Stores the latest frame stamp and size, and coalesces notifications so that at most one is
 * queued on the UI thread.
 */
public final class ScreenFrameListener implements FrameListener {

    public final AtomicLong framePtsMs;
    public final AtomicInteger frameWidth;
    public final AtomicInteger frameHeight;
    public final AtomicBoolean frameSeqPending;
    public final MainActivity activity;

    public ScreenFrameListener(AtomicBoolean atomicBoolean, AtomicInteger atomicInteger, AtomicInteger atomicInteger2, AtomicLong atomicLong, MainActivity mainActivity) {
        this.framePtsMs = atomicLong;
        this.frameWidth = atomicInteger;
        this.frameHeight = atomicInteger2;
        this.frameSeqPending = atomicBoolean;
        this.activity = mainActivity;
    }

    @Override
    public final void onFrame(Object obj, Integer num, Integer num2) {
        long passedTimeMs = ((Long) obj).longValue();
        int width = num.intValue();
        int height = num2.intValue();
        this.framePtsMs.set(passedTimeMs);
        this.frameWidth.set(width);
        this.frameHeight.set(height);
        // Only the first frame since the last run posts a notifier. Later frames just overwrite
        // the values, so the page sees the newest.
        if (this.frameSeqPending.compareAndSet(false, true)) {
            this.activity.runOnUiThread(new FrameSeqNotifier(this.frameSeqPending, this.frameWidth, this.frameHeight, this.framePtsMs, this.activity));
        }
    }
}
