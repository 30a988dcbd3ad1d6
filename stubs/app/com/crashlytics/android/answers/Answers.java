// Stand-in for the Crashlytics Answers SDK (not served by any registry): records each event to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        // Only logged in this stub; Answers itself uploads each event.
        Log.i("Answers", "logCustom: " + event);
    }

    public void logSignUp(SignUpEvent event) {
        Log.i("Answers", "logSignUp: " + event);
    }
}
