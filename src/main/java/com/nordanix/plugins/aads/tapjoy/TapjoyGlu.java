/*
 * Connects the Tapjoy SDK to the platform environment and to one result callback. init connects
 * with the Play Games flag and an optional user id, and launchOfferWall shows offers over the
 * current activity. queryRewards asks for the currency balance, and a positive balance goes to
 * spend, which reports the spent amount. Both currency requests use ForwardingListener, so a
 * failure of either request reaches mCallback as an error. onPause and onResume only forward the
 * app lifecycle to the SDK.
 */
package com.nordanix.plugins.aads.tapjoy;

import android.support.annotation.Nullable;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.ResultCallback;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.nordanix.plugins.aads.util.log.YLoggers;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

/**
 * The Tapjoy offer wall. Earned currency is paid once: queryRewards spends the whole balance and
 * passes what was spent to the callback as a SimpleReward; a failed request reaches the callback as
 * an error.
 */
public class TapjoyGlu {

    /**
     * Serves as the tag in log lines and as the source of every SimpleReward.
     */
    private static final String SOURCE_NAME = "tapjoy";

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final ResultCallback<Reward> mCallback;

    public TapjoyGlu(AAdsPlatformEnvironment platformEnvironment, ResultCallback<Reward> callback) {
        YLoggers.ctor(mLog, platformEnvironment, callback);
        // Fails fast with IllegalArgumentException, because every currency result and failure is
        // delivered to this callback.
        Common.require(callback != null, "callback == null");

        mPlatformEnvironment = platformEnvironment;
        mCallback = callback;
    }

    public void init(String appId, String secretKey, boolean enablePlayGameCenterIntegration, @Nullable String userId) {
        YLoggers.method(mLog, appId, enablePlayGameCenterIntegration, userId);

        final Hashtable<String, Object> flags = new Hashtable<>();
        flags.put(Tapjoy.FLAG_PLAY_GAMES, enablePlayGameCenterIntegration);
        // A Hashtable takes no null value, so an unknown user is left out.
        if (userId != null) {
            flags.put(Tapjoy.FLAG_USER_ID, userId);
        }
        // The connect outcome is only logged; neither success nor failure reaches mCallback.
        Tapjoy.connect(appId, secretKey, flags, new Tapjoy.ConnectListener() {
            @Override
            public void onConnectSuccess() {
                mLog.i("LIFECYCLE", "INIT", "n", SOURCE_NAME);
            }

            @Override
            public void onConnectFailure() {
                mLog.i("LIFECYCLE", "INIT", "n", SOURCE_NAME, "FAILED");
            }
        });
    }

    public void launchOfferWall(@Nullable String offerWallId) {
        YLoggers.method(mLog, offerWallId);

        // The activity is looked up at call time rather than stored, so offers open over whatever
        // activity is current then.
        Tapjoy.showOffers(mPlatformEnvironment.getCurrentActivity(), offerWallId);
    }

    public void onPause() {
        Tapjoy.appPause();
    }

    public void onResume() {
        Tapjoy.appResume();
    }

    public void queryRewards() {
        YLoggers.method(mLog);

        Tapjoy.getCurrencyBalance(new ForwardingListener() {
            @Override
            public void onCurrencyResponse(String currencyName, int balance) {
                // A zero or negative balance spends nothing and calls no callback, so a query with
                // nothing earned gives no result at all.
                if (balance > 0) {
                    spend(balance);
                }
            }
        });
    }

    public void reportActionComplete(@Nullable String actionId) {
        YLoggers.method(mLog, actionId);

        Tapjoy.actionComplete(actionId);
    }

    public void setUserIdentifier(@Nullable String userId) {
        YLoggers.method(mLog, userId);

        Tapjoy.setUserID(userId);
    }

    /**
     * The amount is paid only once it is spent, so a later query cannot pay it again.
     */
    private void spend(final int amount) {
        Tapjoy.spendCurrency(amount, new ForwardingListener() {
            @Override
            public void onCurrencyResponse(String currencyName, int balance) {
                // The reward carries the amount asked to spend, not the balance passed back. For
                // example, a balance of 50 leads to spend(50) and SimpleReward("tapjoy", 50,
                // currencyName). The null first argument marks success.
                mCallback.onResult(null, new SimpleReward(SOURCE_NAME, amount, currencyName));
            }
        });
    }

    /**
     * Subclasses write only the success case. A failed balance or spend request becomes an
     * Exception with the SDK's message and a null result.
     */
    private abstract class ForwardingListener implements Tapjoy.CurrencyListener {

        @Override
        public void onCurrencyResponseFailure(String error) {
            mCallback.onResult(new Exception(error), null);
        }
    }
}
