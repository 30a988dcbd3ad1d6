/*
 * Does nothing when tapped, so the dialog's own dismissal is the whole effect and no unlink call
 * is made.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.content.DialogInterface;

/**
 * OK of AccountSettings' "Can't Unlink Account" dialog for Twitter: the dialog closes, the link stays.
 */
public class TwitterUnlinkWarningListener implements DialogInterface.OnClickListener {

    public TwitterUnlinkWarningListener(AccountSettings activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
