// Stand-in for the MoPub SDK (not served): only the members this project calls.
package com.mopub.common;

/**
 * The reward of a watched rewarded video; unsuccessful when the network granted none.
 */
public class MoPubReward {
    private final boolean mSuccessful;
    private final String mLabel;
    private final int mAmount;

    private MoPubReward(boolean successful, String label, int amount) {
        mSuccessful = successful;
        mLabel = label;
        mAmount = amount;
    }

    public static MoPubReward failure() {
        return new MoPubReward(false, null, 0);
    }

    public static MoPubReward success(String label, int amount) {
        return new MoPubReward(true, label, amount);
    }

    public int getAmount() {
        return mAmount;
    }

    public String getLabel() {
        return mLabel;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }
}
