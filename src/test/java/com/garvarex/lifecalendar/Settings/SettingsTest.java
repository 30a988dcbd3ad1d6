/*
 * Checks the main settings screen and supplies the helpers AboutUsTest imports. Each test opens a
 * fresh screen, taps preferences by key as a user would, and checks stored DataStore values,
 * summaries, dialogs and started intents. Reopening the screen checks that a choice persists. The
 * resolution helpers change which intents can start, so they must run before the taps they affect.
 * Their registrations last for the one test, because Robolectric gives each test a new
 * application.
 */
package com.garvarex.lifecalendar.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Takes any activity class, so both settings screens share it; idling after setup lets the
     * fragment transaction commit, otherwise findFragmentById returns null.
     */
    static PreferenceFragment open(Class<? extends Activity> activity) {
        Activity started = Robolectric.buildActivity(activity).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) started.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference with this key in the fragment's list, as a user would. */
    static Preference tap(PreferenceFragment fragment, String key) {
        // findPreference returns null for an unknown key; then no row matches, nothing is clicked
        // and null comes back, so a mistyped key shows up later as a null or a missing intent.
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The comparison is by identity because the adapter holds the Preference objects; the
        // click goes through the fragment's own handling just as a touch would.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) list.performItemClick(null, i, 0);
        }
        // Idling lets posted work such as dialogs and summary updates run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    static Intent started(PreferenceFragment fragment) {
        // getNextStartedActivity removes the intent it returns, so two calls see two different
        // starts and null means none are left.
        return shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    /** Makes an app (a browser, a store) able to open this intent; with checkActivities on, nothing else opens. */
    static void installAppFor(Intent intent) {
        // Robolectric's package manager resolves an intent only to activities registered for it;
        // this entry makes the given intent resolvable, and for an http intent the package name
        // becomes app.for.http.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "app.for." + intent.getScheme();
        info.activityInfo.name = "Opener";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static void nothingCanOpenLinks() {
        // With this on, starting an intent that no registered activity resolves throws
        // ActivityNotFoundException, as on a device; intents registered through installAppFor
        // still resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void pointerSwitchIsStoredWithItsSummary() {
        PreferenceFragment fragment = open(SettingsActivity.class);
        // The tap flips whatever the stored default was, so the test reads the resulting state
        // instead of assuming on or off.
        SwitchPreference pointer = (SwitchPreference) tap(fragment, "Pointer_Switch");
        boolean shown = pointer.isChecked();
        assertEquals(shown, DataStore.isPointerShown(fragment.getActivity()));
        // The summary must follow the new state: the displayed message when shown, the other
        // message when hidden.
        assertEquals(fragment.getString(shown ? R.string.pointer_is_displayed_message : R.string.pointer_wont_be_displayed), pointer.getSummary());

        tap(fragment, "Pointer_Switch");
        assertEquals(!shown, DataStore.isPointerShown(fragment.getActivity()));
        // The second tap flips the value back, and a freshly opened screen shows the same value,
        // so it was stored and not only held by the switch.
        assertEquals(!shown, ((SwitchPreference) open(SettingsActivity.class).findPreference("Pointer_Switch")).isChecked());
    }

    @Test
    public void orientationIsStoredAndAppliedAtOnce() {
        PreferenceFragment fragment = open(SettingsActivity.class);
        Preference orientation = tap(fragment, "Orientation_Dialog");
        // Item index 2 is expected to be landscape; the stored value is the index itself, 2, and
        // both the summary and the requested orientation follow from it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, DataStore.getOrientation(fragment.getActivity()));
        assertEquals("Landscape", orientation.getSummary());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, fragment.getActivity().getRequestedOrientation());
        // Picking an item should close the dialog without a separate button press.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        PreferenceFragment fragment = open(SettingsActivity.class);
        tap(fragment, "About_Life_Calendar");
        // An explicit intent is checked by class name, since this preference opens a screen of the
        // app and not a link.
        assertEquals(AboutUsActivity.class.getName(), started(fragment).getComponent().getClassName());
    }

    @Test
    public void contactAndFaqOpenTheirAppsOrShowTheAddress() {
        PreferenceFragment fragment = open(SettingsActivity.class);
        tap(fragment, "Contact_Us");
        Intent mail = started(fragment);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Only the first recipient is checked; the array may hold more.
        assertEquals("support@appmaker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(fragment, "FAQ");
        assertEquals(Uri.parse("http://appmaker.example/lifecalendar/faq"), started(fragment).getData());

        // From here on, intents with no registered activity do not resolve, so the same two taps
        // fall back to dialogs; the contact fallback is expected to show the site address, not a
        // mail address.
        nothingCanOpenLinks();
        tap(fragment, "Contact_Us");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("http://appmaker.example/lifecalendar/"));
        tap(fragment, "FAQ");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("http://appmaker.example/lifecalendar/faq"));
        // The two earlier started calls emptied the queue, so null here means neither fallback tap
        // started an activity.
        assertNull(started(fragment));
    }

    @Test
    public void rateOpensTheStoreThenThanks() {
        PreferenceFragment fragment = open(SettingsActivity.class);
        tap(fragment, "Rate_Life_Calendar");
        // The rate tap first asks for confirmation; only the positive button leads on to the
        // store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=com.garvarex.lifecalendar"), started(fragment).getData());
        // In the browser fallback below the flag stays false, so it records a start of the store
        // intent only.
        assertTrue(DataStore.getRateApplication(fragment.getActivity()));

        // A new screen reads the stored flag and shows the rate preference disabled, with a
        // thank-you title.
        Preference rate = open(SettingsActivity.class).findPreference("Rate_Life_Calendar");
        assertFalse(rate.isEnabled());
        assertEquals("Thank you for rating!", rate.getTitle());
    }

    @Test
    public void rateFallsBackToTheBrowserWithoutAStore() {
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.garvarex.lifecalendar"));
        // Only the web page intent gets a handler; with activity checking on, the store intent
        // then fails to resolve, and the app is expected to open this page instead.
        installAppFor(page);
        nothingCanOpenLinks();
        PreferenceFragment fragment = open(SettingsActivity.class);
        tap(fragment, "Rate_Life_Calendar");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intents are compared by data because the app builds its own intent; the address is
        // what must match.
        assertEquals(page.getData(), started(fragment).getData());
        assertFalse(DataStore.getRateApplication(fragment.getActivity()));
    }
}
