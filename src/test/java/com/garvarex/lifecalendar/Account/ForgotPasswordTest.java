package com.garvarex.lifecalendar.Account;

import static com.garvarex.lifecalendar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ToastWithView.class)
public class ForgotPasswordTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ForgotPassword submit(String email) {
        // Each call builds a new screen, so the second submit in a test does not reuse the first
        // one's state.
        ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        ((EditText) screen.findViewById(R.id.LoginEditText)).setText(email);
        TestSupport.clickButton(screen, R.string.reset_password);
        return screen;
    }

    /** The password reset mail the Parse server's mail stand-in wrote to this address, or null. */
    static JSONObject resetMailTo(String email) throws Exception {
        // The path is relative to the working directory. listFiles returns null when the directory
        // does not exist, hence the empty-array fallback below.
        File[] files = new File("stubs/parse-server/mail").listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            JSONObject mail = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // optString gives an empty string for a missing key, so a file without "to" or
            // "subject" just fails to match. The first matching file wins.
            if (email.equals(mail.optString("to")) && mail.optString("subject").startsWith("Password Reset")) return mail;
        }
        return null;
    }

    @Test
    public void knownEmailGetsTheResetMailAndTheScreenCloses() throws Exception {
        String email = TestSupport.signUp(1, 2, 1990).getEmail();
        TestSupport.forgetUser();
        ForgotPassword screen = submit(email);
        // The screen closes only after the server answers, so the test polls for isFinishing.
        waitFor("the screen to close", screen::isFinishing);
        assertEquals(context.getString(R.string.password_reset_success_message), ShadowToast.getTextOfLatestToast());
        waitFor("the reset mail", () -> resetMailTo(email) != null);
        assertEquals("Password Reset for Life Calendar", resetMailTo(email).getString("subject"));
        // The link must point at the local Parse server, showing that the mail came from the test
        // setup.
        assertTrue(resetMailTo(email).getString("text").contains("http://localhost:1337/parse/"));
    }

    @Test
    public void emptyOrUnknownEmailKeepsTheScreen() {
        // An empty address is refused by the screen itself, so its toast is there without waiting.
        ForgotPassword screen = submit("");
        assertEquals("Please enter the email associated with your account.", ShadowToast.getTextOfLatestToast());

        // A freshly made address has no account. The error toast comes back from the server, so
        // the test polls for it.
        screen = submit(TestSupport.newEmail());
        waitFor("the error", () -> context.getString(R.string.forgot_password_no_email_error_message)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
    }
}
