/*
 * Runs on the UI thread and passes the latest screen frame's sequence number and size to the page
 * script. It shares its atomic fields with ScreenFrameListener, which queues this runnable at most
 * once until it runs.
 */
package tr.com.ralnolia.app;

import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class FrameSeqNotifier implements Runnable {
    public final AtomicBoolean frameSeqPending;
    public final MainActivity activity;
    public final AtomicLong frameSeq;
    public final AtomicInteger frameWidth;
    public final AtomicInteger frameHeight;

    public FrameSeqNotifier(AtomicBoolean frameSeqPending, AtomicInteger frameWidth, AtomicInteger frameHeight, AtomicLong frameSeq, MainActivity activity) {
        this.frameSeqPending = frameSeqPending;
        this.activity = activity;
        this.frameSeq = frameSeq;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    @Override
    public final void run() {
        // The pending flag is cleared before reading the values, so a frame that arrives after
        // this point queues a new notifier rather than being missed.
        this.frameSeqPending.set(false);
        WebView mainWebView = this.activity.webView;
        if (mainWebView != null) {
            // The values are read when this runs, not when it was queued, so frames received in
            // between collapse into one call that reports the newest sequence number.
            mainWebView.evaluateJavascript("window.__mcOnAndroidScreenFrameSeq && window.__mcOnAndroidScreenFrameSeq(" + this.frameSeq.get() + ", " + this.frameWidth.get() + ", " + this.frameHeight.get() + ");", null);
        }
    }
}
