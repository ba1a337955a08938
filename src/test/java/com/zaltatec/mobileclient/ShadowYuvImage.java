/*
 * What the host lacks: under Robolectric, YuvImage.compressToJpeg has neither a shadow nor the
 * native code behind it, so it returns false and writes nothing, and a camera preview frame never
 * becomes a picture. This test shadow does the device's part: it turns the NV21 (or YUY2) bytes
 * into ARGB pixels and writes them with Bitmap.compress(JPEG), which gives real pixels in
 * Robolectric's default (LEGACY) graphics mode.
 */
package com.zaltatec.mobileclient;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    /**
     * The image being compressed; its data, strides, format and height are read afresh on each
     * call.
     */
    @RealObject
    private YuvImage yuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] yuv = yuvImage.getYuvData();
        int[] strides = yuvImage.getStrides();
        // Any format other than NV21 is read as YUY2.
        boolean nv21 = yuvImage.getYuvFormat() == ImageFormat.NV21;
        int width = rectangle.width();
        int[] argb = new int[width * rectangle.height()];
        for (int row = rectangle.top; row < rectangle.bottom; row++) {
            for (int col = rectangle.left; col < rectangle.right; col++) {
                int y, u, v;
                if (nv21) {
                    // full-size Y plane, then one V,U pair per 2x2 block
                    int vu = strides[0] * yuvImage.getHeight() + (row / 2) * strides[1] + (col & ~1);
                    y = yuv[row * strides[0] + col] & 0xff;
                    v = (yuv[vu] & 0xff) - 128;
                    // Chroma is centred on 128, so QrFrames' neutral 128 gives u = v = 0.
                    u = (yuv[vu + 1] & 0xff) - 128;
                } else {
                    // YUY2: Y0 U Y1 V for each pair of pixels
                    int pair = row * strides[0] + (col & ~1) * 2;
                    y = yuv[pair + (col & 1) * 2] & 0xff;
                    u = (yuv[pair + 1] & 0xff) - 128;
                    v = (yuv[pair + 3] & 0xff) - 128;
                }
                // These are the common BT.601 full-range factors. With u = v = 0 every channel
                // equals y, so luma 0 and 255 give black and white pixels.
                argb[(row - rectangle.top) * width + col - rectangle.left] = Color.rgb(clamp(y + 1.402 * v),
                        clamp(y - 0.344 * u - 0.714 * v), clamp(y + 1.772 * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, rectangle.height(), Bitmap.Config.ARGB_8888);
        // The compress result is returned as compressToJpeg's own result.
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        // Rounds, then limits to 0..255: y = 255 with v = 127 gives about 433, which becomes 255.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
