/*
 * Gathers device, package, locale, carrier and build details into a map keyed by the integer
 * constants below, for attaching to analytics events. buildDefault reads each source in turn and
 * logs and skips any whose lookup throws. It finally passes the result through cleanEmpty, so no
 * key maps to null or an empty string.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsData {

    /**
     * Keys into the data map; several, such as ROOTED_DEVICE, DEVICE_TIER and USER_ID, are never
     * set by buildDefault and are present only when the caller's map supplies them.
     */
    public static final int ROOTED_DEVICE = 0;
    public static final int PACKAGE_VERSION_NAME = 10;
    public static final int PACKAGE_VERSION_CODE = 11;
    public static final int DEVICE_MODEL = 20;
    public static final int DEVICE_MANUFACTURER = 22;
    public static final int DEVICE_PRODUCT_NAME = 24;
    public static final int OS_VERSION = 30;
    public static final int GLU_DEVICE = 40;
    public static final int LOCALE_COUNTRY_CODE = 50;
    public static final int LOCALE_LANGUAGE_CODE = 60;
    public static final int ANDROID_ID = 70;
    public static final int CARRIER_NAME = 100;
    public static final int SIM_COUNTRY_CODE = 110;
    public static final int NETWORK_COUNTRY_CODE = 120;
    public static final int PLUGIN_VERSION = 130;
    public static final int SHORT_PLUGIN_VERSION = 140;
    public static final int BUILD_TAG = 150;
    public static final int DEVICE_TIER = 160;
    public static final int DEVICE_TIER_FALLBACK = 170;
    public static final int USER_ID = 180;
    public static final int GPU_VENDOR = 190;
    public static final int GPU_RENDERER = 200;
    public static final int CPU_CORES_COUNT = 210;
    public static final int ADVERTISING_ID = 90;
    public static final int ADVERTISING_OPTED_OUT = 92;

    private static final YLogger sLog = YLoggerFactory.getLogger(AnalyticsData.class);

    /**
     * Private so the class is used only through its static members.
     */
    private AnalyticsData() {
    }

    public static Map<Integer, String> buildDefault(Context context) {
        final Map<Integer, String> data = CollectionUtil.createMap();
        try {
            // A missing package skips both version entries, since the exception leaves the try
            // block at the first lookup.
            data.put(
                    PACKAGE_VERSION_NAME,
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            data.put(
                    PACKAGE_VERSION_CODE, String.valueOf(context
                            .getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            YLoggers.error(sLog, e,
                    "MISC", "BUILD_ANALYTICS_DATA",
                    "m", "no-package-version");
        }
        try {
            // Any exception here is logged and ANDROID_ID is left out; the rest of the map is
            // still built.
            data.put(ANDROID_ID, Settings.Secure
                    .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            YLoggers.error(sLog, e,
                    "MISC", "BUILD_ANALYTICS_DATA",
                    "m", "no-android-id");
        }
        data.put(LOCALE_COUNTRY_CODE, Locale.getDefault().getCountry());
        data.put(LOCALE_LANGUAGE_CODE, Locale.getDefault().getLanguage());

        final TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the carrier and both country entries are absent.
        if (telManager != null) {
            data.put(NETWORK_COUNTRY_CODE, telManager.getNetworkCountryIso());
            data.put(SIM_COUNTRY_CODE, telManager.getSimCountryIso());
            data.put(CARRIER_NAME, telManager.getNetworkOperatorName());
        }
        data.put(OS_VERSION, Build.VERSION.RELEASE);
        data.put(DEVICE_MODEL, Build.MODEL);
        data.put(DEVICE_MANUFACTURER, Build.MANUFACTURER);
        data.put(DEVICE_PRODUCT_NAME, Build.PRODUCT);

        // Stored as "1" or "0" depending on whether the marker file exists in external storage.
        data.put(GLU_DEVICE, new File(Environment.getExternalStorageDirectory(), ".gludebug")
                .exists() ? "1" : "0");

        data.put(PLUGIN_VERSION, "2.18.0");
        // Keep only the leading numeric part of the version, e.g. "2.18.0"
        final Matcher matcher = Pattern.compile("^[\\d\\.]+").matcher("2.18.0");
        if (matcher.find()) {
            data.put(SHORT_PLUGIN_VERSION, matcher.group());
        }

        // Drops null and empty values, so an empty SIM country from a device without a SIM leaves
        // SIM_COUNTRY_CODE absent.
        return cleanEmpty(data);
    }

    /**
     * Builds a new map instead of removing entries from the one being iterated.
     */
    private static Map<Integer, String> cleanEmpty(Map<Integer, String> data) {
        final Map<Integer, String> result = CollectionUtil.createMap();
        for (Map.Entry<Integer, String> e : data.entrySet()) {
            if (!TextUtils.isEmpty(e.getValue())) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }
}
