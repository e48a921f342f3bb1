package host;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's screen projection, which Robolectric doesn't have: each virtual display
 * that it creates mirrors a plain screen into the given surface (VirtualDisplayShadow), and stop()
 * ends every mirror and, as the system does, calls each registered callback's onStop on its
 * handler.
 */
@Implements(MediaProjection.class)
public class MediaProjectionShadow {
    private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();
    private final List<VirtualDisplay> displays = new ArrayList<>();
    private boolean stopped;

    /**
     * Android's constructor keeps the context and projection token; this stub ignores all three
     * arguments.
     */
    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
    }

    @Implementation
    protected synchronized void registerCallback(MediaProjection.Callback callback, Handler handler) {
        // Unlike Android, a null callback isn't rejected here.
        callbacks.put(callback, handler);
    }

    @Implementation
    protected synchronized VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        // The name, dpi, flags and callback are ignored here, unlike Android, which passes them to
        // the display manager.
        VirtualDisplay display = ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ClassParameter.from(DisplayManagerGlobal.class, null), ClassParameter.from(Display.class, null),
                ClassParameter.from(IVirtualDisplayCallback.class, null), ClassParameter.from(Surface.class, surface));
        ((VirtualDisplayShadow) Shadow.extract(display)).start(surface, width, height, handler);
        displays.add(display);
        return display;
    }

    @Implementation
    protected synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (VirtualDisplay display : displays) {
            display.release();
        }
        callbacks.forEach((callback, handler) -> handler.post(callback::onStop));
    }
}
