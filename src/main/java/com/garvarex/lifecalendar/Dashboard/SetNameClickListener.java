/*
 * Writes the typed name onto the current ParseUser and saves it in the background, showing the
 * shared progress dialog until the save answers. The account list is refreshed right after the
 * local change, not in the save callback.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garvarex.lifecalendar.HelperClasses.SessionErrorHandler;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Saves the typed name on the user, as AccountDashboard's name dialog does.
 */
public class SetNameClickListener implements DialogInterface.OnClickListener {
    private final AccountSettings activity;
    private final EditText nameField;

    public SetNameClickListener(AccountSettings activity, EditText nameField) {
        this.activity = activity;
        this.nameField = nameField;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.progressDialog.setMessage("Setting Name...");
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();

        // The text is stored as typed, an empty name included.
        ParseUser.getCurrentUser().put("name", nameField.getText().toString());
        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                activity.progressDialog.dismiss();
                if (e != null) {
                    if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        SessionErrorHandler.handleParseException(e, activity);
                    } else {
                        activity.showToast("Something went wrong... Please try again.");
                    }
                }
            }
        });

        // Runs before the save finishes; the adapter reads the name from the local user object,
        // which already holds it, so the row updates at once whatever the save's result.
        activity.accountAdapter.notifyDataSetChanged();
    }
}
