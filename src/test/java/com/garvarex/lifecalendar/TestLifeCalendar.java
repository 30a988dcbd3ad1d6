/*
 * Wraps the app's application class for tests: onCreate grants a permission before the app's own
 * startup, and afterTest resets Parse and drops DataStore's static caches so that no test sees
 * another test's data.
 */
package com.garvarex.lifecalendar;

import com.garvarex.lifecalendar.data.DataStore;
import com.parse.ParseTestReset;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/** Robolectric runs the app's own LifeCalendar through this (its "Test" name); after each test Parse and DataStore's memory are cleared. */
public class TestLifeCalendar extends LifeCalendar implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        // Parse's offline queue (saveEventually) runs only with ACCESS_NETWORK_STATE at Parse.initialize: a normal
        // permission a device grants on install, Robolectric only when asked.
        org.robolectric.Shadows.shadowOf(this).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        // The grant must come before super.onCreate, where Parse is initialized, because the
        // permission is checked there.
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ParseTestReset.reset();
        // Nulling the static caches makes the next test load them again instead of reusing the
        // previous test's values.
        DataStore.notes = null;
        DataStore.weekColors = null;
        DataStore.yearColors = null;
    }
}
