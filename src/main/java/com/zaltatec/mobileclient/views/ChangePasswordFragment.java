/*
 * Screen for changing the login PIN. The save button gets the current PIN from the old-PIN field,
 * or from the host activity when the "FP_CONFIRMED" argument is true. It checks that PIN against
 * the stored password and checks the new PIN's length, then asks the password sender to change it,
 * with this fragment as the callback. onDone() then stores the encrypted PIN for fingerprint
 * login, shows a success snackbar and leaves the screen. The new PIN travels from the click
 * handler to onDone() through the newPin field.
 */
package com.zaltatec.mobileclient.views;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zaltatec.mobileclient.MainActivity;
import com.zaltatec.mobileclient.R;
import com.zaltatec.mobileclient.model.MobileKey;
import com.zaltatec.mobileclient.model.PasswdManager;

public class ChangePasswordFragment extends Fragment implements PasswdManager.PasswordChangeCallback {
    /**
     * Current PIN. In fingerprint mode it is filled once from the host; otherwise it is read again
     * from the field on each click.
     */
    private String pin;
    /**
     * Kept from the last accepted submit so that onDone() can store it.
     */
    private String newPin;
    private boolean fingerprintConfirmed;
    FirebaseAnalytics analytics;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = getActivity().getLayoutInflater().inflate(R.layout.change_pw_fragment, null, false);
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), ChangePasswordFragment.class.getSimpleName(), ChangePasswordFragment.class.getSimpleName());
        final MainActivity activity = (MainActivity) getActivity();
        final TextInputLayout chpwOld = (TextInputLayout) v.findViewById(R.id.chpw_old);
        TextView chpwOldTitle = (TextView) v.findViewById(R.id.chpw_old_title);
        final TextInputLayout chpwNew = (TextInputLayout) v.findViewById(R.id.chpw_new);
        // Needs an arguments bundle; a missing key counts as not confirmed.
        fingerprintConfirmed = getArguments().getBoolean("FP_CONFIRMED",false);
        if (fingerprintConfirmed) {
            // The current PIN is already known after a fingerprint confirmation
            pin = activity.getFingerprintPin();
            chpwOld.setVisibility(View.GONE);
            chpwOldTitle.setVisibility(View.GONE);
        }


        final Button saveBtn = (Button) v.findViewById(R.id.chpw_submit_btn);
        saveBtn.setOnClickListener(view -> {
                if (!fingerprintConfirmed) pin = chpwOld.getEditText().getText().toString();
                String newPin = chpwNew.getEditText().getText().toString();

                final MobileKey app = (MobileKey)getActivity().getApplication();
                // If either PIN is empty, the click does nothing and no error is shown.
                if (pin.length() > 0 && newPin.length() > 0) {

                    // The entered PIN must equal the stored password before any change request is
                    // sent.
                    if (!pin.equals(app.getAuthenticationModel().getStorage().getPassword())) {

                        chpwOld.setError(getResources().getString(R.string.enter_pin_fail));

                    } else if (newPin.length() < 4) {

                        // New PINs shorter than four characters are rejected: "123" shows this
                        // error, while "1234" goes on to the request.
                        chpwNew.setError(getResources().getString(R.string.enter_new_pin_too_short));

                    } else {
                        // The local newPin shadows the field, so this assignment is what makes the
                        // value reach onDone().
                        this.newPin = newPin;
                        app.getAuthenticationModel().getPasswordSender().changePassword(pin, newPin, this);
                    }
                }
        });

        return v;
    }

    @Override
    public void onDone() {
        final MobileKey app = (MobileKey) getActivity().getApplication();
        // The saved fingerprint PIN is updated once the change is done. It follows the new PIN
        // only while fingerprint login is both supported and enabled; otherwise an empty string
        // is saved.
        if (!((MainActivity) getActivity()).isFingerprintSupported() || !app.getAuthenticationModel().isKeyValid())  {
            app.getAuthenticationModel().encryptAndStore("");
        } else {
            app.getAuthenticationModel().encryptAndStore(newPin);
        }
        Snackbar snackbar = Snackbar.make(this.getView(), R.string.password_changed, Snackbar.LENGTH_LONG);
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.snackbar_success_icon, 0, 0, 0);
        tv.setGravity(Gravity.CENTER);
        snackbar.show();
        // Goes back only when the fragment still has a manager with a back-stack entry to pop.
        if (this.getFragmentManager() != null && this.getFragmentManager().getBackStackEntryCount() > 0) {
            this.getFragmentManager().popBackStack();
        }
    }
}
