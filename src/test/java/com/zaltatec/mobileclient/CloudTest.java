/*
 * Base for tests that run the real MobileKey application against a CloudStandIn server on
 * loopback, loaded from world.json. One server serves every test in a class, and before each test
 * its fault switches are reset and the developer settings point the app at 127.0.0.1. The
 * Application is then created, the wizard is marked as shown, and the first activity is built. The
 * helpers drive serialization, PIN entry, the options menu and the lock list as a user would, and
 * rely on waitFor to idle the main looper while the app's own threads talk to the server.
 */
package com.zaltatec.mobileclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zaltatec.mobileclient.model.LockListModel.SerializationState;
import com.zaltatec.mobileclient.model.MobileKey;
import com.zaltatec.stubs.cloud.CloudStandIn;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The app against the cloud stand-in (stubs/cloud, world.json), on loopback. */
@LazyApplication(LazyLoad.ON)
public abstract class CloudTest extends HostSetup {
    /**
     * The serialization code serializePhone enters; the association wait there expects three locks
     * for a phone serialized with it.
     */
    static final String CODE = "1234-AQIDBAUGBwgJ";
    /**
     * Static because startCloud makes it once per class and every test shares it; its public
     * fields are switches that startApp puts back before each test.
     */
    static CloudStandIn cloud;
    MobileKey app;
    SerializationActivity activity;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new CloudStandIn(new File("stubs/cloud/world.json"), "127.0.0.1");
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.close();
    }

    /** The app starts (its settings pointing at this machine), the wizard already shown, with connectivity. */
    @Before
    public void startApp() throws Exception {
        // A working server again: connections answered, no message dropped, no silent locks or
        // empty hosts, and no logins left from the last test.
        cloud.answerConnections = true;
        cloud.messagesToLose = 0;
        cloud.silentLocks.clear();
        cloud.emptyHosts.clear();
        cloud.logins.clear();
        // Must come before getApplication: with lazy loading that call creates the Application,
        // which reads the developer settings file written here.
        pointAppAtThisMachine();
        app = (MobileKey) RuntimeEnvironment.getApplication();
        // Set before the activity is built, so anything the app reads from ANDROID_ID during setup
        // is the same fixed value in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Marks the wizard as shown, so SerializationActivity keeps its own screen instead of
        // starting WizardActivity.
        app.getSharedPreferences("wizard_preferences", Context.MODE_PRIVATE).edit().putBoolean("first_time", true).commit();
        activity = Robolectric.buildActivity(SerializationActivity.class).setup().get();
        setConnectivity(true);
    }

    /** The app's process ends with the test: its matchmaker connection with it. */
    @After
    public void endConnection() {
        // JUnit runs this before HostSetup.endAppProcess, so the connection is closed while the
        // singletons that hold it still exist.
        app.getClientManager().getConnection().disconnect();
    }

    void typeCode(String code) throws InterruptedException {
        Button ok = activity.findViewById(R.id.ser_manual_ok_btn);
        ((EditText) activity.findViewById(R.id.ser_code)).setText(code);
        // Fails early if the typed code did not enable the OK button.
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The click only starts serialization; the outcome is awaited separately.
        awaitSerializationResult();
    }

    /** Once the serialization has a result, the screens it leads to are shown. */
    void awaitSerializationResult() throws InterruptedException {
        // Null means no state yet and SerializationNeeded is the starting state, so any other
        // value is a result, success or failure alike.
        waitFor("serialization result", () -> app.getClientManager().getStateData().getValue() != null
                && app.getClientManager().getStateData().getValue() != SerializationState.SerializationNeeded);
        // Five seconds of main-looper time run navigation that was posted with a delay after the
        // result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The code typed in at the QR step's manual entry. */
    void enterCode(String code) throws InterruptedException {
        activity.findViewById(R.id.launch_qr_btn).performClick();   // no camera: manual entry
        typeCode(code);
    }

    /** The manual serialization job up to the new PIN; returns the phone's common name. */
    String serializePhone(String pin) throws Exception {
        enterCode(CODE);
        // the serialization's connection winds down before the PIN starts the phone's own session
        waitFor("serialization session closed", () -> !cloud.serializing());
        Thread.sleep(200);
        ((TextInputLayout) activity.findViewById(R.id.new_password)).getEditText().setText(pin);
        activity.findViewById(R.id.new_button_ok).performClick();
        // X500Principal.getName gives RFC 2253 form such as "CN=phone"; substring(3) drops the
        // three-character "CN=" prefix and leaves the name.
        String phone = app.getAuthenticationModel().getStorage().getMobileCertificate().getSubjectX500Principal().getName().substring(3);
        // its first session: the key associates the locks it grants
        waitFor("association", () -> cloud.associated(phone).size() == 3
                && cloud.secrets.keySet().stream().filter(k -> k.endsWith("/" + phone)).count() == 3);
        return phone;
    }

    /** A phone serialized with PIN 2468, its app started anew with what it stored. Returns its common name. */
    String serializedPhone() throws Exception {
        String phone = serializePhone("2468");
        // After the restart, later steps read what serialization stored rather than what was still
        // in memory.
        restartApp();
        return phone;
    }

    /** MainActivity started by the intent, logged in with the PIN, once its lock list is shown. */
    MainActivity loginWithPin(Intent intent, String pin) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        typePin(main, pin);
        // shownList is also empty while the layout has no lock list, so this waits past the login
        // form too.
        waitFor("lock list", () -> !shownList(main).isEmpty());
        return main;
    }

    /** The PIN typed into the login form and sent. */
    static void typePin(MainActivity main, String pin) {
        ((TextInputLayout) main.findViewById(R.id.login_pin)).getEditText().setText(pin);
        main.findViewById(R.id.login_btn).performClick();
    }

    /** The activity's options menu, as the action bar builds it. */
    static Menu optionsMenu(MainActivity main) {
        // A bare MenuBuilder lets the test inflate the activity's menu and reach its items without
        // an action bar; true from onCreateOptionsMenu means the menu is to be shown.
        Menu menu = new MenuBuilder(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        return menu;
    }

    /** The rows the lock list shows: header texts, and for each lock its name, status text and icon. */
    static List<String> shownList(MainActivity main) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.lock_list_recyclerview);
        // No lock list in the current layout gives an empty result, which keeps waitFor polling.
        if (list == null) return rows;
        // The rows exist as children only after measure and layout; without them getChildCount
        // would be zero.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.headerText);
            // Rows with headerText are headers; every other row is taken as a lock row and must
            // have nameText, statusText and statusImage.
            if (header != null) {
                rows.add(header.getText().toString());
            } else {
                ImageView icon = row.findViewById(R.id.statusImage);
                // Yields rows such as "Front door | Online | yellow_lock": the icon is named by
                // the entry name of the drawable resource it was created from.
                rows.add(((TextView) row.findViewById(R.id.nameText)).getText() + " | "
                        + ((TextView) row.findViewById(R.id.statusText)).getText() + " | "
                        + main.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
            }
        }
        return rows;
    }

    /** The view measured and laid out on a 1000 x 4000 screen, as a device draws it. */
    static void layOut(View view) {
        // EXACTLY specs force a 1000 x 4000 px size, tall enough that every row in these tests is
        // bound and counted.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 4000);
    }

    /**
     * The app's process ends and starts again with what it stored: its threads end, its singletons
     * and the Application's models start anew.
     */
    void restartApp() {
        // Closed before the singletons are dropped, so the old process's session does not stay
        // open beside the new one.
        app.getClientManager().getConnection().disconnect();
        endAppProcess();
        // onCreate on the same Application object rebuilds its models, while files and preferences
        // written so far stay as they are.
        app.onCreate();
        // The restarted app gets the same connectivity broadcast that startApp gave the first one.
        setConnectivity(true);
    }
}
