/*
 * Robolectric tests of the weekly reminder alarm (request code 1), the birthday alarm (request
 * code 2), the notifications that Reminder posts and the rescheduling after boot or clock changes.
 * The tests write the stored settings directly, call AlarmScheduler or send broadcasts, then read
 * the shadow AlarmManager and NotificationManager. Times are compared at whole-minute precision.
 * One test changes the default time zone, which restoreZone puts back after each test.
 */
package com.garvarex.lifecalendar.Alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garvarex.lifecalendar.Dashboard.AccountDashboard;
import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.TestSupport;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The weekly reminder's and the birthday's alarms (AlarmScheduler), their notifications (Reminder) and rescheduling (ReminderOnChange). */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One week in milliseconds: 7 × 86,400,000 = 604,800,000.
     */
    private static final long WEEK = 7 * AlarmManager.INTERVAL_DAY;
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Stores the reminder's day, hour, minute and flag the way the settings' dialog does. */
    private void storeReminder(Calendar at, boolean set) throws Exception {
        // Each value is stored in its own private file as one serialized object. The day is
        // Calendar.DAY_OF_WEEK, so 1 is Sunday.
        String[] files = {"ReminderDay", "ReminderHour", "ReminderMinute", "ReminderSet"};
        Object[] values = {at.get(Calendar.DAY_OF_WEEK), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), set};
        for (int i = 0; i < files.length; i++) {
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(files[i], Context.MODE_PRIVATE))) {
                out.writeObject(values[i]);
            }
        }
    }

    private void storeBirthday(Calendar day) {
        // The month is stored 1-based: March, which is Calendar.MONTH 2, is stored as 3.
        context.getSharedPreferences("settings", 0).edit().putInt("birthDay", day.get(Calendar.DAY_OF_MONTH))
                .putInt("birthMonth", day.get(Calendar.MONTH) + 1).commit();
    }

    /** When (to the second) the alarm with this request code (1 weekly, 2 birthday) goes off, or -1. */
    private long alarmAt(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The first alarm with the code is used, and its time is cut to whole seconds:
            // 1,234,567 ms gives 1,234,000.
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm.triggerAtTime / 1000 * 1000;
        }
        return -1;
    }

    private static long minuteOf(Calendar time) {
        // The time is cut to the start of its minute: 125,000 ms gives 120,000.
        return time.getTimeInMillis() / 60000 * 60000;
    }

    private static long tenOn(Calendar day) {
        Calendar ten = (Calendar) day.clone();
        // The clone keeps the date and zone, then sets 10:00:00. Leftover milliseconds are removed
        // by minuteOf.
        ten.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 10, 0, 0);
        return minuteOf(ten);
    }

    @Test
    public void weeklyReminderGoesToItsNextTimeAndIsCancelled() throws Exception {
        // Later this week (past the week's end: this week's day a week on, the same time).
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.MINUTE, 2);
        storeReminder(ahead, true);
        AlarmScheduler.setReminder(context);
        assertEquals(minuteOf(ahead), alarmAt(1));

        // This minute has begun already: a week on.
        Calendar now = Calendar.getInstance();
        // The stored minute is the current one, which has already begun, so the next reminder is
        // exactly one week after this minute.
        storeReminder(now, true);
        AlarmScheduler.setReminder(context);
        assertEquals(minuteOf(now) + WEEK, alarmAt(1));

        AlarmScheduler.cancelReminder(context);
        assertEquals(-1, alarmAt(1));
        // Once cancelled, storing the flag as false means setReminder must schedule nothing.
        storeReminder(ahead, false);
        AlarmScheduler.setReminder(context);
        assertEquals(-1, alarmAt(1));
    }

    @Test
    public void birthdayAlarmIsTheNextBirthdayAtTen() throws Exception {
        // Upgraded is set on the local user only; it is not saved to the server.
        TestSupport.signUp(1, 1, 1990).put("Upgraded", true);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        storeBirthday(tomorrow);
        AlarmScheduler.setBirthdayAlarm(context);
        assertEquals(tenOn(tomorrow), alarmAt(2));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        storeBirthday(yesterday);
        AlarmScheduler.setBirthdayAlarm(context);
        // Yesterday's date has passed this year, so the expected alarm is next year's.
        yesterday.add(Calendar.YEAR, 1);
        assertEquals(tenOn(yesterday), alarmAt(2));
    }

    @Test
    public void birthdayAlarmOnlyForUpgradedOrSubscribedUsers() throws Exception {
        storeBirthday(Calendar.getInstance());
        TestSupport.forgetUser();
        // Neither a signed-out call nor a call for a plain new user may schedule anything.
        AlarmScheduler.setBirthdayAlarm(context);
        ParseUser user = TestSupport.signUp(1, 1, 1990);
        AlarmScheduler.setBirthdayAlarm(context);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        user.put("didSubscribe", true);
        AlarmScheduler.setBirthdayAlarm(context);
        // getNextScheduledAlarm removes the alarm it returns. The check after the Upgraded change
        // therefore cannot be passed by this earlier alarm.
        assertEquals(2, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
        user.put("didSubscribe", false);
        user.put("Upgraded", true);
        AlarmScheduler.setBirthdayAlarm(context);
        assertEquals(2, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
    }

    private static String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void weeklyAlarmPostsTheReminderAndReschedules() throws Exception {
        // The first alarm is scheduled for this minute a week on. The stored time is then moved
        // two minutes ahead, so the reschedule after firing must land there.
        storeReminder(Calendar.getInstance(), true);
        AlarmScheduler.setReminder(context);
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.MINUTE, 2);
        storeReminder(ahead, true);
        // peekNextScheduledAlarm leaves the alarm in place; fireAlarm sends its broadcast.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The receiver runs on the main looper, so it must be idled before the notification can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = notifications.getNotification(1);
        assertEquals("Don't forget to make your weekly note!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), opens(notification));
        assertEquals(minuteOf(ahead), alarmAt(1));
    }

    @Test
    public void onTheBirthdayAtTenOnlyUpgradedOrSubscribedUsersGetTheBirthdayNotification() throws Exception {
        // A zone in which it is 10:30 now.
        int offset = (int) ((10 * 60 + 30) * 60000L - System.currentTimeMillis() / 60000 * 60000 % AlarmManager.INTERVAL_DAY);
        TimeZone.setDefault(new SimpleTimeZone(offset < -12 * AlarmManager.INTERVAL_HOUR ? offset + (int) AlarmManager.INTERVAL_DAY : offset, "Ten"));
        Calendar today = Calendar.getInstance();
        storeBirthday(today);
        ParseUser user = TestSupport.signUp(1, 1, 1990);
        // An explicit broadcast to Reminder stands in for the alarm firing.
        Intent alarm = new Intent(context, Reminder.class);
        context.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // An unpaid user gets the weekly notification (id 1) but no birthday notification (id 2).
        assertNull(notifications.getNotification(2));
        assertEquals(MainActivity.class.getName(), opens(notifications.getNotification(1)));

        for (String paid : new String[] {"Upgraded", "didSubscribe"}) {
            // Clearing all notifications first means that any notification seen below came from
            // this broadcast.
            context.getSystemService(NotificationManager.class).cancelAll();
            // Upgraded is reset on each pass, so only the flag under test is true.
            user.put("Upgraded", false);
            user.put(paid, true);
            context.sendBroadcast(alarm);
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = notifications.getNotification(2);
            assertEquals("Happy Birthday!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(AccountDashboard.class.getName(), opens(notification));
            // On the birthday, a paid user gets the birthday notification in place of the weekly
            // one.
            assertNull(notifications.getNotification(1));
        }
        today.add(Calendar.YEAR, 1);
        // After firing today at 10:30, the birthday alarm moves to ten o'clock on the same date
        // next year.
        assertEquals(tenOn(today), alarmAt(2));
    }

    @Test
    public void bootAndTimeChangesRescheduleBothAlarms() throws Exception {
        storeReminder(Calendar.getInstance(), true);
        storeBirthday(Calendar.getInstance());
        TestSupport.signUp(1, 1, 1990).put("Upgraded", true);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);

        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            AlarmScheduler.cancelReminder(context);
            // The birthday alarm is cancelled with an equal PendingIntent: request code 2 and the
            // same Reminder component.
            alarmManager.cancel(PendingIntent.getBroadcast(context, 2, new Intent(context, Reminder.class), 0));
            assertEquals(-1, alarmAt(1));
            assertEquals(-1, alarmAt(2));

            // Each system action must put both alarms back; the action name is the failure
            // message.
            context.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertNotEquals(action, -1, alarmAt(1));
            assertNotEquals(action, -1, alarmAt(2));
        }
    }
}
