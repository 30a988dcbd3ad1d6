/*
 * Builds the settings screen from an XML preference resource and wires every entry in onCreate.
 * Each entry's shown state is first read from storage, and a listener then keeps storage and
 * display in step. The pointer switch is saved in the "settings" shared preferences, and
 * orientation and the rating flag go through DataStore. The weekly reminder lives in four private
 * files, each holding one serialized value: hour, minute, day code 1–7, and a set flag. The
 * reminder dialog reads these files to prefill its controls and writes them back before
 * AlarmScheduler schedules or cancels the alarm.
 */
package com.garvarex.lifecalendar.Settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.garvarex.lifecalendar.Alarms.AlarmScheduler;
import com.garvarex.lifecalendar.LifeCalendar;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

/**
 * Represents settings to customize Life Calendar.
 * 
 */
public class SettingsFragment extends PreferenceFragment {
    /**
     * Kept as a field so the single-choice handler, which is created before the dialog exists, can
     * dismiss the dialog that builder.create() assigns here later.
     */
    AlertDialog orientationDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before every findPreference call below, because entries are looked up by
        // the keys this resource declares.
        addPreferencesFromResource(R.xml.preferences);

        /**
         * Show Pointer Preference.
         */
        final SwitchPreference pointerSwitch = (SwitchPreference) findPreference("Pointer_Switch");
        // The switch and its summary start from the stored value rather than from the XML default.
        if(DataStore.isPointerShown(getActivity())){
            pointerSwitch.setSummary(R.string.pointer_is_displayed_message);
            pointerSwitch.setChecked(true);
        } else {
            pointerSwitch.setSummary(R.string.pointer_wont_be_displayed);
            pointerSwitch.setChecked(false);
        }

        pointerSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The old state comes from the switch, and the proposed state arrives as newValue,
                // a Boolean for a SwitchPreference.
                boolean oldSwitchState = ((SwitchPreference) preference).isChecked();
                boolean newSwitchState = ((Boolean) newValue).booleanValue();

                if (oldSwitchState != newSwitchState) {
                    // The switch is flipped by hand so that isChecked already holds the new value
                    // when the summary and storage are updated. Because this flip equals newValue,
                    // the framework's own update after returning true leaves the switch unchanged.
                    pointerSwitch.setChecked(!pointerSwitch.isChecked());

                    if (pointerSwitch.isChecked()) {
                        pointerSwitch.setSummary(R.string.pointer_is_displayed_message);
                    } else {
                        pointerSwitch.setSummary(R.string.pointer_wont_be_displayed);
                    }

                    //Save result.
                    SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // This writes to the private "settings" file under the key "showPointer", and
                    // commit() saves it synchronously before the handler returns.
                    editor.putBoolean("showPointer", pointerSwitch.isChecked());

                    // Commit changes.
                    editor.commit();
                }
                return true;
            }
        });

        // Returning true ends click handling for this entry, so the toggle is handled only through
        // the change listener above.
        pointerSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        });

        /**
         * Rotation Dialog Preference.
         */
        orientationDialog = null;
        // Array indexes match the stored orientation codes, so one index serves as the summary
        // text, the checked row and the saved value. For example, stored code 2 shows "Landscape".
        final String[] dialogItems = {"Auto (default)", "Portrait", "Landscape"};
        final Preference orientationPreference = findPreference("Orientation_Dialog");

        // Stored orientation: 0 = auto, 1 = portrait, 2 = landscape.
        if (DataStore.getOrientation(getActivity()) == 1) {
            orientationPreference.setSummary(dialogItems[1]);

        } else if(DataStore.getOrientation(getActivity()) == 2) {
            orientationPreference.setSummary(dialogItems[2]);

        } else { // Auto.
            // Any stored code other than 1 or 2, including 0, is shown as Auto.
            orientationPreference.setSummary(dialogItems[0]);
        }

        orientationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Select Your Preferred Orientation");
                // The stored code preselects the matching row, and the tapped row's index arrives
                // as which.
                builder.setSingleChoiceItems(dialogItems, DataStore.getOrientation(getActivity()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        DataStore.saveOrientation(SettingsFragment.this.getActivity(), 0);
                                        orientationPreference.setSummary(dialogItems[0]);
                                        break;

                                    case 1:
                                        DataStore.saveOrientation(SettingsFragment.this.getActivity(), 1);
                                        orientationPreference.setSummary(dialogItems[1]);
                                        break;

                                    case 2:
                                        DataStore.saveOrientation(SettingsFragment.this.getActivity(), 2);
                                        orientationPreference.setSummary(dialogItems[2]);
                                        break;
                                }

                                // The dialog closes on the first tap, and the new orientation is
                                // applied to the hosting activity immediately.
                                orientationDialog.dismiss();
                                LifeCalendar.applyOrientation(getActivity(), getActivity());
                            }
                        });

                // This assigns the field that the handler above reads when it dismisses the
                // dialog.
                orientationDialog = builder.create();
                orientationDialog.show();
                return true;
            }
        });

        /**
         * About Life Calendar Preference.
         */
        Preference aboutPreference = findPreference("About_Life_Calendar");
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the About screen in a new activity, and overridePendingTransition swaps
                // the default animation for a fade. The swap is called right after startActivity.
                Intent intent = new Intent(getActivity(), AboutUsActivity.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                return true;
            }
        });

        /**
         * Contact Us Email Preference.
         */
        Preference contactPreference = findPreference("Contact_Us");
        contactPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // The recipient goes in an array because sendEmail places it in EXTRA_EMAIL,
                    // which takes a String array.
                    String[] TO = {"support@appmaker.example"};
                    String subject = "Life Calendar Support";

                    sendEmail(TO, subject);
                    // Logged only when a mail app was opened; otherwise sendEmail threw.
                    Answers.getInstance().logCustom(new CustomEvent("Contacted Support")
                            .putCustomAttribute("From View", "Settings"));

                } catch (ActivityNotFoundException e) {
                    // This is reached when sendEmail finds no app to handle the mailto intent, and
                    // the dialog shows a page address instead.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("You can find me at http://appmaker.example/lifecalendar/");

                    builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    nbutton.setTextColor(Color.parseColor("#FF878F"));
                }
                return true;
            }
        });

        /**
         * Life Calendar FAQ Preference.
         */
        Preference faqPreference = findPreference("FAQ");
        faqPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example/lifecalendar/faq"));
                    startActivity(intent);
                    // The event carries a "From View" attribute so it can be told apart from the
                    // same event logged from other screens.
                    Answers.getInstance().logCustom(new CustomEvent("Opened FAQ")
                            .putCustomAttribute("From View", "Settings"));
                } catch (ActivityNotFoundException e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("You can find the FAQ at http://appmaker.example/lifecalendar/faq.");

                    builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    nbutton.setTextColor(Color.parseColor("#FF878F"));
                }
                return true;
            }
        });

        /**
         * Rate Life Calendar Preference.
         */
        Preference rateApplication = findPreference("Rate_Life_Calendar");
        // After the app has been rated, the entry is disabled and retitled, so its click listener
        // can no longer be triggered.
        if(DataStore.getRateApplication(getActivity())){
            rateApplication.setEnabled(false);
            rateApplication.setTitle("Thank you for rating!");
            rateApplication.setSummary("");
        }

        rateApplication.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Rate Life Calendar");
                builder.setMessage("Your feedback is greatly appreciated! Please take a moment to rate Life Calendar.");

                builder.setPositiveButton("Rate Now",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The store app's scheme is tried first, with the package name
                                // identifying this app's listing.
                                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                // NO_HISTORY keeps the store page out of the back stack, and
                                // NEW_DOCUMENT with MULTIPLE_TASK opens it in a separate task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                try {
                                    startActivity(intent);
                                    // The rated flag is stored only after the store app launched,
                                    // which disables this entry the next time the screen is built.
                                    DataStore.setRateApplication(getActivity(), true);
                                } catch (ActivityNotFoundException e) {
                                    // This browser fallback runs when no store app is installed,
                                    // and the rated flag is not set on this path.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                                }

                                // The event is logged after either path.
                                Answers.getInstance().logCustom(new CustomEvent("Rate Application").putCustomAttribute("From View", "Settings"));
                            }
                        });

                builder.setNeutralButton("Maybe Later",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                AlertDialog dialog = builder.create();
                // Because the dialog is not cancelable, back and outside taps do nothing, and only
                // Rate Now or Maybe Later closes it.
                dialog.setCancelable(false);
                dialog.show();
                // The buttons are styled after show(), once the dialog has created them.
                Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(Color.parseColor("#FF878F"));

                Button nbutton2 = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                nbutton2.setTextColor(Color.parseColor("#363537"));

                return true;
            }
        });

        /**
         * Setup Life Calendar Reminder Preference.
         */
        final SwitchPreference reminderPreference = (SwitchPreference) findPreference("Setup_Reminder");

        //Configure summary for "Setup Reminder"-preference.
        int hourOfDay = 0;
        // These defaults stay in use if any file read below throws, and in that case the summary
        // is left as it is.
        int minuteOfDay = 0;
        int dayOfWeek = 0;
        boolean isReminderSet = false;

        // The four files are read in a fixed order, and a missing file throws before anything is
        // shown. In that case the catch only logs, and the switch keeps its XML default and
        // summary.
        try {
            FileInputStream fis2 = getActivity().openFileInput("ReminderHour");
            ObjectInputStream ois2 = new ObjectInputStream(fis2);
            hourOfDay = (int) ois2.readObject();
            ois2.close();

            FileInputStream fis3 = getActivity().openFileInput("ReminderMinute");
            ObjectInputStream ois3 = new ObjectInputStream(fis3);
            minuteOfDay = (int) ois3.readObject();
            ois3.close();

            FileInputStream fis4 = getActivity().openFileInput("ReminderDay");
            ObjectInputStream ois4 = new ObjectInputStream(fis4);
            dayOfWeek = (int) ois4.readObject();
            ois4.close();

            FileInputStream fis5 = getActivity().openFileInput("ReminderSet");
            ObjectInputStream ois5 = new ObjectInputStream(fis5);
            isReminderSet = (boolean) ois5.readObject();

            ois5.close();
            fis5.close();

            String day;
            // Day codes follow Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday. Any
            // other value also falls through to Saturday.
            if (dayOfWeek == 1) {
                day = "Sunday";

            } else if (dayOfWeek == 2) {
                day = "Monday";

            } else if (dayOfWeek == 3) {
                day = "Tuesday";

            } else if (dayOfWeek == 4) {
                day = "Wednesday";

            } else if (dayOfWeek == 5) {
                day = "Thursday";

            } else if (dayOfWeek == 6) {
                day = "Friday";

            } else { // dayOfWeek == 7.
                day = "Saturday";
            }

            if (isReminderSet) {
                // %02d pads each field to two digits, so hour 7 and minute 5 show as "07:05".
                reminderPreference.setSummary("Reminder set on every " + day + " at " + String.format("%02d", hourOfDay) + ":" + String.format("%02d", minuteOfDay) + ".");
                reminderPreference.setChecked(true);
            } else {
                reminderPreference.setSummary("No reminder set.");
                reminderPreference.setChecked(false);
            }

        } catch (Exception e) {
            Log.i("Exception", e.toString());
        }

        // Set-up change listener.
        reminderPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean oldSwitchState = ((SwitchPreference) preference).isChecked();
                boolean newSwitchState = ((Boolean) newValue).booleanValue();

                if (oldSwitchState != newSwitchState) {
                    // As with the pointer switch, the switch is flipped at once. Its final state
                    // is then set by whichever dialog button is pressed.
                    reminderPreference.setChecked(!reminderPreference.isChecked());

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialogLayout = inflater.inflate(R.layout.set_reminder_dialog, null);
                    // The code treats spinner positions 0–6 as day codes 1–7, so the position is
                    // the code minus one.
                    final Spinner daySpinner = (Spinner) dialogLayout.findViewById(R.id.reminder_spinner);

                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                            R.array.reminder_day_array, android.R.layout.simple_spinner_item);

                    // Specify the layout to use when the list of choices appears
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // Apply the adapter to the spinner
                    daySpinner.setAdapter(adapter);

                    final TimePicker timePicker = (TimePicker) dialogLayout.findViewById(R.id.ReminderDatePicker);

                    try {
                        FileInputStream fis2 = getActivity().openFileInput("ReminderHour");
                        ObjectInputStream ois2 = new ObjectInputStream(fis2);
                        int hourOfDay = (int) ois2.readObject();
                        ois2.close();

                        FileInputStream fis3 = getActivity().openFileInput("ReminderMinute");
                        ObjectInputStream ois3 = new ObjectInputStream(fis3);
                        int minuteOfDay = (int) ois3.readObject();
                        ois3.close();

                        FileInputStream fis4 = getActivity().openFileInput("ReminderDay");
                        ObjectInputStream ois4 = new ObjectInputStream(fis4);
                        int dayOfWeek = (int) ois4.readObject();
                        ois4.close();

                        FileInputStream fis5 = getActivity().openFileInput("ReminderSet");
                        ObjectInputStream ois5 = new ObjectInputStream(fis5);
                        boolean isReminderSet = (boolean) ois5.readObject();

                        ois5.close();
                        fis5.close();

                        if (isReminderSet) {
                            // A saved day code of 5 selects spinner position 4.
                            daySpinner.setSelection(dayOfWeek - 1);

                            // API 23 added setHour and setMinute, so older releases use the
                            // setCurrentHour and setCurrentMinute forms.
                            if (Build.VERSION.SDK_INT >= 23) {
                                timePicker.setHour(hourOfDay);
                                timePicker.setMinute(minuteOfDay);

                            } else {
                                timePicker.setCurrentHour(hourOfDay);
                                timePicker.setCurrentMinute(minuteOfDay);
                            }

                        } else {
                            // Set spinner text to display current day of the week.
                            Calendar calendar = Calendar.getInstance();
                            // DAY_OF_WEEK runs from 1 to 7, so subtracting one gives the spinner
                            // position. For example, Tuesday (3) selects position 2.
                            daySpinner.setSelection(calendar.get(Calendar.DAY_OF_WEEK) - 1);

                        }
                    } catch (Exception e) {
                        Log.i("Exception", e.toString());
                        // No reminder saved yet: today's day is offered, as for a reminder turned off.
                        daySpinner.setSelection(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
                    }

                    builder.setView(dialogLayout)
                            .setTitle("Setup Reminder")
                            .setPositiveButton("Set Reminder", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    int hour;
                                    int minute;

                                    // Reading the picker uses the same API 23 split as filling it.
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        hour = timePicker.getHour();
                                        minute = timePicker.getMinute();

                                    } else {
                                        hour = timePicker.getCurrentHour();
                                        minute = timePicker.getCurrentMinute();
                                    }

                                    reminderPreference.setChecked(true);
                                    // The summary uses the spinner's item text, while the stored
                                    // day is a numeric code.
                                    reminderPreference.setSummary("Reminder set on every " + daySpinner.getSelectedItem() + " at " + String.format("%02d", hour) + ":" + String.format("%02d", minute) + ".");

                                    try {
                                        FileOutputStream fos2 = getActivity().openFileOutput("ReminderHour", Context.MODE_PRIVATE);
                                        ObjectOutputStream oos2 = new ObjectOutputStream(fos2);
                                        oos2.writeObject(hour);
                                        oos2.close();

                                        FileOutputStream fos3 = getActivity().openFileOutput("ReminderMinute", Context.MODE_PRIVATE);
                                        ObjectOutputStream oos3 = new ObjectOutputStream(fos3);
                                        oos3.writeObject(minute);
                                        oos3.close();

                                        FileOutputStream fos4 = getActivity().openFileOutput("ReminderDay", Context.MODE_PRIVATE);
                                        ObjectOutputStream oos4 = new ObjectOutputStream(fos4);
                                        // The position is turned back into a day code, so position
                                        // 0 is saved as 1.
                                        oos4.writeObject(daySpinner.getSelectedItemPosition() + 1);
                                        oos4.close();

                                        FileOutputStream fos5 = getActivity().openFileOutput("ReminderSet", Context.MODE_PRIVATE);
                                        ObjectOutputStream oos5 = new ObjectOutputStream(fos5);
                                        // The set flag is written last, after the time and day
                                        // files.
                                        oos5.writeObject(true);

                                        oos5.close();
                                        fos5.close();

                                    } catch (Exception e) {
                                        Log.i("Exception", e.toString());
                                    }

                                    // Scheduling runs after the writes and is reached even if a
                                    // write threw, because that catch only logs.
                                    AlarmScheduler.setReminder(getActivity());
                                    Answers.getInstance().logCustom(new CustomEvent("Set Reminder"));
                                }

                            })
                            .setNegativeButton("Cancel Reminder", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Both the reminder and any notifications are cancelled. Only
                                    // the set flag is rewritten, so the saved time and day remain,
                                    // and they are not used to prefill the dialog while the flag
                                    // is false.
                                    reminderPreference.setSummary("No reminder set.");
                                    reminderPreference.setChecked(false);
                                    AlarmScheduler.cancelReminder(getActivity());
                                    AlarmScheduler.cancelNotifications(getActivity());

                                    try {
                                        FileOutputStream fos5 = getActivity().openFileOutput("ReminderSet", Context.MODE_PRIVATE);
                                        ObjectOutputStream oos5 = new ObjectOutputStream(fos5);
                                        oos5.writeObject(false);

                                        oos5.close();
                                        fos5.close();

                                    } catch (Exception e) {
                                        Log.i("Exception", e.toString());
                                    }
                                }
                            });

                    AlertDialog dialog = builder.create();
                    // The dialog cannot be cancelled because the switch was already flipped before
                    // it was shown. One of the two buttons must then settle the switch, the
                    // summary and the stored flag.
                    dialog.setCancelable(false);
                    dialog.show();
                }
                return true;
            }
        });
    }

    @Override
    public void onDestroy(){
        // Only the framework's teardown runs, and the orientation dialog field is not touched
        // here.
        super.onDestroy();

    }

    /**
     * Send an e-mail to support to address all inquiries.
     * @param addresses
     * @param subject
     */
    public void sendEmail(String[] addresses, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // Only e-mail apps should handle this.
        // Addresses go in as a String array under EXTRA_EMAIL, and the subject goes under
        // EXTRA_SUBJECT.
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // When no mail app matches, startActivity throws ActivityNotFoundException and the caller shows the address.
        startActivity(intent);
    }
}
