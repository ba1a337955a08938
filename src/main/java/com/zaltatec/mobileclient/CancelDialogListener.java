package com.zaltatec.mobileclient;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final SerializationActivity activity;

    CancelDialogListener(SerializationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button of this dialog ends the activity, whichever was pressed.
        dialog.cancel();
        this.activity.finish(); // Exit serialization
    }
}
