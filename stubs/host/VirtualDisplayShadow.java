package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a virtual display of the device's screen projection (MediaProjectionShadow): it
 * mirrors a plain screen, one solid colour at the display's size, into its surface. A frame is
 * posted on the display's handler when the mirror starts, moves to another surface or is resized,
 * and none after release.
 */
@Implements(VirtualDisplay.class)
public class VirtualDisplayShadow {
    public static final int SCREEN_COLOUR = 0xFF2563EB;
    private Surface surface;
    private int width;
    private int height;
    private Handler handler;
    private boolean released;

    synchronized void start(Surface surface, int width, int height, Handler handler) {
        this.handler = handler;
        this.surface = surface;
        resize(width, height, 0);
    }

    @Implementation
    protected synchronized void setSurface(Surface surface) {
        this.surface = surface;
        postFrame();
    }

    @Implementation
    protected synchronized void resize(int width, int height, int densityDpi) {
        // densityDpi is ignored here, while Android passes it on to the display manager.
        this.width = width;
        this.height = height;
        postFrame();
    }

    @Implementation
    protected synchronized void release() {
        // Only a flag is set here, unlike Android, which also has the display manager release the
        // display.
        released = true;
    }

    private void postFrame() {
        Surface target = surface;
        int frameWidth = width;
        int frameHeight = height;
        if (released || target == null) {
            return;
        }
        handler.post(() -> {
            synchronized (this) {
                if (released || surface != target) {
                    return;
                }
            }
            Bitmap screen = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            screen.eraseColor(SCREEN_COLOUR);
            Canvas canvas = target.lockCanvas(null);
            ImageReaderShadow.deliver(target, screen);
            target.unlockCanvasAndPost(canvas);
        });
    }
}
