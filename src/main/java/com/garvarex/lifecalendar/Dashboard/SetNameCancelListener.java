/*
 * Does nothing when tapped, so the name dialog just closes and the user is not changed or saved.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.content.DialogInterface;

/**
 * Cancel in AccountSettings' name dialog: the dialog closes and nothing changes.
 */
public class SetNameCancelListener implements DialogInterface.OnClickListener {

    public SetNameCancelListener(AccountSettings activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
