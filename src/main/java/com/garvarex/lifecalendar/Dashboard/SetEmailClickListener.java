/*
 * Starts an email change from AccountSettings' dialog. It shows the shared progress dialog and
 * refuses an empty address. Users who have a password first log in again with the current username
 * and the typed password to confirm it. Only after that check, or at once for users without a
 * password, does findUserByEmail continue, and the progress dialog stays open for
 * EmailQueryCallback to close.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.garvarex.lifecalendar.Account.AccountsManager;
import com.garvarex.lifecalendar.HelperClasses.SessionErrorHandler;
import com.garvarex.lifecalendar.R;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * OK in AccountSettings' email dialog, with AccountDashboard's rules: an empty email is refused,
 * users with a password log in again with it first, then findUserByEmail checks and applies it.
 */
public class SetEmailClickListener implements DialogInterface.OnClickListener {
    private final AccountSettings activity;
    private final EditText emailField;
    /**
     * True for users without a password; they skip the login check, and passwordField is then
     * never read.
     */
    private final Boolean noPassword;
    private final EditText passwordField;

    public SetEmailClickListener(AccountSettings activity, EditText emailField, Boolean noPassword, EditText passwordField) {
        this.activity = activity;
        this.emailField = emailField;
        this.noPassword = noPassword;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.progressDialog.setMessage("Setting Email...");
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();
        // Only the exact empty string is refused here; any other text goes on to be judged by the
        // server.
        final String email = emailField.getText().toString();
        if (email.equals("")) {
            activity.progressDialog.dismiss();
            activity.showToast("Please enter a valid email address.");
        } else if (!noPassword) {
            // The new email is looked up only after these credentials log in, so a wrong password
            // changes nothing.
            ParseUser.logInInBackground(ParseUser.getCurrentUser().getUsername(), passwordField.getText().toString(), new LogInCallback() {
                @Override
                public void done(ParseUser parseUser, ParseException e) {
                    if (parseUser != null) {
                        activity.findUserByEmail(email);
                    } else {
                        activity.progressDialog.dismiss();
                        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                            SessionErrorHandler.handleParseException(e, activity);
                        } else if (ParseUser.getCurrentUser() == null) {
                            // A failed login that leaves no current user means the session is
                            // gone, so the app restarts at AccountsManager in a fresh task with
                            // the old activities cleared.
                            activity.showToast("Something went wrong... Did you enter the correct password?");
                            Intent intent = new Intent(activity, AccountsManager.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        } else if (passwordField.getText().toString().equals("")) {
                            // An empty password field gets its own prompt before the generic
                            // message.
                            activity.showToast("Please enter your current account's password.");
                        } else {
                            activity.showToast("Something went wrong... Please try again.");
                        }
                    }
                }
            });
        } else {
            activity.findUserByEmail(email);
        }
    }
}
