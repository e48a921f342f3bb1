/*
 * Receives audio focus changes and ignores every one of them, keeping no state.
 */
package tr.com.ralnolia.app;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
    }
}
