/*
 * Builds the rows of the account dashboard's lists on the platform's two-line row layout, choosing
 * the row set by the list number given at construction. Every getView reads the current ParseUser
 * and DataStore afresh, so callers change the user or the stored values first and then call
 * notifyDataSetChanged. The activity's click listeners map list positions onto these same row
 * orders, so reordering rows here means changing them too.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvarex.lifecalendar.data.DataStore;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Rows of one of the dashboard's four lists: 1 account (name, email, birth date, reset password),
 * 2 subscription, 3 linked accounts (Facebook, Twitter), 4 general (life notebook, log out).
 * Values are read again on every getView, so notifyDataSetChanged shows the current ones.
 */
public class AccountDashboardAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Any value other than 1, 2 or 3 gets the general rows through the switch's default branch.
     */
    private final int list;

    public AccountDashboardAdapter(Context context, int list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // Only the account list has four rows; every other list has two, so its positions are 0 or
        // 1.
        return list == 1 ? 4 : 2;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Rows are recycled through convertView, so every field below is set again on each
            // call.
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        TextView value = (TextView) row.findViewById(android.R.id.text2);
        ParseUser user = ParseUser.getCurrentUser();
        String[] texts;
        switch (list) {
            case 1:
                texts = accountRow(position, user);
                break;
            case 2:
                texts = subscriptionRow(position, user);
                break;
            case 3:
                texts = position == 0
                        ? new String[]{"Facebook", ParseFacebookUtils.isLinked(user) ? "Linked: tap to unlink" : "Not linked: tap to link"}
                        : new String[]{"Twitter", ParseTwitterUtils.isLinked(user) ? "Linked: tap to unlink" : "Not linked: tap to link"};
                break;
            default:
                texts = position == 0
                        ? new String[]{"Life Notebook", "Export your week notes"}
                        : new String[]{"Log Out", user.getEmail()};
        }
        title.setText(texts[0]);
        value.setText(texts[1]);
        // Visibility is set both ways because a recycled row may have hidden its value before; a
        // null or empty value, such as an unset birth date, leaves just the title "Birth Date".
        value.setVisibility(texts[1] == null || texts[1].isEmpty() ? View.GONE : View.VISIBLE);
        return row;
    }

    private String[] accountRow(int position, ParseUser user) {
        switch (position) {
            case 0:
                return new String[]{"Name", user.getString("name")};
            case 1:
                return new String[]{"Email", user.getEmail()};
            case 2:
                // A stored birth year of 0 means no birth date is set, and the null value hides
                // the second line.
                if (DataStore.getBirthYear(context) == 0) {
                    return new String[]{"Birth Date", null};
                }
                Calendar birthDate = Calendar.getInstance();
                // The stored month is 1-based while Calendar months start at 0, so a stored 3
                // becomes Calendar.MARCH; the text uses the device locale's long date format.
                birthDate.set(DataStore.getBirthYear(context), DataStore.getBirthMonth(context) - 1, DataStore.getBirthDay(context));
                return new String[]{"Birth Date", DateFormat.getDateInstance(DateFormat.LONG).format(birthDate.getTime())};
            default:
                return new String[]{"Reset Password", "Get a reset link by email"};
        }
    }

    private String[] subscriptionRow(int position, ParseUser user) {
        if (position == 0) {
            return new String[]{"Premium", DataStore.getUpgraded() ? "Upgraded" : "Tap to upgrade"};
        }
        String status;
        // subscriptionType is read only once DataStore reports a running subscription; type 2 is
        // shown without an end date, and other types format subscriptionExpiry.
        if (!DataStore.isSubscribed(context)) {
            status = "Not subscribed";
        } else if (user.getInt("subscriptionType") == 2) {
            status = "Subscribed";
        } else {
            status = "Subscribed until " + DateFormat.getDateInstance(DateFormat.LONG).format(user.getDate("subscriptionExpiry"));
        }
        return new String[]{"Subscription", status};
    }
}
