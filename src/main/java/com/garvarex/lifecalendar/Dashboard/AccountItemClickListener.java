/*
 * Turns taps on AccountSettings' account list into the matching AccountSettings action, following
 * AccountDashboardAdapter's account row order shifted by one for the header.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.view.View;
import android.widget.AdapterView;

/**
 * AccountSettings' account list. Position 0 is the header, so the rows of AccountDashboardAdapter's
 * list 1 arrive as 1 to 4; the footer (5) does nothing.
 */
public class AccountItemClickListener implements AdapterView.OnItemClickListener {
    private final AccountSettings activity;

    public AccountItemClickListener(AccountSettings activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The header at 0 and any unmatched position fall through the switch with no action.
        switch (position) {
            case 1:
                activity.showSetNameDialog();
                break;
            case 2:
                activity.showSetEmailDialog();
                break;
            case 3:
                activity.showDatePicker();
                break;
            case 4:
                activity.requestPasswordReset(true);
                break;
        }
    }
}
