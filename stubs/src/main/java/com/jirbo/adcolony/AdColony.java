// Stand-in for the AdColony SDK (not served): only the members this project calls. No ad network
// is asked: configured zones are "loading" until the main looper next runs, then "active".
// sCustomId and sClientOptions keep what the app last gave, for a test to read.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdColony {

    public static String sCustomId;
    public static String sClientOptions;

    private static final Map<String, String> sZoneStatuses = new ConcurrentHashMap<>();

    public static void configure(Activity activity, String clientOptions, String appId, final String... zoneIds) {
        sClientOptions = clientOptions;
        for (String zoneId : zoneIds) {
            sZoneStatuses.put(zoneId, "loading");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String zoneId : zoneIds) {
                    sZoneStatuses.put(zoneId, "active");
                }
            }
        });
    }

    public static void setCustomID(String customId) {
        sCustomId = customId;
    }

    /**
     * "loading" or "active" for a configured zone, "invalid" for any other.
     */
    public static String statusForZone(String zoneId) {
        final String status = zoneId != null ? sZoneStatuses.get(zoneId) : null;
        return status != null ? status : "invalid";
    }
}
