/*
 * Drives the reminder switch through its dialog. Choosing a weekday and a time and pressing the
 * positive button should store the reminder, rewrite the summary, check the switch and schedule an
 * alarm on that weekday and time. The negative button should undo all of these. A fresh settings
 * screen is opened after each step, so the test checks that the state is stored and not only held
 * by the first fragment's views.
 */
package com.garvarex.lifecalendar.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.garvarex.lifecalendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReminderPreferenceTest {

    /** Taps the preference in the settings list and returns the dialog it opens. */
    private static AlertDialog tap(SettingsFragment fragment, SwitchPreference preference) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The rows are searched by identity because the adapter holds the Preference objects
        // themselves; clicking the matching position goes through the fragment's own click
        // handling, which is what opens the dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) list.performItemClick(null, i, 0);
        }
        // Returns the newest dialog without idling the looper, unlike the tap in SettingsTest;
        // callers idle after pressing a dialog button.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static SwitchPreference reminderOf(SettingsFragment fragment) {
        return (SwitchPreference) fragment.findPreference("Setup_Reminder");
    }

    private static SettingsFragment open() {
        // setup takes the activity through resume, and idling the main looper lets the fragment
        // transaction commit, so the lookup below finds the fragment instead of null.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void reminderSwitchSetsAndCancelsTheWeeklyReminder() throws Exception {
        SettingsFragment fragment = open();
        Context context = fragment.getActivity();
        SwitchPreference reminder = reminderOf(fragment);
        assertEquals("No reminder set.", reminder.getSummary().toString());

        AlertDialog dialog = tap(fragment, reminder);
        ((Spinner) dialog.findViewById(R.id.reminder_spinner)).setSelection(2); // Tuesday
        // Spinner index 2 is expected to be Tuesday, which both the summary and the
        // Calendar.TUESDAY check below confirm; reordering the spinner's entries would break all
        // three.
        TimePicker time = (TimePicker) dialog.findViewById(R.id.ReminderDatePicker);
        // Hour 7 and minute 5 must show as 07:05, so the summary is expected to pad both fields to
        // two digits.
        time.setHour(7);
        time.setMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reminder set on every Tuesday at 07:05.", reminder.getSummary().toString());
        assertTrue(reminder.isChecked());
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        Calendar at = Calendar.getInstance();
        // The next scheduled alarm's trigger time is read into a local Calendar, so the weekday
        // and time checks use the same default time zone the test runs in.
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(Calendar.TUESDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));

        // Stored: a new settings screen shows it.
        fragment = open();
        reminder = reminderOf(fragment);
        assertEquals("Reminder set on every Tuesday at 07:05.", reminder.getSummary().toString());
        assertTrue(reminder.isChecked());

        // The negative button is expected to clear the reminder, not just close the dialog.
        tap(fragment, reminder).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No reminder set.", reminder.getSummary().toString());
        assertFalse(reminder.isChecked());
        // An empty alarm list shows the alarm itself was cancelled, not only the summary reset.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // A third screen shows the cleared state was stored too.
        assertEquals("No reminder set.", reminderOf(open()).getSummary().toString());
    }
}
