/*
 * onCreate, the back handling and the fonts all come from SettingsActivity; only the two hooks
 * below differ.
 */
package com.garvarex.lifecalendar.Settings;

import android.app.Fragment;

/**
 * Hosts AboutUsFragment as SettingsActivity hosts its fragment; up returns to SettingsActivity, its parent in the manifest.
 */
public class AboutUsActivity extends SettingsActivity {

    @Override
    protected Fragment newFragment() {
        return new AboutUsFragment();
    }

    @Override
    protected Class<?> upActivity() {
        return SettingsActivity.class;
    }
}
