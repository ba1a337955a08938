/*
 * Builds the support screen. It shows the installed app version, opens a support web page, swaps
 * in a licenses fragment, and hands three phone and three email entries to a dialer or mail app.
 * Each entry's text view and its icon share one listener, which picks the text view by the tapped
 * view's id and uses its current text. Every external intent is started only when some app
 * resolves it. All wiring happens in onViewCreated, so these fields stay null until the view
 * exists.
 */
package com.zaltatec.mobileclient.views;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zaltatec.mobileclient.R;

public class SupportFragment extends Fragment {

    FirebaseAnalytics analytics;
    View.OnClickListener phoneClickListener, emailClickListener;
    TextView phoneNum1View, phoneNum2View, phoneNum3View;
    TextView emailAddress1View, emailAddress2View, emailAddress3View;
    TextView supportFormHeader;
    TextView licensesButton;
    TextView appVersionView;
    ImageView phoneImage1, phoneImage2, phoneImage3, emailImage1, emailImage2, emailImage3;
    LicenseFragment licensesFragment;
    String appVersion;

    private void dialPhone(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + number);
        intent.setData(data);
        // resolveActivity gives null when no installed app handles the tel: URI; the tap is then
        // ignored instead of startActivity throwing ActivityNotFoundException.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse(url);
        intent.setData(data);
        // Same guard as dialPhone: when no app views the page, the tap is ignored.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void sendEmail(String address) {
        // ACTION_SENDTO with a mailto: URI limits the choice to email apps, with the tapped
        // address as recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        Uri data = Uri.parse("mailto:" + address);
        intent.setData(data);
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), SupportFragment.class.getSimpleName(), SupportFragment.class.getSimpleName());

        // One LicenseFragment is created per view creation and reused on every tap of the licenses
        // button.
        licensesFragment = new LicenseFragment();
        appVersionView = view.findViewById(R.id.support_app_version);
        try {
            appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            // The version is appended to the text the layout already holds, so any label there
            // stays in front of it.
            appVersionView.append(appVersion);
        } catch (PackageManager.NameNotFoundException ex) {
            // If the package info cannot be found, the whole version line is hidden rather than
            // left incomplete.
            appVersionView.setVisibility(View.GONE);
        }
        supportFormHeader = view.findViewById(R.id.support_support_form_header);
        supportFormHeader.setOnClickListener((View v) -> {
            openUrl("https://www.vendor.example/support/");
        });
        licensesButton = view.findViewById(R.id.support_licenses_text_btn);
        licensesButton.setOnClickListener((View v) -> {
            // Replacing the content of fragment_container and adding to the back stack lets the
            // back button pop the licenses screen and restore this one.
            androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, licensesFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        });
        phoneNum1View = view.findViewById(R.id.support_phone_num1);
        phoneNum2View = view.findViewById(R.id.support_phone_num2);
        phoneNum3View = view.findViewById(R.id.support_phone_num3);
        emailAddress1View = view.findViewById(R.id.support_email_address1);
        emailAddress2View = view.findViewById(R.id.support_email_address2);
        emailAddress3View = view.findViewById(R.id.support_email_address3);
        phoneImage1 = view.findViewById(R.id.support_phone_image1);
        phoneImage2 = view.findViewById(R.id.support_phone_image2);
        phoneImage3 = view.findViewById(R.id.support_phone_image3);
        emailImage1 = view.findViewById(R.id.support_email_image1);
        emailImage2 = view.findViewById(R.id.support_email_image2);
        emailImage3 = view.findViewById(R.id.support_email_image3);

        phoneClickListener = (View v) -> {
            TextView phoneNum;
            // The number text view and the icon beside it map to the same text view, so tapping
            // either dials the same number.
            switch(v.getId()){
                case R.id.support_phone_num1:
                case R.id.support_phone_image1:
                    phoneNum = phoneNum1View;
                    break;
                case R.id.support_phone_num2:
                case R.id.support_phone_image2:
                    phoneNum = phoneNum2View;
                    break;
                case R.id.support_phone_num3:
                case R.id.support_phone_image3:
                    phoneNum = phoneNum3View;
                    break;
                default:
                    // A view with any other id does nothing, which keeps phoneNum from being read
                    // unassigned.
                    return;
            }
            // The displayed text goes into the tel: URI as shown, without reformatting.
            String num = phoneNum.getText().toString();
            dialPhone(num);
        };

        emailClickListener = (View v) -> {
            TextView emailAddress;
            switch(v.getId()){
                case R.id.support_email_address1:
                case R.id.support_email_image1:
                    emailAddress = emailAddress1View;
                    break;
                case R.id.support_email_address2:
                case R.id.support_email_image2:
                    emailAddress = emailAddress2View;
                    break;
                case R.id.support_email_address3:
                case R.id.support_email_image3:
                    emailAddress = emailAddress3View;
                    break;
                default:
                    // Any other id is ignored, like the default in the phone listener.
                    return;
            }
            String address = emailAddress.getText().toString();
            sendEmail(address);
        };

        // Each of the six phone views and six email views gets one of the two shared listeners; a
        // new entry needs both an id case in the switch and a registration here.
        phoneNum1View.setOnClickListener(phoneClickListener);
        phoneNum2View.setOnClickListener(phoneClickListener);
        phoneNum3View.setOnClickListener(phoneClickListener);
        phoneImage1.setOnClickListener(phoneClickListener);
        phoneImage2.setOnClickListener(phoneClickListener);
        phoneImage3.setOnClickListener(phoneClickListener);
        emailAddress1View.setOnClickListener(emailClickListener);
        emailAddress2View.setOnClickListener(emailClickListener);
        emailAddress3View.setOnClickListener(emailClickListener);
        emailImage1.setOnClickListener(emailClickListener);
        emailImage2.setOnClickListener(emailClickListener);
        emailImage3.setOnClickListener(emailClickListener);
    }
}
