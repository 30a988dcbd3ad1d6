/*
 * Robolectric tests of the CreateAccount form. A valid email sign-up must create a server user
 * with default fields, wipe local notes, record lastUser, subscribe the address to the stub
 * mailing list and route MainActivity to the intro. The tests also cover the toast for each
 * missing field, the dialog for mismatched passwords, and the "Account Exists" dialog for an
 * address already in use, which leaves local data and the list untouched. Each test starts signed
 * out, with the mailing-list stub on the app's configured port.
 */
package com.garvarex.lifecalendar.Account;

import static com.garvarex.lifecalendar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garvarex.lifecalendar.Intro.IntroActivity;
import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.NoteData;
import com.garvarex.lifecalendar.servers.MailingListServer;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ToastWithView.class)
public class CreateAccountTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MailingListServer list;

    @Before
    public void start() throws Exception {
        TestSupport.forgetUser();
        list = MailingListServer.start(new URL(context.getString(R.string.mailing_list_url)).getPort());
    }

    @After
    public void stop() {
        list.stop();
    }

    private CreateAccount submit(String email, String password, String confirmation) {
        // Each call builds a fresh form, so one test can submit several times without state
        // carrying over.
        CreateAccount form = Robolectric.buildActivity(CreateAccount.class).setup().get();
        ((EditText) form.findViewById(R.id.username)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        ((EditText) form.findViewById(R.id.confirm_password)).setText(confirmation);
        TestSupport.clickButton(form, R.string.create_account);
        return form;
    }

    /** The title of the screen's alert (waiting past the progress dialog, which is a platform AlertDialog). */
    static String dialogTitle() {
        // The progress dialog is a platform AlertDialog, so the test waits until the latest dialog
        // is the support-library kind. alertTitle is looked up in that dialog's layout.
        waitFor("the alert", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void goodFormSignsUpWipesLocalDataAndSubscribes() throws Exception {
        // This local note must be wiped by a successful sign-up.
        DataStore.saveNote(context, new NoteData("Before", "", 3, null));
        String email = TestSupport.newEmail();

        CreateAccount form = submit(email, "pw-1", "pw-1");
        Intent main = AccountsManagerTest.started(form);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        String id = ParseUser.getCurrentUser().getObjectId();
        JSONObject saved = TestSupport.masterCall("GET", "users/" + id, null);
        assertEquals(email, saved.getString("email"));
        // An email sign-up must not carry the noPassword field that social sign-ins get.
        assertFalse(saved.getBoolean("Upgraded") || saved.getBoolean("Subscribed") || saved.has("noPassword"));
        // All four fields sum to 0, so none of them has been set yet.
        assertEquals(0, saved.getInt("birthDay") + saved.getInt("birthMonth") + saved.getInt("birthYear") + saved.getInt("introCounter"));
        assertTrue(saved.getBoolean("intro"));
        assertEquals(id, context.getSharedPreferences("settings", 0).getString("lastUser", null));
        assertTrue(DataStore.getNoteLocations(context).isEmpty());

        waitFor("the list entry", () -> list.member(email) != null);
        // An email sign-up has no first name, so the list entry's name is empty.
        assertEquals("", list.member(email).name);
        assertTrue(list.member(email).subscribed);

        // MainActivity is launched from the intent the form started, so it sees the fresh account
        // with intro set. It must go on to IntroActivity.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(IntroActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachMissingFieldAndAMismatchGiveTheirMessage() {
        // The three empty-field cases are refused with a toast. The mismatch case, last, is
        // refused with a dialog.
        submit("", "pw-1", "pw-1");
        assertEquals("Please enter a valid email.", ShadowToast.getTextOfLatestToast());
        submit("a@example.com", "", "pw-1");
        assertEquals("Please enter a valid password.", ShadowToast.getTextOfLatestToast());
        submit("a@example.com", "pw-1", "");
        assertEquals("Please confirm your password.", ShadowToast.getTextOfLatestToast());
        submit("a@example.com", "pw-1", "pw-2");
        assertEquals("Passwords Don't Match", dialogTitle());
        // None of the refused submissions signs anyone in.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void usedAddressGivesAccountExistsAndKeepsLocalData() throws Exception {
        // This registers the address first, then signs out, so the form's sign-up meets an
        // existing account.
        String email = TestSupport.signUp(1, 2, 1990).getEmail();
        TestSupport.forgetUser();
        DataStore.saveNote(context, new NoteData("Before", "", 3, null));
        CreateAccount form = submit(email, "pw-1", "pw-1");
        assertEquals("Account Exists", dialogTitle());
        assertNull(shadowOf(form).getNextStartedActivity());
        // A refused sign-up must neither subscribe the address nor touch the local note.
        assertNull(list.member(email));
        assertEquals("Before", DataStore.getNote(context, 3).name);
    }
}
