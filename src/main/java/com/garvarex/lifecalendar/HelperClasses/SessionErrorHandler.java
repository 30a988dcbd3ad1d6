/*
 * Logs the message, signs out the current Parse user and starts the sign-in activity as the root
 * of a fresh task.
 */
package com.garvarex.lifecalendar.HelperClasses;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garvarex.lifecalendar.Account.AccountsManager;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * An expired session (code 209) logs the user out and sends them back to the sign-in screen.
 */
public class SessionErrorHandler {

    public static void handleParseException(ParseException e, Context context) {
        Log.i("SessionErrorHandler", "Session ended: " + e.getMessage());
        ParseUser.logOut();
        Intent intent = new Intent(context, AccountsManager.class);
        // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK drops every
        // screen of the signed-out user from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
