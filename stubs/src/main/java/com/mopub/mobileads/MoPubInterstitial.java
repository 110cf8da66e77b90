// Stand-in for the MoPub SDK (not served): only the members this project calls. No ad network is
// asked: load makes the interstitial ready at once and show plays it at once (shown, then
// dismissed), each told to the listener. A test may set sNextError to make the next load or show
// fail, and sClickOnShow to have the user click each shown ad. sLoads lists the ad unit ids loaded,
// for a test to read.
package com.mopub.mobileads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MoPubInterstitial {

    public static MoPubErrorCode sNextError;
    public static boolean sClickOnShow;
    public static final List<String> sLoads = new ArrayList<>();

    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private boolean mReady;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    private MoPubErrorCode takeError() {
        final MoPubErrorCode result = sNextError;
        sNextError = null;
        return result;
    }

    public void destroy() {
        mReady = false;
        mListener = null;
    }

    public boolean isReady() {
        return mReady;
    }

    public void load() {
        sLoads.add(mAdUnitId);
        final MoPubErrorCode error = takeError();
        mReady = error == null;
        if (error != null) {
            mListener.onInterstitialFailed(this, error);
        } else {
            mListener.onInterstitialLoaded(this);
        }
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void setKeywords(String keywords) {
        // No ad is targeted here.
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        // No network adapter runs here to read them.
    }

    public boolean show() {
        if (!mReady) {
            return false;
        }
        mReady = false;
        final MoPubErrorCode error = takeError();
        if (error != null) {
            mListener.onInterstitialFailed(this, error);
        } else {
            mListener.onInterstitialShown(this);
            if (sClickOnShow) {
                mListener.onInterstitialClicked(this);
            }
            mListener.onInterstitialDismissed(this);
        }
        return true;
    }
}
