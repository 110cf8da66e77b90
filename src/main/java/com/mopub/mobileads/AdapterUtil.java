/*
 * Static helpers for ad-mediation adapters. They build loggers, check AdColony zone status and
 * read a debug flag from a config map. They also test kill-switch futures, fetch the
 * rewarded-video KillSwitch, and show toasts only in debug mode.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.jirbo.adcolony.AdColony;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AdapterUtil {
    public static YLogger getLogger(Class<?> clazz) {
        // For a class named Foo, this yields the logger name "com.nordanix.plugins.aads.-Foo".
        return YLoggerFactory.getLogger("com.nordanix.plugins.aads.-" + clazz.getSimpleName());
    }

    public static boolean isAdColonyAdZoneValid(String zoneId){
        List<String> validStatuses = Arrays.asList("active", "loading");
        final String adStatus = AdColony.statusForZone(zoneId);
        // Only the exact statuses "active" and "loading" count as valid; any other string, or
        // null, gives false.
        return validStatuses.contains(adStatus);
    }
    /**
     * A Boolean value is used as is. A CharSequence is true only if it equals "true" exactly, so
     * case matters. A missing key or any other type gives false.
     */
    public static boolean isDebug(Map<String, Object> config) {

        Object val = Common.get(config, "debug");
        if (val != null) {
            if (val instanceof Boolean) {
                return (Boolean) val;
            } else if (val instanceof CharSequence) {
                return TextUtils.equals((CharSequence) val, "true");
            }
        }
        return false;
    }
    /**
     * True only for a done future whose get succeeds. The zero timeout never waits, and a future
     * that ended with ExecutionException counts as disabled.
     */
    public static boolean isEnabled(Future<?> future) {
        if (future != null && future.isDone()) {
            try {
                future.get(0, TimeUnit.MILLISECONDS);
                return true;
            } catch (ExecutionException | InterruptedException | TimeoutException ignored) {
            }
        }
        return false;
    }

    @NonNull
    public static KillSwitch killSwitchForRewardedVideos() {
        return Common.or(MoPubRewardedVideoManager.getGlobalMediationSettings(KillSwitch.class),
                KillSwitch.DEFAULT);
    }
    public static void showDebugMessage( final boolean debug, Context ctx, final String msg ){
        if( !debug ) return;

        // The application context is captured, and the Toast is created inside the Runnable handed
        // to Common.runOnUIThread.
        final Context applicationContext = ctx.getApplicationContext();
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
