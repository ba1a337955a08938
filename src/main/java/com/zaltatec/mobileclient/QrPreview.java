/*
 * Shows a live camera preview on a SurfaceView and starts it once the surface exists. attachCamera
 * must come first: it stores the camera, its id and the frame callback, and registers this view
 * with its surface holder. Then surfaceCreated, or a later surfaceChanged, binds the camera to the
 * surface, starts the preview and hooks up the frame callback. The previewStarted flag stops
 * surfaceChanged from doing this a second time. setCameraDisplayOrientation turns the display
 * rotation into the angle the camera should draw at.
 */
package com.zaltatec.mobileclient;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zaltatec.mobileclient.model.Logger;

public class QrPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private int cameraId;
    private SurfaceHolder holder;
    private Camera.PreviewCallback previewCallback;
    private boolean previewStarted;

    public QrPreview(Context context) {
        super(context);
        this.holder = null;
        this.camera = null;
        this.previewCallback = null;
    }

    public void attachCamera(Camera camera, int cameraId, Camera.PreviewCallback previewCallback) {
        // Reset on every attach, so a following surfaceChanged may start the preview if
        // surfaceCreated did not.
        this.previewStarted = false;
        this.camera = camera;
        this.cameraId = cameraId;
        this.previewCallback = previewCallback;
        this.holder = getHolder();
        this.holder.addCallback(this);
    }

    public void setCameraDisplayOrientation(int rotation) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(this.cameraId, cameraInfo);
        // A rotation value other than the four Surface constants leaves this at 0 degrees.
        int degrees = 0;
        if (rotation != Surface.ROTATION_0) {
            if (rotation == Surface.ROTATION_90) {
                degrees = 90;
            } else if (rotation == Surface.ROTATION_180) {
                degrees = 180;
            } else if (rotation == Surface.ROTATION_270) {
                degrees = 270;
            }
        }
        // The front camera image is mirrored, so its rotation is compensated the other way
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: sensor orientation 270 with display rotation 90 gives 360 -
            // (360 % 360) = 360, which the final % 360 turns into 0.
            degrees = 360 - ((cameraInfo.orientation + degrees) % 360);
        } else {
            // Back camera example: sensor orientation 90 with display rotation 270 gives 90 - 270
            // + 360 = 180. Adding 360 keeps the value non-negative before the final % 360.
            degrees = (cameraInfo.orientation - degrees) + 360;
        }
        this.camera.setDisplayOrientation(degrees % 360);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Skipped when surfaceCreated already started the preview, so the camera is bound only
        // once per attach.
        if (!this.previewStarted) {
            try {
                this.camera.setPreviewDisplay(surfaceHolder);
                this.camera.startPreview();
                this.camera.setPreviewCallback(this.previewCallback);
                this.previewStarted = true;
            } catch (Exception e) {
                // A failure is only logged and previewStarted stays false, so the next
                // surfaceChanged tries again.
                Logger.debug("QrPreview", "surfaceChanged Error setting camera preview: " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            this.camera.setPreviewDisplay(surfaceHolder);
            this.camera.startPreview();
            this.camera.setPreviewCallback(this.previewCallback);
            this.previewStarted = true;
        } catch (Exception e) {
            Logger.debug("QrPreview", "surfaceCreated Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only the holder callback is removed; the camera itself is stopped and released by
        // QrReaderActivity in onPause or onDestroy.
        surfaceHolder.removeCallback(this);
    }
}
