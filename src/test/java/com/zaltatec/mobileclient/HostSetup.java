/*
 * Base class for these Robolectric tests, doing what a device and its system would. It registers a
 * provider named AndroidKeyStore once per JVM, clears the app's static singletons after each test,
 * and writes the developer preferences file before the app starts. It also sends connectivity
 * broadcasts and waits on the main looper. CloudTest.restartApp reuses endAppProcess as its reset
 * step.
 */
package com.zaltatec.mobileclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.zaltatec.mobileclient.model.AppPreferences;
import com.zaltatec.mobileclient.model.OvpnConnection;
import com.zaltatec.stubs.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Android does on a device: the device keystore (a stand-in provider, see
 * stubs/) is there before the Application is created; the user's settings file, the connectivity
 * broadcasts and the passing of time.
 */
public abstract class HostSetup {
    @BeforeClass
    public static void installDeviceKeyStore() {
        // The provider list is JVM-wide and outlives test classes, so the provider is added only
        // when absent.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** Each test is a new process for the app: its singletons start again. */
    @After
    public void endAppProcess() {
        // Writing null into the static fields makes the next getInstance build a new object for
        // the next Application.
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(OvpnConnection.class, "instance", null);
        // The factory's cached instance is cleared as well, so view models are not made from the
        // previous Application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    /**
     * Writes the app's developer settings (developer mode on, the matchmaker address list = this
     * machine) as the preferences file the app reads, before the (lazy) Application starts.
     */
    protected static void pointAppAtThisMachine() throws Exception {
        // Writes the preferences file developer_table under shared_prefs in the app's data
        // directory; it must exist before the app is created so its first read already sees it.
        Path prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.zaltatec.mobileclient-dataDir").resolve("shared_prefs");
        Files.createDirectories(prefs);
        Files.write(prefs.resolve("developer_table.xml"), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"
                + "<map>\n    <boolean name=\"developer_mode_enabled\" value=\"true\" />\n"
                + "    <set name=\"developer_address_list\">\n        <string>127.0.0.1</string>\n    </set>\n</map>\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The system's CONNECTIVITY_CHANGE broadcast. */
    protected static void setConnectivity(boolean connected) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        // Idling delivers the broadcast to registered receivers before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the stand-ins. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 20-second limit is real time, since the work runs on other threads; each pass runs
        // pending main-looper tasks and then sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
