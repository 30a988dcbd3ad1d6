package com.garvarex.lifecalendar.Alarms;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garvarex.lifecalendar.data.DataStore;
import com.parse.ParseUser;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.Locale;

/*AlarmScheduler
This class manages the alarms that create notifications.
It loads the reminder day and time from the ReminderDay, ReminderHour, and ReminderMinute object files.
*/

public class AlarmScheduler {

    //sets and alarm for the notification using Reminder.class which is called when the alarm triggers.
    //Also prints a log stating that the alarm has been scheduled
    public static void setReminder(Context context) {

        //variable declaration
        FileInputStream fileInputStream;
        // Read from ReminderSet; true means the weekly reminder should be scheduled.
        Boolean reminderSet;
        PendingIntent pendingIntent;
        AlarmManager reminderAlarm;
        Calendar setCal;


        // Any failure, such as a missing file, a wrong stored type or an I/O error, is only
        // logged, and no weekly alarm is set.
        try {
            fileInputStream = context.openFileInput("ReminderSet");
            ObjectInputStream reminderSetStream = new ObjectInputStream(fileInputStream);
            reminderSet = (Boolean) reminderSetStream.readObject();
            reminderSetStream.close();

            if (reminderSet) {
                //sets intent to go to this class
                pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, Reminder.class), 0);
                reminderAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                //makes sure that the Calendar that the alarm is set to matches the time/day set in Reminder
                //activity. All vars are read from the object files.
                setCal = Calendar.getInstance();
                fileInputStream = context.openFileInput("ReminderDay");
                ObjectInputStream ois = new ObjectInputStream(fileInputStream);
                // Setting DAY_OF_WEEK moves within the current week, so the result can fall before
                // now.
                setCal.set(Calendar.DAY_OF_WEEK, (int)ois.readObject());
                ois.close();
                fileInputStream = context.openFileInput("ReminderHour");
                ois = new ObjectInputStream(fileInputStream);
                setCal.set(Calendar.HOUR_OF_DAY, (int)ois.readObject());
                ois.close();
                fileInputStream = context.openFileInput("ReminderMinute");
                ois = new ObjectInputStream(fileInputStream);
                setCal.set(Calendar.MINUTE, (int)ois.readObject());
                setCal.set(Calendar.SECOND, 0);
                ois.close();
                fileInputStream.close();

                //needed to make sure we don't schedule the alarm for a previous day/time
                long currentTime = (Calendar.getInstance()).getTimeInMillis();
                long setTime = setCal.getTimeInMillis();

                //if the time we set is behind or equal to today's current time
                if (setTime <= currentTime) {

                    //we set the alarm for exactly one week from today.
                    reminderAlarm.set(AlarmManager.RTC_WAKEUP, setTime + AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                } else {

                    //otherwise we set it for today.
                    reminderAlarm.set(AlarmManager.RTC_WAKEUP, setCal.getTimeInMillis(), pendingIntent);
                }

                //in logcat, prints that we have set an alarm.
                String currentDateString = setCal.getDisplayName(Calendar.DAY_OF_WEEK,
                        Calendar.LONG, Locale.getDefault());
                Log.i("AlarmManager", "An alarm has been set to " + setCal.get(Calendar.HOUR_OF_DAY) +
                        ":" + setCal.get(Calendar.MINUTE) + " on " + currentDateString +
                        ".");
            }
        } catch (Exception e) {
            Log.i("Exception", e.toString());
        }
    }

    //This method sets an alarm for the birthday notification to be send the day of the user's birthday,
    //only for users who have an active subscription. Also prints a log stating that the birthday alarm has
    //been set.
    public static void setBirthdayAlarm(Context context) {
        //if the user is subscribed or has a lifetime subscription
        if(ParseUser.getCurrentUser() != null &&
                (ParseUser.getCurrentUser().getBoolean("Upgraded") || DataStore.getDidSubscribe())) {

            //variable setup
            PendingIntent pendingIntent;
            AlarmManager reminderAlarm;
            Calendar setCal;

            //sets the alarm to go to Reminder.class when it triggers
            pendingIntent = PendingIntent.getBroadcast(context, 2, new Intent(context, Reminder.class), 0);
            reminderAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            //gets the user's birth date
            int userBirthDay = DataStore.getBirthDay(context);
            int userBirthMonth = DataStore.getBirthMonth(context);

            //sets calendar variable to the birthday, at 10AM
            setCal = Calendar.getInstance();
            // 10:00 must match the hour test in Reminder.onReceive; changing one requires changing
            // the other.
            setCal.set(Calendar.HOUR_OF_DAY, 10);
            setCal.set(Calendar.MINUTE, 0);
            setCal.set(Calendar.SECOND, 0);
            // The stored month is 1-based and Calendar months are 0-based; birthMonth 3 becomes
            // Calendar.MARCH.
            setCal.set(Calendar.MONTH, userBirthMonth - 1);
            // Calendar is lenient by default, so 29 February in a non-leap year rolls over to 1
            // March.
            setCal.set(Calendar.DAY_OF_MONTH, userBirthDay);

            //needed to make sure we don't schedule the alarm for a previous day/time
            long currentTime = (Calendar.getInstance()).getTimeInMillis();
            long setTime = setCal.getTimeInMillis();

            //if the time we set is behind today's current time
            if (setTime <= currentTime) {
                //we add one year to the date
                setCal.set(Calendar.YEAR, setCal.get(Calendar.YEAR) + 1);
            }

            //and then set the alarm
            reminderAlarm.set(AlarmManager.RTC_WAKEUP, setCal.getTimeInMillis(), pendingIntent);

            //and print to the logcat that we've set the alarm
            Log.i("AlarmManager", "The birthday alarm has been set to " + setCal.get(Calendar.HOUR_OF_DAY) +
                    ", at " + setCal.get(Calendar.DAY_OF_MONTH) +
                    "/" + (setCal.get(Calendar.MONTH) + 1) + ".");
        }

    }

    //cancels the weekly reminder alarm
    public static void cancelReminder(Context context) {
        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, Reminder.class), 0);
        AlarmManager reminderAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        reminderAlarm.cancel(pendingIntent);
    }

    //removes the reminder and birthday notifications that are still showing
    public static void cancelNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }


}
