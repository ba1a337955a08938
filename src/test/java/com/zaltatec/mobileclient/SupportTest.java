/*
 * Opens the support screen from MainActivity's options menu after a serialized phone logs in with
 * its PIN, and checks what each tap starts. Phone entries start ACTION_DIAL on a tel URI, e-mail
 * entries ACTION_SENDTO on a mailto URI, and the form header ACTION_VIEW. installHandler registers
 * matching activities in the package manager. Before that, taps start nothing. The version line
 * and the licence text are compared with the package info and the raw resource file.
 */
package com.zaltatec.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** The support screen, from the logged-in main screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest extends CloudTest {
    private MainActivity main;

    /** An app on the phone that handles the action for the scheme (the phone's dialer, its mail app). */
    private void installHandler(String name, String action, String scheme) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The component only has to be unique per handler; no such class exists.
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit starts carry CATEGORY_DEFAULT, and Android resolves them only to filters that
        // declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(component, filter);
    }

    private Intent tap(int id) {
        main.findViewById(id).performClick();
        // The shadow hands out each recorded start once and gives null when nothing was started,
        // so every tap is judged by its own intent.
        return shadowOf(main).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void assertStarts(String action, String uri, Intent started) {
        assertEquals(action, started.getAction());
        assertEquals(uri, started.getDataString());
    }

    /** Each text and its icon start the action on the text under the scheme. */
    private void assertEachStarts(String action, String scheme, int[][] textsAndIcons) {
        for (int[] textAndIcon : textsAndIcons) {
            // The URI is built from the text the screen shows. The text and its icon must both
            // start that same intent.
            String uri = scheme + ":" + text(textAndIcon[0]);
            assertStarts(action, uri, tap(textAndIcon[0]));
            assertStarts(action, uri, tap(textAndIcon[1]));
        }
    }

    @Test
    public void supportScreenDialsMailsOpensTheFormAndShowsVersionAndLicences() throws Exception {
        serializedPhone();
        main = loginWithPin(new Intent(), "2468");
        main.onOptionsItemSelected(optionsMenu(main).findItem(R.id.action_support));
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null);   // the starts up to here

        // no dialer, no mail app: the taps are ignored
        assertNull(tap(R.id.support_phone_num1));
        // Both taps started nothing, because no installed activity handles the action.
        assertNull(tap(R.id.support_email_address1));

        installHandler("dialer", Intent.ACTION_DIAL, "tel");
        installHandler("mail", Intent.ACTION_SENDTO, "mailto");
        installHandler("browser", Intent.ACTION_VIEW, "https");
        assertEachStarts(Intent.ACTION_DIAL, "tel", new int[][] {{R.id.support_phone_num1, R.id.support_phone_image1},
                {R.id.support_phone_num2, R.id.support_phone_image2}, {R.id.support_phone_num3, R.id.support_phone_image3}});
        assertEachStarts(Intent.ACTION_SENDTO, "mailto", new int[][] {{R.id.support_email_address1, R.id.support_email_image1},
                {R.id.support_email_address2, R.id.support_email_image2}, {R.id.support_email_address3, R.id.support_email_image3}});
        assertStarts(Intent.ACTION_VIEW, "https://www.vendor.example/support/", tap(R.id.support_support_form_header));

        // The label and the version name are joined with nothing between them.
        assertEquals(main.getString(R.string.support_app_version_label)
                + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, text(R.id.support_app_version));

        main.findViewById(R.id.support_licenses_text_btn).performClick();
        // Running the main looper lets the licence screen replace the support screen before its
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text is the raw resource read as UTF-8, by a path relative to the module
        // directory the tests run in.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/res/raw/licenses")), StandardCharsets.UTF_8),
                text(R.id.license_txt));
    }
}
