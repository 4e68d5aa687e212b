package com.example.nsanor.rpicontrol;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: host, username, password and port, kept in the default SharedPreferences under
 * the keys that MainActivity reads.
 */
public class MyPreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
