/*
 * Screen with five upgrade buttons, each wired to a product id through purchaseListener. A tap
 * hands the id to BillingStandIn.purchase. Its answer replaces any visible toast with a done or
 * not-done message and, when paid, calls recordPurchase, which stores the unlock on the current
 * user or through DataStore. Navigating up and pressing back both leave with a fade.
 */
package com.garvarex.lifecalendar.Dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.billingstandin.BillingStandIn;
import com.garvarex.lifecalendar.HelperClasses.BaseActivity;
import com.garvarex.lifecalendar.R;
import com.garvarex.lifecalendar.data.DataStore;
import com.parse.ParseUser;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The upgrade offers. Each purchase goes to the billing service, and only a paid answer records the
 * unlock on the user, where DataStore reads it: "ColorPack" (colours 11 to 15), "AllColors" (11 to
 * 25), "Upgraded" with a lifetime subscription, or a monthly or yearly subscription.
 */
public class UpgradeViewActivity extends BaseActivity {
    /**
     * Kept so the previous message can be cancelled before a new one shows, which stops repeated
     * answers from queueing toasts.
     */
    Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_view);

        // The action bar can be absent, so the up arrow is enabled only when there is one.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.upgrade_color_pack).setOnClickListener(purchaseListener("color_pack"));
        findViewById(R.id.upgrade_all_colors).setOnClickListener(purchaseListener("all_colors"));
        findViewById(R.id.upgrade_premium).setOnClickListener(purchaseListener("premium_lifetime"));
        findViewById(R.id.upgrade_monthly).setOnClickListener(purchaseListener("subscription_monthly"));
        findViewById(R.id.upgrade_yearly).setOnClickListener(purchaseListener("subscription_yearly"));
    }

    private View.OnClickListener purchaseListener(final String productId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingStandIn.purchase(productId, new BillingStandIn.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(String productId, boolean paid) {
                        if (toast != null) toast.cancel();
                        if (paid) {
                            // This productId is the one the purchase answer reports, which shadows
                            // the id captured from the button.
                            recordPurchase(productId);
                            toast = Toast.makeText(UpgradeViewActivity.this, R.string.purchase_done, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(UpgradeViewActivity.this, R.string.purchase_not_done, Toast.LENGTH_SHORT);
                        }
                        toast.show();
                    }
                });
            }
        };
    }

    /**
     * Subscriptions go through DataStore as the dashboard's free month does: a running subscription
     * is extended, otherwise one starts. The colour unlocks and the upgrade are flags on the user.
     */
    void recordPurchase(String productId) {
        ParseUser user = ParseUser.getCurrentUser();
        if (productId.equals("color_pack")) {
            // saveEventually keeps the change and sends it later if the network is down.
            user.put("ColorPack", true);
            user.saveEventually();
        } else if (productId.equals("all_colors")) {
            user.put("AllColors", true);
            user.saveEventually();
        } else if (productId.equals("premium_lifetime")) {
            user.put("Upgraded", true);
            DataStore.subscribe(this, 2);
        } else {
            // Monthly maps to type 0, and every other id reaching this branch maps to 1, e.g.
            // "subscription_yearly".
            int subType = productId.equals("subscription_monthly") ? 0 : 1;
            if (DataStore.isSubscribed(this)) {
                DataStore.extendSubscription(this, subType);
            } else {
                DataStore.subscribe(this, subType);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow goes through onBackPressed so it gets the same fade as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super, so it applies to this finishing activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
