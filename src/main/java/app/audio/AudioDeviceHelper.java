/*
 * Passes the chosen device straight to AudioManager.setCommunicationDevice and returns whether the
 * manager accepted it as the communication route.
 */
package app.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * API 31 call, kept apart so that older releases never load it.
 */
public abstract class AudioDeviceHelper {
    public static boolean setCommunicationDevice(AudioManager audioManager, AudioDeviceInfo device) {
        return audioManager.setCommunicationDevice(device);
    }
}
