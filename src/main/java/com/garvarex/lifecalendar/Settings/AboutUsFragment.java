/*
 * Builds the About screen from an XML preference resource and attaches a click handler to each of
 * its four entries. Three entries open a web page through an ACTION_VIEW intent, and each logs an
 * Answers custom event only after the launch succeeds. When no installed app can open the page,
 * startActivity throws ActivityNotFoundException, and a dialog shows the address as plain text
 * instead. The fourth entry passes sharing to DataStore.shareApp.
 */
package com.garvarex.lifecalendar.Settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Button;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;

/**
 * Life Calendar Settings > About Life Calendar fragment.
 *
 */
public class AboutUsFragment extends PreferenceFragment{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before the findPreference calls below, which look entries up by the keys
        // declared in this resource.
        addPreferencesFromResource(R.xml.about_us_preferences);

        Preference websitePreference = findPreference("Visit_Website");
        websitePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Logging comes after startActivity, so the event is recorded only when a
                    // viewer actually opened the page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example/lifecalendar/"));
                    startActivity(intent);
                    Answers.getInstance().logCustom(new CustomEvent("Opened About App"));
                } catch (ActivityNotFoundException e) {
                    // This runs only when no app handles ACTION_VIEW for the page, so the user
                    // still gets the address as readable text.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("You can read more about Life Calendar at http://appmaker.example/lifecalendar/.");

                    // The empty listener only closes the dialog, which the button does by itself.
                    builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // getButton is used after show(), since the dialog's buttons are not ready to
                    // style before it has been shown.
                    Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    nbutton.setTextColor(Color.parseColor("#FF878F"));
                }
                // Returning true marks the click as handled by this listener.
                return true;
            }
        });

        // This follows the same launch, log and fallback-dialog pattern as the website entry, with
        // its own page and event name.
        Preference storyPreference = findPreference("Our_Story");
        storyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example/lifecalendar/story"));
                    startActivity(intent);
                    Answers.getInstance().logCustom(new CustomEvent("Opened Story"));
                } catch (ActivityNotFoundException e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Read about how Life Calendar came to birth on http://appmaker.example/lifecalendar/story");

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

        // This uses the same pattern again for the developer page, and its fallback text names the
        // page to visit.
        Preference developerPreference = findPreference("About_Developer");
        developerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example"));
                    startActivity(intent);
                    Answers.getInstance().logCustom(new CustomEvent("Opened About Me"));
                } catch (ActivityNotFoundException e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("I'm the sole developer of Life Calendar. You can read more about what I do at http://appmaker.example.");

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

        Preference sharePreference = findPreference("Share_Life_Calendar");
        sharePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Sharing is delegated to DataStore with the hosting activity as context, and this
                // handler logs no event here.
                DataStore.shareApp(getActivity(), false);
                return true;
            }
        });
    }

    @Override
    public void onDestroy(){
        // Only the framework's own teardown runs, because the fragment holds nothing to release.
        super.onDestroy();

    }

}
