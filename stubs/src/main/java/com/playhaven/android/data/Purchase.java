// Stand-in for the PlayHaven SDK (not served): a purchase that content asks for, and how it ended.
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lacking a CREATOR field, this stub cannot be read back from a Parcel, unlike the SDK's class.
 */
public class Purchase implements Parcelable {

    public enum Result {
        Bought, Cancelled, Error, Unset
    }

    private String mSku;
    private int mQuantity;
    private Result mResult;

    public String getSKU() {
        return mSku;
    }

    public void setSKU(String sku) {
        mSku = sku;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public void setResult(Result result) {
        mResult = result;
    }

    @Override
    public String toString() {
        return mSku + " " + mQuantity + " " + mResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSku);
        dest.writeInt(mQuantity);
        dest.writeString(mResult != null ? mResult.name() : null);
    }
}
