/*
 * Builds NV21 camera preview frames that hold a QR code, for feeding a preview callback in tests.
 * A ZXing bit matrix is painted pixel by pixel into the luma plane, centred in the frame. The
 * chroma half stays at 128, so every pixel is a shade of grey.
 */
package com.zaltatec.mobileclient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

/** Camera preview frames (NV21, as a device's preview callback delivers them) holding a QR code. */
final class QrFrames {
    private QrFrames() {
    }

    /** A width x height NV21 frame: the QR code black on white, centred on 3/4 of the short side; UV neutral (128). */
    static byte[] nv21(String text, int width, int height) throws WriterException {
        // For a 640x480 frame the code is asked for at 480 * 3 / 4 = 360 pixels square.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // Centring uses the matrix's own width and height, not side, so a matrix of another size
        // still lands in the middle.
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        // Y takes width * height bytes and the interleaved VU half takes another quarter each, so
        // 640x480 needs 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // This fill sets the chroma bytes; the loop below then overwrites every luma byte.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - left;
                int cy = y - top;
                // Pixels outside the matrix never reach code.get and come out white (255).
                boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                frame[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return frame;
    }
}
