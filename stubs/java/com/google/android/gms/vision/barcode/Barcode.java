/*
 * Stand-in for com.google.android.gms.vision.barcode.Barcode (play-services-vision). The served
 * package only forwards detection to the Google Play services app, which cannot run here; this
 * one holds the decoded text and the format flags that BarcodeDetector.Builder takes.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int DATA_MATRIX = 16;
    public static final int QR_CODE = 256;

    public String rawValue;

    /**
     * Only rawValue is set; real also fills format.
     */
    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
