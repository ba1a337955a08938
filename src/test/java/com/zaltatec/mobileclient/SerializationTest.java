/*
 * Drives SerializationActivity through getting the phone's key certificate: by a typed code, by a
 * QR scan in QrReaderActivity, by the reader's manual button, and with a wrong code. The activity,
 * the app and the code helpers come from CloudTest. Each path is judged by the state the
 * ClientManager publishes. A successful one continues to the PIN step, which writes
 * mobileStore.bks.
 */
package com.zaltatec.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zaltatec.mobileclient.model.CertificateManager;
import com.zaltatec.mobileclient.model.LockListModel.SerializationState;
import com.zaltatec.mobileclient.model.MobileKey;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A new phone gets its key certificate through the cloud stand-in and the key's code. */
@RunWith(RobolectricTestRunner.class)
public class SerializationTest extends CloudTest {
    @Test
    public void manualCodeMakesMobileKey() throws Exception {
        enterCode(CODE);
        // The typed code alone takes the client to SerializationDone and the info text to the
        // ready message.
        assertEquals(SerializationState.SerializationDone, app.getClientManager().getStateData().getValue());
        assertEquals(activity.getString(R.string.mobile_key_ready), ((TextView) activity.findViewById(R.id.ser_info_text)).getText().toString());

        EditText pin = ((TextInputLayout) activity.findViewById(R.id.new_password)).getEditText();
        pin.setText("246");
        activity.findViewById(R.id.new_button_ok).performClick();
        // A three-digit PIN is refused with a toast before anything is saved, so no key store file
        // exists yet.
        assertEquals(activity.getString(R.string.enter_new_pin_too_short), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getFilesDir(), "mobileStore.bks").exists());

        pin.setText("2468");
        activity.findViewById(R.id.new_button_ok).performClick();
        // A four-digit PIN is accepted and the activity moves on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        CertificateManager store = app.getAuthenticationModel().getStorage();
        // The saved store opens with the PIN just chosen.
        assertTrue(store.loadMobileStore("2468"));
        X509Certificate mobile = store.getMobileCertificate();
        assertTrue(mobile.getSubjectX500Principal().getName().startsWith("CN=token-"));
        // The phone's certificate gets a token- subject and is issued by CN=token-1234.
        assertEquals("CN=token-1234", mobile.getIssuerX500Principal().getName());
        assertTrue(store.isForThisDevice(mobile));
    }

    /** Opens the QR reader from the QR step, on a phone with a back camera, as SerializationActivity starts it. */
    private ActivityController<QrReaderActivity> openQrReader() throws InterruptedException {
        // The camera feature, the permission and a back-facing camera at index 0 (turned 90
        // degrees) give the reader a camera it can open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        activity.findViewById(R.id.launch_qr_btn).performClick();
        // The reader is built from the very intent SerializationActivity started for a result, so
        // it sees the same extras.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<QrReaderActivity> reader = Robolectric.buildActivity(QrReaderActivity.class, request).setup();
        // onCreate set the detector up on AsyncTask's serial executor (real threads here): a task
        // queued after it runs once it is done.
        CountDownLatch setUpDone = new CountDownLatch(1);
        AsyncTask.execute(setUpDone::countDown);
        // The 10 s bound makes a set-up that never ends fail the test instead of hanging it.
        assertTrue(setUpDone.await(10, TimeUnit.SECONDS));
        return reader;
    }

    /** The reader's result handed back to SerializationActivity, as Android does. */
    private void returnResult(ActivityController<QrReaderActivity> reader) {
        QrReaderActivity qr = reader.get();
        // The reader must already have finished itself after setting its result.
        assertTrue(qr.isFinishing());
        // The reader's lifecycle is run down before the result is delivered, in the order Android
        // uses.
        reader.pause().stop().destroy();
        // The intent names QrReaderActivity so Robolectric can match it to the pending request;
        // the result code and data are the ones the reader set.
        shadowOf(activity).receiveResult(new Intent(activity, QrReaderActivity.class),
                shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
    }

    @Test
    @Config(shadows = ShadowYuvImage.class)
    public void qrCodeMakesMobileKey() throws Exception {
        ActivityController<QrReaderActivity> reader = openQrReader();
        QrReaderActivity qr = reader.get();
        // the system creates the preview surface; QrPreview then starts the preview and its frame callback
        SurfaceView preview = (SurfaceView) ((FrameLayout) qr.findViewById(R.id.qrPreview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera is read from the reader's private field, and its preview size makes each
        // frame the size the callback expects.
        Camera camera = ReflectionHelpers.getField(qr, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // a code of another shape leaves the scan running
        shadowOf(camera).invokePreviewCallback(QrFrames.nv21("https://www.vendor.example/", size.width, size.height));
        assertFalse(qr.isFinishing());
        // A frame holding the key's code ends the scan with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(QrFrames.nv21(CODE, size.width, size.height));
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        returnResult(reader);
        awaitSerializationResult();
        assertEquals(SerializationState.SerializationDone, app.getClientManager().getStateData().getValue());
        // The new-PIN field showing means the activity has moved on to the PIN step.
        assertTrue(activity.findViewById(R.id.new_password).isShown());
    }

    @Test
    public void qrReaderManualButtonLeadsToManualEntry() throws Exception {
        ActivityController<QrReaderActivity> reader = openQrReader();
        // The manual button finishes the reader, and its result brings SerializationActivity to
        // the manual code screen that typeCode fills in.
        reader.get().findViewById(R.id.ser_manual_code_btn).performClick();
        returnResult(reader);
        typeCode(CODE);
        assertEquals(SerializationState.SerializationDone, app.getClientManager().getStateData().getValue());
    }

    @Test
    public void wrongAccessCodeFails() throws Exception {
        enterCode("1234-CQgHBgUEAwIB");
        // A wrong code ends in SerializationFailed.
        assertEquals(SerializationState.SerializationFailed, app.getClientManager().getStateData().getValue());
        ViewGroup screens = activity.findViewById(R.id.view_container);
        // The try-again button is looked up in the container's last child, the screen showing the
        // failure.
        Button tryAgain = screens.getChildAt(screens.getChildCount() - 1).findViewById(R.id.ser_try_again_btn);
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
        tryAgain.performClick();
        // Trying again goes back to the QR step, and no key store has been written.
        assertTrue(activity.findViewById(R.id.launch_qr_btn).isShown());
        assertFalse(new File(app.getFilesDir(), "mobileStore.bks").exists());
    }
}
