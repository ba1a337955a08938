package com.zaltatec.mobileclient;

import android.content.Intent;
import android.widget.Button;

import com.google.android.gms.vision.barcode.BarcodeDetector;

/**
 * Builds the barcode detector and wires the manual-entry button for QrReaderActivity. It runs
 * through AsyncTask.execute.
 */
class BarcodeSetupRunnable implements Runnable {
    final QrReaderActivity activity;

    BarcodeSetupRunnable(QrReaderActivity qrReaderActivity) {
        this.activity = qrReaderActivity;
    }

    @Override
    public void run() {
        QrReaderActivity qrReaderActivity = this.activity;
        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(qrReaderActivity.getApplicationContext());
        builder.setBarcodeFormats(272);
        qrReaderActivity.barcodeDetector = builder.build();
        this.activity.manualButton = (Button) this.activity.findViewById(R.id.ser_manual_code_btn);
        this.activity.manualButton.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("manually", true);
            // RESULT_CANCELED with "manually" set to true makes SerializationActivity open manual
            // entry instead of the QR step.
            this.activity.setResult(0, intent);
            this.activity.finish();
        });
    }
}
