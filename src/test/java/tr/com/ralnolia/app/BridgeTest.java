/*
 * Calls AndroidBridge methods directly, as page JavaScript would, on an activity launched with no
 * link before each test. Each test checks the platform state the calls leave behind: capture
 * limits and the consent request, window flags and decor visibility, orientation, the clipboard,
 * permission requests, started intents and dispatched scripts, and the audio routing with its
 * focus and wake lock.
 */
package tr.com.ralnolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.WindowManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The AndroidBridge interface as the page calls it on the WebView.
 */
public class BridgeTest extends AppTestBase {
    /**
     * Immersive mode sets these two flags together. Masking with the pair ignores any other window
     * flags.
     */
    private static final int FULLSCREEN_FLAGS = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    @Before
    public void start() throws Exception {
        launch(null);
    }

    @Test
    public void screenCaptureCallsClampAndAskForConsent() {
        // Support and bridge version 3 are fixed answers, and no capture is active right after
        // launch.
        assertTrue(bridge.isScreenCaptureSupported());
        assertEquals(3, bridge.getNativeBridgeVersion());
        assertFalse(bridge.isScreenCaptureActive());

        // 4000 and 60 are over the limits, so they become 2560 pixels and 30 fps. The call also
        // starts the consent activity with request code 1004.
        bridge.startScreenCapture(4000, 60);
        assertEquals(2560, activity.maxCaptureEdge);
        assertEquals(30, activity.captureFps);
        assertEquals(1004, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // 100 and 1 are under the limits and rise to 640 and 5.
        bridge.startScreenCapture(100, 1);
        assertEquals(640, activity.maxCaptureEdge);
        assertEquals(5, activity.captureFps);
    }

    @Test
    public void immersiveIsSetClearedAndReappliedOnResumeAndFocus() {
        bridge.setImmersiveFullscreen(true);
        assertTrue(activity.immersiveEnabled);
        assertEquals(FULLSCREEN_FLAGS, activity.getWindow().getAttributes().flags & FULLSCREEN_FLAGS);
        // Turning on also sets the decor view's visibility to exactly this value.
        assertEquals(5894, activity.getWindow().getDecorView().getSystemUiVisibility());

        // The flags are cleared by hand. onResume and a focus gain must each restore them while
        // immersiveEnabled stays true.
        activity.getWindow().clearFlags(FULLSCREEN_FLAGS);
        activity.onResume();
        assertEquals(FULLSCREEN_FLAGS, activity.getWindow().getAttributes().flags & FULLSCREEN_FLAGS);
        activity.getWindow().clearFlags(FULLSCREEN_FLAGS);
        activity.onWindowFocusChanged(true);
        assertEquals(FULLSCREEN_FLAGS, activity.getWindow().getAttributes().flags & FULLSCREEN_FLAGS);

        // After switching off, cleared flags stay cleared on resume, which shows that the
        // reapplication depends on immersiveEnabled.
        bridge.setImmersiveFullscreen(false);
        assertFalse(activity.immersiveEnabled);
        assertEquals(0, activity.getWindow().getAttributes().flags & FULLSCREEN_FLAGS);
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
        activity.getWindow().clearFlags(FULLSCREEN_FLAGS);
        activity.onResume();
        assertEquals(0, activity.getWindow().getAttributes().flags & FULLSCREEN_FLAGS);
    }

    @Test
    public void orientationFollowsTheModeName() {
        // The capitalised "Landscape" is still recognised. Each name maps to its own requested
        // orientation value.
        bridge.setScreenOrientation("Landscape");
        assertEquals(6, activity.getRequestedOrientation());
        bridge.setScreenOrientation("portrait");
        assertEquals(1, activity.getRequestedOrientation());
        bridge.setScreenOrientation("auto");
        assertEquals(-1, activity.getRequestedOrientation());
    }

    @Test
    public void screenshotGuardKeepsCaptureAllowedAndClipboardTakesTheText() {
        // Even with the guard on, FLAG_SECURE stays clear, so screenshots and screen capture
        // remain possible.
        bridge.setScreenshotGuard(true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // The text reaches the system clipboard unchanged, as the text of the first clip item.
        bridge.copyToClipboard("oda: AbC-12");
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("oda: AbC-12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void mediaPermissionsAreRequestedOnlyWhenMissing() {
        // With nothing granted the call returns false and asks, under code 1001, for audio, camera
        // and Bluetooth. The true argument is what adds CAMERA.
        assertFalse(bridge.ensureMediaPermissions(true));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(List.of("android.permission.RECORD_AUDIO", "android.permission.CAMERA", "android.permission.BLUETOOTH_CONNECT"), List.of(request.requestedPermissions));

        // With audio and Bluetooth granted, false passes because it needs no camera, and true
        // still fails on the missing camera.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.BLUETOOTH_CONNECT");
        assertTrue(bridge.ensureMediaPermissions(false));
        assertFalse(bridge.ensureMediaPermissions(true));
    }

    @Test
    public void openExternalUrlOpensWebLinksAndDispatchesInvites() {
        // An https link starts a view activity carrying the same URL.
        bridge.openExternalUrl("https://example.com/help");
        assertEquals("https://example.com/help", shadowOf(activity).getNextStartedActivity().getDataString());
        // An upper-case scheme is still recognised, and the invite becomes a page script instead
        // of an activity.
        bridge.openExternalUrl("RALNOLIA://invite/Ext-3");
        assertEquals(List.of(invite("Ext-3")), scripts());
        // Other schemes are dropped: no activity starts and the script count stays at one.
        bridge.openExternalUrl("ftp://example.com/file");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, scripts().size());
    }

    @Test
    public void voiceAudioModeRoutesAndHoldsThenUndoesEachStep() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        ShadowAudioManager shadowAudio = shadowOf(audio);
        // Each device is built with only a type, so the routing choice can depend only on type and
        // availability.
        AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);

        // The speaker is listed first, yet the wired headset wins when speaker output is not
        // requested.
        shadowAudio.setAvailableCommunicationDevices(List.of(speaker, earpiece, headset));
        bridge.setVoiceAudioMode(true, false);
        assertTrue(activity.voiceAudioMode);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(headset, audio.getCommunicationDevice());
        // Voice mode takes exclusive transient focus and holds a wake lock tagged
        // "ralnolia:voice_call".
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, shadowAudio.getLastAudioFocusRequest().durationHint);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals("ralnolia:voice_call", shadowOf(wakeLock).getTag());
        // A lock that is not reference counted is freed by a single release, however many acquires
        // came before.
        assertFalse(shadowOf(wakeLock).isReferenceCounted());

        // Asking for the speaker overrides the headset.
        bridge.setVoiceAudioMode(true, true);
        assertEquals(speaker, audio.getCommunicationDevice());
        shadowAudio.setAvailableCommunicationDevices(List.of(speaker, earpiece));
        bridge.setVoiceAudioMode(true, false);
        // Without a headset the earpiece is chosen. When only the speaker is left, it is used even
        // though speaker output was not asked for.
        assertEquals(earpiece, audio.getCommunicationDevice());
        shadowAudio.setAvailableCommunicationDevices(List.of(speaker));
        bridge.setVoiceAudioMode(true, false);
        assertEquals(speaker, audio.getCommunicationDevice());

        // Turning off undoes every step: normal mode, no communication device, the wake lock
        // released and the stored focus request dropped.
        bridge.setVoiceAudioMode(false, false);
        assertFalse(activity.voiceAudioMode);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        assertFalse(wakeLock.isHeld());
        assertNull(activity.audioFocusRequest);
    }

    private static AudioDeviceInfo device(int type) {
        // Builds a device that has only a type set.
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }
}
