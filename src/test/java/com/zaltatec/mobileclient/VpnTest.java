/*
 * Runs lock connections end to end under Robolectric. After a serialized phone logs in, a test
 * taps or swipes a lock's row, then polls until the LockModel reaches a state. While it polls,
 * system() plays Android's part: it grants the VPN permission and hands started-service intents to
 * an OvpnVpnService controller. The cloud object's flags and tables shape its replies, and its
 * recorded requests, messages and logins are checked afterwards. Timeouts are reached by advancing
 * the main looper with idleFor, and short sleeps give background threads time to act.
 */
package com.zaltatec.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zaltatec.mobileclient.model.CertificateManager;
import com.zaltatec.mobileclient.model.LockModel;
import com.zaltatec.mobileclient.model.ZaltatecConnection.ConnectionState;
import com.zaltatec.mobileclient.vpnservice.OvpnVpnService;
import com.zaltatec.mobileclient.views.LockDetailFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.function.LongSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Connecting to a lock: the VPN service, the OpenVPN and lock stand-ins, the lock login and its LAN.
 * Test names stay short: the app's management socket lies in a data folder Robolectric names after
 * the test, and a unix socket's path is at most 107 bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class VpnTest extends CloudTest {
    /**
     * The logged-in main screen every helper reads its views from.
     */
    MainActivity main;
    /**
     * The one service controller, kept across system() calls and rebuilt only after the service
     * has stopped itself.
     */
    ServiceController<OvpnVpnService> service;
    /**
     * Increased before each startCommand, so every delivered command has its own start id: 1, 2, 3
     * and so on.
     */
    int startId;

    /** The install puts the OpenVPN stand-in (stubs/openvpn) in the app's native library folder. */
    @Before
    public void installOpenVpn() throws Exception {
        // The folder comes from Robolectric's temporary directory; the copy below overwrites any
        // file already there.
        Path lib = RuntimeEnvironment.getTempDirectory().create("lib");
        Path executable = Files.copy(Path.of("stubs/openvpn/libopenvpn.so"), lib.resolve("libopenvpn.so"), StandardCopyOption.REPLACE_EXISTING);
        // The file must be executable to be run as a program.
        executable.toFile().setExecutable(true);
        Files.write(lib.resolve("classpath"), System.getProperty("java.class.path").getBytes(StandardCharsets.UTF_8));
        // Both the app's ApplicationInfo and the package manager's copy are pointed at the folder,
        // so either one the app reads finds the file.
        app.getApplicationInfo().nativeLibraryDir = lib.toString();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.nativeLibraryDir = lib.toString();
    }

    /**
     * Android's part while the app connects: the user grants the VPN permission the app asks for,
     * and the system starts (and stops) the VPN service as its intents ask.
     */
    private void system() {
        ShadowActivity.IntentForResult permission = shadowOf(main).getNextStartedActivityForResult();
        if (permission != null) {
            // Once the user has granted it, VpnService.prepare returns null, so the app does not
            // ask again.
            ShadowVpnService.setPrepareResult(null);   // granted: prepare asks no more
            // RESULT_OK is delivered to main against the permission intent, as if the user had
            // accepted.
            shadowOf(main).receiveResult(permission.intent, Activity.RESULT_OK, null);
        }
        Intent intent;
        // Every service start queued since the last call is delivered, in order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // As on a device, a service that stopped itself is destroyed, and the next start
            // creates a new one.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) service.destroy();
                service = Robolectric.buildService(OvpnVpnService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void waitForState(LockModel lock, ConnectionState state) throws InterruptedException {
        // system() runs on each poll, so permission requests and service starts made during the
        // connection are served while the test waits.
        waitFor(state.toString(), () -> {
            system();
            return lock.getStateData().getValue() == state;
        });
    }

    private LockModel lock(String name) {
        for (LockModel lock : app.getClientManager().getDevices()) {
            if (lock.getName().equals(name)) return lock;
        }
        throw new AssertionError("no lock " + name);
    }

    /** Taps the lock's row in the list, as the user does. */
    private void tap(String name) {
        row(name).performClick();
    }

    private View row(String name) {
        RecyclerView list = main.findViewById(R.id.lock_list_recyclerview);
        shownList(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.nameText);
            // Only the rows the list has laid out are searched; a lock scrolled out of view fails
            // with no row.
            if (text != null && text.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static void touch(RecyclerView list, int action, float x, float y) {
        // Each event is followed by a draw of the whole list, so work the list does while drawing
        // runs as it would on screen.
        list.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
        list.draw(new Canvas(Bitmap.createBitmap(1000, 4000, Bitmap.Config.ARGB_8888)));
    }

    /** A finger swipes the row open past its button, lets go, then taps the revealed button. */
    private void swipe(String name) {
        RecyclerView list = main.findViewById(R.id.lock_list_recyclerview);
        View row = row(name);
        // Every touch goes through the middle of the row's height.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, 10, y);
        // Twelve moves, from x = 60 to x = 610 in 50-pixel steps, carry the finger past the
        // button.
        for (int x = 60; x <= 610; x += 50) touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, 610, y);
        // A second of looper time lets the row settle open before the button is tapped at x = 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, MotionEvent.ACTION_DOWN, 20, y);
        touch(list, MotionEvent.ACTION_UP, 20, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The LAN devices the lock's detail shows: name and state text. */
    private List<String> shownDevices() {
        ExpandableListView devices = main.findViewById(R.id.lanDeviceListView);
        List<String> shown = new ArrayList<>();
        // Before the adapter is set the loop runs zero times, and the list comes back empty.
        for (int i = 0; devices.getExpandableListAdapter() != null && i < devices.getExpandableListAdapter().getGroupCount(); i++) {
            // With no view to reuse the adapter inflates a fresh row for each group, so its text
            // can be read without a layout pass.
            View row = devices.getExpandableListAdapter().getGroupView(i, false, null, devices);
            shown.add(((TextView) row.findViewById(R.id.lan_dev_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.device_status_text)).getText());
        }
        return shown;
    }

    @Test
    public void directConnect() throws Exception {
        serializedPhone();
        main = loginWithPin(new Intent(), "2468");
        tap("Front door");
        LockModel lock = lock("Front door");
        waitForState(lock, ConnectionState.CONNECTED);
        waitFor("LAN devices", () -> shownDevices().size() == 2);
        // Two devices, listed in this order with these states.
        assertEquals(List.of("Camera | Online", "Desktop | Offline"), shownDevices());

        ExpandableListView devices = main.findViewById(R.id.lanDeviceListView);
        devices.expandGroup(0);
        // Expanding adds the child row, and the layout gives it views to find.
        layOut(devices);
        assertEquals("192.168.7.20", ((TextView) devices.findViewById(R.id.ip_address)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) devices.findViewById(R.id.mac_address)).getText().toString());
        devices.findViewById(R.id.copy_ip_chip).performClick();
        // The copy chip puts the device's address on the clipboard.
        assertEquals("192.168.7.20", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        devices.findViewById(R.id.browser_chip).performClick();
        assertEquals("http://192.168.7.20:80", shadowOf(app).getNextStartedActivity().getDataString());
        devices.findViewById(R.id.vnc_chip).performClick();
        assertEquals("vnc://192.168.7.20:5900", shadowOf(app).getNextStartedActivity().getDataString());
        // From here on, starting an activity that nothing handles throws. The next browser tap
        // passes only if the app catches that.
        shadowOf(app).checkActivities(true);   // no app on the phone opens the address: no crash
        devices.findViewById(R.id.browser_chip).performClick();
        main.findViewById(R.id.lock_web_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The lock's web button loads the lock's page in the WebView.
        assertEquals("http://127.0.0.2", shadowOf((WebView) main.findViewById(R.id.lock_ui_webview)).getLastLoadedUrl());
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // back from the lock's page, the detail shows the lock and its devices again
        assertEquals("Front door", ((TextView) main.findViewById(R.id.det_lock_name)).getText().toString());
        assertEquals(List.of("Camera | Online", "Desktop | Offline"), shownDevices());

        main.findViewById(R.id.lock_disconnect_btn).performClick();
        waitForState(lock, ConnectionState.DISCONNECTED);
        // Disconnecting makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());   // the tunnel is torn down
        assertTrue(shownList(main).contains(LockListTest.ONLINE));
    }

    /** A hosts page that lists nothing is fetched again 30 s later, not at once. */
    @Test
    public void emptyHosts() throws Exception {
        serializedPhone();
        main = loginWithPin(new Intent(), "2468");
        // While the lock is in emptyHosts, its hosts page lists no devices.
        cloud.emptyHosts.add("tb-vpnserver-7");
        int fetched = cloud.hostsRequests.size();
        tap("Front door");
        LockModel lock = lock("Front door");
        waitForState(lock, ConnectionState.CONNECTED);
        waitFor("hosts page", () -> cloud.hostsRequests.size() > fetched);
        Thread.sleep(1000);
        // After one second exactly one fetch has been made, so an empty page is not fetched again
        // at once.
        assertEquals(fetched + 1, cloud.hostsRequests.size());
        cloud.emptyHosts.clear();
        // 31 s of looper time passes the 30 s delay. With emptyHosts cleared, the next fetch
        // returns the devices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor("LAN devices", () -> shownDevices().size() == 2);
        lock.disconnect();
        waitForState(lock, ConnectionState.DISCONNECTED);
    }

    @Test
    public void relayedConnect() throws Exception {
        serializedPhone();
        main = loginWithPin(new Intent(), "2468");
        tap("Back door");
        LockModel lock = lock("Back door");
        waitForState(lock, ConnectionState.CONNECTED);
        waitFor("LAN devices", () -> shownDevices().equals(List.of("Printer | Online")));
        // The Back door connection went through the relay.
        assertTrue(cloud.relayed.contains("tb-vpnserver-10"));
        lock.disconnect();
        waitForState(lock, ConnectionState.DISCONNECTED);
    }

    @Test
    public void disconnects() throws Exception {
        serializedPhone();
        main = loginWithPin(new Intent(), "2468");
        LockModel lock = lock("Front door");
        swipe("Front door");   // the swipe connects without opening the detail
        waitForState(lock, ConnectionState.CONNECTED);
        assertTrue(shownList(main).contains("Front door | Connected | green_lock"));
        // The row's connect button disconnects a lock that is connected.
        row("Front door").findViewById(R.id.connectButton).performClick();
        waitForState(lock, ConnectionState.DISCONNECTED);

        swipe("Front door");
        waitForState(lock, ConnectionState.CONNECTED);
        // A second swipe on a connected row disconnects it.
        swipe("Front door");
        waitForState(lock, ConnectionState.DISCONNECTED);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void loginPause() throws Exception {
        serializedPhone();
        main = loginWithPin(new Intent(), "2468");
        LockModel lock = lock("Front door");
        swipe("Front door");
        waitForState(lock, ConnectionState.VERIFY);
        // disconnected in the lock login's first pause: the cancelled login stops the tunnel no second time
        row("Front door").findViewById(R.id.connectButton).performClick();
        // The half second gives background work time to start another service if it would. Only
        // the one start is allowed.
        Thread.sleep(500);
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        waitForState(lock, ConnectionState.DISCONNECTED);
    }

    private long requests() {
        // Counts the connection requests the cloud has received so far.
        return cloud.received.stream().filter(c -> c.startsWith("request-connection")).count();
    }

    @Test
    public void wrongSecret() throws Exception {
        String phone = serializedPhone();
        main = loginWithPin(new Intent(), "2468");
        // Secrets are keyed by lock and phone. A wrong value makes the lock refuse this phone's
        // login.
        cloud.secrets.put("tb-vpnserver-7/" + phone, "not the phone's secret");
        tap("Front door");
        LockModel lock = lock("Front door");
        waitForState(lock, ConnectionState.VERIFY);
        waitFor("refused login", () -> cloud.logins.contains("tb-vpnserver-7 " + phone + " refused"));
        // The count and the service are taken before the timeout, because system() builds a new
        // controller once this one stops.
        long requests = requests();
        OvpnVpnService tunnel = service.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));   // ConnectionAuth gives up
        // the tunnel is torn down, and the lock model, still asked to connect, requests anew
        waitFor("tunnel torn down", () -> {
            system();
            return shadowOf(tunnel).isStoppedBySelf() && requests() > requests;
        });
        waitForState(lock, ConnectionState.VERIFY);
        // No login was ever accepted.
        assertFalse(cloud.logins.stream().anyMatch(login -> login.endsWith("accepted")));
        lock.disconnect();
        waitForState(lock, ConnectionState.DISCONNECTED);
    }

    @Test
    public void requestTimeout() throws Exception {
        String phone = serializedPhone();
        main = loginWithPin(new Intent(), "2468");
        // With answerConnections off, requests stay unanswered, and the lock remains in REQUEST.
        cloud.answerConnections = false;
        tap("Front door");
        LockModel lock = lock("Front door");
        waitForState(lock, ConnectionState.REQUEST);
        // a late reply to another lock's request changes nothing
        cloud.session(phone).connection(10);
        // The sleep lets the late reply arrive before requests are counted.
        Thread.sleep(1500);
        long requests = requests();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // the request ended at its timeout; the lock model, still asked to connect, requests anew
        waitFor("second request", () -> requests() == requests + 1);
        main.findViewById(R.id.lock_disconnect_btn).performClick();
        waitForState(lock, ConnectionState.DISCONNECTED);
    }

    @Test
    public void changePin() throws Exception {
        String phone = serializedPhone();
        main = loginWithPin(new Intent(), "2468");
        main.onOptionsItemSelected(optionsMenu(main).findItem(R.id.action_change_pin));
        shadowOf(Looper.getMainLooper()).idle();
        TextInputLayout oldPin = main.findViewById(R.id.chpw_old);
        TextInputLayout newPin = main.findViewById(R.id.chpw_new);
        oldPin.getEditText().setText("1111");
        newPin.getEditText().setText("13579");
        main.findViewById(R.id.chpw_submit_btn).performClick();
        // A wrong old PIN is flagged on the old-PIN field.
        assertEquals(main.getString(R.string.enter_pin_fail), oldPin.getError().toString());
        oldPin.getEditText().setText("2468");
        newPin.getEditText().setText("135");
        main.findViewById(R.id.chpw_submit_btn).performClick();
        // With the right old PIN, a three-digit new one is flagged as too short.
        assertEquals(main.getString(R.string.enter_new_pin_too_short), newPin.getError().toString());

        Map<String, String> before = new HashMap<>(cloud.secrets);
        // Counts this phone's secrets that now differ from the snapshot taken before the change.
        LongSupplier changed = () -> before.keySet().stream().filter(k -> k.endsWith(phone) && !before.get(k).equals(cloud.secrets.get(k))).count();
        cloud.messagesToLose = 1;   // one lock's message is lost: it is sent again 20 s later
        newPin.getEditText().setText("13579");
        main.findViewById(R.id.chpw_submit_btn).performClick();
        waitFor("PIN changed", () -> main.findViewById(R.id.snackbar_text) != null);
        assertEquals(main.getString(R.string.password_changed), ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        // Two locks take the new secret at once; the third waits for the resend.
        waitFor("two locks", () -> changed.getAsLong() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        waitFor("all locks", () -> changed.getAsLong() == 3);

        // the lock takes the new secret at login
        main.getOnBackPressedDispatcher().onBackPressed();
        // Running the main looper lets the back press close the PIN screen, so the lock list can
        // be tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tap("Front door");
        waitForState(lock("Front door"), ConnectionState.CONNECTED);
        lock("Front door").disconnect();
        waitForState(lock("Front door"), ConnectionState.DISCONNECTED);
        CertificateManager store = app.getAuthenticationModel().getStorage();
        // The key store now opens only with the new PIN.
        assertFalse(store.loadMobileStore("2468"));
        assertTrue(store.loadMobileStore("13579"));
    }

    @Test
    public void rowFollowsItsLock() throws Exception {
        serializedPhone();
        main = loginWithPin(new Intent(), "2468");
        cloud.answerConnections = false;
        swipe("Back door");
        LockModel lock = lock("Back door");
        waitForState(lock, ConnectionState.REQUEST);
        // the search shows Front door alone, in a row that showed Back door, whose request then times out
        ((SearchView) optionsMenu(main).findItem(R.id.action_search).getActionView()).setQuery("FRONT", false);
        // The search heading followed by Front door's row in its online form.
        List<String> front = List.of(main.getString(R.string.search_results), LockListTest.ONLINE);
        waitFor("Front door alone", () -> shownList(main).equals(front));
        long requests = requests();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        waitFor("second request", () -> requests() == requests + 1);
        shadowOf(Looper.getMainLooper()).idle();
        // After Back door's timed-out request is sent again, the reused row still shows Front
        // door.
        assertEquals(front, shownList(main));
        lock.disconnect();
        waitForState(lock, ConnectionState.DISCONNECTED);
    }

    @Test
    public void silentLock() throws Exception {
        serializedPhone();
        main = loginWithPin(new Intent(), "2468");
        // A lock in silentLocks never answers, so the connection stops at TCP_CONNECT.
        cloud.silentLocks.add("tb-vpnserver-7");
        tap("Front door");
        LockModel lock = lock("Front door");
        waitForState(lock, ConnectionState.TCP_CONNECT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));   // the connect timeout
        waitFor("retry or cancel", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.text_connection_establishment_alert_title), shadowOf(alert).getTitle().toString());
        // Cancelling in the alert disconnects the lock instead of retrying.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForState(lock, ConnectionState.DISCONNECTED);
    }
}
