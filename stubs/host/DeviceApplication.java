/*
 * Installs AndroidKeyStoreProvider at start-up.
 */
package host;

import android.app.Application;

import java.security.Security;

/**
 * Stand-in for the device's start-up, named in robolectric.properties: it installs the keystore
 * provider that a device has before any app code runs. A provider left by an earlier sandbox is
 * replaced, as its classes are not this sandbox's.
 */
public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (!(Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreProvider)) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
