package com.zaltatec.mobileclient;

import com.zaltatec.stubs.AndroidKeyStoreProvider;

import java.security.Security;

import org.junit.BeforeClass;

/**
 * The host's part that Android does on a device: the device keystore (a stand-in provider, see
 * stubs/) is there before the Application is created.
 */
public abstract class HostSetup {
    @BeforeClass
    public static void installDeviceKeyStore() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
