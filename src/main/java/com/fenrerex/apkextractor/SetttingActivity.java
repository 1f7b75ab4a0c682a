/*
 * Shows the preferences from the settings resource. When the system_app switch changes, it stores
 * the new value together with needReload set to true, so MainActivity reloads its list on its next
 * onResume.
 */
package com.fenrerex.apkextractor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

/**
 * Activity for the settings of apk extractor app
 */

public class SetttingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        SwitchPreference systemAppPref = (SwitchPreference) findPreference("system_app");

        systemAppPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Returning true also lets the preference save the value itself.
                // MainActivity.onResume reads needReload and clears it.
                boolean enable=(Boolean)newValue;
                SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(SetttingActivity.this);
                SharedPreferences.Editor editor=sp.edit();
                editor.putBoolean("system_app",enable);
                editor.putBoolean("needReload",true);
                editor.commit();

                return true;
            }
        });

    }
}
