// Stand-in for the PlayHaven SDK (not served): reports a purchase's result, added to
// PlayHaven.sSent instead of reaching a server.
package com.playhaven.android.req;

import android.content.Context;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.data.Purchase;

public class PurchaseTrackingRequest {

    private final Purchase mPurchase;

    public PurchaseTrackingRequest(Purchase purchase) {
        mPurchase = purchase;
    }

    public void send(Context context) {
        PlayHaven.sSent.add("purchase " + mPurchase);
    }
}
