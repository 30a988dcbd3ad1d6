/*
 * Hosts a fragment with up and back navigation. onCreate adds whatever newFragment returns, and
 * the up button builds its intent from upActivity. Subclasses override these two hooks to show
 * another fragment under another parent. Both up and back play the fade transition.
 */
package com.garvarex.lifecalendar.Settings;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.garvarex.lifecalendar.HelperClasses.BaseActivity;
import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hosts SettingsFragment, a framework PreferenceFragment, so it goes through getFragmentManager().
 * AboutUsActivity hosts AboutUsFragment the same way.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        // After recreation the framework has already restored the attached fragment, so a new one
        // is built only on the first creation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, newFragment()).commit();
        }
    }

    protected Fragment newFragment() {
        return new SettingsFragment();
    }

    protected Class<?> upActivity() {
        return MainActivity.class;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = new Intent(this, upActivity());
            // CLEAR_TOP brings back an existing instance of the parent instead of stacking a new
            // one above this screen.
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(this, upIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super, so it applies to the finish that super triggers.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
