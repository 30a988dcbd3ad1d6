/*
 * Holds the steps the tests share. signUp logs out, clears cached data and creates a new account
 * through the Parse SDK. masterCall talks to the same server's REST API directly, and endSession
 * chains two such calls to find a user's session and delete it. waitFor and clickButton run the
 * main looper so that posted work and callbacks happen before a test checks. The toast shadow and
 * titleInFull let tests inspect laid-out text.
 */
package com.garvarex.lifecalendar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvarex.lifecalendar.data.DataStore;
import com.parse.ParseUser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the tests: a fresh account on the local Parse server, and waiting on background work.
 * (Parse and DataStore are reset after each test by TestLifeCalendar.) */
public final class TestSupport {
    /**
     * Every account signUp creates gets this password, so tests can sign back in with it.
     */
    public static final String PASSWORD = "secret-1";

    private TestSupport() {
    }

    /**
     * Robolectric's toasts have no view, but the app (target SDK 28) centres each toast's text through
     * toast.getView(): this gives makeText the default toast's layout (a group holding the message's TextView).
     * Use with @Config(shadows = TestSupport.ToastWithView.class).
     */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Starting from the base shadow's toast keeps what it records about the toast; only a
            // view is added.
            Toast toast = ShadowToast.makeText(context, text, duration);
            LinearLayout layout = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setText(text);
            layout.addView(message);
            // The view is a LinearLayout holding one TextView, so code that reads the view's first
            // child gets the message.
            toast.setView(layout);
            return toast;
        }

        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            // The resource is resolved and passed to the text overload, so both overloads build
            // the same view.
            return makeText(context, context.getText(resId), duration);
        }
    }

    /** Whether the action bar shows its title unshortened (measured under native graphics, e.g. at 360dp). */
    public static boolean titleInFull(android.support.v7.app.AppCompatActivity activity) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // findViewsWithText matches case-insensitively on contained text, so the first view found
        // is taken as the title.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getSupportActionBar().getTitle(),
                android.view.View.FIND_VIEWS_WITH_TEXT);
        return ((TextView) found.get(0)).getLayout().getEllipsisCount(0) == 0;
    }

    /** Runs the main looper until the condition holds (background threads and Parse callbacks), or fails after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is 20 000 ms of wall-clock time; each pass idles, checks, then sleeps 50
        // ms, so the condition is tried up to about 400 times.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // Boolean.TRUE.equals treats a null result as false instead of throwing.
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // An exception from the condition, or an interrupt during the sleep, ends the wait at
            // once as a failure that carries the description.
            throw new AssertionError(what, e);
        }
        // Reached only when the deadline passes without the condition ever holding.
        fail("Timed out waiting for " + what);
    }

    /** A unique e-mail address (also the username, as the app uses it). */
    public static String newEmail() {
        // nanoTime makes each address different within the run; it is not a date.
        return "user" + System.nanoTime() + "@example.com";
    }

    /** Signs up a new user with the fields a new account gets, past the intro, born on the given date. */
    public static ParseUser signUp(int day, int month, int year) throws Exception {
        // Logging out first means signUp starts with no user; Parse's signUp then leaves the new
        // user as the current user.
        forgetUser();
        String email = newEmail();
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        user.put("intro", false);
        user.put("birthDay", day);
        user.put("birthMonth", month);
        user.put("birthYear", year);
        // signUp blocks until the server answers and throws ParseException on failure, for example
        // when the username is taken.
        user.signUp();
        return user;
    }

    /** A call to the Parse server's REST API with its master key (what only the server's owner may do); the answer's JSON. */
    public static JSONObject masterCall(String method, String path, String json) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The address and application id come from the same string resources the app reads, so
        // this reaches the server the app is configured for.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.parse_server_url) + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_app_id));
        c.setRequestProperty("X-Parse-Master-Key", "lifecalendar-master");
        // A null body sends no content, which the GET and DELETE calls here use.
        if (json != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes("UTF-8"));
        }
        // For status codes 400 and above getInputStream would throw, so the error stream is read
        // instead and the server's JSON error is returned.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            // The \A delimiter makes the scanner return the whole stream as one token; an empty
            // body makes next throw.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** The server ends the user's session (as when it expires or is revoked). */
    public static void endSession(ParseUser user) throws Exception {
        // The where clause is a JSON query on the session token, URL-encoded to fit in the query
        // string.
        String where = java.net.URLEncoder.encode("{\"sessionToken\":\"" + user.getSessionToken() + "\"}", "UTF-8");
        // The first matching session's objectId is deleted; if no session matches,
        // getJSONObject(0) throws.
        masterCall("DELETE", "sessions/" + masterCall("GET", "sessions?where=" + where, null)
                .getJSONArray("results").getJSONObject(0).getString("objectId"), null);
    }

    /** Clicks the activity's button showing this string (for buttons the layout gives no id), then runs the main looper. */
    public static void clickButton(android.app.Activity activity, int textId) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId),
                android.view.View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also matches substrings and non-buttons, so only a Button whose whole
        // text equals the string is clicked.
        for (android.view.View view : found) {
            if (view instanceof android.widget.Button
                    && ((android.widget.Button) view).getText().toString().equals(activity.getString(textId))) {
                view.performClick();
                // Idling runs what the click posted before the caller checks.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no button has exactly this text.
        fail("No button " + activity.getString(textId));
    }

    /** Logs out and clears what DataStore keeps in memory, so each test starts as a fresh install. */
    public static void forgetUser() {
        // Unlike the reset after each test, this clears only the current user and the in-memory
        // data, so it can run in the middle of a test.
        ParseUser.logOut();
        DataStore.notes = null;
        DataStore.weekColors = null;
        DataStore.yearColors = null;
    }
}
