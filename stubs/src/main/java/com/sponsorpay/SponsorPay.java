// Stand-in for the Fyber SDK in its SponsorPay form (not served): only the members this project
// calls, and earnCoins, through which a test plays the Fyber server's part. Nothing goes over the
// network and every answer reaches the given listener at once: start gives a credentials token for
// an app and user; requestNewCoins answers the coins that earnCoins gave that app's user in that
// currency since the last request (an unknown token is a server error); the offer wall is an
// activity intent carrying the app, user, currency name and custom parameters. sStarted lists each
// start with its security token, for a test to read.
package com.sponsorpay;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SponsorPay {

    public static final String ACTION_OFFER_WALL = "com.sponsorpay.OFFER_WALL";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CURRENCY_NAME = "currency_name";
    public static final List<String> sStarted = new ArrayList<>();

    private static final Map<String, String[]> sCredentials = new HashMap<>();
    private static final Map<String, Integer> sNewCoins = new HashMap<>();

    public interface CurrencyListener {
        void onCurrencyDeltaReceived(String currencyId, int deltaOfCoins);

        void onCurrencyServerError(String error);
    }

    private SponsorPay() {
    }

    private static String coinsKey(String appId, String userId, String currencyId) {
        return appId + "/" + userId + "/" + currencyId;
    }

    /**
     * The Fyber server credits an app's user with coins of a currency.
     */
    public static void earnCoins(String appId, String userId, String currencyId, int coins) {
        final String key = coinsKey(appId, userId, currencyId);
        final Integer earlier = sNewCoins.get(key);
        sNewCoins.put(key, (earlier != null ? earlier : 0) + coins);
    }

    public static Intent getIntentForOfferWallActivity(String credentialsToken, String currencyName,
                                                       Map<String, String> customParams) {
        final String[] credentials = sCredentials.get(credentialsToken);
        final Intent intent = new Intent(ACTION_OFFER_WALL)
                .putExtra(EXTRA_APP_ID, credentials[0])
                .putExtra(EXTRA_USER_ID, credentials[1])
                .putExtra(EXTRA_CURRENCY_NAME, currencyName);
        for (Map.Entry<String, String> param : customParams.entrySet()) {
            intent.putExtra(param.getKey(), param.getValue());
        }
        return intent;
    }

    public static void requestNewCoins(String credentialsToken, String currencyId, CurrencyListener listener) {
        final String[] credentials = sCredentials.get(credentialsToken);
        if (credentials == null) {
            listener.onCurrencyServerError("Unknown credentials " + credentialsToken);
        } else {
            final Integer coins = sNewCoins.remove(coinsKey(credentials[0], credentials[1], currencyId));
            listener.onCurrencyDeltaReceived(currencyId, coins != null ? coins : 0);
        }
    }

    public static String start(String appId, String userId, String securityToken) {
        sStarted.add(appId + " " + userId + " " + securityToken);
        final String credentialsToken = appId + "/" + userId;
        sCredentials.put(credentialsToken, new String[]{appId, userId});
        return credentialsToken;
    }
}
