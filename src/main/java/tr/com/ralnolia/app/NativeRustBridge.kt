/*
 * Loads a native library once and passes app details to it (the installed package path, the files
 * directory, a device label and a vault key from KeystoreHelper) before starting the native
 * client. ensureLoaded must run before any external call. The other external functions stop the
 * client and read a bridge URL, a token and a screenshot-guard flag.
 */
package tr.com.ralnolia.app

import android.content.Context
import android.os.Build
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object NativeRustBridge {
    /**
     * Written only inside the synchronized ensureLoaded.
     */
    @Volatile
    private var loaded = false

    /**
     * If loadLibrary throws, loaded stays false and the next call tries again.
     */
    @Synchronized
    fun ensureLoaded(): Boolean {
        if (!loaded) {
            System.loadLibrary("ralnolia_clientand")
            loaded = true
        }
        return loaded
    }

    fun setPackagePath(sourceDir: String) {
        if (sourceDir.isBlank()) return
        // Errors are swallowed here, including a failed library load.
        runCatching {
            ensureLoaded()
            nativeSetPackagePath(sourceDir)
        }
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun startClient(context: Context, clientConfig: String = ""): String {
        // Unlike setPackagePath, a load failure here reaches the caller.
        ensureLoaded()
        // A failure to set the path is ignored so the start still goes ahead.
        runCatching {
            val sourceDir = context.applicationInfo?.sourceDir.orEmpty()
            if (!sourceDir.isBlank()) nativeSetPackagePath(sourceDir)
        }
        val vaultKey = KeystoreHelper.INSTANCE.getOrCreateVaultKey(context)
        // trim drops the gap when a part is empty, e.g. "" and "Pixel" give "Pixel".
        val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        try {
            return nativeStartClient(
                context.filesDir.absolutePath,
                device,
                vaultKey,
                clientConfig,
            )
        } finally {
            // Wipe the key material once the native side has received it.
            vaultKey.fill(0)
        }
    }

    @JvmStatic
    external fun nativeSetPackagePath(packagePath: String)
    @JvmStatic
    external fun nativeStartClient(
        filesDir: String,
        deviceName: String,
        vaultKey: ByteArray,
        clientConfig: String,
    ): String
    @JvmStatic
    external fun nativeStopClient()
    /**
     * These two getters may return null.
     */
    @JvmStatic
    external fun nativeGetBridgeUrl(): String?
    @JvmStatic
    external fun nativeGetBridgeToken(): String?
    @JvmStatic
    external fun nativeShouldEnableScreenshotGuard(): Boolean
}
