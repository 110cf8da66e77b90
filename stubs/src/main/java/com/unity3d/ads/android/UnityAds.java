// Stand-in for the Unity Ads SDK (not served): only the members this project calls. No ad network
// is asked: init's fetch completes at once through the given listener. sActivity is the activity
// the SDK was last given, for a test to read.
package com.unity3d.ads.android;

import android.app.Activity;

public final class UnityAds {

    public static Activity sActivity;

    private static boolean sDebugMode;

    private UnityAds() {
    }

    public static void changeActivity(Activity activity) {
        sActivity = activity;
    }

    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        sActivity = activity;
        listener.onFetchCompleted();
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }
}
