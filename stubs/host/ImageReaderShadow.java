/*
 * Makes acquireLatestImage return the frame last delivered for the reader's surface, scaled to the
 * reader's size, as one tightly packed RGBA plane, or null when no new frame has come.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Stand-in for the device's image reader under the screen projection: Robolectric's reader, whose
 * surface calls the reader's listener when a frame is posted, that also hands out the newest frame
 * mirrored into that surface (VirtualDisplayShadow) as an image of the reader's size with one
 * plane of tightly packed RGBA_8888 rows, or null when none came since the last one.
 */
@Implements(ImageReader.class)
public class ImageReaderShadow extends ShadowImageReader {
    private static final Map<Surface, Bitmap> frames = Collections.synchronizedMap(new WeakHashMap<>());
    @RealObject
    private ImageReader reader;

    static void deliver(Surface surface, Bitmap frame) {
        frames.put(surface, frame);
    }

    @Implementation
    protected Image acquireLatestImage() {
        Bitmap frame = frames.remove(reader.getSurface());
        if (frame == null) {
            return null;
        }
        int width = reader.getWidth();
        int height = reader.getHeight();
        if (frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createScaledBitmap(frame, width, height, true);
        }
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
        frame.copyPixelsToBuffer(rgba);
        rgba.rewind();
        return new Frame(width, height, rgba);
    }

    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final long timestamp = SystemClock.elapsedRealtimeNanos();
        private final Plane[] planes;

        Frame(int width, int height, ByteBuffer rgba) {
            this.width = width;
            this.height = height;
            planes = new Plane[]{new Plane() {
                public int getRowStride() {
                    return width * 4;
                }

                public int getPixelStride() {
                    return 4;
                }

                public ByteBuffer getBuffer() {
                    return rgba;
                }
            }};
        }

        public int getFormat() {
            return PixelFormat.RGBA_8888;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getTransform() {
            return 0;
        }

        public int getScalingMode() {
            return 0;
        }

        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * close does nothing here, whereas a device image's planes can no longer be used once it
         * is closed.
         */
        public void close() {
        }
    }
}
