/*
 * Logs an Answers event whose name depends on whether the share came from the colours brush, then
 * sets the shared flag in DataStore.
 */
package com.garvarex.lifecalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.garvarex.lifecalendar.data.DataStore;

/**
 * Told by the share chooser (API 22+) that the app was shared; records it as DataStore.shareApp does on older versions.
 */
public class ShareIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra defaults to false, so an intent without it counts as a settings share.
        if (intent.getBooleanExtra("fromBrush", false)) {
            Answers.getInstance().logCustom(new CustomEvent("Colors Brush Share"));
        } else {
            Answers.getInstance().logCustom(new CustomEvent("Settings Share"));
        }
        DataStore.setShared(true);
    }
}
