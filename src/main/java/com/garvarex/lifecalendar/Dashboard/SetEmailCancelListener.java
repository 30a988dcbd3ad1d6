/*
 * Does nothing when tapped, so the email dialog just closes and no lookup or save starts.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.content.DialogInterface;

/**
 * Cancel in AccountSettings' email dialog: the dialog closes and nothing changes.
 */
public class SetEmailCancelListener implements DialogInterface.OnClickListener {

    public SetEmailCancelListener(AccountSettings activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
