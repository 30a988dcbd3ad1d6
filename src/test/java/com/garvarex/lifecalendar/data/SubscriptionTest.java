/*
 * Robolectric tests for DataStore's subscriptions: subscribing, renewing and expiry, along with
 * the birthday alarm and note that a first subscription adds. Each test signs up an account, calls
 * subscribe or extendSubscription, and checks the expiry on the local user, the fields on the
 * server user fetched by masterCall, and alarms in Robolectric's AlarmManager. Expiry dates are
 * compared as midnight UTC, and server changes made with masterCall are pulled in with
 * user.fetch() before isSubscribed is checked.
 */
package com.garvarex.lifecalendar.data;

import static com.garvarex.lifecalendar.TestSupport.masterCall;
import static com.garvarex.lifecalendar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garvarex.lifecalendar.Alarms.Reminder;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Expiry dates fall at the start of a day in UTC, so expected values are built the same way.
     */
    static Date midnightUtc(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneOffset.UTC).toInstant());
    }

    static JSONObject onServer(ParseUser user) throws Exception {
        return masterCall("GET", "users/" + user.getObjectId(), null);
    }

    /**
     * The birthday alarm is the one whose PendingIntent uses request code 2.
     */
    boolean birthdayAlarmSet() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == 2) return true;
        }
        return false;
    }

    @Test
    public void firstSubscriptionSetsExpiryBirthdayAlarmAndNote() throws Exception {
        ParseUser user = TestSupport.signUp(20, 6, 1990);
        DataStore.saveBirthDate(context, 20, 6, 1990);
        // The birth date is saved locally first, and subscribe with type 0 returns true.
        assertTrue(DataStore.subscribe(context, 0));
        assertTrue(DataStore.isSubscribed(context));
        // A type 0 subscription runs to a month and a day from today, at midnight UTC.
        Date expiry = midnightUtc(LocalDate.now(ZoneOffset.UTC).plusMonths(1).plusDays(1));
        waitFor("the subscription on the server", () -> onServer(user).optBoolean("Subscribed") && onServer(user).optBoolean("didSubscribe"));
        assertEquals(0, onServer(user).getInt("subscriptionType"));
        assertEquals(expiry, user.getDate("subscriptionExpiry"));
        // The server writes milliseconds, and Instant.toString leaves out a zero fraction, so
        // ".000Z" replaces the trailing "Z".
        assertEquals(expiry.toInstant().toString().replace("Z", ".000Z"), onServer(user).getJSONObject("subscriptionExpiry").getString("iso"));

        assertTrue(birthdayAlarmSet());
        waitFor("the default birthday note", () -> DataStore.getBirthdayNoteCount(context) == 1
                && ParseQuery.getQuery("BirthdayNote").whereEqualTo("user", user).count() == 1);
        // The first birthday note holds the default_birthday_note text.
        assertEquals(context.getString(R.string.default_birthday_note), DataStore.getBirthdayNote(context, 0).content);

        // A later subscription is not the first: no new alarm or note.
        context.getSystemService(AlarmManager.class).cancel(PendingIntent.getBroadcast(context, 2, new Intent(context, Reminder.class), 0));
        assertFalse(birthdayAlarmSet());
        DataStore.subscribe(context, 1);
        assertFalse(birthdayAlarmSet());
    }

    @Test
    public void expiryArithmeticAndAnExpiredSubscriptionIsCancelled() throws Exception {
        ParseUser user = TestSupport.signUp(20, 6, 1990);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Yearly: a year and a day on, at midnight UTC; renewals add to the last expiry.
        DataStore.subscribe(context, 1);
        // A yearly subscription, type 1, runs a year and a day from today.
        LocalDate expiry = today.plusYears(1).plusDays(1);
        assertEquals(midnightUtc(expiry), user.getDate("subscriptionExpiry"));
        // Renewing with type 0 adds a month to the previous expiry instead of counting from today.
        DataStore.extendSubscription(context, 0);
        assertEquals(midnightUtc(expiry.plusMonths(1)), user.getDate("subscriptionExpiry"));
        // With activateTrial set, type 3 adds a further month and clears the flag.
        user.put("activateTrial", true);
        DataStore.extendSubscription(context, 3);
        assertEquals(midnightUtc(expiry.plusMonths(2)), user.getDate("subscriptionExpiry"));
        assertFalse(user.getBoolean("activateTrial"));
        // The free month taken without a subscription: a month and a day on.
        DataStore.subscribe(context, 3);
        // Subscribing with type 3 counts from today again and sets the type to 3.
        assertEquals(midnightUtc(today.plusMonths(1).plusDays(1)), user.getDate("subscriptionExpiry"));
        assertEquals(3, user.getInt("subscriptionType"));

        // Lifetime stays in force past its date; any other type past its date is cancelled on the user.
        DataStore.subscribe(context, 2);
        waitFor("lifetime on the server", () -> onServer(user).optInt("subscriptionType") == 2);
        // The expiry is moved into the past on the server, and fetch() brings it to the local
        // user.
        masterCall("PUT", "users/" + user.getObjectId(), "{\"subscriptionExpiry\":{\"__type\":\"Date\",\"iso\":\"2020-01-01T00:00:00.000Z\"}}");
        user.fetch();
        // Type 2 remains in force even with a past expiry.
        assertTrue(DataStore.isSubscribed(context));
        // With type 0 and the same past expiry, isSubscribed returns false and also clears
        // Subscribed on the server.
        masterCall("PUT", "users/" + user.getObjectId(), "{\"subscriptionType\":0}");
        user.fetch();
        assertFalse(DataStore.isSubscribed(context));
        waitFor("the subscription cancelled on the server", () -> !onServer(user).getBoolean("Subscribed"));
    }
}
