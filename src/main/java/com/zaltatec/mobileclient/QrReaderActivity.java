/*
 * Scans the camera preview for a serialization code and returns it as the activity result.
 * onCreate builds the barcode detector and the manual button on a background task through
 * BarcodeSetupRunnable. onResume opens a camera, attaches a new QrPreview sized to the display,
 * and schedules a FinishTimerTask to run after 30 seconds. Each preview frame goes through
 * onPreviewFrame, which turns it into a bitmap, runs the detector, and finishes with RESULT_OK and
 * extra "code" on the first code of digits, a dash, then anything. onPause releases the camera and
 * cancels the timer, so every resume opens both again.
 */
package com.zaltatec.mobileclient;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.zaltatec.mobileclient.model.DeviceUtils;
import com.zaltatec.mobileclient.model.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Timer;

public class QrReaderActivity extends AppCompatActivity implements Camera.PreviewCallback {
    /**
     * Null while paused or when neither camera index could be opened; set in openCamera and
     * cleared in onPause and onDestroy.
     */
    private volatile Camera camera;
    /**
     * The index that was passed to Camera.open, 0 or 1; QrPreview uses it to read the camera's
     * facing and sensor orientation.
     */
    private volatile int cameraId;
    private volatile QrPreview qrPreview;
    /**
     * Runs the 30-second FinishTimerTask; cancelled and cleared in onPause.
     */
    private volatile Timer scanTimer;
    /**
     * Written by BarcodeSetupRunnable from a background thread, so it stays null until that task
     * has run.
     */
    volatile Button manualButton;
    volatile BarcodeDetector barcodeDetector;

    /**
     * Tries camera index 0 first and falls back to index 1 only when camera is still null.
     * Camera.open throws when a camera cannot be opened, so each failure is only logged, and
     * camera can stay null.
     */
    public void openCamera() {
        try {
            this.camera = Camera.open(0);
            this.cameraId = 0;
        } catch (Exception e) {
            Logger.debug("QrReaderActivity", "getCameraInstance failed to get back camera", e);
        }
        if (this.camera == null) {
            try {
                this.camera = Camera.open(1);
                this.cameraId = 1;
            } catch (Exception e2) {
                Logger.debug("QrReaderActivity", "getCameraInstance failed to get front camera", e2);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        setContentView(R.layout.activity_qr_reader);
        super.onCreate(bundle);
        // The detector and manual button are built asynchronously; both fields stay null until
        // this task finishes.
        AsyncTask.execute(new BarcodeSetupRunnable(this));
        if (DeviceUtils.isSmallScreen(this)) {
            // Small screens are locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a setup task that has not yet assigned the detector.
        if (this.barcodeDetector != null) {
            this.barcodeDetector.release();
        }
        if (this.camera != null) {
            // Frame delivery is stopped and the callback removed before release, so no frame is
            // handed over for a released camera.
            this.camera.stopPreview();
            this.camera.setPreviewCallback(null);
            this.camera.release();
            this.camera = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.setPreviewCallback(null);
            this.camera.release();
            this.camera = null;
        }
        if (this.scanTimer != null) {
            this.scanTimer.cancel();
            this.scanTimer = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Preview bytes come in the camera's preview format. They are wrapped as a YuvImage,
        // compressed to a JPEG at quality 50 and decoded into the Bitmap that the detector Frame
        // is built from.
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;
        YuvImage yuvImage = new YuvImage(data, parameters.getPreviewFormat(), width, height, null);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 50, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        // While the detector is not operational, frames are dropped with a warning. If a sticky
        // storage-low broadcast is present, registerReceiver returns it and a toast is shown.
        if (!this.barcodeDetector.isOperational()) {
            Log.w("QrReaderActivity", "Barcode detector dependencies are not yet available.");
            if (registerReceiver(null, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) != null) {
                Toast.makeText(this, "Storage is low", Toast.LENGTH_LONG).show();
            }
        } else if (this.barcodeDetector.isOperational()) {
            Frame.Builder frameBuilder = new Frame.Builder();
            frameBuilder.setBitmap(bitmap);
            SparseArray<Barcode> barcodes = this.barcodeDetector.detect(frameBuilder.build());
            if (barcodes.size() != 0) {
                // Keep only codes shaped like a serialization code: digits, a dash, then anything
                for (int index = barcodes.size() - 1; index >= 0; index--) {
                    if (!barcodes.valueAt(index).rawValue.matches("([0-9])+[\\-](.*)")) {
                        barcodes.removeAt(index);
                    }
                }
                if (barcodes.size() != 0) {
                    // Frame delivery stops once a serialization code is seen; other codes leave
                    // the scan running.
                    this.camera.setPreviewCallback(null);
                    this.camera.stopPreview();
                    // With several matches the first remaining one is returned.
                    Barcode barcode = barcodes.valueAt(0);
                    Intent intent = new Intent();
                    intent.putExtra("code", barcode.rawValue);
                    // SerializationActivity reads the extra "code" from this result under request
                    // code 2.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
        if (this.camera == null) {
            Logger.error("QrReaderActivity", "onResume failed to get camera");
            return;
        }
        // A preview left from an earlier resume is taken off its parent first, so only one preview
        // sits in the frame.
        if (this.qrPreview != null && this.qrPreview.getParent() != null) {
            ((FrameLayout) this.qrPreview.getParent()).removeView(this.qrPreview);
        }
        this.qrPreview = new QrPreview(getApplicationContext());
        this.qrPreview.attachCamera(this.camera, this.cameraId, this);
        this.qrPreview.setCameraDisplayOrientation(getWindowManager().getDefaultDisplay().getRotation());
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        Camera.Size previewSize = this.camera.getParameters().getPreviewSize();
        int displayWidth = point.x;
        int displayHeight = point.y;
        // The camera's preview size is swapped by default to fit a portrait display; a landscape
        // display keeps it as given.
        int previewWidth = previewSize.height;
        int previewHeight = previewSize.width;
        if (displayWidth > displayHeight) {
            previewWidth = previewSize.width;
            previewHeight = previewSize.height;
        }
        // Scale the preview so that its shorter side fills the display
        double scale = displayWidth > displayHeight ? (double) displayHeight / previewHeight : (double) displayWidth / previewWidth;
        // Example: a 1080x1920 portrait display with a 1280x720 preview gives 720x1280, scale 1080
        // / 720 = 1.5, and a 1080x1920 view.
        int scaledHeight = (int) (previewHeight * scale);
        int scaledWidth = (int) (previewWidth * scale);
        Logger.debug("QrReaderActivity", "onResume " + point.x + "x" + point.y + " " + previewWidth + "x" + previewHeight + " " + scaledWidth + "x" + scaledHeight + " " + scale);
        ((FrameLayout) findViewById(R.id.qrPreview)).addView(this.qrPreview, new FrameLayout.LayoutParams(scaledWidth, scaledHeight));
        this.scanTimer = new Timer();
        // The task gets this activity and runs after 30 seconds unless onPause cancels the timer
        // first.
        this.scanTimer.schedule(new FinishTimerTask(this), 30000L);
    }
}
