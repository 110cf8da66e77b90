package com.nordanix.plugins.aads.fyber;

import android.support.annotation.Nullable;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.IOfferWall;
import com.nordanix.plugins.aads.ResultCallback;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.nordanix.plugins.aads.util.log.YLoggers;
import com.sponsorpay.SponsorPay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Fyber offer wall over one or more Fyber apps. The security token, currency id and currency
 * name at an app id's index belong to that app. queryRewards asks each app's currency for the coins
 * earned since the last request; the offer wall shown is the first app's.
 */
public class Fyber implements IOfferWall {

    private static final String SOURCE_NAME = "fyber";

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final ResultCallback<Reward> mCallback;
    private final List<String> mCurrencyIds;
    private final List<String> mAppIds;
    private final List<String> mSecurityTokens;
    private final List<String> mCurrencyNames;
    private final Map<String, String> mCustomParams;
    private volatile String mUserId;
    /**
     * The credentials each app was started with, by index; replaced whole on each start.
     */
    private volatile List<String> mCredentialsTokens = Collections.emptyList();

    public Fyber(AAdsPlatformEnvironment platformEnvironment, ResultCallback<Reward> callback, List<String> currencyIds,
                 List<String> appIds, List<String> securityTokens, List<String> currencyNames, @Nullable String userId,
                 List<String> publisherDefinedParams, boolean developmentBuild) {
        YLoggers.ctor(mLog, platformEnvironment, callback, currencyIds, appIds, currencyNames, userId,
                publisherDefinedParams, developmentBuild);
        Common.require(callback != null, "callback == null");

        mPlatformEnvironment = platformEnvironment;
        mCallback = callback;
        mCurrencyIds = currencyIds;
        mAppIds = appIds;
        mSecurityTokens = securityTokens;
        mCurrencyNames = currencyNames;
        mUserId = userId;
        // Publisher-defined parameters go to the offer wall as pub0, pub1, ... in list order.
        mCustomParams = Common.mutmap();
        for (int i = 0; i < publisherDefinedParams.size(); i++) {
            mCustomParams.put("pub" + i, publisherDefinedParams.get(i));
        }
    }

    /**
     * Starts the SDK for each app id with its security token and the current user.
     */
    public void initialize() {
        YLoggers.method(mLog, mUserId);

        final List<String> credentialsTokens = new ArrayList<>();
        for (int i = 0; i < mAppIds.size(); i++) {
            credentialsTokens.add(SponsorPay.start(mAppIds.get(i), mUserId, mSecurityTokens.get(i)));
        }
        mCredentialsTokens = credentialsTokens;
    }

    @Override
    public void launchOfferWall(@Nullable String placement) {
        YLoggers.method(mLog, placement);

        mPlatformEnvironment.getCurrentActivity().startActivity(SponsorPay.getIntentForOfferWallActivity(
                mCredentialsTokens.get(0), mCurrencyNames.get(0), mCustomParams));
    }

    @Override
    public void onPause() {
        // Empty
    }

    @Override
    public void onResume() {
        // Empty
    }

    @Override
    public void queryRewards() {
        YLoggers.method(mLog);

        final List<String> credentialsTokens = mCredentialsTokens;
        for (int i = 0; i < credentialsTokens.size(); i++) {
            SponsorPay.requestNewCoins(credentialsTokens.get(i), mCurrencyIds.get(i), new SponsorPay.CurrencyListener() {
                @Override
                public void onCurrencyDeltaReceived(String currencyId, int deltaOfCoins) {
                    if (deltaOfCoins > 0) {
                        mCallback.onResult(null, new SimpleReward(SOURCE_NAME, deltaOfCoins, currencyId));
                    }
                }

                @Override
                public void onCurrencyServerError(String error) {
                    mCallback.onResult(new Exception(error), null);
                }
            });
        }
    }

    @Override
    public void reportActionComplete(@Nullable String placement) {
        // Empty
    }

    /**
     * Credentials belong to one user, so each app is started again for the new one.
     */
    @Override
    public void setUserIdentifier(@Nullable String userId) {
        mUserId = userId;
        initialize();
    }
}
