/*
 * Handles the dialog's confirm button. It stores root confirmation in the activity's preferences
 * only when the checkbox is ticked, then dismisses the dialog. An unticked box leaves the stored
 * flag unchanged.
 */
package com.zaltatec.mobileclient;

import android.content.DialogInterface;
import android.widget.CheckBox;

class CheckBoxDialogListener implements DialogInterface.OnClickListener {
    final SerializationActivity activity;
    final CheckBox checkBox;

    CheckBoxDialogListener(SerializationActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.checkBox.isChecked()) {
            this.activity.preferences.setRootConfirmed(true);
        }
        dialog.dismiss();
    }
}
