/*
 * Shows the app's bundled license text. onViewCreated() binds the text view before calling
 * loadLicenses(), which reads the whole raw resource into it.
 */
package com.zaltatec.mobileclient.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltatec.mobileclient.R;

import java.io.InputStream;

public class LicenseFragment extends Fragment {

    TextView licenseView;

    // Private methods

    private void loadLicenses() {

        try (InputStream is = getResources().openRawResource(R.raw.licenses)) {

            // Reads as many bytes as available() reports, in a single read, and decodes them with
            // the platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            licenseView.setText(new String(buffer));

        } catch(Exception e) {
            licenseView.setText("");
        }
    }


    // Lifecycle callbacks

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_license, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        licenseView = (TextView)v.findViewById(R.id.license_txt);

        loadLicenses();

    }
}
