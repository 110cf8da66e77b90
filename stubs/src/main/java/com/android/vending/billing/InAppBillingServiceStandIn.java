// Stand-in for the Play Store billing service, which is not served: a binder that tests bind in
// place of the Play Store's. It answers unpaid: it owns nothing, a purchase ends cancelled and the
// user is not eligible for promotions. Only a test's own call makes the next purchase paid, and
// then the purchase data is signed with the private key the test gave.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int SERVICE_UNAVAILABLE = 2;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final List<JSONObject> mItems = new ArrayList<JSONObject>();
    /** Owned purchases: type, data, signature, token. */
    private final List<String[]> mOwned = new ArrayList<String[]>();
    private String[] mPendingPurchase;
    private PrivateKey mPayingKey;
    private boolean mPromoEligible;
    private boolean mAvailable = true;
    private int mOrders;

    public InAppBillingServiceStandIn(Context context) {
        mContext = context;
    }

    /** Puts an item in the store; type is "inapp" or "subs". */
    public synchronized void addItem(String type, String sku, String title, long priceMicros, String currency)
            throws JSONException {
        mItems.add(new JSONObject().put("productId", sku).put("type", type).put("title", title)
                .put("price", String.format(Locale.US, "%s %.2f", currency, priceMicros / 1e6))
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency));
    }

    /** Makes the next purchase paid, its data signed with the key. */
    public synchronized void payNextWith(PrivateKey key) {
        mPayingKey = key;
    }

    public synchronized void setPromoEligible(boolean eligible) {
        mPromoEligible = eligible;
    }

    /** While unavailable, every request answers SERVICE_UNAVAILABLE. */
    public synchronized void setAvailable(boolean available) {
        mAvailable = available;
    }

    /**
     * Ends the purchase of the last buy intent as the Play Store's purchase screen would: puts the
     * result extras in data and returns the activity result code.
     */
    public synchronized int finishPurchase(Intent data) throws JSONException, GeneralSecurityException {
        if (mPayingKey == null) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return Activity.RESULT_CANCELED;
        }
        String token = mPendingPurchase[1] + ":" + mPendingPurchase[0] + ":" + (++mOrders);
        String json = new JSONObject().put("orderId", "order." + mOrders)
                .put("packageName", mContext.getPackageName()).put("productId", mPendingPurchase[0])
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", mPendingPurchase[2]).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mPayingKey);
        signer.update(json.getBytes(Charset.forName("UTF-8")));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mPayingKey = null;
        mOwned.add(new String[] {mPendingPurchase[1], json, signature, token});
        data.putExtra("RESPONSE_CODE", OK);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        return Activity.RESULT_OK;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return mAvailable ? OK : SERVICE_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = response();
        if (!mAvailable) {
            return result;
        }
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<String>();
        for (JSONObject item : mItems) {
            if (type.equals(item.optString("type")) && skus.contains(item.optString("productId"))) {
                details.add(item.toString());
            }
        }
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = response();
        if (mAvailable) {
            mPendingPurchase = new String[] {sku, type, developerPayload};
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            result.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    /** One purchase a page, so that callers follow the continuation token. */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle result = response();
        if (!mAvailable) {
            return result;
        }
        List<String[]> ofType = new ArrayList<String[]>();
        for (String[] purchase : mOwned) {
            if (purchase[0].equals(type)) {
                ofType.add(purchase);
            }
        }
        int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if (from < ofType.size()) {
            data.add(ofType.get(from)[1]);
            signatures.add(ofType.get(from)[2]);
        }
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (from + 1 < ofType.size()) {
            result.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(from + 1));
        }
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (!mAvailable) {
            return SERVICE_UNAVAILABLE;
        }
        for (String[] purchase : mOwned) {
            if (purchase[3].equals(purchaseToken)) {
                mOwned.remove(purchase);
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    @Override
    public synchronized int isPromoEligible(int apiVersion, String packageName, String type) {
        return mPromoEligible ? 9 : 10;
    }

    private Bundle response() {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", mAvailable ? OK : SERVICE_UNAVAILABLE);
        return result;
    }
}
