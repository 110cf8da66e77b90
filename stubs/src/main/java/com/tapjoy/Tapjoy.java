// Stand-in for the Tapjoy SDK (not served): only the members this project calls, and earnCurrency,
// through which a test plays the Tapjoy server's part. Nothing goes over the network and every
// answer reaches the given listener at once: connect succeeds when an app id and secret key are
// given; the balance is what earnCurrency gave the user now set, less what was spent; the offer
// wall is an activity intent started on the given activity. sEvents lists what the app told the
// SDK that has no other effect here, for a test to read.
package com.tapjoy;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class Tapjoy {

    public static final String FLAG_USER_ID = "USER_ID";
    public static final String FLAG_PLAY_GAMES = "PLAY_GAMES";
    public static final String ACTION_OFFER_WALL = "com.tapjoy.OFFER_WALL";
    public static final String EXTRA_OFFER_WALL_ID = "offer_wall_id";
    public static final List<String> sEvents = new ArrayList<>();

    private static final Map<String, Integer> sBalances = new HashMap<>();
    private static String sCurrencyName;
    private static String sUserId;
    private static boolean sConnected;

    public interface ConnectListener {
        void onConnectSuccess();

        void onConnectFailure();
    }

    public interface CurrencyListener {
        void onCurrencyResponse(String currencyName, int balance);

        void onCurrencyResponseFailure(String error);
    }

    private Tapjoy() {
    }

    private static int balance(String userId) {
        final Integer balance = sBalances.get(userId);
        return balance != null ? balance : 0;
    }

    /**
     * The Tapjoy server credits the user with an amount of the app's currency.
     */
    public static void earnCurrency(String userId, String currencyName, int amount) {
        sBalances.put(userId, balance(userId) + amount);
        sCurrencyName = currencyName;
    }

    public static void connect(String appId, String secretKey, Hashtable<String, Object> flags, ConnectListener listener) {
        sEvents.add("connect " + appId + " " + secretKey + " user=" + flags.get(FLAG_USER_ID)
                + " playGames=" + flags.get(FLAG_PLAY_GAMES));
        sUserId = (String) flags.get(FLAG_USER_ID);
        sConnected = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(secretKey);
        if (sConnected) {
            listener.onConnectSuccess();
        } else {
            listener.onConnectFailure();
        }
    }

    public static void actionComplete(String actionId) {
        sEvents.add("action " + actionId);
    }

    public static void appPause() {
        sEvents.add("pause");
    }

    public static void appResume() {
        sEvents.add("resume");
    }

    public static void getCurrencyBalance(CurrencyListener listener) {
        if (!sConnected) {
            listener.onCurrencyResponseFailure("Not connected");
        } else {
            listener.onCurrencyResponse(sCurrencyName, balance(sUserId));
        }
    }

    public static void setUserID(String userId) {
        sUserId = userId;
    }

    public static void showOffers(Activity activity, String offerWallId) {
        activity.startActivity(new Intent(ACTION_OFFER_WALL).putExtra(EXTRA_OFFER_WALL_ID, offerWallId));
    }

    public static void spendCurrency(int amount, CurrencyListener listener) {
        if (!sConnected) {
            listener.onCurrencyResponseFailure("Not connected");
        } else if (amount > balance(sUserId)) {
            listener.onCurrencyResponseFailure("Balance too low");
        } else {
            sBalances.put(sUserId, balance(sUserId) - amount);
            listener.onCurrencyResponse(sCurrencyName, balance(sUserId));
        }
    }
}
