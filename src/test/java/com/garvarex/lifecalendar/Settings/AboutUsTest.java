/*
 * Checks the about screen's preferences. Each link tap should start a view intent for its address.
 * When activity checking is on and nothing resolves, the tap should instead show a dialog
 * containing that address and start nothing. The share tap should start a chooser that wraps a
 * send intent. Firing the chooser's result sender should then mark the signed-in user as shared on
 * the Parse server and write a log entry. The helpers come from SettingsTest, and open must run
 * before tap and started.
 */
package com.garvarex.lifecalendar.Settings;

import static com.garvarex.lifecalendar.Settings.SettingsTest.nothingCanOpenLinks;
import static com.garvarex.lifecalendar.Settings.SettingsTest.open;
import static com.garvarex.lifecalendar.Settings.SettingsTest.started;
import static com.garvarex.lifecalendar.Settings.SettingsTest.tap;
import static com.garvarex.lifecalendar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.preference.PreferenceFragment;

import com.garvarex.lifecalendar.TestSupport;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {
    /**
     * Each row pairs a preference key with the address its tap must open; both link tests walk the
     * same rows, so a new link needs only a new row here.
     */
    private static final String[][] LINKS = {{"Visit_Website", "http://appmaker.example/lifecalendar/"},
            {"Our_Story", "http://appmaker.example/lifecalendar/story"}, {"About_Developer", "http://appmaker.example"}};

    @Test
    public void linksOpenInTheBrowser() {
        PreferenceFragment fragment = open(AboutUsActivity.class);
        for (String[] link : LINKS) {
            tap(fragment, link[0]);
            // started removes the intent it returns, so each pass of the loop checks the intent
            // from its own tap and not one left over from an earlier tap.
            assertEquals(Uri.parse(link[1]), started(fragment).getData());
        }
    }

    @Test
    public void linksShowTheirAddressWhenNothingCanOpenThem() {
        // Must run before the taps: with activity checking on, an intent that no activity resolves
        // cannot start, which sends every link into the dialog branch.
        nothingCanOpenLinks();
        PreferenceFragment fragment = open(AboutUsActivity.class);
        for (String[] link : LINKS) {
            tap(fragment, link[0]);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(link[1]));
        }
        // The whole loop has run by now, so null shows that none of the three taps started an
        // activity.
        assertNull(started(fragment));
    }

    @Test
    public void shareGoesThroughTheChooserAndIsRecorded() throws Exception {
        // Sharing is recorded on the user, so a signed-up, logged-in user is needed; the date only
        // fills the birth fields.
        ParseUser user = TestSupport.signUp(14, 3, 1990);
        PreferenceFragment fragment = open(AboutUsActivity.class);
        tap(fragment, "Share_Life_Calendar");
        Intent chooser = started(fragment);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Check out your life in weeks!"));

        // The chooser reports the picked app through its IntentSender.
        IntentSender picked = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Sending an empty intent with code 0 plays the part of the chooser reporting a pick; the
        // test expects the save and the log to follow from this callback, not from the tap.
        picked.sendIntent(fragment.getActivity(), 0, new Intent(), null, null);
        // The flag is written in the background, so the server's copy of the user is polled
        // through waitFor for up to 20 s instead of being checked once.
        waitFor("share recorded", () -> ParseUser.getQuery().get(user.getObjectId()).getBoolean("Shared"));
        boolean logged = false;
        // Any entry under this tag that contains the text passes, since the tag may hold other
        // entries as well.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) logged |= item.msg.contains("Settings Share");
        assertTrue(logged);
    }
}
