/*
 * Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (play-services-vision). The
 * served package only forwards detection to the Google Play services app, which cannot run here.
 * This one decodes the frame's bitmap in-process with ZXing, for the QR and Data Matrix formats
 * asked for through Builder.setBarcodeFormats (0 asks for both).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector {
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> possibleFormats = new ArrayList<>();
        // Unlike the real detector, where 0 means all formats, 0 here enables only QR and Data
        // Matrix, and other format bits are ignored.
        if (formats == 0 || (formats & Barcode.QR_CODE) != 0) {
            possibleFormats.add(BarcodeFormat.QR_CODE);
        }
        if (formats == 0 || (formats & Barcode.DATA_MATRIX) != 0) {
            possibleFormats.add(BarcodeFormat.DATA_MATRIX);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /** Decoding runs in this process, so the detector is always ready. */
    public boolean isOperational() {
        // The real detector may return false until its native code is available.
        return true;
    }

    /** Every code found in the frame, keyed 0, 1, ... in the order ZXing found them. */
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        // Only bitmap frames are read; the real detector also accepts image data.
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints);
        } catch (NotFoundException e) {
            return barcodes;
        }
        for (int i = 0; i < results.length; i++) {
            barcodes.append(i, new Barcode(results[i].getText()));
        }
        return barcodes;
    }

    /** Decoding holds nothing native here, so there is nothing to free. */
    public void release() {
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
