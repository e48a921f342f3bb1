package tr.com.ralnolia.app;

import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class FrameSeqNotifier implements Runnable {
    public final AtomicBoolean frameSeqPending;
    public final MainActivity activity;
    public final AtomicLong framePtsMs;
    public final AtomicInteger frameWidth;
    public final AtomicInteger frameHeight;

    public FrameSeqNotifier(AtomicBoolean atomicBoolean, AtomicInteger atomicInteger, AtomicInteger atomicInteger2, AtomicLong atomicLong, MainActivity mainActivity) {
        this.frameSeqPending = atomicBoolean;
        this.activity = mainActivity;
        this.framePtsMs = atomicLong;
        this.frameWidth = atomicInteger;
        this.frameHeight = atomicInteger2;
    }

    @Override
    public final void run() {
        // The flag is cleared before the values are read. A frame arriving after this posts a
        // fresh notifier, so no update is missed.
        this.frameSeqPending.set(false);
        WebView mainWebView = this.activity.webView;
        if (mainWebView != null) {
            // The values are numbers, so they are joined unquoted. The call is skipped when the
            // page has not defined the handler.
            mainWebView.evaluateJavascript("window.__mcOnAndroidScreenFrameSeq && window.__mcOnAndroidScreenFrameSeq(" + this.framePtsMs.get() + ", " + this.frameWidth.get() + ", " + this.frameHeight.get() + ");", null);
        }
    }
}
