// Stand-in for the Crashlytics SDK (not served by any registry): records the user identifier to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void setUserIdentifier(String identifier) {
        // Only logs here; the real Crashlytics attaches the identifier to its crash reports.
        Log.i("Crashlytics", "setUserIdentifier: " + identifier);
    }
}
