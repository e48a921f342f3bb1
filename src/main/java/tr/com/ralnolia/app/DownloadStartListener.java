/*
 * Handles file downloads started from the WebView. Only http and https URLs are queued with the
 * system DownloadManager, named from the guessed file name and saved to the public Downloads
 * directory. If building or queuing the request throws, the URL is opened in a browser instead.
 */
package tr.com.ralnolia.app;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import app.text.StringUtils;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        MainActivity activity = this.activity;
        // Other schemes, such as data or blob URLs, are ignored here without any feedback.
        if (StringUtils.startsWith(url, "http://", false) || StringUtils.startsWith(url, "https://", false)) {
            try {
                String guessFileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimeType);
                request.addRequestHeader("User-Agent", userAgent);
                request.setTitle(guessFileName);
                request.setDescription("Talkroom dosya indiriliyor");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guessFileName);
                Object systemService = activity.getSystemService("download");
                // If the download service is missing or is not a DownloadManager, the request is
                // silently dropped, and this does not trigger the browser fallback.
                DownloadManager downloadManager = systemService instanceof DownloadManager ? (DownloadManager) systemService : null;
                if (downloadManager != null) {
                    downloadManager.enqueue(request);
                }
            } catch (Throwable th) {
                activity.openInBrowser(url);
            }
        }
    }
}
