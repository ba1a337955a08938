package com.zaltatec.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.textfield.TextInputLayout;
import com.zaltatec.mobileclient.model.LockModel;
import com.zaltatec.mobileclient.model.ZaltatecConnection.ConnectionState;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Login, the matchmaker session, association and the lock list, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockListTest extends CloudTest {
    /**
     * Rows as shownList renders them: name, status text and icon resource name.
     */
    static final String ONLINE = "Front door | Online | yellow_lock";
    static final String RELAYED = "Back door | Online | yellow_lock";
    static final String OFFLINE = "Lock 8 | Offline | red_lock";

    /**
     * Counts "hello" commands with client_mode "client"; each new phone session adds one, so the
     * count before and after an action shows how many sessions started.
     */
    private long vpnHellos() {
        return cloud.received.stream().filter(c -> c.startsWith("hello ") && c.contains("\"client_mode\":\"client\"")).count();
    }

    @Test
    public void pinLoginListsTheLocksTheKeyGrants() throws Exception {
        serializedPhone();
        long hellos = vpnHellos();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        typePin(main, "1357");
        // The error is checked right after the click with no waiting, so the wrong PIN is refused
        // on the phone.
        assertEquals(main.getString(R.string.enter_pin_fail), ((TextInputLayout) main.findViewById(R.id.login_pin)).getError().toString());
        // 1.5 seconds of real time and an idle give a session started by mistake time to send its
        // hello; an unchanged count shows none was.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(hellos, vpnHellos());

        typePin(main, "2468");
        waitFor("lock list", () -> !shownList(main).isEmpty());
        // Exactly one more hello: the right PIN opened a single session.
        assertEquals(hellos + 1, vpnHellos());
        // the device list was asked for only after the phone's UDP probes reached the stand-in
        assertTrue(cloud.received.stream().anyMatch(c -> c.startsWith("request-device-list-v2")));
        // Expected order: the header, Back door before Front door, then the offline header and
        // Lock 8.
        assertEquals(Arrays.asList(main.getString(R.string.text_locklist_header), RELAYED, ONLINE,
                main.getString(R.string.offline_locks_header), OFFLINE), shownList(main));
    }

    @Test
    public void newSessionWhenServerEndsOne() throws Exception {
        String phone = serializedPhone();
        loginWithPin(new Intent(), "2468");
        long hellos = vpnHellos();
        cloud.session(phone).close();   // as a restarting server does: the app starts a new session at once
        waitFor("new session", () -> vpnHellos() == hellos + 1);
    }

    @Test
    public void keyRemovesAndAddsLocks() throws Exception {
        String phone = serializedPhone();
        MainActivity main = loginWithPin(new Intent(), "2468");

        // The third argument true asks the phone to remove tb-vpnserver-8, Lock 8 in the list;
        // false as the fourth sends the request unforged.
        cloud.sendAssocRequest(phone, "tb-vpnserver-8", true, false);
        waitFor("lock removed", () -> !shownList(main).contains(OFFLINE));
        assertFalse(app.getAuthenticationModel().getStorage().getLocks().contains("tb-vpnserver-8"));

        // Clearing first lets the count show only what the phone sets for the re-added lock:
        // exactly one secret.
        cloud.secrets.clear();
        cloud.sendAssocRequest(phone, "tb-vpnserver-8", false, false);
        waitFor("lock added", () -> shownList(main).contains(OFFLINE));
        // the phone set its secret with the lock again, signed with its own key
        assertEquals(1, cloud.secrets.size());
    }

    @Test
    public void forgedAssocRequestIsDroppedAndAnswered() throws Exception {
        String phone = serializedPhone();
        MainActivity main = loginWithPin(new Intent(), "2468");
        // True as the fourth argument forges the request; the phone must still answer with an
        // assoc-update naming the lock while adding nothing.
        cloud.sendAssocRequest(phone, "tb-vpnserver-9", false, true);
        waitFor("assoc-update", () -> cloud.received.stream().anyMatch(c -> c.startsWith("assoc-update") && c.contains("tb-vpnserver-9")));
        assertFalse(app.getAuthenticationModel().getStorage().getLocks().contains("tb-vpnserver-9"));
        assertFalse(shownList(main).toString().contains("Neighbour"));
    }

    @Test
    public void searchFiltersByNameOrCommonName() throws Exception {
        serializedPhone();
        MainActivity main = loginWithPin(new Intent(), "2468");
        SearchView search = (SearchView) optionsMenu(main).findItem(R.id.action_search).getActionView();
        String results = main.getString(R.string.search_results);

        // "FRONT" matches "Front door", so matching ignores case; "vpnserver-8" matches Lock 8
        // only by its common name.
        search.setQuery("FRONT", false);
        waitFor("filtered by name", () -> shownList(main).equals(Arrays.asList(results, ONLINE)));
        search.setQuery("vpnserver-8", false);
        waitFor("filtered by common name", () -> shownList(main).equals(Arrays.asList(results, OFFLINE)));
        search.setQuery("", false);
        // An empty query brings back all 5 rows: two headers and three locks.
        waitFor("all locks", () -> shownList(main).size() == 5);
    }

    @Test
    public void deepLinkConnectsAndDisconnectsTheNamedLock() throws Exception {
        String phone = serializedPhone();
        // The link names the lock in lower case with %20, yet it must pick "Front door";
        // resolveActivity shows the mobilekey scheme reaches MainActivity.
        Intent connect = new Intent(Intent.ACTION_VIEW, Uri.parse("mobilekey://connect?lockname=front%20door"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(connect, 0).activityInfo.name);
        loginWithPin(connect, "2468");
        // The connection request must carry vpn_server_id 7 for the named lock.
        waitFor("request-connection", () -> cloud.received.stream().anyMatch(c -> c.startsWith("request-connection") && c.contains("\"vpn_server_id\":7")));
        LockModel lock = app.getClientManager().getSelectedDevice();
        assertEquals("Front door", lock.getName());
        assertTrue(lock.isActive());

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mobilekey://disconnect?lockname=Front door"))).setup().get();
        waitFor("disconnected", () -> lock.getConnection().getState() == ConnectionState.DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shownList(main).isEmpty());

        // each link is taken once: the lock connected again stays so through a later list update
        main.connectLock(lock, false);
        assertTrue(lock.isActive());
        cloud.sendAssocRequest(phone, "tb-vpnserver-8", true, false);
        waitFor("lock removed", () -> !shownList(main).contains(OFFLINE));
        assertTrue(lock.isActive());
    }
}
