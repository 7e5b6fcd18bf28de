package com.lorrarel.ppa;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * A preference activity, which is a system-provided activity that presents a hierarchy of
 * preferences to the user.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built from the screen_preferences XML; this older API is why deprecation
        // warnings are suppressed.
        addPreferencesFromResource(R.xml.screen_preferences);
    }

}
