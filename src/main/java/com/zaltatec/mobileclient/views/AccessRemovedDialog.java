/*
 * Shows a bottom sheet built from the access_removed layout whose single button starts
 * SerializationActivity and finishes the hosting activity. When the view is created it reports
 * itself to Firebase Analytics as the current screen, then hands the button to a
 * SerializeClickListener that calls back into openSerializationScreen. onCreateDialog registers a
 * show listener that opens the sheet fully expanded.
 */
package com.zaltatec.mobileclient.views;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zaltatec.mobileclient.R;
import com.zaltatec.mobileclient.SerializationActivity;

public class AccessRemovedDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    FirebaseAnalytics analytics;

    final void openSerializationScreen() {
        startActivity(new Intent(getActivity(), SerializationActivity.class));
        // Finishing the host after starting the new activity removes it from the back stack, so
        // pressing back does not return to it.
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.access_removed, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getContext());
        // The class's simple name is used as both screen name and screen class in analytics.
        analytics.setCurrentScreen(getActivity(), AccessRemovedDialog.class.getSimpleName(), AccessRemovedDialog.class.getSimpleName());

        Button btn = view.findViewById(R.id.go_serialize_btn);

        btn.setOnClickListener(new SerializeClickListener(this));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expand the bottom sheet when the dialog is shown
        final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // The sheet's frame is looked up only once the dialog is shown; setting STATE_EXPANDED
        // there opens it at full height instead of the collapsed peek height.
        bottomSheetDialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return bottomSheetDialog;
    }
}
