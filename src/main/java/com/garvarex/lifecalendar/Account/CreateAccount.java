/*
 * Handles email sign-up: the form's fields are checked in order, and the first empty one is
 * reported in a toast, while mismatched passwords get a dialog. Valid input becomes a ParseUser
 * with the email as both username and email, plus default account fields, and is sent with
 * signUpInBackground behind a non-cancelable progress dialog. On success the callback wipes the
 * previous local data, resets the intro preferences, subscribes the email, logs analytics and
 * restarts into MainActivity as a new task. On failure it picks an alert by Parse error code and
 * logs the error code.
 */
package com.garvarex.lifecalendar.Account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.garvarex.lifecalendar.Alarms.AlarmScheduler;
import com.garvarex.lifecalendar.HelperClasses.AppUtils;
import com.garvarex.lifecalendar.MainActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CreateAccount extends AppCompatActivity {

    /**
     * The toast currently showing, cancelled before another is shown so that messages replace each
     * other instead of queueing.
     */
    Toast lastToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

    }

    // METHOD TO ENABLE PRESSING THE BACK BUTTON ON THE ACTIONBAR
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;

        switch (item.getItemId()) {
            // The action bar's home (up) button is routed to onBackPressed, so it gets the same
            // fade transition as the system Back key.
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after super.onBackPressed so the fade applies to the transition out of this
        // activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Click handler for the sign-up button. Offline, it only shows a toast. Online, it validates
     * email, password and confirmation in that order, stopping at the first problem.
     */
    public void CreateAccountMethod(View v) {

        if (!AppUtils.isNetworkAvailable(this)) {
            // Let the user know there's no internet connection
            if (lastToast != null) lastToast.cancel();
            lastToast = Toast.makeText(this, "Please make sure you have an active internet connection.", Toast.LENGTH_LONG);
            ViewGroup group = (ViewGroup) lastToast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);
            messageTextView.setGravity(Gravity.CENTER);

            lastToast.show();
        } else {

            final EditText emailField = (EditText) findViewById(R.id.username);
            EditText passwordField = (EditText) findViewById(R.id.password);
            EditText confirmPasswordField = (EditText) findViewById(R.id.confirm_password);

            // matches("") is true only for empty text; whitespace-only input such as " " passes
            // this check and is left for the server to reject.
            if ((emailField.getText().toString().matches(""))) {

                if (lastToast != null) lastToast.cancel();
                lastToast = Toast.makeText(this, "Please enter a valid email.", Toast.LENGTH_LONG);
                ViewGroup group = (ViewGroup) lastToast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);
                messageTextView.setGravity(Gravity.CENTER);

                lastToast.show();

            } else if (passwordField.getText().toString().matches("")) {

                if (lastToast != null) lastToast.cancel();
                lastToast = Toast.makeText(this, "Please enter a valid password.", Toast.LENGTH_LONG);
                ViewGroup group = (ViewGroup) lastToast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);
                messageTextView.setGravity(Gravity.CENTER);

                lastToast.show();

            } else if (confirmPasswordField.getText().toString().matches("")) {

                if (lastToast != null) lastToast.cancel();
                lastToast = Toast.makeText(this, "Please confirm your password.", Toast.LENGTH_LONG);
                ViewGroup group = (ViewGroup) lastToast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);
                messageTextView.setGravity(Gravity.CENTER);

                lastToast.show();

            } else if (passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {

                // HERE'S THE EMAIL CREATE ACCOUNT METHOD!
                // Create a new user
                final ParseUser user = new ParseUser();

                // Set fields
                user.setUsername(emailField.getText().toString());
                user.setPassword(passwordField.getText().toString());
                // The typed email doubles as the Parse username, which is why a taken username is
                // reported as an existing account below.
                user.setEmail(emailField.getText().toString());

                // Non-cancelable so the user cannot leave the form while the request is pending;
                // the failure branch dismisses it before showing its alert.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Creating Account...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Same account defaults as the provider logins in AccountsManager, except
                // noPassword. They go to the server together with the sign-up request.
                user.put("Upgraded", false);
                user.put("Subscribed", false);
                ParseACL permissions = new ParseACL();
                user.put("ACL", permissions);
                user.put("birthDay", 0);
                user.put("birthMonth", 0);
                user.put("birthYear", 0);
                user.put("intro", true);
                user.put("introCounter", 0);

                // The try only catches exceptions thrown while starting the sign-up; server-side
                // failures arrive in done as a ParseException.
                try {
                    // Call the Parse signup method. And go to Main activity
                    user.signUpInBackground(new SignUpCallback() {

                        @Override
                        public void done(ParseException e) {

                            // A null ParseException means the account was created and the user is
                            // now signed in.
                            if (e == null) {
                                // Local data is wiped only once the account exists, so a refused
                                // sign-up leaves it in place.
                                AlarmScheduler.cancelReminder(CreateAccount.this);
                                AlarmScheduler.cancelNotifications(CreateAccount.this);
                                DataStore.deleteNotes(CreateAccount.this);
                                DataStore.deleteBirthdayNotes(CreateAccount.this);
                                DataStore.deleteColors(CreateAccount.this);
                                DataStore.clearNoteItems(CreateAccount.this);

                                SharedPreferences settings = CreateAccount.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                // The form does not ask for a name, so the subscription is sent
                                // with an empty first name.
                                DataStore.subscribeToMailingList(CreateAccount.this, "", emailField.getText().toString());
                                editor.putBoolean("intro", true);
                                editor.putInt("introCounter", 0);
                                // The objectId is only assigned once the sign-up succeeds, which
                                // is why it is stored here rather than before the request.
                                editor.putString("lastUser", user.getObjectId());
                                Log.i("CreateAccount", "Stored the lastUser's objectID: " + user.getObjectId());
                                editor.commit();

                                com.crashlytics.android.Crashlytics.setUserIdentifier(ParseUser.getCurrentUser().getObjectId());

                                Answers.getInstance().logSignUp(
                                        new SignUpEvent().putMethod("Email")
                                                .putSuccess(true)
                                );

                                Intent intent = new Intent(CreateAccount.this, MainActivity.class);
                                // NEW_TASK together with CLEAR_TASK drops this form and the
                                // sign-in screen, so Back from MainActivity does not return to
                                // them.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                CreateAccount.this.startActivity(intent);
                                CreateAccount.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                                Log.i("AccountActivity", "The new account was created.");
                            } else {

                                progressDialog.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(CreateAccount.this);
                                // A taken username or taken email (one and the same value here)
                                // gets a prompt to log in; any other error code gets a generic
                                // message about the email, password and connection.
                                if ((e.getCode() == ParseException.USERNAME_TAKEN) || (e.getCode() == ParseException.EMAIL_TAKEN)) {
                                    builder.setTitle("Account Exists");
                                    builder.setMessage("The email you entered has already been used. Please login instead.");
                                } else {
                                    builder.setTitle("Account Creation Failed");
                                    builder.setMessage("Please enter a valid email address and password, and make sure you're connected to the internet.");
                                }
                                // The listener does nothing, so the button only closes the dialog.
                                builder.setPositiveButton("OKAY",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }
                                        });

                                AlertDialog alert = builder.create();
                                alert.show();

                                Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                // getButton only returns the button once the dialog has been
                                // shown, so the color is set after alert.show().
                                b.setTextColor(Color.parseColor("#FF4A56"));

                                // The failed sign-up is recorded with its Parse error code as a
                                // custom attribute, next to the success events logged above.
                                Answers.getInstance().logSignUp(
                                        new SignUpEvent().putMethod("Email")
                                                .putCustomAttribute("Error Code", Integer.valueOf(e.getCode()))
                                                .putSuccess(false)
                                );

                                Log.i("AccountActivity", "Account creation failed: "
                                        + e.toString() + " (error code " + e.getCode() + ")");
                            }

                        }

                    });
                } catch (Exception ex) {
                    Log.i("Parse", ex.getMessage());
                }

            } else {

                // Reached only when all three fields are filled but the two passwords differ; the
                // fields are left as typed.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Passwords Don't Match");
                builder.setMessage("The passwords you entered didn't match. Please try again.");
                builder.setPositiveButton("OKAY",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setTextColor(Color.parseColor("#FF4A56"));
            }

        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to this form's views, as in
        // AccountsManager.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
