// Stand-in for the PlayHaven SDK (not served): only the members this project calls. No content is
// fetched: preload tells the listener on the main looper that the content loaded, or, when a test
// set sFailNextLoad, that it failed.
package com.playhaven.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Placement {

    public static boolean sFailNextLoad;

    private final String mTag;
    private PlacementListener mListener;
    private boolean mLoaded;

    public Placement(String tag) {
        mTag = tag;
    }

    public String getPlacementTag() {
        return mTag;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void setListener(PlacementListener listener) {
        mListener = listener;
    }

    public void preload(Context context) {
        final boolean fail = sFailNextLoad;
        sFailNextLoad = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = !fail;
                if (fail) {
                    mListener.contentFailed(Placement.this, new PlayHavenException("No content for " + mTag));
                } else {
                    mListener.contentLoaded(Placement.this);
                }
            }
        });
    }
}
