/*
 * Robolectric tests of the LoginForm. A correct email and password must open MainActivity as that
 * user and replace local data with the account's cloud data. Empty fields must give their toasts,
 * and a wrong password must give the "Login Failed" dialog with no user signed in and no screen
 * started.
 */
package com.garvarex.lifecalendar.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;
import com.garvarex.lifecalendar.data.NoteData;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ToastWithView.class)
public class LoginFormTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private LoginForm submit(String email, String password) {
        LoginForm form = Robolectric.buildActivity(LoginForm.class).setup().get();
        ((EditText) form.findViewById(R.id.LoginEditText)).setText(email);
        ((EditText) form.findViewById(R.id.PasswordEditText)).setText(password);
        TestSupport.clickButton(form, R.string.log_in);
        return form;
    }

    @Test
    public void logInReplacesLocalDataWithTheAccounts() throws Exception {
        // putCloudData stores the account's data and then signs out. The local "Before" note is
        // therefore saved while signed out, ready to be replaced by the login.
        ParseUser user = TestSupport.signUp(1, 2, 1980);
        AccountsManagerTest.putCloudData(user);
        DataStore.saveNote(context, new NoteData("Before", "", 3, null));

        // The shared test password is expected to be the one signUp used for this account.
        LoginForm form = submit(user.getUsername(), TestSupport.PASSWORD);
        assertEquals(MainActivity.class.getName(), AccountsManagerTest.started(form).getComponent().getClassName());
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        AccountsManagerTest.assertCloudDataArrived(context);
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        // The username is used as the email field's text.
        String email = TestSupport.signUp(1, 2, 1980).getUsername();
        TestSupport.forgetUser();
        submit("", "pw-1");
        assertEquals("Please enter a valid email to login.", ShadowToast.getTextOfLatestToast());
        submit(email, "");
        assertEquals("Please enter your password to login.", ShadowToast.getTextOfLatestToast());

        // A wrong password must be refused by the server: no next screen and no current user.
        LoginForm form = submit(email, "wrong-password");
        assertEquals("Login Failed", CreateAccountTest.dialogTitle());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertNull(ParseUser.getCurrentUser());
    }
}
