/*
 * Common base for the app's activities: after the platform onCreate it applies
 * LifeCalendar.applyOrientation, and getActionBarCompat returns the support action bar, which can
 * be null.
 */
package com.garvarex.lifecalendar.HelperClasses;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.garvarex.lifecalendar.LifeCalendar;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LifeCalendar.applyOrientation(this, this);
    }

    public ActionBar getActionBarCompat() {
        return getSupportActionBar();
    }
}
