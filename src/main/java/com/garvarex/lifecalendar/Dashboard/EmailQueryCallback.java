/*
 * Completes an email change after AccountSettings has looked for users with the new address. An
 * error or any match stops it with a toast or a dialog; otherwise the current user gets the
 * address as email and username and is saved in the background. The progress dialog opened by
 * SetEmailClickListener stays up until this callback or its save callback dismisses it. After a
 * successful save the account list is refreshed.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.garvarex.lifecalendar.HelperClasses.SessionErrorHandler;
import com.garvarex.lifecalendar.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

/**
 * Answer of AccountSettings.findUserByEmail, with AccountDashboard.updateEmail's rules: any user
 * with the email refuses it ("Email Already Used"); otherwise the email and username are set, and
 * users without a password get a reset mail.
 */
public class EmailQueryCallback implements FindCallback<ParseUser> {
    private final AccountSettings activity;
    private final String newEmail;
    /**
     * True when the user has no password yet; then the noPassword flag is cleared on the user and
     * a reset mail follows the save.
     */
    private final Boolean noPassword;

    public EmailQueryCallback(AccountSettings activity, String newEmail, Boolean noPassword) {
        this.activity = activity;
        this.newEmail = newEmail;
        this.noPassword = noPassword;
    }

    @Override
    public void done(List<ParseUser> list, ParseException e) {
        if (e != null) {
            activity.progressDialog.dismiss();
            activity.showToast("Something went wrong... Please try again.");
        } else if (list.size() != 0) {
            activity.progressDialog.dismiss();
            showDialog("Email Already Used", "The email you entered is already associated with another Life Calendar account. Please enter a new email address.");
        } else {
            ParseUser user = ParseUser.getCurrentUser();
            user.setEmail(newEmail);
            if (noPassword) {
                user.put("noPassword", false);
            }
            // The username is replaced too, so the new address is what logging in takes, as the
            // success dialog tells the user.
            user.setUsername(newEmail);
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    activity.progressDialog.dismiss();
                    if (e == null) {
                        if (noPassword) {
                            showDialog("Email Set", "An email with instructions to reset your password has been sent to you. Please set up a password to be able to login using this new email address.");
                            // The dialog is shown first and already explains the mail, so false is
                            // passed along with the request.
                            activity.requestPasswordReset(false);
                        } else {
                            showDialog("Email Set", "Use this new email next time you login.");
                        }
                        // Redraws the email row, which reads the email from the current user.
                        activity.accountAdapter.notifyDataSetChanged();
                    } else if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        SessionErrorHandler.handleParseException(e, activity);
                    } else {
                        // An INVALID_EMAIL_ADDRESS from the server gets its own hint; every other
                        // failure gets the generic toast and is logged with its code.
                        activity.showToast(e.getCode() == ParseException.INVALID_EMAIL_ADDRESS ? "Please enter a valid email address." : "Something went wrong... Please try again.");
                        Log.e("AccountSettings", "Error " + e.getCode() + ": " + e.getMessage());
                    }
                }
            });
        }
    }

    private void showDialog(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create();
        dialog.show();
        // The button colour is set after show because an AlertDialog's buttons exist only once it
        // is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.primaryColor));
    }
}
