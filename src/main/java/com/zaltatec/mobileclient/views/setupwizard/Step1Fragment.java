/*
 * Shows the first setup wizard page from wizard_step1 and wires its two controls: the button
 * advances the navigation graph to step2Fragment, while the skip text leaves the wizard by
 * starting SerializationActivity.
 */
package com.zaltatec.mobileclient.views.setupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import androidx.navigation.Navigation;

import com.zaltatec.mobileclient.R;
import com.zaltatec.mobileclient.SerializationActivity;

public class Step1Fragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.wizard_step1, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button button = view.findViewById(R.id.wiz_step1_button);
        TextView skipButton = view.findViewById(R.id.wiz_step1_skip);

        button.setOnClickListener(v -> Navigation.findNavController(view).navigate(R.id.step2Fragment));
        skipButton.setOnClickListener(v -> launchSerializationActivity());
    }

    /**
     * Starts SerializationActivity with the boolean extra "wizard" set to true, then finishes the
     * hosting activity so back navigation does not return to the wizard.
     */
    private void launchSerializationActivity() {
        Intent intent = new Intent(getActivity(), SerializationActivity.class);
        intent.putExtra("wizard", true);
        startActivity(intent);
        getActivity().finish();
    }
}
