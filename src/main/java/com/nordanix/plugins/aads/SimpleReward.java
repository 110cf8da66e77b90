/*
 * An immutable Reward: the constructor fixes the source, amount and item, and the getters return
 * them unchanged. Fyber builds one for each positive coin delta.
 */
package com.nordanix.plugins.aads;

public class SimpleReward implements Reward {
    private final String mSource;
    private final int mAmount;
    private final String mItem;

    public SimpleReward(String source, int amount, String item) {
        mSource = source;
        mAmount = amount;
        mItem = item;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    @Override
    public int getAmount() {
        return mAmount;
    }

    @Override
    public String getItem() {
        return mItem;
    }
}
