/*
 * Array lookup from each LockListModel.SerializationState ordinal to a fixed case number.
 * SerializationDone gives 1, SerializationFailed 2 and SerializationNeeded 3. Any other state
 * keeps the array default of 0.
 */
package com.zaltatec.mobileclient;

import com.zaltatec.mobileclient.model.LockListModel;

// Maps serialization state ordinals to switch case labels
class SerializationStateSwitchMap {
    /**
     * Sized from values().length, so every state present at run time has a slot.
     */
    static final int[] $SwitchMap$com$zaltatec$mobileclient$model$LockListModel$SerializationState = new int[LockListModel.SerializationState.values().length];

    static {
        // Each entry is guarded separately. If a constant is absent at run time, only its entry is
        // skipped and stays 0, while the others are still filled.
        try {
            $SwitchMap$com$zaltatec$mobileclient$model$LockListModel$SerializationState[LockListModel.SerializationState.SerializationDone.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$zaltatec$mobileclient$model$LockListModel$SerializationState[LockListModel.SerializationState.SerializationFailed.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$zaltatec$mobileclient$model$LockListModel$SerializationState[LockListModel.SerializationState.SerializationNeeded.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
