package com.garvarex.lifecalendar.Alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/*
    ReminderOnChange
    This class receives an intent to reschedule the weekly reminder alarm and birthday notification
    reminder
 */
public class ReminderOnChange extends BroadcastReceiver {

    //This method is called when the receiver is called to broadcast. This method reschedules both the
    //weekly and birthday notification alarms.
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ReminderOnChange", "Something changed... rescheduling alarms.");

        //we cancel and reset both the regular alarm and the birthday alarm
        AlarmScheduler.cancelReminder(context);
        // setReminder does nothing when ReminderSet is false or unreadable, and setBirthdayAlarm
        // does nothing for users who are not upgraded or subscribed.
        AlarmScheduler.setReminder(context);
        AlarmScheduler.setBirthdayAlarm(context);

    }
}
