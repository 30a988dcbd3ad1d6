// Stand-in for the store's billing service (no store can be reached here): every purchase answers unpaid,
// unless a test has called setPaying(true); the answer comes back on the main thread, as the service's does.
package com.android.billingstandin;

import android.os.Handler;
import android.os.Looper;

public class BillingStandIn {

    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean paid);
    }

    private static boolean paying = false;

    /** Only a test calls this. */
    public static void setPaying(boolean paying) {
        BillingStandIn.paying = paying;
    }

    public static void purchase(final String productId, final PurchaseListener listener) {
        final boolean paid = paying;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(productId, paid);
            }
        });
    }
}
