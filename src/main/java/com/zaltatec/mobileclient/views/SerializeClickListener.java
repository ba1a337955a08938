/*
 * Forwards a tap to the owning AccessRemovedDialog, which opens SerializationActivity and finishes
 * the current activity.
 */
package com.zaltatec.mobileclient.views;

import android.view.View;

class SerializeClickListener implements View.OnClickListener {
    final AccessRemovedDialog owner;

    SerializeClickListener(AccessRemovedDialog dialog) {
        this.owner = dialog;
    }

    @Override
    public void onClick(View v) {
        owner.openSerializationScreen();
    }
}
