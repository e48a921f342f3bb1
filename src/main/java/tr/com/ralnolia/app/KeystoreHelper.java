/*
 * Supplies a 32-byte random vault key that lasts across runs because it is sealed with an AES-GCM
 * key kept in the Android keystore. getOrCreateVaultKey reads the sealed value from private shared
 * preferences and unseals it with the keystore key. When nothing usable is stored, it generates
 * new bytes, seals them, and saves the base64 IV and ciphertext joined by a colon. The method is
 * synchronized on the shared INSTANCE, so concurrent callers do not each store a different key.
 */
package tr.com.ralnolia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import app.text.StringUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class KeystoreHelper {
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "ralnolia_android_vault_master_key_v1";
    public static final KeystoreHelper INSTANCE = new KeystoreHelper();
    private static final String PREFS_NAME = "ralnolia_keystore_vault";
    private static final String PREF_SEALED_KEY = "sealed_vault_key_v1";

    private KeystoreHelper() {
    }

    /**
     * Returns the keystore key under KEY_ALIAS. If none exists, it creates a 256-bit AES key for
     * GCM with no padding, usable for both encryption and decryption (purposes 3).
     */
    private final SecretKey getOrCreateKeystoreSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, java.security.cert.CertificateException {
        KeyGenParameterSpec buildKeySpec;
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
        // An entry of any other type under the alias is treated as missing.
        KeyStore.SecretKeyEntry secretKeyEntry = entry instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry) entry : null;
        SecretKey it = secretKeyEntry != null ? secretKeyEntry.getSecretKey() : null;
        if (it != null) {
            return it;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE);
        buildKeySpec = new KeyGenParameterSpec.Builder(KEY_ALIAS, 3).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).build();
        keyGenerator.init(buildKeySpec);
        return keyGenerator.generateKey();
    }

    public final synchronized byte[] getOrCreateVaultKey(Context context) throws BadPaddingException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, KeyStoreException, NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, UnrecoverableEntryException, java.security.cert.CertificateException {
        context.getClass();
        // Mode 0 keeps the preferences file private to the app.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String sealed = prefs.getString(PREF_SEALED_KEY, null);
        SecretKey keystoreKey = getOrCreateKeystoreSecretKey();
        // A missing or empty stored value skips unsealing and goes straight to generating a new
        // key.
        if (sealed != null && sealed.length() != 0) {
            try {
                // A value without a colon, or one that decrypts to anything other than 32 bytes,
                // falls through and is overwritten by a newly generated key.
                if (StringUtils.contains(sealed, ":", false)) {
                    List parts = StringUtils.split(sealed, new String[]{":"});
                    byte[] iv = Base64.decode((String) parts.get(0), 2);
                    byte[] ciphertext = Base64.decode((String) parts.get(1), 2);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // Mode 2 is decrypt. The stored IV and a 128-bit tag let GCM verify the
                    // ciphertext before returning bytes.
                    cipher.init(2, keystoreKey, new GCMParameterSpec(128, iv));
                    byte[] keyBytes2 = cipher.doFinal(ciphertext);
                    if (keyBytes2.length == 32) {
                        return keyBytes2;
                    }
                }
            } catch (KeyPermanentlyInvalidatedException e) {
                // The keystore key can no longer be used, so its entry is deleted. The lookup
                // below then creates a new key, and the old sealed value is overwritten.
                try {
                    KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
                    ks.load(null);
                    ks.deleteEntry(KEY_ALIAS);
                } catch (Throwable th2) {
                    // Best effort; a fresh key is created below either way.
                }
            } catch (Exception e2) {
                // Any other failure, such as a GCM tag mismatch, propagates. The stored sealed
                // value is left in place rather than replaced.
                throw new IllegalStateException("AndroidKeyStore kasa anahtar\u0131 \u00e7\u00f6z\u00fclemedi", e2);
            }
        }
        // Looked up again because the entry may have been deleted above.
        SecretKey currentKey = getOrCreateKeystoreSecretKey();
        byte[] generatedKeyBytes = new byte[32];
        new SecureRandom().nextBytes(generatedKeyBytes);
        Cipher cipher2 = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 1 is encrypt. No IV is supplied, so the cipher chooses one, which is read back
        // below.
        cipher2.init(1, currentKey);
        byte[] sealedBytes = cipher2.doFinal(generatedKeyBytes);
        StringBuilder sb = new StringBuilder();
        byte[] iv2 = cipher2.getIV();
        sb.append(Base64.encodeToString(iv2, 2));
        sb.append(':');
        sb.append(Base64.encodeToString(sealedBytes, 2));
        // commit writes synchronously, so the sealed value is stored before the plain key bytes
        // are returned.
        prefs.edit().putString(PREF_SEALED_KEY, sb.toString()).commit();
        return generatedKeyBytes;
    }
}
