/*
 * Checks that the AccountSettings screen's rows behave as they do on the dashboard, reusing
 * AccountDashboardTest's static helpers. Account row 1 saves the name to the server, row 3 sets
 * the birth date through a date picker, and link row 2 links Twitter. The Twitter id is replaced
 * with a fresh one and put back in finally, because other tests read the same static value.
 */
package com.garvarex.lifecalendar.Dashboard;

import static com.garvarex.lifecalendar.Dashboard.AccountDashboardTest.click;
import static com.garvarex.lifecalendar.Dashboard.AccountDashboardTest.enter;
import static com.garvarex.lifecalendar.Dashboard.AccountDashboardTest.linked;
import static com.garvarex.lifecalendar.Dashboard.AccountDashboardTest.onServer;
import static com.garvarex.lifecalendar.Dashboard.AccountDashboardTest.row;
import static com.garvarex.lifecalendar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.data.DataStore;
import com.parse.ParseUser;
import com.parse.StandinAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ToastWithView.class)
public class AccountSettingsTest {

    @Test
    public void rowsSetNameBirthDateAndTwitterLink() throws Exception {
        String twitterId = StandinAccount.twitter.id;
        // A unique id keeps the link from clashing with a Twitter account another user already
        // holds.
        StandinAccount.twitter.id = "tw" + System.nanoTime();
        try {
            ParseUser user = TestSupport.signUp(14, 3, 1990);
            AccountSettings activity = Robolectric.buildActivity(AccountSettings.class).setup().get();
            ListView account = (ListView) activity.findViewById(R.id.account_listview);
            ListView links = (ListView) activity.findViewById(R.id.link_listview);
            assertEquals("Email: " + user.getEmail(), row(account, 2));

            click(account, 1);
            enter("Ann Settings");
            waitFor("name saved", () -> "Ann Settings".equals(onServer(user).getString("name")));

            click(account, 3);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Month 0 is January in DatePicker; only the stored year is checked afterwards.
            picker.updateDate(1984, 0, 2);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1984, DataStore.getBirthYear(activity));

            click(links, 2);
            waitFor("twitter linked", () -> linked(user, "twitter") != null);
            assertEquals("Twitter: Linked: tap to unlink", row(links, 2));
        } finally {
            StandinAccount.twitter.id = twitterId;
        }
    }
}
