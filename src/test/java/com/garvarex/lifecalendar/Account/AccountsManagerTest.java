/*
 * Robolectric tests of the AccountsManager sign-in screen. They check that the email buttons open
 * their forms and that offline social sign-in only shows a toast. They also check that a first
 * social sign-in makes an account with default fields and a mailing-list subscription, and that a
 * returning sign-in replaces local data with the cloud copy. Before each test, start signs out,
 * leaves a "Before" note at location 3 and starts stub mailing-list and Twitter-profile servers on
 * the ports of the app's configured URLs. It also installs fresh StandinAccount identities, which
 * stop restores. The started, putCloudData and assertCloudDataArrived helpers are reused by
 * CreateAccountTest and LoginFormTest.
 */
package com.garvarex.lifecalendar.Account;

import static com.garvarex.lifecalendar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.NoteData;
import com.garvarex.lifecalendar.servers.MailingListServer;
import com.garvarex.lifecalendar.servers.TwitterProfileServer;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.StandinAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ToastWithView.class)
public class AccountsManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The static StandinAccount fields are captured when the test object is built, so stop can put
     * them back after start overwrites them.
     */
    private final StandinAccount facebookWas = StandinAccount.facebook;
    private final StandinAccount twitterWas = StandinAccount.twitter;
    private MailingListServer list;
    private TwitterProfileServer twitter;

    @Before
    public void start() throws Exception {
        TestSupport.forgetUser();
        DataStore.setShowWalkthrough(context, true);
        // The stub listens on the port taken from the app's own mailing-list URL, so the app's
        // requests reach it without changes to the app.
        list = MailingListServer.start(new URL(context.getString(R.string.mailing_list_url)).getPort());
        twitter = TwitterProfileServer.start(new URL(context.getString(R.string.twitter_verify_credentials_url)).getPort());
        // Each test gets identities it has never used, so a first sign-in always creates a new
        // account instead of finding one left by an earlier test.
        StandinAccount.facebook = account("fb");
        StandinAccount.twitter = account("tw");
        // This local note is the marker the tests use to see whether a sign-in kept or wiped this
        // device's data.
        DataStore.saveNote(context, new NoteData("Before", "", 3, null));
    }

    @After
    public void stop() {
        list.stop();
        twitter.stop();
        StandinAccount.facebook = facebookWas;
        StandinAccount.twitter = twitterWas;
    }

    private static StandinAccount account(String prefix) {
        StandinAccount account = new StandinAccount();
        // With the prefix "fb", the id is "fb" followed by the current nanosecond count, and the
        // email is that id plus "@example.com". This keeps both unique across runs.
        account.id = prefix + System.nanoTime();
        account.email = account.id + "@example.com";
        return account;
    }

    private AccountsManager open() {
        return Robolectric.buildActivity(AccountsManager.class).setup().get();
    }

    /**
     * The next screen is started after asynchronous sign-in work, so this polls for it.
     * getNextStartedActivity removes the intent it returns, so the one-element array keeps the
     * intent the lambda took.
     */
    static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void buttonsReachTheEmailForms() {
        AccountsManager screen = open();
        TestSupport.clickButton(screen, R.string.create_account);
        // No waiting is needed here because the email buttons start their form at once. Each read
        // takes one intent off the queue, so the second check sees only the login form's.
        assertEquals(CreateAccount.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        TestSupport.clickButton(screen, R.string.login_with_email);
        assertEquals(LoginForm.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineEachSignInShowsTheNoNetworkToast() {
        // A null active network is how these tests put the device offline.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AccountsManager screen = open();
        for (int button : new int[]{R.string.login_with_facebook, R.string.login_with_twitter}) {
            // Clearing the toast before each click keeps the previous button's toast from passing
            // this button's check.
            ShadowToast.reset();
            TestSupport.clickButton(screen, button);
            assertEquals(context.getString(R.string.no_network_message), ShadowToast.getTextOfLatestToast());
        }
        // When offline, no user may be signed in and the local "Before" note must survive.
        assertNull(ParseUser.getCurrentUser());
        assertEquals("Before", DataStore.getNote(context, 3).name);
    }

    /** Signs in with the button as a new account; the account as the server keeps it, once its defaults are saved. */
    private JSONObject newAccount(int button, StandinAccount account) throws Exception {
        // A new account is reached through the screen's button, unlike the returning-account
        // helper, which signs in directly first.
        AccountsManager screen = open();
        TestSupport.clickButton(screen, button);
        assertEquals(MainActivity.class.getName(), started(screen).getComponent().getClassName());
        String id = ParseUser.getCurrentUser().getObjectId();
        // The new user's object id must be recorded as lastUser, and all local notes, including
        // "Before", must be gone.
        assertEquals(id, context.getSharedPreferences("settings", 0).getString("lastUser", null));
        assertTrue(DataStore.getNoteLocations(context).isEmpty());

        // The subscription is sent asynchronously, so the test polls the stub list until the entry
        // appears.
        waitFor("the list entry", () -> list.member(account.email) != null);
        assertEquals(account.firstName, list.member(account.email).name);
        assertTrue(list.member(account.email).subscribed);

        JSONObject[] saved = new JSONObject[1];
        // The user is fetched from the server again on each poll. The noPassword field shows that
        // the defaults save has reached the server.
        waitFor("the saved account", () -> (saved[0] = TestSupport.masterCall("GET", "users/" + id, null)).has("noPassword"));
        assertTrue(saved[0].getBoolean("noPassword") && saved[0].getBoolean("intro"));
        assertFalse(saved[0].getBoolean("Upgraded") || saved[0].getBoolean("Subscribed"));
        // introCounter and birthYear are checked together: their sum must be 0.
        assertEquals(0, saved[0].getInt("introCounter") + saved[0].getInt("birthYear"));
        return saved[0];
    }

    @Test
    public void facebookSignInMakesANewAccount() throws Exception {
        newAccount(R.string.login_with_facebook, StandinAccount.facebook);
        // The profile lands on the account here; the user's next save (the intro's) takes it to the server.
        ParseUser user = ParseUser.getCurrentUser();
        // These values are read from the local user, because per the note above the server copy
        // only gets them on the user's next save.
        assertEquals(StandinAccount.facebook.name, user.getString("name"));
        assertEquals(StandinAccount.facebook.firstName, user.getString("firstName"));
        assertEquals(StandinAccount.facebook.email, user.getString("contactInfo"));
    }

    @Test
    public void twitterSignInMakesANewAccountFromItsProfile() throws Exception {
        String id = newAccount(R.string.login_with_twitter, StandinAccount.twitter).getString("objectId");
        // For Twitter, the profile does reach the server copy, so the test waits until the saved
        // user has contactInfo.
        waitFor("the profile on the account", () -> TestSupport.masterCall("GET", "users/" + id, null).has("contactInfo"));
        JSONObject saved = TestSupport.masterCall("GET", "users/" + id, null);
        assertEquals(StandinAccount.twitter.name, saved.getString("name"));
        assertEquals(StandinAccount.twitter.firstName, saved.getString("firstName"));
        assertEquals(StandinAccount.twitter.email, saved.getString("contactInfo"));
    }

    /** Puts colours, a birthday, the intro's end and the upgrade on the account, and a note in the cloud. */
    static void putCloudData(ParseUser user) throws Exception {
        // 90 yearly entries, all 0, except index 4, which gets colour 3.
        List<Integer> years = new ArrayList<>(Collections.nCopies(90, 0));
        years.set(4, 3);
        // The weeks are one flat list of 90 × 53 entries. Year 4, week 10 is index 4 × 53 + 10 =
        // 222, and assertCloudDataArrived reads it back as weekColors[4][10] == 5.
        List<Integer> weeks = new ArrayList<>(Collections.nCopies(90 * 53, 0));
        weeks.set(4 * 53 + 10, 5);
        user.put("yearColorsArray", years);
        user.put("weekColorsArray", weeks);
        user.put("birthDay", 14);
        // The month is 1-based. assertCloudDataArrived expects 3 to show up as Calendar.MARCH on
        // the birthday alarm.
        user.put("birthMonth", 3);
        user.put("birthYear", 1990);
        user.put("intro", false);
        user.put("introCounter", 12);
        user.put("Upgraded", true);
        user.save();
        ParseObject note = new ParseObject("Note");
        note.put("user", user);
        // The note uses the same flat index, 222, as its location.
        note.put("location", 4 * 53 + 10);
        note.put("name", "Trip");
        note.put("content", "Went north");
        note.put("noteItems", new ArrayList<String>());
        note.save();
        // Signing out afterwards leaves the data only in the cloud, so the sign-in under test is
        // the only way it can reach the device.
        TestSupport.forgetUser();
    }

    /** What putCloudData stored has replaced this device's colours, notes ("Before" at 3), birthday and intro state. */
    static void assertCloudDataArrived(Context context) {
        // This polls until the cloud note and both colour entries are local. An empty note list
        // short-circuits to null, so getNote is only asked once notes exist.
        waitFor("the cloud note and colours", () -> "Trip".equals(DataStore.loadNotes(context).isEmpty() ? null
                : DataStore.getNote(context, 4 * 53 + 10).name) && DataStore.loadYearColors(context)[4] == 3
                && DataStore.loadWeekColors(context)[4][10] == 5);
        // The local "Before" note at location 3 must have been replaced, not merged.
        assertNotEquals("Before", DataStore.getNote(context, 3).name);
        assertEquals(14, DataStore.getBirthDay(context));
        assertEquals(3, DataStore.getBirthMonth(context));
        assertEquals(1990, DataStore.getBirthYear(context));
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        assertFalse(settings.getBoolean("intro", true));
        assertEquals(12, settings.getInt("introCounter", 0));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), settings.getString("lastUser", null));

        Calendar birthday = null;
        // The birthday alarm is found by its request code, 2. If none is scheduled, birthday stays
        // null and the next line throws.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == 2) {
                birthday = Calendar.getInstance();
                birthday.setTimeInMillis(alarm.triggerAtTime);
            }
        }
        assertEquals(14, birthday.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, birthday.get(Calendar.MONTH));
        // The birthday alarm must fire at 10 o'clock on 14 March.
        assertEquals(10, birthday.get(Calendar.HOUR_OF_DAY));
    }

    /** An account made by the button's sign-in earlier, with its data in the cloud, signs in again. */
    private void returningAccountGetsItsCloudData(int button) throws Exception {
        // The callback does nothing; the test waits on the current user instead.
        LogInCallback done = new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
            }
        };
        if (button == R.string.login_with_facebook) {
            // The first sign-in goes straight through the Parse utilities rather than the screen.
            // That makes the account before the screen is tested.
            ParseFacebookUtils.logInWithReadPermissionsInBackground(null, null, done);
        } else {
            ParseTwitterUtils.logIn(context, done);
        }
        waitFor("the first sign-in", () -> ParseUser.getCurrentUser() != null);
        String id = ParseUser.getCurrentUser().getObjectId();
        // putCloudData also signs out, so the screen's sign-in starts with no user.
        putCloudData(ParseUser.getCurrentUser());

        // A picture of an earlier account's note is still on this device.
        DataStore.saveNoteItem(context, "earlier", new ByteArrayInputStream(new byte[] {1}), ".jpg");
        AccountsManager screen = open();
        TestSupport.clickButton(screen, button);
        assertEquals(MainActivity.class.getName(), started(screen).getComponent().getClassName());
        // The same object id shows that the earlier account was reused, not that a new one was
        // made.
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
        assertCloudDataArrived(context);
        assertFalse(DataStore.noteItemExists(context, "earlier", ".jpg"));
    }

    @Test
    public void returningFacebookAccountGetsItsCloudData() throws Exception {
        returningAccountGetsItsCloudData(R.string.login_with_facebook);
    }

    @Test
    public void returningTwitterAccountGetsItsCloudData() throws Exception {
        returningAccountGetsItsCloudData(R.string.login_with_twitter);
    }
}
