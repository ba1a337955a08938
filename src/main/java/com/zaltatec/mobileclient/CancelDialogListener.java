package com.zaltatec.mobileclient;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final SerializationActivity activity;

    CancelDialogListener(SerializationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The root warning's "Close the app" button: closes the dialog and ends the activity.
        dialog.cancel();
        this.activity.finish(); // Exit serialization
    }
}
