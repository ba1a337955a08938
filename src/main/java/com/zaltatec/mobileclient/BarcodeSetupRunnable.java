/*
 * Builds a barcode detector for QR and Data Matrix codes for a QrReaderActivity on a background
 * task. It also sets up the activity's manual-entry button and stores both in that activity's
 * fields.
 */
package com.zaltatec.mobileclient;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

class BarcodeSetupRunnable implements Runnable {
    final QrReaderActivity activity;

    BarcodeSetupRunnable(QrReaderActivity qrReaderActivity) {
        this.activity = qrReaderActivity;
    }

    @Override
    public void run() {
        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(this.activity.getApplicationContext());
        // Both formats are accepted at this point; QrReaderActivity later filters what it finds by
        // content, not by format.
        builder.setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX);
        this.activity.barcodeDetector = builder.build();
        this.activity.manualButton = (Button) this.activity.findViewById(R.id.ser_manual_code_btn);
        this.activity.manualButton.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("manually", true);
            // RESULT_CANCELED with the extra "manually" set to true makes SerializationActivity
            // open manual code entry instead of showing the QR step again.
            this.activity.setResult(Activity.RESULT_CANCELED, intent);
            this.activity.finish();
        });
    }
}
