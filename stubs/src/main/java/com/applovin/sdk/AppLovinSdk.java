// Stand-in for the AppLovin SDK (not served): only the members this project calls. No ad network is
// asked: the SDK is one instance per process, made when it is first initialized or asked for.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {

    private static AppLovinSdk sInstance;

    private AppLovinSdk() {
    }

    public static void initializeSdk(Context context) {
        getInstance(context);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }
}
