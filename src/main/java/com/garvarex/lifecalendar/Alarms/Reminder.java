package com.garvarex.lifecalendar.Alarms;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.garvarex.lifecalendar.Dashboard.AccountDashboard;
import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;
import com.parse.ParseUser;

import java.util.Calendar;

/*Reminder.java
This java file sends a notification reminder.
 */
public class Reminder extends BroadcastReceiver {

    //This method is called when the receiver is called to broadcast. It creates and notification
    //and appends it to the Notifications Set. This method also updates the normal reminder alarm
    //and birthay notification alarm by canceling the currently set alarm and setting a new one.
    //If the alarm that was triggered is the birthday alarm, it sends a different notification than
    //if it were the normal reminder alarm.
    @Override
    public void onReceive(Context context, Intent intent) {

        // The weekly alarm and the birthday alarm both target this receiver. The branch is
        // therefore chosen from the current date and time, not from the intent.
        Calendar currentTime = Calendar.getInstance();
        NotificationCompat.Builder builder;
        int userBirthDay;
        int userBirthMonth;
        android.app.NotificationManager calendarNotificationManager;
        Notification calendarNotification;
        PendingIntent mainIntent;
        Uri defaultSoundUri;
        Uri defaultSoundUriB;

        Log.i("Reminder", "An alarm has been triggered!");
        userBirthDay = DataStore.getBirthDay(context);
        userBirthMonth = DataStore.getBirthMonth(context);

        // The stored birth month is 1-based and Calendar.MONTH is 0-based, hence the +1 below; a
        // March birthday is stored as 3 while Calendar gives 2.
        // The hour test matches the 10:00 time set by setBirthdayAlarm. If the alarm is delivered
        // outside the 10 o'clock hour on the birthday, the weekly notification is shown instead.
        //if the birthday alarm was triggered
        if(currentTime.get(Calendar.DAY_OF_MONTH) == userBirthDay &&
                currentTime.get(Calendar.MONTH) + 1 == userBirthMonth &&
                //hour is only 10AM, not PM.
                currentTime.get(Calendar.HOUR_OF_DAY) == 10 &&
                //MAKE SURE USER IS UPGRADED
                ParseUser.getCurrentUser() != null &&
                (ParseUser.getCurrentUser().getBoolean("Upgraded") ||
                        DataStore.getDidSubscribe())) {

            //we send the birthday reminder
            //here we create the birthday reminder
            defaultSoundUriB = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.app_icon)
                    .setColor(ContextCompat.getColor(context, R.color.primaryColor))
                    .setContentTitle("Happy Birthday!")
                    .setContentText("I have a little something I'd like to show you.")
                    .setSound(defaultSoundUriB)
                    .setLights(ContextCompat.getColor(context, R.color.primaryDark), 1000, 1000)
                    .setVibrate(new long[] { 0, 250, 250, 250, 250});

            //this opens the account dashboard when the user opens the notification
            mainIntent = PendingIntent.getActivity(context, 0, new Intent(context, AccountDashboard.class), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(mainIntent);
            calendarNotification = builder.build();
            calendarNotificationManager =
                    (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // ID 2 here and ID 1 for the weekly notification keep them from replacing each other.
            // A repeat with the same ID replaces the earlier notification.
            calendarNotificationManager.notify(2, calendarNotification);

            //and cancel the previously set reminder alarm, as well as set a new one, and create
            //another birthday alarm
            AlarmScheduler.cancelReminder(context);
            AlarmScheduler.setReminder(context);
            AlarmScheduler.setBirthdayAlarm(context);

        } else {
            //otherwise we send the main notification reminder

            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.app_icon)
                    .setColor(ContextCompat.getColor(context, R.color.primaryColor))
                    .setContentTitle("Life Calendar")
                    .setContentText("Don't forget to make your weekly note!")
                    .setSound(defaultSoundUri)
                    .setLights(ContextCompat.getColor(context, R.color.primaryDark), 1000, 1000)
                    .setVibrate(new long[] { 0, 250, 250, 250, 250});

            //this opens the main activity when the user opens the notification
            mainIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(mainIntent);
            calendarNotification = builder.build();
            calendarNotificationManager =
                    (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            calendarNotificationManager.notify(1, calendarNotification);

            //here we cancel the previously set reminder alarm, set a new one, and set a new birthday
            //alarm
            AlarmScheduler.cancelReminder(context);
            AlarmScheduler.setReminder(context);
            AlarmScheduler.setBirthdayAlarm(context);
        }
    }
}
