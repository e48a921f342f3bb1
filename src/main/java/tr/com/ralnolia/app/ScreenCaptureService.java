/*
 * A foreground service turns a granted MediaProjection into a stream of JPEG frames for the app.
 * onStartCommand handles the start and stop intents, clamps the size and rate, posts the
 * notification, and then startCapturePipeline builds the projection, an ImageReader, a
 * HandlerThread and a mirroring VirtualDisplay. The reader's listener runs processFrame on that
 * thread: it throttles frames, copies the pixels into a bitmap, encodes a JPEG and publishes it to
 * static fields and listeners. Pipeline fields and frame publishing are guarded by captureLock.
 * releaseCapturePipelineOnly tears everything down under that lock, and stopCaptureInternal also
 * removes the notification and reports why capture stopped.
 */
package tr.com.ralnolia.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import functions.CaptureCallback;
import functions.CaptureStopListener;
import functions.FrameListener;
import ranges.RangeUtils;
import refs.BitmapHolder;
import refs.IntHolder;
import refs.LongHolder;
import tuples.CaptureMetrics;

public final class ScreenCaptureService extends Service {
    /**
     * ACTION_STOP is also sent by the notification's stop button, through the PendingIntent built
     * in ensureForegroundNotification.
     */
    public static final String ACTION_START = "tr.com.ralnolia.app.action.START_SCREEN_CAPTURE";
    public static final String ACTION_STOP = "tr.com.ralnolia.app.action.STOP_SCREEN_CAPTURE";
    /**
     * The result code and data come from the projection consent; max_edge is clamped to 640..2560
     * and fps to 5..30 in onStartCommand.
     */
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_RESULT_DATA = "result_data";
    public static final String EXTRA_MAX_EDGE = "max_edge";
    public static final String EXTRA_FPS = "fps";

    /**
     * The same ID is used for every startForeground call, so repeated calls replace one
     * notification instead of adding more.
     */
    private static final int NOTIF_ID = 4041;
    private static final String CHANNEL_ID = "ralnolia_screen_capture";

    /**
     * Set true under captureLock once the pipeline is built and cleared in
     * releaseCapturePipelineOnly; processFrame checks it before doing work and again under the
     * lock before publishing.
     */
    volatile static boolean isCapturing = false;
    /**
     * Reset to false at each start; processFrame reads it to decide whether the data-URL fallback
     * keeps running once the frame count reaches 30.
     */
    volatile static boolean binaryEndpointPolled = false;
    /**
     * Written under captureLock by processFrame. Release nulls only the bytes; size and sequence
     * keep their last values, and latestFrameSeq is never reset here, so the count carries across
     * restarts.
     */
    volatile static byte[] latestJpegBytes = null;
    volatile static int latestFrameWidth = 0;
    volatile static int latestFrameHeight = 0;
    volatile static long latestFrameSeq = 0L;
    /**
     * elapsedRealtime of the last published frame; set to 0 at each start.
     */
    volatile static long lastFramePushMs = 0L;

    volatile static CaptureCallback onCaptureStarted = null;
    volatile static CaptureStopListener onCaptureStopped = null;

    /**
     * Both listeners are called on the capture thread while captureLock is held, so a slow
     * listener also delays releaseCapturePipelineOnly, which waits for the same lock.
     */
    volatile static FrameListener onFrameReady = null;
    volatile static FrameListener onFrameDataUrl = null;
    ImageReader imageReader;
    VirtualDisplay virtualDisplay;
    /**
     * These mirror the bitmaps owned by processFrame's holders, so a release on another thread can
     * find and recycle them.
     */
    Bitmap activeOutBmp;
    Bitmap activeRawBmp;
    final Object captureLock = new Object();
    private MediaProjection mediaProjection;
    private HandlerThread captureThread;
    private Handler captureHandler;
    /**
     * The projection stop callback and stop-reason reports are delivered through this main-looper
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only by starting it; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        // A null reason releases everything without reporting a stop.
        stopCaptureInternal(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and defaults to RESULT_CANCELED, so it ends in the
        // invalid_projection_token stop below.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            // When idle, the service still posts its notification before stopping. A service
            // started with startForegroundService must enter foreground before it stops, and any
            // failure here is ignored.
            if (!isCapturing) {
                try { ensureForegroundNotification(); } catch (Throwable ignored) { }
            }
            // stopCaptureInternal reports stopped_by_user only if a capture was actually running.
            stopCaptureInternal("stopped_by_user");
            stopSelf();
            return START_NOT_STICKY;
        }

        int resultCode = intent != null
                ? intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED)
                : Activity.RESULT_CANCELED;
        Intent data = null;
        // API 33 adds the typed getParcelableExtra; older versions use the untyped call with a
        // cast.
        if (Build.VERSION.SDK_INT >= 33) {
            data = intent != null
                    ? intent.getParcelableExtra(EXTRA_RESULT_DATA, Intent.class)
                    : null;
        } else {
            data = intent != null ? (Intent) intent.getParcelableExtra(EXTRA_RESULT_DATA) : null;
        }

        // Denied consent or missing data still enters foreground first. It then stops with
        // invalid_projection_token, which is always reported because it is not stopped_by_user.
        if (resultCode != Activity.RESULT_OK || data == null) {
            try { ensureForegroundNotification(); } catch (Throwable ignored) { }
            stopCaptureInternal("invalid_projection_token");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Defaults apply when the extras are absent. For example, max_edge 4000 becomes 2560, fps
        // 60 becomes 30 and fps 2 becomes 5.
        int maxEdge = intent != null ? intent.getIntExtra(EXTRA_MAX_EDGE, 1920) : 1920;
        int fps = intent != null ? intent.getIntExtra(EXTRA_FPS, 24) : 24;
        maxEdge = RangeUtils.coerceIn(maxEdge, 640, 2560);
        fps = RangeUtils.coerceIn(fps, 5, 30);

        // The platform requires media projection to run inside a foreground service, so foreground
        // is entered before the pipeline asks for the projection.
        ensureForegroundNotification();
        startCapturePipeline(resultCode, data, maxEdge, fps);
        return START_NOT_STICKY;
    }

    /**
     * Creates the low-importance channel once, then builds an ongoing notification. Tapping it
     * opens MainActivity, and its action sends ACTION_STOP back to this service.
     */
    private void ensureForegroundNotification() {
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Ekran Paylaşımı",
                    NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("Voxhall ekran paylaşımı aktifken gösterilir");
            mgr.createNotificationChannel(ch);
        }

        Intent openIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new one.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(this, ScreenCaptureService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Voxhall Ekran Paylaşımı")
                .setContentText("Ekranınız aktif sohbet odasında paylaşılıyor.")
                .setOngoing(true)
                .setContentIntent(openPi)
                .addAction(new Notification.Action.Builder(
                        null, "Paylaşımı Durdur", stopPi
                ).build())
                .build();

        // From API 29 the media projection service type is declared with startForeground.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIF_ID, notification);
        }
    }

    /**
     * Uses the default display's real size, including system bars, and falls back to resource
     * metrics. Size is floored at 360 and dpi at 160, then scaled so the long edge fits maxEdge.
     * For example, 1080x2400 at 420 dpi with maxEdge 1920 gives scale 0.8 and returns 864x1920 at
     * 336 dpi.
     */
    CaptureMetrics computeCaptureMetrics(int maxEdge) {
        DisplayMetrics metrics = new DisplayMetrics();
        Object ds = getSystemService(Context.DISPLAY_SERVICE);
        DisplayManager dm = ds instanceof DisplayManager ? (DisplayManager) ds : null;
        Display disp = dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
        if (disp != null) {
            disp.getRealMetrics(metrics);
        } else {
            metrics.widthPixels = getResources().getDisplayMetrics().widthPixels;
            metrics.heightPixels = getResources().getDisplayMetrics().heightPixels;
            metrics.densityDpi = getResources().getDisplayMetrics().densityDpi;
        }
        int srcW = metrics.widthPixels < 360 ? 360 : metrics.widthPixels;
        int srcH = metrics.heightPixels < 360 ? 360 : metrics.heightPixels;
        int dpi = metrics.densityDpi < 160 ? 160 : metrics.densityDpi;
        float scale = 1f;
        int longEdge = Math.max(srcW, srcH);
        if (longEdge > maxEdge) {
            scale = maxEdge / (float) longEdge;
        }
        // The & ~1 clears the low bit so both sides are even; 887 becomes 886. The results are
        // then floored at 360 wide or high and 120 dpi.
        int outW = Math.max((int) (srcW * scale) & ~1, 360);
        int outH = Math.max((int) (srcH * scale) & ~1, 360);
        int outDpi = Math.max((int) (dpi * scale), 120);
        return new CaptureMetrics(outW, outH, outDpi);
    }

    /**
     * Per-pipeline state lives in holders captured by the listener lambda, so every frame reuses
     * the throttle time, the JPEG stream (initially 192 KiB) and the cached buffers. Two
     * BitmapHolders actually carry a scratch ByteBuffer and a Canvas. The listener runs on the
     * given handler's thread.
     */
    void attachReaderListener(ImageReader reader, int width, int height, long minIntervalMs, Handler handler) {
        LongHolder lastFrameMs = new LongHolder();
        ByteArrayOutputStream stream = new ByteArrayOutputStream(196608);
        BitmapHolder outBitmap = new BitmapHolder();
        BitmapHolder rawBitmap = new BitmapHolder();
        BitmapHolder scratchBuffer = new BitmapHolder();
        BitmapHolder canvasHolder = new BitmapHolder();
        reader.setOnImageAvailableListener(r -> processFrame(lastFrameMs, minIntervalMs, width, outBitmap, height,
                this, canvasHolder, scratchBuffer, rawBitmap, stream, r), handler);
    }

    private static void processFrame(LongHolder lastFrameMs, long minIntervalMs, int width, BitmapHolder outBitmap,
            int height, ScreenCaptureService service, BitmapHolder canvasHolder, BitmapHolder scratchBuffer,
            BitmapHolder rawBitmap, ByteArrayOutputStream stream, ImageReader reader) {
        Image image = null;
        try {
            // acquireLatestImage skips older queued images and keeps only the newest. Errors such
            // as a closed reader are swallowed, and a null image returns before the finally block.
            image = reader.acquireLatestImage();
        } catch (Throwable ignored) { }
        if (image == null) {
            return;
        }
        try {
            // Frames that arrive while capture is off, or sooner than minIntervalMs after the last
            // one, are only closed. At 24 fps the interval is 41 ms, so a frame 30 ms after the
            // last one is dropped.
            if (isCapturing) {
                long now = SystemClock.elapsedRealtime();
                if (now - lastFrameMs.value >= minIntervalMs) {
                    // The time is recorded before encoding, so a frame that fails still counts
                    // against the throttle.
                    lastFrameMs.value = now;
                    Image.Plane[] planes = image.getPlanes();
                    Image.Plane plane = planes.length == 0 ? null : planes[0];
                    if (plane != null) {
                        ByteBuffer buffer = plane.getBuffer();
                        if (buffer != null) {
                            // The reader is RGBA_8888, so each pixel is treated as at least 4
                            // bytes.
                            int pixelStride = plane.getPixelStride();
                            if (pixelStride < 4) {
                                pixelStride = 4;
                            }
                            int rowStride = plane.getRowStride();
                            int rowBytes = width * pixelStride;
                            // Padding is the per-row byte excess of rowStride over width*4. For
                            // example, width 864 with rowStride 3520 gives rowBytes 3456, padding
                            // 64 and paddedWidth 880.
                            int rowPadding = Math.max(rowStride, rowBytes) - rowBytes;
                            if (rowPadding < 0) {
                                rowPadding = 0;
                            }
                            int paddedWidth = rowPadding / pixelStride + width;
                            Object out = outBitmap.value;
                            // The output bitmap is recreated when it is missing, recycled or a
                            // different size. It is mirrored into activeOutBmp under the lock for
                            // release, and a fresh Canvas is bound to it.
                            if (out == null || ((Bitmap) out).isRecycled()
                                    || ((Bitmap) out).getWidth() != width || ((Bitmap) out).getHeight() != height) {
                                if (out != null) {
                                    ((Bitmap) out).recycle();
                                }
                                Bitmap created = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                out = created;
                                outBitmap.value = created;
                                synchronized (service.captureLock) {
                                    service.activeOutBmp = created;
                                }
                                canvasHolder.value = new Canvas(created);
                            }
                            ((Buffer) buffer).rewind();
                            // Tightly packed rows with enough bytes are copied straight into the
                            // output bitmap.
                            if (pixelStride == 4 && rowPadding == 0
                                    && buffer.remaining() >= width * height * 4) {
                                ((Bitmap) out).copyPixelsFromBuffer(buffer);
                            } else {
                                // Padded rows: copy into a wider bitmap, then draw it onto the output bitmap.
                                int paddedSize = paddedWidth * height * 4;
                                // The direct scratch buffer holds paddedWidth*height*4 bytes and
                                // is reallocated only when that size changes.
                                ByteBuffer scratch = (ByteBuffer) scratchBuffer.value;
                                if (scratch == null || scratch.capacity() != paddedSize) {
                                    scratch = ByteBuffer.allocateDirect(paddedSize);
                                    scratchBuffer.value = scratch;
                                }
                                Object raw = rawBitmap.value;
                                // The raw bitmap is paddedWidth wide, so each padded row maps onto
                                // one bitmap row.
                                if (raw == null || ((Bitmap) raw).isRecycled() || ((Bitmap) raw).getWidth() != paddedWidth
                                        || ((Bitmap) raw).getHeight() != height) {
                                    if (raw != null) {
                                        ((Bitmap) raw).recycle();
                                    }
                                    Bitmap created = Bitmap.createBitmap(paddedWidth, height, Bitmap.Config.ARGB_8888);
                                    raw = created;
                                    rawBitmap.value = created;
                                    synchronized (service.captureLock) {
                                        service.activeRawBmp = created;
                                    }
                                }
                                ((Buffer) scratch).clear();
                                // At most paddedSize bytes are copied. If the plane holds more,
                                // its limit is narrowed for the put and then restored.
                                if (buffer.remaining() <= paddedSize) {
                                    scratch.put(buffer);
                                } else {
                                    int limit = buffer.limit();
                                    ((Buffer) buffer).limit(buffer.position() + paddedSize);
                                    scratch.put(buffer);
                                    ((Buffer) buffer).limit(limit);
                                }
                                ((Buffer) scratch).position(0);
                                ((Buffer) scratch).limit(paddedSize);
                                ((Bitmap) raw).copyPixelsFromBuffer(scratch);
                                // The canvas is normally created together with the output bitmap;
                                // this builds it if the holder is still empty.
                                Canvas canvas = (Canvas) canvasHolder.value;
                                if (canvas == null) {
                                    canvas = new Canvas((Bitmap) out);
                                    canvasHolder.value = canvas;
                                }
                                // Drawing the wider raw bitmap at 0,0 onto the output bitmap crops
                                // the padding columns on the right.
                                canvas.drawBitmap((Bitmap) raw, 0f, 0f, null);
                            }
                            // Reset reuses the stream's array for each frame; the JPEG quality is
                            // 86.
                            stream.reset();
                            ((Bitmap) out).compress(Bitmap.CompressFormat.JPEG, 86, stream);
                            // Bytes and dimensions are stored before the sequence number is
                            // bumped. This class increments latestFrameSeq only here, on the
                            // capture thread. The frame is published under captureLock and only
                            // while still capturing, so a release during the encode keeps the
                            // frame cleared and no listener hears of it after the stop.
                            synchronized (service.captureLock) {
                                if (!isCapturing) return;
                                byte[] jpeg = latestJpegBytes = stream.toByteArray();
                                latestFrameWidth = width;
                                latestFrameHeight = height;
                                lastFramePushMs = now;
                                latestFrameSeq += 1L;
                                long seq = latestFrameSeq;
                                FrameListener frameReady = onFrameReady;
                                if (frameReady != null) {
                                    frameReady.onFrame(seq, width, height);
                                }
                                // Fall back to a data URL when nobody takes binary frames.
                                if (frameReady == null || !binaryEndpointPolled && seq >= 30L) {
                                    String encoded = Base64.encodeToString(jpeg, Base64.NO_WRAP);
                                    FrameListener dataUrl = onFrameDataUrl;
                                    if (dataUrl != null) {
                                        dataUrl.onFrame("data:image/jpeg;base64," + encoded, width, height);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any error drops only this frame. The finally block always closes the image, because
            // the reader holds at most 2 and would stall otherwise.
            Log.w("VoxhallScreenCap", "Frame encode error: " + t.getMessage());
        } finally {
            try {
                image.close();
            } catch (Throwable ignored) { }
        }
    }

    private void startCapturePipeline(int resultCode, Intent data, int maxEdge, int fps) {
        // Any earlier pipeline is torn down without a report, so a second start replaces it
        // instead of leaking it.
        releaseCapturePipelineOnly();
        try {
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            MediaProjection projection = mpm.getMediaProjection(resultCode, data);
            // A null projection stops the service and reports projection_null.
            if (projection == null) {
                stopCaptureInternal("projection_null");
                stopSelf();
                return;
            }
            // The callback gets this service and runs on the main looper.
            projection.registerCallback(new ProjectionStopCallback(this), mainHandler);

            CaptureMetrics metrics = computeCaptureMetrics(maxEdge);
            // The size and dpi are wrapped in mutable holders that are shared with
            // FrameCaptureTask.
            IntHolder w = new IntHolder();
            w.value = metrics.width;
            IntHolder h = new IntHolder();
            h.value = metrics.height;
            IntHolder dpi = new IntHolder();
            dpi.value = metrics.densityDpi;

            // One thread hosts the reader listener, the virtual display callbacks and
            // FrameCaptureTask.
            HandlerThread thread = new HandlerThread("VoxhallScreenCap");
            thread.start();
            Handler handler = new Handler(thread.getLooper());

            // For example, fps 24 gives 1000/24 = 41 ms; fps 30 gives 33 ms; fps 5 gives 200 ms.
            final long minIntervalMs = Math.max(33L, 1000L / RangeUtils.coerceIn(fps, 5, 30));

            // Reader size matches the virtual display, and maxImages is 2.
            ImageReader reader = ImageReader.newInstance(w.value, h.value, PixelFormat.RGBA_8888, 2);
            attachReaderListener(reader, w.value, h.value, minIntervalMs, handler);

            // The fields and flag are published before the display exists, so the first frames it
            // produces are processed straight away.
            synchronized (captureLock) {
                this.mediaProjection = projection;
                this.imageReader = reader;
                this.captureThread = thread;
                this.captureHandler = handler;
                binaryEndpointPolled = false;
                lastFramePushMs = 0L;
                isCapturing = true;
            }
            // AUTO_MIRROR copies the default display into the reader's surface; no display
            // callback is registered.
            VirtualDisplay vd = projection.createVirtualDisplay(
                    "VoxhallScreenShare",
                    w.value,
                    h.value,
                    dpi.value,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    reader.getSurface(),
                    null,
                    handler
            );
            synchronized (captureLock) {
                this.virtualDisplay = vd;
            }

            // The task is first posted 250 ms after start, on the capture thread.
            FrameCaptureTask tick = new FrameCaptureTask(this, maxEdge, w, h, minIntervalMs, handler, dpi);
            handler.postDelayed(tick, 250L);
            // The start callback runs on the thread that called onStartCommand, after the whole
            // pipeline exists.
            CaptureCallback cb = onCaptureStarted;
            if (cb != null) cb.onCaptureStarted();
        } catch (Throwable t) {
            Log.e("VoxhallScreenCap", "startCapturePipeline failed", t);
            stopCaptureInternal("capture_start_failed:" + t.getClass().getSimpleName());
            stopSelf();
        }
    }

    public static void reportStopReason(String reason) {
        notifyCaptureStopped(reason);
    }

    public static void recycleBitmaps(BitmapHolder outHolder, BitmapHolder rawHolder) {
        recycleBitmapHolders(outHolder, rawHolder);
    }

    /**
     * A stop while idle with stopped_by_user reports nothing. Any other non-null reason is
     * reported even when idle, and the report is posted to the main looper.
     */
    void stopCaptureInternal(String reason) {
        boolean hadActiveCapture = releaseCapturePipelineOnly();
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) { }
        if (reason != null && (hadActiveCapture || !reason.equals("stopped_by_user"))) {
            mainHandler.post(() -> reportStopReason(reason));
        }
    }

    /**
     * Capture donanimini kapatir ama FGS foreground durumunu koruyacak
     * sekilde sadece capture pipeline (VirtualDisplay/ImageReader/HandlerThread/
     * MediaProjection/Bitmaps) kaynaklarini releseder. isCapturing flagini de
     * sonlandirir.
     */
    private boolean releaseCapturePipelineOnly() {
        // The holders carry the bitmaps out of the lock so they can be recycled on the capture
        // thread.
        BitmapHolder outHolder = new BitmapHolder();
        BitmapHolder rawHolder = new BitmapHolder();
        boolean hadActiveCapture = false;
        synchronized (captureLock) {
            hadActiveCapture = isCapturing;
            isCapturing = false;
            // Only the bytes are cleared, so readers of latestJpegBytes see no frame after a stop.
            latestJpegBytes = null;
            outHolder.value = activeOutBmp;
            rawHolder.value = activeRawBmp;
            activeOutBmp = null;
            activeRawBmp = null;
            Handler handler = captureHandler;
            // The display is released first so it stops filling the reader, and the listener is
            // detached before the reader is closed.
            try { if (virtualDisplay != null) virtualDisplay.release(); } catch (Throwable ignored) { }
            virtualDisplay = null;
            try { if (imageReader != null) imageReader.setOnImageAvailableListener(null, null); } catch (Throwable ignored) { }
            try { if (imageReader != null) imageReader.close(); } catch (Throwable ignored) { }
            imageReader = null;
            try { if (mediaProjection != null) mediaProjection.stop(); } catch (Throwable ignored) { }
            mediaProjection = null;
            if (handler != null && (outHolder.value != null || rawHolder.value != null)) {
                // Bitmap'leri reader listener ile ayni HandlerThread'de geri
                // donustur.
                handler.post(new ActivityTaskRunnable(outHolder, rawHolder, 3));
            } else {
                // With no capture thread, the bitmaps are recycled here right away.
                try { if (outHolder.value != null) ((Bitmap) outHolder.value).recycle(); } catch (Throwable ignored) { }
                try { if (rawHolder.value != null) ((Bitmap) rawHolder.value).recycle(); } catch (Throwable ignored) { }
            }
            // quitSafely still runs messages already due, so the recycle posted above runs before
            // the thread ends.
            try { if (captureThread != null) captureThread.quitSafely(); } catch (Throwable ignored) { }
            captureThread = null;
            captureHandler = null;
        }
        // The returned flag tells stopCaptureInternal whether a capture was running.
        return hadActiveCapture;
    }

    /**
     * onCaptureStopped must be a ScreenCaptureBridge, or the cast throws. The report runs on its
     * activity's UI thread.
     */
    private static void notifyCaptureStopped(final String reason) {
        CaptureStopListener listener = onCaptureStopped;
        if (listener != null) {
            MainActivity activity = ((ScreenCaptureBridge) listener).activity;
            activity.runOnUiThread(new BridgeActionRunnable(activity, reason, 1));
        }
    }

    /**
     * Each recycle is guarded on its own, so a failure on one does not skip the other.
     */
    private static void recycleBitmapHolders(BitmapHolder outHolder, BitmapHolder rawHolder) {
        try {
            if (outHolder.value != null) ((Bitmap) outHolder.value).recycle();
        } catch (Throwable ignored) { }
        try {
            if (rawHolder.value != null) ((Bitmap) rawHolder.value).recycle();
        } catch (Throwable ignored) { }
    }
}
