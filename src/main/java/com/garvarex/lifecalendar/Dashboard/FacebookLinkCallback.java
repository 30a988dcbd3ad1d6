/*
 * Handles the save that follows a Facebook link request from AccountSettings: success redraws the
 * link list, and failures get a toast or go to the session handler.
 */
package com.garvarex.lifecalendar.Dashboard;

import com.garvarex.lifecalendar.HelperClasses.SessionErrorHandler;
import com.parse.ParseFacebookUtils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Answer of AccountSettings' Facebook link: the list shows the new state; 208 means the Facebook account
 * belongs to another user.
 */
public class FacebookLinkCallback implements SaveCallback {
    private final AccountSettings activity;
    private final ParseUser user;

    public FacebookLinkCallback(AccountSettings activity, ParseUser user) {
        this.activity = activity;
        this.user = user;
    }

    @Override
    public void done(ParseException ex) {
        if (ex == null) {
            // A call that ends without error but leaves no Facebook link leaves the list as it is,
            // so the row keeps reading "Not linked".
            if (ParseFacebookUtils.isLinked(user)) {
                activity.linkAdapter.notifyDataSetChanged();
            }
        } else if (ex.getCode() == ParseException.ACCOUNT_ALREADY_LINKED) {
            activity.showToast("This Facebook account is already linked to another user...");
        } else if (ex.getCode() == ParseException.INVALID_SESSION_TOKEN) {
            // An invalid session goes to SessionErrorHandler instead of a toast.
            SessionErrorHandler.handleParseException(ex, activity);
        } else {
            activity.showToast("Something went wrong... Please try again.");
        }
    }
}
