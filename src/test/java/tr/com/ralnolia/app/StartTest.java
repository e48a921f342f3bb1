/*
 * Launches MainActivity through the shared test base and checks start-up. It covers the splash and
 * the notification permission request, the loopback page load with its bridge, and splash hiding
 * and invite delivery once the page finishes. It also covers start failures caused by an unusable
 * files directory or by a stored vault key that will not unseal, and how KeystoreHelper keeps that
 * key.
 */
package tr.com.ralnolia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import host.AppLauncher;

public class StartTest extends AppTestBase {
    @Test
    public void launchShowsTheSplashAndAsksForNotifications() throws Exception {
        launch(null);
        assertEquals("RALNOLIA", ((TextView) activity.contentLayout.getChildAt(0)).getText().toString());
        assertEquals("Rust güvenli kasa & yerel köprü başlatılıyor...", activity.statusText.getText().toString());
        // 1003 is the request code of the notification permission request.
        assertEquals(1003, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void launchLoadsTheCoreUrlWithTheBridgeAndPageFinishHidesTheSplash() throws Exception {
        launch(null);
        ShadowWebView page = shadowOf(activity.webView);
        assertTrue(page.getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertEquals(page.getLastLoadedUrl(), activity.currentUrl);
        assertTrue(page.getJavascriptInterface("AndroidBridge") instanceof MainActivity.AndroidBridge);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertFalse(activity.webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals(View.VISIBLE, activity.contentLayout.getVisibility());
        AppLauncher.finishPage(activity);
        assertEquals(View.GONE, activity.contentLayout.getVisibility());
        // Without an invite link, finishing the page evaluates no script.
        assertTrue(scripts().isEmpty());
    }

    @Test
    public void inviteLinkReachesThePageOnceAfterItFinished() throws Exception {
        launch("ralnolia://invite/AbC-12");
        assertTrue(scripts().isEmpty());
        AppLauncher.finishPage(activity);
        // The second page finish sends nothing more: the code is dispatched once, and then
        // pendingInviteCode is cleared.
        AppLauncher.finishPage(activity);
        assertEquals(List.of("window.dispatchEvent(new CustomEvent('ralnolia-invite', { detail: \"AbC-12\" }));"), scripts());
        assertNull(activity.pendingInviteCode);
    }

    @Test
    public void coreRefusalIsShownOnTheSplash() throws Exception {
        File filesDir = app.getFilesDir();
        // Replaces the files directory with a plain file. The start then fails before any WebView
        // exists, and the splash shows the error.
        assertTrue(filesDir.delete() && filesDir.createNewFile());
        launch(null);
        assertNull(activity.webView);
        assertEquals("Başlatma hatası: not a directory: " + filesDir.getAbsolutePath(), activity.statusText.getText().toString());
    }

    @Test
    public void vaultKeyThatFailsToUnsealStopsTheStart() throws Exception {
        // A value in the sealed form, with a colon, that the keystore key cannot open stops the
        // start. Unlike the colon-less value below, it is not replaced.
        prefs().edit().putString("sealed_vault_key_v1", "AAAAAAAAAAAAAAAA:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
        launch(null);
        assertNull(activity.webView);
        assertEquals("Rust çekirdeği başlatılamadı: AndroidKeyStore kasa anahtarı çözülemedi", activity.statusText.getText().toString());
    }

    @Test
    public void vaultKeyIsSealedOnceAndReplacedWhenUnreadable() throws Exception {
        // The first call makes a 32-byte key and stores its sealed form, which contains a colon.
        // Later calls unseal the same bytes.
        byte[] first = KeystoreHelper.INSTANCE.getOrCreateVaultKey(app);
        String sealed = prefs().getString("sealed_vault_key_v1", "");
        assertEquals(32, first.length);
        assertTrue(sealed.contains(":"));
        assertArrayEquals(first, KeystoreHelper.INSTANCE.getOrCreateVaultKey(app));

        // A value without the colon counts as unreadable, so a new key is made and sealed in its
        // place.
        prefs().edit().putString("sealed_vault_key_v1", "no-separator").commit();
        byte[] replaced = KeystoreHelper.INSTANCE.getOrCreateVaultKey(app);
        assertEquals(32, replaced.length);
        assertFalse(java.util.Arrays.equals(first, replaced));
        assertNotEquals("no-separator", prefs().getString("sealed_vault_key_v1", ""));
        assertArrayEquals(replaced, KeystoreHelper.INSTANCE.getOrCreateVaultKey(app));
    }

    private SharedPreferences prefs() {
        // The preferences file that holds the sealed vault key, opened with mode 0.
        return app.getSharedPreferences("ralnolia_keystore_vault", 0);
    }
}
