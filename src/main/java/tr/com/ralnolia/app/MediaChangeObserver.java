package tr.com.ralnolia.app;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public final class MediaChangeObserver extends ContentObserver {

    public final MainActivity activity;

    public MediaChangeObserver(MainActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        MainActivity mainActivity = this.activity;

        // Only react while in the foreground (or shortly after pausing) and when no file chooser is open
        if ((mainActivity.resumed || System.currentTimeMillis() - mainActivity.pausedAtMs < 2500L) && mainActivity.fileChooserCallback == null) {
            mainActivity.executor.execute(new ActivityTaskRunnable(mainActivity, uri, 2));
        }
    }
}
