/*
 * Handles the save after a Twitter unlink: success redraws the link list, whose row reads the link
 * state afresh; an invalid session goes to SessionErrorHandler, and any other failure gets a
 * generic toast.
 */
package com.garvarex.lifecalendar.Dashboard;

import com.garvarex.lifecalendar.HelperClasses.SessionErrorHandler;
import com.parse.ParseException;
import com.parse.SaveCallback;

/**
 * Answer of AccountSettings' Twitter unlink: the list shows the new state.
 */
public class TwitterUnlinkCallback implements SaveCallback {
    private final AccountSettings activity;

    public TwitterUnlinkCallback(AccountSettings activity) {
        this.activity = activity;
    }

    @Override
    public void done(ParseException ex) {
        if (ex == null) {
            activity.linkAdapter.notifyDataSetChanged();
        } else if (ex.getCode() == ParseException.INVALID_SESSION_TOKEN) {
            SessionErrorHandler.handleParseException(ex, activity);
        } else {
            activity.showToast("Something went wrong... Please try again.");
        }
    }
}
