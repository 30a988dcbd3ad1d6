/*
 * Ends a password reset request by closing the progress dialog, then telling success, session
 * errors and other failures apart.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.util.Log;

import com.garvarex.lifecalendar.HelperClasses.SessionErrorHandler;
import com.garvarex.lifecalendar.R;
import com.parse.ParseException;
import com.parse.RequestPasswordResetCallback;

/**
 * Answer of AccountSettings.requestPasswordReset. validUser is false when the caller shows its own
 * message, as AccountDashboard.resetPassword's showSuccess.
 */
public class PasswordResetCallback implements RequestPasswordResetCallback {
    private final AccountSettings activity;
    private final Boolean validUser;

    public PasswordResetCallback(AccountSettings activity, Boolean validUser) {
        this.activity = activity;
        this.validUser = validUser;
    }

    @Override
    public void done(ParseException e) {
        // Dismissed before any branch, so no outcome leaves the dialog blocking the screen.
        activity.progressDialog.dismiss();
        if (e == null) {
            // With validUser false a success is silent, because the caller has already told the
            // user about the mail.
            if (validUser) {
                activity.showToast(activity.getString(R.string.password_reset_success_message));
            }
        } else if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
            SessionErrorHandler.handleParseException(e, activity);
        } else {
            // The server's message is only logged; the user sees a generic request to try again.
            Log.i("Failed", "No email was sent because " + e.getMessage());
            activity.showToast("Something went wrong with sending the email. Please try resetting the password again.");
        }
    }
}
