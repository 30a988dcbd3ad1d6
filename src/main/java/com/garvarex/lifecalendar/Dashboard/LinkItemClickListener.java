/*
 * Routes taps on AccountSettings' linked-accounts list to its Facebook or Twitter toggle; all
 * other positions are ignored.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.view.View;
import android.widget.AdapterView;

/**
 * AccountSettings' link list: 1 Facebook, 2 Twitter (0 is the header, 3 the footer).
 */
public class LinkItemClickListener implements AdapterView.OnItemClickListener {
    private final AccountSettings activity;

    public LinkItemClickListener(AccountSettings activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Positions follow AccountDashboardAdapter's list 3 order, Facebook then Twitter, shifted
        // by one for the header.
        if (position == 1) {
            activity.toggleFacebookLink();
        } else if (position == 2) {
            activity.toggleTwitterLink();
        }
    }
}
