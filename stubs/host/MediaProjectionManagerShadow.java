/*
 * Any RESULT_OK with result data yields a projection; the intent's contents go unchecked.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's screen projection service, which Robolectric doesn't have: a granted
 * consent (RESULT_OK with its result intent) gives a projection of MediaProjectionShadow, anything
 * else null.
 */
@Implements(MediaProjectionManager.class)
public class MediaProjectionManagerShadow {
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        return resultCode == Activity.RESULT_OK && resultData != null
                ? new MediaProjection(RuntimeEnvironment.getApplication(), null, null) : null;
    }
}
