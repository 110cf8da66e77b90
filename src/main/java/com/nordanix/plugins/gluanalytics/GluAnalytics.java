/*
 * Turns analytics calls into JSON record strings and hands them to an IRecordStream. logEvent and
 * trackRevenueInUsd both go through save, which adds the shared fields to the caller's fields and
 * params. The constructor fixes the game code, environment, data dimensions and device id.
 * setUserId and the geo lookup fill two volatile fields that later records read, so records saved
 * before them carry no user id or country. startSession posts the geo fetch to the handler's
 * looper only when appStart is true, and stopSession only asks the stream to submit what it holds.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import okio.Okio;

/**
 * The analytics backend. Each event becomes one JSON record (the event's fields, game code,
 * environment, device id, user id, country and the data dimensions) saved to the record stream;
 * stopSession submits the saved records. At app start the geo URL is fetched once on the looper,
 * and the country it answers goes into later records.
 */
public class GluAnalytics implements IAnalytics, IAnalyticsParametersGetter, IUserIdSetter {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final Handler mHandler;
    private final String mGameCode;
    private final String mEnvironment;
    /**
     * Built once from the data map, with integer keys turned into strings. This same object is put
     * into every record and serialized with it.
     */
    private final JSONObject mData = new JSONObject();
    private final URL mGeoUrl;
    private final String mDeviceId;
    private final IRecordStream mStream;
    /**
     * These two fields are written outside save: mCountry by fetchCountry on the handler's looper,
     * mUserId by setUserId. Being volatile, the latest value is visible to whichever thread calls
     * save.
     */
    private volatile String mUserId;
    private volatile String mCountry;

    /**
     * The device id is ANDROID_ID from the data when believeAndroidId is set and it is known, else
     * an id made once and kept in channelPrefs.
     */
    public GluAnalytics(Context context, Looper looper, String gameCode, String environment,
            Map<Integer, String> data, URL geoUrl, boolean believeAndroidId,
            SharedPreferences channelPrefs, IRecordStream stream) {
        mHandler = new Handler(looper);
        mGameCode = gameCode;
        mEnvironment = environment;
        // putOpt skips null values, so a dimension mapped to null is left out; a key of 7 is
        // stored as "7".
        for (Map.Entry<Integer, String> e : data.entrySet()) {
            putOpt(mData, String.valueOf(e.getKey()), e.getValue());
        }
        mGeoUrl = geoUrl;
        mStream = stream;
        // ANDROID_ID is looked up by its integer key among the same data dimensions.
        final String androidId = data.get(AnalyticsData.ANDROID_ID);
        mDeviceId = believeAndroidId && !TextUtils.isEmpty(androidId) ? androidId
                : keptDeviceId(channelPrefs);
    }

    /**
     * It is static synchronized so two instances in one process cannot both find no id and store
     * different ones. apply updates the in-memory preferences at once, so the next call already
     * sees the id.
     */
    private static synchronized String keptDeviceId(SharedPreferences prefs) {
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /**
     * Rethrows JSONException unchecked so callers need no try. Android's JSONObject rejects
     * non-finite doubles, so a NaN price in trackRevenueInUsd would throw IllegalArgumentException
     * with message price_usd.
     */
    private static JSONObject putOpt(JSONObject object, String key, Object value) {
        try {
            return object.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    /**
     * Runs on the handler's looper. Any IO or JSON failure is logged with the URL and leaves
     * mCountry at its previous value.
     */
    private void fetchCountry() {
        try {
            final HttpURLConnection connection = (HttpURLConnection) mGeoUrl.openConnection();
            // Ten-second limits on connecting and on reading keep a stalled server from holding
            // the looper without end.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                final InputStream in = connection.getInputStream();
                final String body = Okio.buffer(Okio.source(in)).readUtf8();
                // optString yields an empty string when country is missing; emptyToNull turns that
                // into null so save leaves the field out.
                mCountry = Common.emptyToNull(new JSONObject(body).optString("country"));
            } finally {
                // In finally, so the connection is released even when reading or parsing throws.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            YLoggers.error(mLog, e, "GEO", "LOOKUP", "u", mGeoUrl);
        }
    }

    /**
     * Fields whose value is null are left out of the record.
     */
    private void save(Map<String, ? extends Object> params, Object... keyValues) {
        final JSONObject record = new JSONObject();
        // Walks the arguments as key/value pairs; a trailing key without a value is dropped,
        // because i + 1 must stay in bounds.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            putOpt(record, (String) keyValues[i], keyValues[i + 1]);
        }
        if (params != null) {
            final JSONObject jsonParams = new JSONObject();
            for (Map.Entry<String, ? extends Object> e : params.entrySet()) {
                // JSONObject.wrap converts collections, maps and arrays into JSON values before
                // they are stored.
                putOpt(jsonParams, e.getKey(), JSONObject.wrap(e.getValue()));
            }
            // The params object is present whenever a map is passed, even an empty one, which
            // gives {}.
            putOpt(record, "params", jsonParams);
        }
        // Shared fields come after the event fields; user_id and country stay out of the record
        // while they are still null.
        putOpt(record, "game", mGameCode);
        putOpt(record, "env", mEnvironment);
        putOpt(record, "device_id", mDeviceId);
        putOpt(record, "user_id", mUserId);
        putOpt(record, "country", mCountry);
        // Wall-clock milliseconds when the record is saved, not when the stream later submits it.
        putOpt(record, "time", System.currentTimeMillis());
        putOpt(record, "data", mData);
        mStream.saveRecord(record.toString());
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String getEnvironment() {
        return mEnvironment;
    }

    @Override
    public String getGameName() {
        return mGameCode;
    }

    @Override
    public void logEvent(String name, String category, String action, String label, Integer value,
            Integer secondaryValue, Map<String, ? extends Object> params) {
        // A null value or secondaryValue is left out of the record rather than written as 0.
        save(params, "name", name, "category", category, "action", action, "label", label,
                "value", value, "secondary_value", secondaryValue);
    }

    @Override
    public void setUserId(String userId) {
        mUserId = userId;
    }

    @Override
    public void startSession(boolean appStart) {
        // Only an app start triggers the geo lookup, so the country is fetched once per launch;
        // later sessions keep the last value.
        if (appStart) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    fetchCountry();
                }
            });
        }
    }

    @Override
    public void stopSession() {
        mStream.submitAllRecords();
    }

    @Override
    public void trackRevenueInUsd(double price, String productName, String productId,
            String productSku, Map<String, ? extends Object> params) {
        // Revenue records always carry category REVENUE and no name, action or label.
        save(params, "category", "REVENUE", "price_usd", price, "product_name", productName,
                "product_id", productId, "product_sku", productSku);
    }
}
