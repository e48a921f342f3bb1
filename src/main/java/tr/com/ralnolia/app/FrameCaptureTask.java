/*
 * Runs as a loop that re-posts itself on the given Handler every 250 ms while
 * ScreenCaptureService.isCapturing is set. Each tick asks the service for the capture size for
 * maxEdge. When the size changes, it swaps in a new ImageReader, resizes the VirtualDisplay,
 * points the display at the new reader's surface, and then releases the old reader and bitmaps. It
 * then publishes the service's latest JPEG frame at most once per 900 ms: it bumps a sequence
 * number, notifies onFrameReady, and from sequence 30 on, while the page has never polled the
 * binary endpoint, also sends a base64 data URL.
 */
package tr.com.ralnolia.app;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import functions.FrameListener;
import refs.IntHolder;
import tuples.CaptureMetrics;

public final class FrameCaptureTask implements Runnable {
    public final ScreenCaptureService service;
    public final int maxEdge;
    /**
     * Holders for the size currently set on the reader and display. They are updated only after a
     * successful swap, so a swap that throws is tried again on the next tick.
     */
    public final IntHolder widthRef;
    public final IntHolder heightRef;
    public final long minIntervalMs;
    public final Handler handler;
    public final IntHolder densityRef;

    public FrameCaptureTask(ScreenCaptureService service, int maxEdge, IntHolder widthRef, IntHolder heightRef, long minIntervalMs, Handler handler, IntHolder densityRef) {
        this.service = service;
        this.maxEdge = maxEdge;
        this.widthRef = widthRef;
        this.heightRef = heightRef;
        this.minIntervalMs = minIntervalMs;
        this.handler = handler;
        this.densityRef = densityRef;
    }

    @Override
    public void run() {
        // Checked first, so a tick already queued when capture stops does nothing and does not
        // re-post itself.
        if (!(ScreenCaptureService.isCapturing)) return;

        try {
            CaptureMetrics captureMetrics = service.computeCaptureMetrics(maxEdge);
            int width = captureMetrics.width;
            int height = captureMetrics.height;
            int densityDpi = captureMetrics.densityDpi;

            // Recreate the reader and resize the virtual display when the capture size changes
            if (width != widthRef.value || height != heightRef.value) {
                // The bitmaps sized for the old frame are taken out under captureLock, so no other
                // holder of that lock sees them afterwards. They are recycled only after the new
                // reader is in place.
                Bitmap oldOutBmp = null;
                Bitmap oldRawBmp = null;
                Object lock = this.service.captureLock;
                ScreenCaptureService svc = this.service;
                synchronized (lock) {
                    oldOutBmp = svc.activeOutBmp;
                    oldRawBmp = svc.activeRawBmp;
                    svc.activeOutBmp = null;
                    svc.activeRawBmp = null;
                }

                // The listener is attached before the display is switched to this reader, so the
                // first frame drawn into the new surface already has a handler.
                ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                this.service.attachReaderListener(imageReader, width, height, minIntervalMs, handler);

                ImageReader oldReader = null;
                Object lock2 = this.service.captureLock;
                ScreenCaptureService svc2 = this.service;
                synchronized (lock2) {
                    // Swapping the reader and retargeting the display in one locked block keeps
                    // the service's imageReader matched to the surface the display draws into.
                    oldReader = svc2.imageReader;
                    svc2.imageReader = imageReader;
                    VirtualDisplay vd = svc2.virtualDisplay;
                    if (vd != null) vd.resize(width, height, densityDpi);
                    VirtualDisplay vd2 = svc2.virtualDisplay;
                    if (vd2 != null) vd2.setSurface(imageReader.getSurface());
                }

                widthRef.value = width;
                heightRef.value = height;
                densityRef.value = densityDpi;

                // The old reader's listener is removed before close so no callback runs on a
                // closed reader. Each release is wrapped separately, so one failure does not skip
                // the rest.
                if (oldReader != null) {
                    try { oldReader.setOnImageAvailableListener(null, null); } catch (Throwable ignored) {}
                }
                if (oldReader != null) {
                    try { oldReader.close(); } catch (Throwable ignored) {}
                }
                if (oldOutBmp != null) {
                    try { oldOutBmp.recycle(); } catch (Throwable ignored) {}
                }
                if (oldRawBmp != null) {
                    try { oldRawBmp.recycle(); } catch (Throwable ignored) {}
                }
            }

            long now = SystemClock.elapsedRealtime();
            byte[] jpegBytes = ScreenCaptureService.latestJpegBytes;
            int frameWidth = ScreenCaptureService.latestFrameWidth;
            int frameHeight = ScreenCaptureService.latestFrameHeight;

            // A frame is pushed only when it exists with a positive size and at least 900 ms have
            // passed since the last push. With ticks 250 ms apart, a push at 0 ms is next followed
            // at 1000 ms, so roughly every fourth tick.
            if (jpegBytes != null && jpegBytes.length != 0 && frameWidth > 0 && frameHeight > 0 && (now - ScreenCaptureService.lastFramePushMs >= 900L)) {
                ScreenCaptureService.lastFramePushMs = now;
                ScreenCaptureService.latestFrameSeq += 1L;
                long latestFrameSeq = ScreenCaptureService.latestFrameSeq;

                // Both listeners are read once into locals, so the null check and the call use the
                // same object.
                FrameListener frameListener = ScreenCaptureService.onFrameReady;
                if (frameListener != null) frameListener.onFrame(latestFrameSeq, frameWidth, frameHeight);

                // Fall back to data URLs while the page has not polled the binary frame endpoint
                if (!ScreenCaptureService.binaryEndpointPolled && latestFrameSeq >= 30L) {
                    // NO_WRAP keeps the base64 on one line for the data URL.
                    String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(jpegBytes, Base64.NO_WRAP);
                    // This listener receives the same JPEG as a one-line base64 data URL, and only
                    // while binaryEndpointPolled is still false.
                    FrameListener dataUrlListener = ScreenCaptureService.onFrameDataUrl;
                    if (dataUrlListener != null) dataUrlListener.onFrame(dataUrl, frameWidth, frameHeight);
                }
            }
        } catch (Throwable ignored) {
        }

        // Errors in a tick are swallowed above, so the loop keeps re-posting itself for as long as
        // capture stays on.
        if (ScreenCaptureService.isCapturing) {
            handler.postDelayed(this, 250L);
        }
    }
}
