/*
 * Drives the sign-in screen: the email options open CreateAccount and LoginForm, while Facebook
 * and Twitter logins run here through Parse. Each provider login first clears local alarms, notes
 * and colors. Its callback then logs a cancel, writes defaults for a new user, or copies a
 * returning user's colors, birth date and notes from the cloud into DataStore. Both success paths
 * store the objectId as "lastUser", tag Crashlytics and restart into MainActivity as a new task.
 * Profile details arrive separately, from a Graph request or a background TwitterProfileLoader,
 * and either can add a new user to the mailing list.
 */
package com.garvarex.lifecalendar.Account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.garvarex.lifecalendar.Alarms.AlarmScheduler;
import com.garvarex.lifecalendar.HelperClasses.AppUtils;
import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.Walkthrough.WalkthroughActivity;
import com.garvarex.lifecalendar.data.DataStore;
import com.parse.LogInCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AccountsManager extends AppCompatActivity {

    /**
     * The toast currently showing, kept so that a repeated tap cancels it before a new one is
     * shown instead of queueing behind it.
     */
    Toast lastToast;
    /**
     * Set in onCreate: true when the "settings" preferences hold no "intro" key yet.
     */
    boolean newInstall;
    /**
     * Working buffer for a returning user's 90 year colors, filled from the cloud list and then
     * passed to DataStore.saveYearColors.
     */
    int[] yearColors = new int[90];
    /**
     * Working grid of 90 rows by 53 columns for week colors, 4770 cells in all, filled from the
     * flat cloud list and passed to DataStore.saveWeekColors.
     */
    int[][] weekColors = new int[90][53];
    /**
     * objectId of the last signed-in user read from preferences, or the literal string "null" when
     * none has been stored.
     */
    String lastUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts_manager);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        String boldText = AccountsManager.this.getString(R.string.bold_Life_Calendar_bold);

        TextView title = (TextView) findViewById(R.id.title_textview);
        // The resource string carries HTML markup, so Html.fromHtml turns it into styled text
        // rather than showing the tags.
        title.setText(Html.fromHtml(boldText));

        // START THE WALKTHROUGH!
        if (!DataStore.getShowWalkthrough(this)) {
            // The walkthrough opens on top when getShowWalkthrough returns false; this activity is
            // not finished, so it stays beneath it in the back stack.
            startActivity(new Intent(this, WalkthroughActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }

        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // The sign-up and sign-in success paths here and in CreateAccount all write "intro", so a
        // missing key is taken to mean a new install.
        if (settings.contains("intro")) {
            newInstall = false;
        } else {
            newInstall = true;
        }

        lastUserId = settings.getString("lastUser", "null");
        Log.i("AccountManager", "newInstall is " + newInstall);
    }

    /**
     * Click handler with the View parameter that layout onClick bindings need; opens the email
     * sign-up form with a fade transition.
     */
    public void CreateAccountMethod(View v) {
        startActivity(new Intent(this, CreateAccount.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    /**
     * Click handler that opens the email login form with the same fade transition.
     */
    public void LoginFormMethod(View v) {
        startActivity(new Intent(this, LoginForm.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Facebook sign-in. Offline, it only shows a toast. Otherwise it wipes the previous account's
     * local data and starts the Parse Facebook login, whose callback splits into cancel, new user
     * and returning user.
     */
    public void LoginWithFacebook(View v) {

        if (!AppUtils.isNetworkAvailable(this)) {
            // Let the user know there's no internet connection
            if (lastToast != null) lastToast.cancel();
            lastToast = Toast.makeText(this, R.string.no_network_message, Toast.LENGTH_LONG);
            // The toast's view is a ViewGroup whose first child is its message TextView; centering
            // that keeps a wrapped message centered.
            ViewGroup group = (ViewGroup) lastToast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);
            messageTextView.setGravity(Gravity.CENTER);

            lastToast.show();
        } else {

            // Alarms, notes, birthday notes, colors and note items all belong to whoever used the
            // device before, so they are cleared before another account's data is loaded.
            AlarmScheduler.cancelReminder(this);
            AlarmScheduler.cancelNotifications(this);
            DataStore.deleteNotes(this);
            DataStore.deleteBirthdayNotes(this);
            DataStore.deleteColors(this);
            DataStore.clearNoteItems(this);

            // Double-brace initialisation creates an anonymous ArrayList subclass holding the two
            // read permissions requested from Facebook.
            List<String> permissions = new ArrayList<String>() {{
                add("public_profile");
                add("email");
            }};
            // Runs in the background; done is only reached after the Facebook activity result is
            // handed back through onActivityResult below.
            ParseFacebookUtils.logInWithReadPermissionsInBackground(
                    AccountsManager.this,
                    permissions,
                    new LogInCallback() {

                        @Override
                        public void done(ParseUser user, ParseException err) {

                            // A null user is treated as a cancelled login. It is only logged, and
                            // the screen stays as it is.
                            if (user == null) {
                                Log.d("AccountsManager", "Uh oh. The user cancelled the Facebook login.");
                            } else if (user.isNew()) {

                                Log.d("AccountsManager", "User signed up and logged in through Facebook.");

                                Answers.getInstance().logSignUp(
                                        new SignUpEvent().putMethod("Facebook")
                                                .putSuccess(true)
                                );

                                // The profile request is started first but completes
                                // asynchronously. Its callback puts the name fields onto the
                                // current user and, because newUser is true, subscribes the email.
                                requestFacebookProfile(true);
                                // Defaults for a fresh account: not upgraded, not subscribed, all
                                // three birth date fields 0, and the intro flag on with its
                                // counter at 0.
                                user.put("Upgraded", false);
                                user.put("Subscribed", false);
                                user.put("birthDay", 0);
                                user.put("birthMonth", 0);
                                user.put("birthYear", 0);
                                user.put("intro", true);
                                user.put("introCounter", 0);
                                // Marks the account as having no password of its own; the email
                                // sign-up in CreateAccount does not set this field.
                                user.put("noPassword", true);

                                // A ParseACL built with no arguments, stored on the user before
                                // the save is queued.
                                ParseACL permissions = new ParseACL();
                                user.put("ACL", permissions);
                                // saveEventually queues the save and retries it when the device is
                                // offline, so the switch to MainActivity does not wait for the
                                // server.
                                user.saveEventually();

                                // Local preferences mirror the new account's intro defaults.
                                // commit writes synchronously, so the values are on disk before
                                // MainActivity starts.
                                SharedPreferences settings = AccountsManager.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("intro", true);
                                editor.putInt("introCounter", 0);
                                editor.putString("lastUser", user.getObjectId());
                                editor.commit();

                                // Crash reports from here on are tagged with the Parse objectId of
                                // the now-current user.
                                com.crashlytics.android.Crashlytics.setUserIdentifier(ParseUser.getCurrentUser().getObjectId());

                                Intent intent = new Intent(AccountsManager.this, MainActivity.class);
                                // NEW_TASK together with CLEAR_TASK drops this screen and
                                // everything beneath it, so Back from MainActivity does not return
                                // to the login screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                AccountsManager.this.startActivity(intent);
                                AccountsManager.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                            } else {
                                Log.d("AccountsManager", "The user has been logged in using Facebook.");

                                // With false, the profile fields are still put onto the user, but
                                // no mailing-list subscription is made.
                                requestFacebookProfile(false);

                                // A null list means the account has no saved year colors; it is
                                // replaced by 90 zeros so the copy below can run unchanged.
                                List<Integer> yearColorsParse = user.getList("yearColorsArray");

                                if (yearColorsParse == null) {
                                    yearColorsParse = new ArrayList<>(90);

                                    while (yearColorsParse.size() < 90) {
                                        yearColorsParse.add(0);
                                    }
                                }

                                // Copies the list position by position, which requires the list to
                                // hold at least 90 entries.
                                for (int counter = 0; counter < 90; counter++) {
                                    yearColors[counter] = yearColorsParse.get(counter);
                                }

                                DataStore.saveYearColors(AccountsManager.this, yearColors);

                                // Week colors are stored flat in the cloud, 53 per row. A missing
                                // list becomes 53 × 90 = 4770 zeros.
                                List<Integer> weekColorsParse = user.getList("weekColorsArray");

                                if (weekColorsParse == null) {
                                    weekColorsParse = new ArrayList<>(90 * 53);

                                    while (weekColorsParse.size() < 53 * 90) {
                                        weekColorsParse.add(0);
                                    }
                                }

                                // counter walks the flat list so that entry row*53+column lands in
                                // weekColors[row][column]; for example, row 2, column 5 reads
                                // index 2*53+5 = 111.
                                int counter = 0;
                                for (int row = 0; row < 90; row++) {
                                    for (int column = 0; column < 53; column++) {
                                        weekColors[row][column] = weekColorsParse.get(counter);
                                        counter++;
                                    }
                                }
                                DataStore.saveWeekColors(AccountsManager.this, weekColors);

                                // The birth date is restored from the account, so a user who never
                                // entered one gets the 0/0/0 written at sign-up.
                                DataStore.saveBirthDate(AccountsManager.this, user.getInt("birthDay"), user.getInt("birthMonth"), user.getInt("birthYear"));

                                DataStore.syncFromCloud(AccountsManager.this, 1);
                                DataStore.syncBirthdayNotesFromCloud(AccountsManager.this, 1);

                                // Only an account flagged Upgraded, or a subscription reported by
                                // DataStore, gets a birthday alarm again. The others have none,
                                // because every alarm was cancelled before the login.
                                if (user.getBoolean("Upgraded") ||
                                        DataStore.getDidSubscribe()) {
                                    AlarmScheduler.setBirthdayAlarm(AccountsManager.this);
                                }

                                SharedPreferences settings = AccountsManager.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                // The intro flag and counter are copied from the account rather
                                // than reset, unlike the new-user branch.
                                editor.putBoolean("intro", user.getBoolean("intro"));
                                editor.putInt("introCounter", user.getInt("introCounter"));
                                editor.putString("lastUser", user.getObjectId());
                                Log.i("AccountsManager", "Stored the lastUser's objectID: " + user.getObjectId());
                                editor.commit();

                                com.crashlytics.android.Crashlytics.setUserIdentifier(ParseUser.getCurrentUser().getObjectId());

                                Intent intent = new Intent(AccountsManager.this, MainActivity.class);
                                // Same back-stack clearing as the new-user branch; on a freshly
                                // built Intent, addFlags and setFlags leave the same flags.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                AccountsManager.this.startActivity(intent);
                                AccountsManager.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }

                        }
                    });
        }
    }

    /**
     * Asks the Graph API for the signed-in Facebook user's profile and copies the fields it gets
     * onto the current Parse user. For a new user it also subscribes the email to the mailing
     * list.
     */
    public void requestFacebookProfile(final boolean newUser) {
        GraphRequest request;
        Bundle parameters;

        //Upon login, user is asked for permission to access public profile and email.
        parameters = new Bundle();

        // Only these three fields are requested. Any of them can be missing from the reply, which
        // is why each one is checked with has below.
        parameters.putString("fields", "name,email,first_name");
        request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object,
                                            GraphResponse response) {
                        // If data was received, load it accordingly
                        try {
                            Log.d("Response", response.getRawResponse());
                            // Maps name to "name", first_name to "firstName" and email to
                            // "contactInfo". These puts change the current ParseUser in memory;
                            // nothing in this callback saves it.
                            JSONObject json = response.getJSONObject();

                            //Save user contact info
                            if (json.has("name")) {
                                ParseUser.getCurrentUser().put("name", json.getString("name"));
                            }

                            if (json.has("first_name")) {
                                ParseUser.getCurrentUser().put("firstName", json.getString("first_name"));
                            }

                            if (json.has("email")) {
                                ParseUser.getCurrentUser().put("contactInfo", json.getString("email"));
                            }

                            // Subscribes only a new user with an email. The first name falls back
                            // to "" when Facebook did not return one.
                            if (newUser) {
                                if (json.has("email")) {

                                    if (!json.has("first_name")) {
                                        DataStore.subscribeToMailingList(AccountsManager.this,
                                                "",
                                                json.getString("email"));
                                    } else {
                                        DataStore.subscribeToMailingList(AccountsManager.this,
                                                json.getString("first_name"),
                                                json.getString("email"));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // getString throws JSONException only for a missing or unconvertible
                            // value. Any fields already put on the user stay there.
                            Log.e("AccountsManager", "Facebook Permissions error: " + e.getMessage());
                        }
                    }
                });

        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Twitter counterpart of LoginWithFacebook, with the same offline toast, local wipe and
     * three-way callback. The profile comes from TwitterProfileLoader instead of a Graph request.
     */
    public void LoginWithTwitter(View v) {

        if (!AppUtils.isNetworkAvailable(this)) {
            // Let the user know there's no internet connection
            if (lastToast != null) lastToast.cancel();
            lastToast = Toast.makeText(this, R.string.no_network_message, Toast.LENGTH_LONG);
            ViewGroup group = (ViewGroup) lastToast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);
            messageTextView.setGravity(Gravity.CENTER);

            lastToast.show();
        } else {

            // Same wipe as the Facebook path.
            AlarmScheduler.cancelReminder(this);
            AlarmScheduler.cancelNotifications(this);
            DataStore.deleteColors(this);
            DataStore.deleteNotes(this);
            DataStore.deleteBirthdayNotes(this);
            DataStore.clearNoteItems(this);

            // ParseTwitterUtils runs the Twitter login flow and calls done with the resulting
            // ParseUser, or with null, which this code treats as a cancel.
            ParseTwitterUtils.logIn(this, new LogInCallback() {

                @Override
                public void done(ParseUser user, ParseException err) {

                    if (user == null) {
                        Log.d("AccountsManager", "Uh oh. The user cancelled the Twitter login.");
                    } else if (user.isNew()) {

                        Log.d("AccountsManager", "User signed up and logged in through Twitter.");

                        Answers.getInstance().logSignUp(
                                new SignUpEvent().putMethod("Twitter")
                                        .putSuccess(true)
                        );

                        // true tells the loader to subscribe the fetched email once the profile
                        // has loaded.
                        fetchTwitterData(true);


                        user.put("Upgraded", false);
                        user.put("Subscribed", false);
                        user.put("birthDay", 0);
                        user.put("birthMonth", 0);
                        user.put("birthYear", 0);
                        user.put("intro", true);
                        user.put("introCounter", 0);

                        // Same provider-account defaults as the Facebook path, including
                        // noPassword and an ACL built with no arguments.
                        user.put("noPassword", true);
                        ParseACL permissions = new ParseACL();
                        user.put("ACL", permissions);

                        user.saveEventually();

                        SharedPreferences settings = AccountsManager.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("intro", true);
                        editor.putInt("introCounter", 0);
                        editor.putString("lastUser", user.getObjectId());
                        Log.i("AccountsManager", "Stored the lastUser's objectID: " + user.getObjectId());
                        editor.commit();

                        com.crashlytics.android.Crashlytics.setUserIdentifier(ParseUser.getCurrentUser().getObjectId());

                        Intent intent = new Intent(AccountsManager.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        AccountsManager.this.startActivity(intent);
                        AccountsManager.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    } else {

                        Log.d("AccountsManager", "User logged in through Twitter.");

                        // With false, the loader still copies the name and email onto the user but
                        // makes no mailing-list subscription.
                        fetchTwitterData(false);

                        List<Integer> yearColorsParse = user.getList("yearColorsArray");

                        if (yearColorsParse == null) {
                            yearColorsParse = new ArrayList<>(90);

                            while (yearColorsParse.size() < 90) {
                                yearColorsParse.add(0);
                            }
                        }

                        for (int counter = 0; counter < 90; counter++) {
                            yearColors[counter] = yearColorsParse.get(counter);
                        }

                        DataStore.saveYearColors(AccountsManager.this, yearColors);

                        List<Integer> weekColorsParse = user.getList("weekColorsArray");

                        if (weekColorsParse == null) {
                            weekColorsParse = new ArrayList<>(90 * 53);

                            while (weekColorsParse.size() < 53 * 90) {
                                weekColorsParse.add(0);
                            }
                        }

                        // Same flattening as the Facebook path: flat index row*53+column fills
                        // weekColors[row][column].
                        int counter = 0;
                        for (int row = 0; row < 90; row++) {
                            for (int column = 0; column < 53; column++) {
                                weekColors[row][column] = weekColorsParse.get(counter);
                                counter++;
                            }
                        }
                        DataStore.saveWeekColors(AccountsManager.this, weekColors);

                        DataStore.saveBirthDate(AccountsManager.this, user.getInt("birthDay"), user.getInt("birthMonth"), user.getInt("birthYear"));

                        DataStore.syncFromCloud(AccountsManager.this, 1);
                        DataStore.syncBirthdayNotesFromCloud(AccountsManager.this, 1);

                        // The birthday alarm is restored only for an upgraded account or a
                        // recorded subscription.
                        if (user.getBoolean("Upgraded") ||
                                DataStore.getDidSubscribe()) {
                            AlarmScheduler.setBirthdayAlarm(AccountsManager.this);
                        }

                        SharedPreferences settings = AccountsManager.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("intro", user.getBoolean("intro"));
                        editor.putInt("introCounter", user.getInt("introCounter"));
                        editor.putString("lastUser", user.getObjectId());
                        editor.commit();

                        com.crashlytics.android.Crashlytics.setUserIdentifier(ParseUser.getCurrentUser().getObjectId());

                        Intent intent = new Intent(AccountsManager.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        AccountsManager.this.startActivity(intent);
                        AccountsManager.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
            });
        }
    }

    /**
     * Starts a TwitterProfileLoader. The flag reaches doInBackground as params[0] and comes back
     * in the result, so onPostExecute knows whether to subscribe.
     */
    public void fetchTwitterData(boolean sendWelcomeEmail) {
        TwitterProfileLoader task = new TwitterProfileLoader();

        task.execute(sendWelcomeEmail);
    }

    /**
     * doInBackground fetches the profile on a worker thread. onPostExecute then runs on the UI
     * thread and passes the result to sendWelcomeEmail.
     */
    class TwitterProfileLoader extends AsyncTask<Boolean, Integer, TwitterLoadResult> {

        @Override
        protected void onPostExecute(AccountsManager.TwitterLoadResult result) {

            sendWelcomeEmail(result);
        }

        /**
         * Calls the credentials-check URL from resources with the current Twitter session and
         * returns a result holding the parsed profile. On any exception it returns an empty
         * result, with sendEmail false and profile null.
         */
        protected AccountsManager.TwitterLoadResult fetchTwitterProfile(Boolean... params) {

            TwitterLoadResult result = null;

            try {
                Log.i("loadTwitterData", "Fetching twitter data...");
                // The query asks Twitter to include the email and to leave out the latest status.
                HttpURLConnection request = (HttpURLConnection) new URL(
                        getString(R.string.twitter_verify_credentials_url) + "?include_email=true&skip_status=true").openConnection();

                // Signs the connection with the logged-in Twitter session's credentials; without
                // the signature the endpoint cannot identify the user.
                ParseTwitterUtils.getTwitter().signRequest(request);

                try {
                    InputStream in = new BufferedInputStream(request.getInputStream());

                    // Read the JSON data into a String.
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(in, "UTF-8"));
                    StringBuilder builder = new StringBuilder();
                    String line = null;
                    // Lines are joined without separators, which is enough for JSON parsing since
                    // line breaks are only whitespace there.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    JSONObject json = new JSONObject(builder.toString());
                    Log.i("loadTwitterData", json.toString(4));
                    if (json.has("email")) {
                        ParseUser.getCurrentUser().put("contactInfo", json.getString("email"));
                    }

                    if (json.has("name")) {
                        ParseUser.getCurrentUser().put("name", json.getString("name"));
                        String name = json.getString("name");
                        // The first name is the first whitespace-separated token of the display
                        // name; for example, "Ada King Lovelace" gives "Ada".
                        String[] strArray = name.split("\\s+");
                        String firstName = strArray[0];
                        ParseUser.getCurrentUser().put("firstName", firstName);
                    } else {
                        // With no display name, the Twitter screen name is stored as "name" and no
                        // firstName is set.
                        ParseUser.getCurrentUser().put("name", ParseTwitterUtils.getTwitter().getScreenName());
                    }

                    // Queues a save of the contact and name fields just put on the user.
                    ParseUser.getCurrentUser().saveEventually();

                    result = new TwitterLoadResult();
                    result.sendEmail = params[0];
                    result.profile = json;
                } finally {
                    // Runs whether reading or parsing succeeded or threw, so the connection is
                    // released on both paths.
                    request.disconnect();
                }
            } catch (Exception e) {
                Log.e("loadTwitterData", "Failed with error: " + e.getMessage());
                // Any failure, whether network, signing or JSON, gives an empty result rather than
                // null, so onPostExecute always has an object.
                result = new TwitterLoadResult();
            }

            return result;
        }

        /**
         * Subscribes only when the flag was true and the profile has an email. An empty failure
         * result has sendEmail false, so the && stops before profile, which is null, is read.
         */
        protected void sendWelcomeEmail(AccountsManager.TwitterLoadResult result) {
            try {
                if ((result.sendEmail == true) && (result.profile.has("email"))) {
                    Log.i("AccountsManager", "Sending a welcome email!");

                    if (result.profile.has("name")) {
                        String name = result.profile.getString("name");
                        // Same first-token rule as fetchTwitterProfile; with no display name, an
                        // empty first name is sent.
                        String[] strArray = name.split("\\s+");
                        String firstName = strArray[0];
                        DataStore.subscribeToMailingList(AccountsManager.this, firstName, result.profile.getString("email"));
                    } else {
                        DataStore.subscribeToMailingList(AccountsManager.this, "", result.profile.getString("email"));
                    }
                }
            } catch (Exception e) {
                Log.e("loadTwitterData", "onPostExecute failed with error: " + e.getMessage());
            }
        }

        @Override
        protected AccountsManager.TwitterLoadResult doInBackground(Boolean... params) {
            return fetchTwitterProfile(params);
        }

    }

    /**
     * Carries the email flag and the parsed profile from the worker thread to onPostExecute. The
     * fields start as false and null when nothing is set.
     */
    class TwitterLoadResult {
        public boolean sendEmail;
        public JSONObject profile;
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context in Calligraphy's wrapper so it can apply its fonts to views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d("onActivityResult", "onActivityResult(" + requestCode + ", " + resultCode + ", " + intent);

        switch (requestCode) {
            case 1:
                // Results with request code 1 are handed to ParseFacebookUtils so it can complete
                // the pending Facebook login and call its LogInCallback.
                ParseFacebookUtils.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }
}
