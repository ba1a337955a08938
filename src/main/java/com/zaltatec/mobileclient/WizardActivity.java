/*
 * Shows the activity_wizard layout and does nothing else.
 */
package com.zaltatec.mobileclient;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class WizardActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_wizard);
    }
}
