// Stand-in for the PlayHaven SDK (not served): a reward that content grants.
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No CREATOR, so unlike the SDK's Reward this cannot be unparceled.
 */
public class Reward implements Parcelable {

    private final String mTag;
    private final double mQuantity;

    public Reward(String tag, double quantity) {
        mTag = tag;
        mQuantity = quantity;
    }

    public String getTag() {
        return mTag;
    }

    public double getQuantity() {
        return mQuantity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTag);
        dest.writeDouble(mQuantity);
    }
}
