/*
 * Stand-in for com.google.android.gms.vision.Frame (play-services-vision). The served package only
 * forwards detection to the Google Play services app, which cannot run here; this Frame just
 * carries the bitmap that QrReaderActivity hands to BarcodeDetector.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /**
         * Builds even with no bitmap set, unlike the real Frame, which throws.
         */
        public Frame build() {
            return new Frame(bitmap);
        }
    }
}
