/*
 * Exercises the account dashboard under Robolectric against a running Parse server. The account
 * rows set name, email, birth date and password, the link rows connect and disconnect Facebook and
 * Twitter sign-ins, and the general rows open the notebook or log out. Each test signs up a fresh
 * user, opens the activity, clicks list rows, fills the dialogs those clicks open, and waits for
 * the server or the UI to settle. The static helpers are shared with AccountSettingsTest. Server
 * state is read back directly, using the master key where the client cannot see it, and mails are
 * counted from the files the server writes.
 */
package com.garvarex.lifecalendar.Dashboard;

import static com.garvarex.lifecalendar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvarex.lifecalendar.Account.AccountsManager;
import com.garvarex.lifecalendar.Alarms.Reminder;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.NoteData;
import com.parse.ParseFacebookUtils;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ToastWithView.class)
public class AccountDashboardTest {
    /**
     * Captured when JUnit creates the instance, before signUp overwrites the ids, so
     * restoreStandins can put back the shared static values.
     */
    private final String[] standinIds = {StandinAccount.facebook.id, StandinAccount.twitter.id};
    private ParseUser user;
    private AccountDashboard activity;

    @Before
    public void signUp() throws Exception {
        // Fresh ids per test, so each test links Facebook and Twitter accounts that no other user
        // holds yet.
        StandinAccount.facebook.id = "fb" + System.nanoTime();
        StandinAccount.twitter.id = "tw" + System.nanoTime();
        user = TestSupport.signUp(14, 3, 1990);
    }

    @After
    public void restoreStandins() {
        StandinAccount.facebook.id = standinIds[0];
        StandinAccount.twitter.id = standinIds[1];
    }

    private void open() {
        // Built after signUp, so the screen shows this test's user.
        activity = Robolectric.buildActivity(AccountDashboard.class).setup().get();
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    static void click(ListView list, int position) {
        // The id argument repeats the position. Idling runs the row handler's posted work, such as
        // showing a dialog, before the caller looks for it.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row's title and value as the adapter shows them (positions count the header, as the click handlers do). */
    static String row(ListView list, int position) {
        // Inflates a fresh row with no recycled view, so the text reflects the adapter's current
        // data.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(android.R.id.text1)).getText() + ": " + ((TextView) view.findViewById(android.R.id.text2)).getText();
    }

    static AlertDialog dialog() {
        // Gives null when the latest dialog is closed or is not an appcompat AlertDialog (a
        // DatePickerDialog, for one), so tests can assert that no such dialog is up.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    static boolean titled(String title) {
        // Reads the title through appcompat's alertTitle view, because this is the support
        // AlertDialog.
        return dialog() != null && title.equals(((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    /** Types into the latest dialog's fields (email, then password when asked) and presses OK. */
    static void enter(String... texts) {
        List<View> fields = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), fields);
        // The field count must match, so passing one text also proves the dialog asked for the
        // email alone, with no password.
        assertEquals(texts.length, fields.size());
        for (int i = 0; i < texts.length; i++) ((EditText) fields.get(i)).setText(texts[i]);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, List<View> fields) {
        if (view instanceof EditText) fields.add(view);
        // Depth-first, parents before children, so fields come in layout order. The loop condition
        // stops at once for views that are not groups.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            collect(((android.view.ViewGroup) view).getChildAt(i), fields);
        }
    }

    static ParseUser onServer(ParseUser user) throws Exception {
        // Queries the server by object id instead of reading the cached user, so a test sees what
        // was actually saved.
        return ParseUser.getQuery().get(user.getObjectId());
    }

    /** A sign-in linked to the user as the server keeps it (only the master key sees authData), or null. */
    static JSONObject linked(ParseUser user, String service) throws Exception {
        JSONObject found = TestSupport.masterCall("GET", "users/" + user.getObjectId(), null);
        // optJSONObject gives null for a service the user never linked; a user with no authData at
        // all also gives null.
        return found.has("authData") ? found.getJSONObject("authData").optJSONObject(service) : null;
    }

    /** How many mails the Parse server's mail stand-in wrote to this address with this word in the subject. */
    static int mails(String address, String subjectWord) throws Exception {
        int count = 0;
        // listFiles returns null when the folder does not exist, which counts as zero mails below.
        File[] files = new File("stubs/parse-server/mail").listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            JSONObject mail = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            // The address matches regardless of case; the subject word must match exactly.
            if (mail.getString("to").equalsIgnoreCase(address) && mail.getString("subject").contains(subjectWord)) count++;
        }
        return count;
    }

    private NetworkInfo offline() {
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Returns the network it replaced, so a test can bring the connection back, as the log-out
        // test does.
        shadowOf(network).setActiveNetworkInfo(null);
        return online;
    }

    @Test
    public void listsShowTheUserAndSetNameSavesIt() throws Exception {
        open();
        // Row 0 is the header, so row 1 is the name and row 2 the email; in the link list, row 1
        // is Facebook and row 2 is Twitter.
        assertEquals("Email: " + user.getEmail(), row(list(R.id.account_listview), 2));
        assertEquals("Facebook: Not linked: tap to link", row(list(R.id.link_listview), 1));
        click(list(R.id.account_listview), 1);
        enter("Ann Example");
        waitFor("name saved", () -> "Ann Example".equals(onServer(user).getString("name")));
        assertEquals("Name: Ann Example", row(list(R.id.account_listview), 1));
    }

    @Test
    public void emailChangeRules() throws Exception {
        // Signing up a second time makes the later user the one the screen shows, while other's
        // email stays taken.
        ParseUser other = TestSupport.signUp(1, 1, 1980);
        user = TestSupport.signUp(14, 3, 1990);
        open();
        ListView account = list(R.id.account_listview);
        click(account, 2);
        // An empty address is rejected with a toast at once, with no wait needed.
        enter("", TestSupport.PASSWORD);
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());

        String newEmail = TestSupport.newEmail();
        click(account, 2);
        enter(newEmail, "wrong-password");
        // A wrong password gives only the generic error toast.
        waitFor("wrong password refused", () -> "Something went wrong... Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        click(account, 2);
        enter(other.getEmail(), TestSupport.PASSWORD);
        waitFor("taken email refused", () -> titled("Email Already Used"));
        // The taken address leaves the user's email as it was.
        assertEquals(user.getEmail(), onServer(user).getEmail());

        click(account, 2);
        enter(newEmail, TestSupport.PASSWORD);
        waitFor("email set", () -> titled("Email Set"));
        assertEquals(newEmail, onServer(user).getEmail());
        // The username follows the email. Because this user has a password, no reset mail is sent.
        assertEquals(newEmail, onServer(user).getUsername());
        assertEquals(0, mails(newEmail, "Password Reset"));
    }

    @Test
    public void emailChangeWithoutPasswordSendsAResetMail() throws Exception {
        // With noPassword set, the email dialog has one field (enter gets one text), and the
        // change ends with a reset mail to the new address.
        user.put("noPassword", true);
        user.save();
        open();
        String newEmail = TestSupport.newEmail();
        click(list(R.id.account_listview), 2);
        enter(newEmail);
        waitFor("reset mail", () -> mails(newEmail, "Password Reset") == 1);
        assertEquals(newEmail, onServer(user).getUsername());
        // The server copy no longer carries the noPassword flag.
        assertFalse(onServer(user).getBoolean("noPassword"));
    }

    @Test
    public void anEndedSessionWhileCheckingTheNewEmailLeadsToSignIn() throws Exception {
        user.put("noPassword", true);
        user.save();
        open();
        // The session is ended on the server after the screen opened, so the email check runs on
        // an ended session.
        TestSupport.endSession(user);
        click(list(R.id.account_listview), 2);
        enter(TestSupport.newEmail());
        waitFor("the sign-in screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(AccountsManager.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The progress dialog must be closed when the screen leaves for sign-in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void birthDatePickerSavesLocallyAndOnTheUser() throws Exception {
        open();
        click(list(R.id.account_listview), 3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 6 is July and the stored month is 7. The assertion
        // below packs the date as 1985 * 10000 + 7 * 100 + 20 = 19850720, so one comparison covers
        // year, month and day.
        picker.updateDate(1985, 6, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1985 * 10000 + 7 * 100 + 20, DataStore.getBirthYear(activity) * 10000 + DataStore.getBirthMonth(activity) * 100 + DataStore.getBirthDay(activity));
        // The current week is recomputed from the new birth date right away.
        assertEquals(DataStore.getWeekIndex(20, 7, 1985), DataStore.getCurrentWeek(activity));
        waitFor("birth date on the user", () -> onServer(user).getInt("birthYear") == 1985 && onServer(user).getInt("birthMonth") == 7);
    }

    @Test
    public void resetPasswordSendsAMailAndNeedsTheNetwork() throws Exception {
        open();
        // Row 4 sends a password reset mail; exactly one must arrive.
        click(list(R.id.account_listview), 4);
        waitFor("reset toast", () -> activity.getString(R.string.password_reset_success_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, mails(user.getEmail(), "Password Reset"));
        // With no active network, the same row refuses at once with a toast.
        offline();
        click(list(R.id.account_listview), 4);
        assertEquals("Please make sure you have an active internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifyEmailResendsTheVerification() throws Exception {
        open();
        // Counting first keeps the check independent of any verify mail sent at sign-up.
        int before = mails(user.getEmail(), "verify");
        TestSupport.clickButton(activity, R.string.verify_email);
        waitFor("verification toast", () -> activity.getString(R.string.verification_email_sent_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, mails(user.getEmail(), "verify"));
    }

    @Test
    public void verifyEmailOnAVerifiedAccountClosesItsProgress() throws Exception {
        // The master key marks the email verified on the server; fetch brings that into the cached
        // current user.
        TestSupport.masterCall("PUT", "users/" + user.getObjectId(), "{\"emailVerified\":true}");
        ParseUser.getCurrentUser().fetch();
        open();
        TestSupport.clickButton(activity, R.string.verify_email);
        // The progress dialog shown for the request is closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void subscriptionAndNotebookRowsOpenTheirScreens() {
        open();
        click(list(R.id.subscription_listview), 2);
        assertEquals(UpgradeViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(list(R.id.general_listview), 1);
        assertEquals(LifeNotebook.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOffersTheFreeTrialOnlyWhenTheServerSetsIt() throws Exception {
        open();
        ListView subscription = list(R.id.subscription_listview);
        // The changed name acts as a marker: once the current user shows it, the long press has
        // fetched. With activateTrial unset, no dialog appears.
        TestSupport.masterCall("PUT", "users/" + user.getObjectId(), "{\"name\":\"Fetched\"}");
        subscription.getOnItemLongClickListener().onItemLongClick(subscription, null, 1, 1);
        waitFor("fetch", () -> "Fetched".equals(ParseUser.getCurrentUser().getString("name")));
        assertNull(dialog());

        TestSupport.masterCall("PUT", "users/" + user.getObjectId(), "{\"activateTrial\":true}");
        // With activateTrial set on the server, the same long press offers the free month.
        subscription.getOnItemLongClickListener().onItemLongClick(subscription, null, 1, 1);
        waitFor("free month offered", () -> titled("Your Free Month"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("trial subscribed", () -> onServer(user).getBoolean("Subscribed") && !onServer(user).getBoolean("activateTrial"));
        // Accepting subscribes the user, clears activateTrial on the server and finishes the
        // screen.
        assertEquals(3, onServer(user).getInt("subscriptionType"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksAndUnlinksFacebookAndTwitter() throws Exception {
        open();
        ListView links = list(R.id.link_listview);
        // Tapping an unlinked row links it with the StandinAccount id set for this test; tapping a
        // linked row unlinks it.
        click(links, 1);
        waitFor("facebook linked", () -> linked(user, "facebook") != null);
        click(links, 2);
        waitFor("twitter linked", () -> linked(user, "twitter") != null);
        assertEquals("Twitter: Linked: tap to unlink", row(links, 2));
        assertEquals(StandinAccount.facebook.id, linked(user, "facebook").getString("id"));

        click(links, 1);
        waitFor("facebook unlinked", () -> linked(user, "facebook") == null);
        click(links, 2);
        waitFor("twitter unlinked", () -> linked(user, "twitter") == null);
        assertFalse(ParseFacebookUtils.isLinked(user) || ParseTwitterUtils.isLinked(user));
    }

    @Test
    public void aFacebookAccountLinkedToAnotherUserIsRefused() throws Exception {
        ParseUser other = TestSupport.signUp(1, 1, 1980);
        // The other user takes this test's Facebook id first, so the current user's attempt must
        // end in the refusal toast and leave no link.
        ParseFacebookUtils.linkWithReadPermissionsInBackground(other, null, null, e -> { });
        waitFor("the other user linked", () -> linked(other, "facebook") != null);
        user = TestSupport.signUp(14, 3, 1990);
        open();
        click(list(R.id.link_listview), 1);
        waitFor("208 message", () -> "This Facebook account is already linked to another user...".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(linked(user, "facebook"));
    }

    @Test
    public void theOnlyWayInCannotBeUnlinked() throws Exception {
        open();
        ListView links = list(R.id.link_listview);
        click(links, 1);
        waitFor("linked", () -> linked(user, "facebook") != null);
        // Set only on the local object, with no save; it makes a lone linked service the only way
        // in.
        user.put("noPassword", true);
        click(links, 1);
        assertTrue(titled("Can't Unlink Account"));
        dialog().dismiss();

        click(links, 2);
        waitFor("twitter linked", () -> linked(user, "twitter") != null);
        // With Twitter also linked, Facebook can be unlinked. Then Twitter is alone again, its
        // unlink is refused, and it stays linked.
        click(links, 1);
        waitFor("facebook unlinked", () -> linked(user, "facebook") == null);
        click(links, 2);
        assertTrue(titled("Can't Unlink Account"));
        assertTrue(ParseTwitterUtils.isLinked(user));
    }

    @Test
    public void logOutKeepsNotesInTheVaultWipesLocalDataAndOpensSignIn() throws Exception {
        open();
        DataStore.saveNote(activity, new NoteData("Week", "A good week", 120, null));
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // A pending Reminder alarm one minute ahead, which log-out must cancel.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
                PendingIntent.getBroadcast(activity, 1, new Intent(activity, Reminder.class), 0));
        NetworkInfo online = offline();
        // Offline, log-out is refused and the same user stays current.
        click(list(R.id.general_listview), 2);
        assertEquals("Please make sure you have an active internet connection.", ShadowToast.getTextOfLatestToast());
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());

        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online);
        click(list(R.id.general_listview), 2);
        waitFor("sign-in screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountsManager.class.getName(), next.getComponent().getClassName());
        // The new-task and clear-task flags start sign-in in a fresh task with the old one
        // cleared, so the dashboard is no longer behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertNull(ParseUser.getCurrentUser());
        assertTrue(DataStore.getNoteLocations(activity).isEmpty());
        // The note survives in the notesVault file, serialized together with the user's object id,
        // while the local note list is empty.
        try (ObjectInputStream in = new ObjectInputStream(activity.openFileInput("notesVault"))) {
            String vault = in.readObject().toString();
            assertTrue(vault.contains("A good week") && vault.contains(user.getObjectId()));
        }
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
