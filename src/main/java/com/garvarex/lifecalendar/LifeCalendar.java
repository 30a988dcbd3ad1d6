/*
 * Sets up the Parse client from string resources and Calligraphy's default font when the process
 * starts, before any activity runs. It also offers a static helper that activities call to apply
 * the stored orientation preference to themselves.
 */
package com.garvarex.lifecalendar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.garvarex.lifecalendar.data.DataStore;
import com.parse.Parse;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class LifeCalendar extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This has to run before MainActivity calls ParseUser.getCurrentUser, which is why it sits
        // in the Application rather than in an activity.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/OpenSans.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    // Orientation setting: 0 follows the sensor, 1 portrait, 2 landscape.
    public static void applyOrientation(Context context, Activity activity) {
        switch (DataStore.getOrientation(context)) {
            case 1: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            // Any stored value other than 1 or 2 hands orientation back to the system.
            default: activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
