/*
 * Reacts to the system ending the MediaProjection: it stops capture with the reason
 * "projection_revoked", then stops the ScreenCaptureService itself.
 */
package tr.com.ralnolia.app;

import android.media.projection.MediaProjection;

public final class ProjectionStopCallback extends MediaProjection.Callback {

    public final ScreenCaptureService service;

    public ProjectionStopCallback(ScreenCaptureService service) {
        this.service = service;
    }

    @Override
    public void onStop() {
        ScreenCaptureService service = this.service;
        service.stopCaptureInternal("projection_revoked");
        service.stopSelf();
    }
}
