/*
 * Checks the upgrade screen's purchases through BillingStandIn, whose setPaying switch decides
 * whether a purchase succeeds. Tests reach the screen either from a locked brush colour in the
 * week view or by launching it directly. After each purchase they read the toast, the unlock flags
 * in DataStore, the brush palette's alpha and the user's subscription fields. A locked colour
 * shows at alpha 0.2 and an unlocked one at 1. The teardown switches paying off again so each test
 * starts unpaid.
 */
package com.garvarex.lifecalendar.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.billingstandin.BillingStandIn;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.TestSupport;
import com.garvarex.lifecalendar.Weeks.WeeksView;
import com.garvarex.lifecalendar.Weeks.WeeksViewTest;
import com.garvarex.lifecalendar.data.DataStore;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UpgradeViewActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ParseUser user;

    @Before
    public void signIn() throws Exception {
        // Every test needs a signed-in user, since unlocks and subscription fields are written to
        // it.
        user = WeeksViewTest.signIn(context);
    }

    @After
    public void unpaid() {
        // Paying is switched off again after every test so the next one starts unpaid.
        BillingStandIn.setPaying(false);
    }

    /** The upgrade screen as a locked colour of the brush opens it. */
    private UpgradeViewActivity fromTheBrush() {
        WeeksView weeks = WeeksViewTest.open(context, 0);
        shadowOf(weeks).clickMenuItem(R.id.colors_brush);
        // Colour 20 is locked for a fresh user, so tapping it must lead to the upgrade screen
        // rather than select it.
        WeeksViewTest.colour(weeks, 20).performClick();
        Intent next = shadowOf(weeks).getNextStartedActivity();
        assertEquals(UpgradeViewActivity.class.getName(), next.getComponent().getClassName());
        // Built from the started intent so the screen gets the same extras as when the brush opens
        // it.
        return Robolectric.buildActivity(UpgradeViewActivity.class, next).setup().get();
    }

    private void buy(UpgradeViewActivity upgrade, int offer, int answer) {
        upgrade.findViewById(offer).performClick();
        // The purchase result toast is posted to the main looper, so it is run before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(answer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidByDefaultSoNothingUnlocks() {
        UpgradeViewActivity upgrade = fromTheBrush();
        for (int offer : new int[] {R.id.upgrade_color_pack, R.id.upgrade_all_colors, R.id.upgrade_premium,
                R.id.upgrade_monthly, R.id.upgrade_yearly}) {
            buy(upgrade, offer, R.string.purchase_not_done);
        }
        assertFalse(DataStore.isColorPackUnlocked() || DataStore.isAllColorsUnlocked() || DataStore.isPremiumUnlocked());
        assertFalse(DataStore.getDidSubscribe());
        // Colour 11 stays at the locked alpha after every refused purchase.
        assertEquals(.2f, WeeksViewTest.colour(WeeksViewTest.open(context, 0), 11).getAlpha(), 0.001f);
    }

    @Test
    public void paidColourPurchasesUnlockInTheBrushPalette() throws Exception {
        BillingStandIn.setPaying(true);
        UpgradeViewActivity upgrade = fromTheBrush();
        buy(upgrade, R.id.upgrade_color_pack, R.string.purchase_done);
        WeeksView weeks = WeeksViewTest.open(context, 0);
        // The colour pack unlocks colour 13 but not colour 20; only the all-colours purchase below
        // unlocks 20.
        assertEquals(1f, WeeksViewTest.colour(weeks, 13).getAlpha(), 0.001f);
        assertEquals(.2f, WeeksViewTest.colour(weeks, 20).getAlpha(), 0.001f);

        buy(upgrade, R.id.upgrade_all_colors, R.string.purchase_done);
        assertEquals(1f, WeeksViewTest.colour(WeeksViewTest.open(context, 0), 20).getAlpha(), 0.001f);
        // The unlocks reach the server in the background, so the user is polled with the master
        // key until both fields are true.
        TestSupport.waitFor("the unlocks on the server's user", () -> {
            org.json.JSONObject server = TestSupport.masterCall("GET", "users/" + user.getObjectId(), null);
            return server.optBoolean("ColorPack") && server.optBoolean("AllColors");
        });
    }

    @Test
    public void paidSubscriptionsStartExtendAndGoLifetime() {
        BillingStandIn.setPaying(true);
        // Launched directly rather than from the brush, since subscriptions do not depend on a
        // locked colour.
        UpgradeViewActivity upgrade = Robolectric.buildActivity(UpgradeViewActivity.class).setup().get();
        buy(upgrade, R.id.upgrade_monthly, R.string.purchase_done);
        assertTrue(DataStore.isSubscribed(context) && DataStore.isPremiumUnlocked());
        // A monthly purchase records type 0; the lifetime purchase below records type 2.
        assertEquals(0, user.getInt("subscriptionType"));
        Date first = user.getDate("subscriptionExpiry");

        // A running subscription is extended from its expiry.
        buy(upgrade, R.id.upgrade_yearly, R.string.purchase_done);
        Calendar expected = Calendar.getInstance();
        expected.setTime(first);
        expected.add(Calendar.YEAR, 1);
        // The year is added to the monthly expiry, not to today: an expiry of D becomes D plus one
        // year.
        assertEquals(expected.getTime(), user.getDate("subscriptionExpiry"));

        buy(upgrade, R.id.upgrade_premium, R.string.purchase_done);
        assertTrue(DataStore.getUpgraded());
        assertEquals(2, user.getInt("subscriptionType"));
        // Colour 25 opens up after the lifetime purchase.
        assertEquals(1f, WeeksViewTest.colour(WeeksViewTest.open(context, 0), 25).getAlpha(), 0.001f);
    }
}
