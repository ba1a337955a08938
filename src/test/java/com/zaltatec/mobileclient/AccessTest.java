package com.zaltatec.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zaltatec.mobileclient.model.LockListModel.SerializationState;
import com.zaltatec.mobileclient.model.MatchMakerConnection;
import com.zaltatec.mobileclient.views.AccessRemovedDialog;
import com.zaltatec.mobileclient.views.NoConnectionFragment;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Access removed by the cloud, and the app's connectivity. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest extends CloudTest {

    private static <T extends Fragment> T shown(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) return type.cast(fragment);
        }
        return null;
    }

    /** The store is gone, the locks too, and the dialog's button leads to serialization; returns its intent. */
    private Intent assertAccessRemoved(MainActivity main) throws InterruptedException {
        waitFor("access removed", () -> shown(main, AccessRemovedDialog.class) != null);
        assertEquals(SerializationState.SerializationNeeded, app.getClientManager().getStateData().getValue());
        assertFalse(new File(app.getFilesDir(), "mobileStore.bks").exists());
        assertTrue(app.getClientManager().getDevices().isEmpty());
        shown(main, AccessRemovedDialog.class).getDialog().findViewById(R.id.go_serialize_btn).performClick();
        Intent serialize = shadowOf(main).getNextStartedActivity();
        assertEquals(SerializationActivity.class.getName(), serialize.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return serialize;
    }

    @Test
    public void removedWhileConnected() throws Exception {
        String phone = serializedPhone();
        MainActivity main = loginWithPin(new Intent(), "2468");
        cloud.dropPhone(phone);
        // a new mobile key from the same key's code, in the same process: its session lists the locks
        activity = Robolectric.buildActivity(SerializationActivity.class, assertAccessRemoved(main)).setup().get();
        serializePhone("1357");
        MainActivity next = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor("lock list", () -> !shownList(next).isEmpty());
    }

    @Test
    public void removedWhileAway() throws Exception {
        String phone = serializedPhone();
        cloud.dropPhone(phone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        typePin(main, "2468");
        assertAccessRemoved(main);
    }

    @Test
    public void connectivity() throws Exception {
        // the serialization screen: no connectivity shows the notice, connectivity back the QR step
        setConnectivity(false);
        assertTrue(shown(activity, NoConnectionFragment.class) != null);
        setConnectivity(true);
        assertEquals(null, shown(activity, NoConnectionFragment.class));
        assertTrue(activity.findViewById(R.id.launch_qr_btn).isShown());

        // the matchmaker connection runs only while there is connectivity
        serializedPhone();
        setConnectivity(false);
        long hellos = cloud.received.stream().filter(c -> c.startsWith("hello ")).count();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        typePin(main, "2468");
        Thread.sleep(1500);
        assertEquals(hellos, cloud.received.stream().filter(c -> c.startsWith("hello ")).count());
        setConnectivity(true);
        waitFor("lock list", () -> !shownList(main).isEmpty());
    }

    @Test
    public void unresolvedAddress() throws Exception {
        serializePhone("2468");
        // the set's order puts the name that does not resolve before this machine's address
        app.getSharedPreferences("developer_table", Context.MODE_PRIVATE).edit()
                .putStringSet("developer_address_list", Set.of("nohost.invalid", "127.0.0.1")).commit();
        restartApp();
        loginWithPin(new Intent(), "2468");
    }

    @Test
    public void connectionProblem() throws Exception {
        serializePhone("2468");
        // nothing answers where the settings point the app
        app.getSharedPreferences("developer_table", Context.MODE_PRIVATE).edit()
                .putStringSet("developer_address_list", Collections.singleton("127.0.0.9")).commit();
        restartApp();
        // a connect that fails at once shows no notice
        MatchMakerConnection first = app.getClientManager().getConnection();
        typePin(Robolectric.buildActivity(MainActivity.class).setup().get(), "2468");
        waitFor("failed connect", () -> app.getClientManager().getConnection() != first);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        // one that still fails after more than 30 s of trying (here, first without connectivity) does
        restartApp();
        setConnectivity(false);
        typePin(Robolectric.buildActivity(MainActivity.class).setup().get(), "2468");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(30500);
        setConnectivity(true);
        waitFor("connection problem notice", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.connection_problem), ShadowToast.getTextOfLatestToast());
    }
}
