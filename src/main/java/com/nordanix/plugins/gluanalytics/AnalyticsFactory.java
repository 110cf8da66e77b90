/*
 * Builds a ready-to-use Analytics from a property map and caller data. createAnalytics merges
 * default device data with the caller's map and normalizes boolean-like entries. It then creates
 * the primary backend from the ASTATS_* properties with its own looper and record stream, and
 * optionally adds a backend stored in shared preferences. The returned Analytics already has its
 * session started. The event bus and application context are fixed at construction and shared by
 * every instance this factory creates.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalyticsFactory {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Context mApplicationContext;

    private final EventBus mEventBus;

    public AnalyticsFactory(Context context) {
        Common.require(context != null, "context == null");
        // The application context is kept rather than the given one, so the factory does not hold
        // on to a shorter-lived context such as an activity.
        mApplicationContext = context.getApplicationContext();
        mEventBus = LocalBroadcastManagerEventBus.getInstance(mApplicationContext);

        YLoggers.pluginVersion(mLog, "GluAnalytics", "2.18.0");
    }

    private IAnalytics createGluAnalyticsImpl(Map<String, String> properties, boolean qaEnv,
            Map<Integer, String> data) {
        final String gameCode = getProperty(properties, "ASTATS_GLUANALYTICS_APP_NAME");
        // The app name plus the account ID, identity pool, unauthenticated role and region are
        // checked here; the authenticated role ARN may be empty.
        Common.require(!TextUtils.isEmpty(gameCode), "Glu analytics app name can't be empty.");
        final AwsProperties aws = new AwsProperties(
                getProperty(properties, "ASTATS_AWS_ACCOUNT_ID"),
                getProperty(properties, "ASTATS_AWS_IDENTITY_POOL_ID"),
                getProperty(properties, "ASTATS_AWS_UNAUTHENTICATED_ROLE_ARN"),
                getProperty(properties, "ASTATS_AWS_AUTHENTICATED_ROLE_ARN"),
                getProperty(properties, "ASTATS_AWS_REGION"));
        Common.require(
                !TextUtils.isEmpty(aws.accountId) && !TextUtils.isEmpty(aws.identityPoolId)
                && !TextUtils.isEmpty(aws.unauthenticatedRoleArn)
                && !TextUtils.isEmpty(aws.region), "Some AWS properties are missing");
        final String geoUrl = Common.or(getProperty(properties, "ASTATS_GLUON_GEOLOOKUP"), "http://prod.geo.example/geoservice/v1/location");
        // Without an explicit stream name, the default depends on qaEnv.
        final String streamName = Common.or(getProperty(properties, "ASTATS_GLUANALYTICS_STREAM"), (qaEnv ? "glu_mobile_kinesis_qa" : "glu_mobile_kinesis_prod"));
        // Boolean.valueOf treats any value other than a case-insensitive "true" as false, so only
        // a missing property yields true by default.
        final boolean believeAndroidId = Boolean.valueOf(
                Common.or(getProperty(properties, "ASTATS_GLUANALYTICS_CLEAN_JSON_DATA"), "true"));
        final String channelPreferences = Common.or(getProperty(properties, "ASTATS_GLUANALYTICS_SHAREDPREFS_NAME"), "glu-analytics");
        final String failureRecoveryDir = Common.or(getProperty(properties, "ASTATS_GLUANALYTICS_KINESIS_DIR"), "glukinesis");

        final String environment = qaEnv ? "QA" : "PROD";
        final URL geoUrlObj;
        // A malformed geo URL surfaces as an IllegalArgumentException carrying the original
        // exception.
        try {
            geoUrlObj = new URL(geoUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Failed to parse geo url", e);
        }
        // The same looper is handed to both the record stream and the backend.
        Looper looper = Common.createLooper("glu-analytics");
        IRecordStream stream = KinesisRecorderStream.create(mApplicationContext, looper, streamName, aws, failureRecoveryDir);
        return new GluAnalytics(mApplicationContext, looper, gameCode, environment,
                data, geoUrlObj, believeAndroidId, mApplicationContext
                        .getSharedPreferences(channelPreferences, Context.MODE_PRIVATE), stream);

    }

    private void fixBoolean(Map<Integer, String> data, int key) {
        final String value = data.get(key);
        // Comparison is case-sensitive: "1" and "true" become "1", "0" and "false" become "0", and
        // anything else, such as "TRUE" or "yes", is removed, with a warning when it was not
        // empty.
        if (TextUtils.equals(value, "1") || TextUtils.equals(value, "true")) {
            data.put(key, "1");
        } else if (TextUtils.equals(value, "0") || TextUtils.equals(value, "false")) {
            data.put(key, "0");
        } else {
            if (!TextUtils.isEmpty(value)) {
                mLog.w("MISC", "ERROR", null,
                        "m", "unsupported-boolean-value",
                        "k", key,
                        "v", value);
            }
            data.remove(key);
        }
    }

    private static String getProperty(Map<String, String> properties, String propertyName) {
        final String property = properties.get(propertyName);
        // A missing key gives null; a present value is trimmed and then passed through
        // Common.emptyToNull.
        return property != null ? Common.emptyToNull(property.trim()) : null;
    }

    private static String getPropertyWithDefault(Map<String, String> properties,
            String propertyName, String def) {
        return Common.or(getProperty(properties, propertyName), def);
    }

    private void validateData(Map<Integer, String> data) {
        fixBoolean(data, AnalyticsData.ROOTED_DEVICE);
        fixBoolean(data, AnalyticsData.GLU_DEVICE);
        fixBoolean(data, AnalyticsData.ADVERTISING_OPTED_OUT);
        fixBoolean(data, AnalyticsData.DEVICE_TIER_FALLBACK);
    }

    /**
     * Create a new instance of IAnalytics from <code>properties.</code>
     * 
     * @param properties the analytics properties
     * @param qaEnv whether is for qa (true) or prod (false)
     * @param data dimensions to be attached to each event
     * @return a new instance of IAnalytics
     */
    public Analytics createAnalytics(Map<String, String> properties,
            boolean qaEnv, Map<Integer, String> data) {
        final Map<Integer, String> mergedData = AnalyticsData.buildDefault(mApplicationContext);
        // Caller entries overwrite defaults with the same key, and validation runs after the merge
        // so caller values are normalized too.
        mergedData.putAll(data);
        validateData(mergedData);
        List<IAnalytics> list = new ArrayList<IAnalytics>();
        final IAnalytics gluAnalytics = createGluAnalyticsImpl(properties, qaEnv,
                mergedData);
        list.add(gluAnalytics);
        // Parsed with Boolean.parseBoolean, so the extra backend is added unless the property is
        // set to something other than "true" in any letter case.
        if (Boolean.parseBoolean(getPropertyWithDefault(properties, "ASTATS_SHARED_PREFERENCES_ANALYTICS_ENABLED", "true"))) {
            SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("glushared", 
                                                                                           Context.MODE_PRIVATE);
            list.add(new SharedPreferencesAnalytics(mApplicationContext, sharedPreferences));
        }

        // When the primary backend is not an IAnalyticsParametersGetter, a getter returning empty
        // strings for device ID, environment and game name is used instead.
        final IAnalyticsParametersGetter getter = gluAnalytics instanceof IAnalyticsParametersGetter
                ? (IAnalyticsParametersGetter) gluAnalytics : new IAnalyticsParametersGetter() {

                    @Override
                    public String getDeviceId() {
                        return "";
                    }

                    @Override
                    public String getEnvironment() {
                        return "";
                    }

                    @Override
                    public String getGameName() {
                        return "";
                    }
                };
        final Analytics result = new Analytics(list, getter, mEventBus, mergedData);
        // The returned instance already has one open session and has gone through the app-start
        // path, so the caller's first stopSession or destroy stops the backends.
        result.startSession();
        return result;
    }
}
