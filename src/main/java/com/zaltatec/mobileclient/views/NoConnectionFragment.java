/*
 * A bottom sheet dialog that inflates the no_connection layout. Each time its view is created, it
 * reports the screen and a no_connection event to Firebase Analytics.
 */
package com.zaltatec.mobileclient.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zaltatec.mobileclient.R;

public class NoConnectionFragment extends BottomSheetDialogFragment {
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // The screen name and the class are both this class's simple name.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), NoConnectionFragment.class.getSimpleName(), NoConnectionFragment.class.getSimpleName());

        // Logged on every view creation, so recreating the sheet logs the event again.
        mFirebaseAnalytics.logEvent("no_connection", null);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.no_connection, container);
    }
}
