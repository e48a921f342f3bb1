/*
 * Receives capture frames, stores their sequence number and size in atomics shared with
 * FrameSeqNotifier, and queues at most one notifier on the UI thread at a time.
 */
package tr.com.ralnolia.app;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import functions.FrameListener;

/**
 * Stores the latest frame's sequence number and size, and coalesces notifications so that at
 * most one is queued on the UI thread.
 */
public final class ScreenFrameListener implements FrameListener {

    public final AtomicLong frameSeq;
    public final AtomicInteger frameWidth;
    public final AtomicInteger frameHeight;
    public final AtomicBoolean frameSeqPending;
    public final MainActivity activity;

    public ScreenFrameListener(AtomicBoolean frameSeqPending, AtomicInteger frameWidth, AtomicInteger frameHeight, AtomicLong frameSeq, MainActivity activity) {
        this.frameSeq = frameSeq;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frameSeqPending = frameSeqPending;
        this.activity = activity;
    }

    @Override
    public final void onFrame(Object frame, Integer width, Integer height) {
        // The values are stored before the pending check, so a notifier that is already queued
        // will pick up this newest frame.
        this.frameSeq.set((Long) frame);
        this.frameWidth.set(width);
        this.frameHeight.set(height);
        // Only the call that changes the flag from false to true queues a notifier. For example,
        // if three frames arrive before the UI thread runs, one FrameSeqNotifier runs and reports
        // the third frame's sequence number.
        if (this.frameSeqPending.compareAndSet(false, true)) {
            this.activity.runOnUiThread(new FrameSeqNotifier(this.frameSeqPending, this.frameWidth, this.frameHeight, this.frameSeq, this.activity));
        }
    }
}
