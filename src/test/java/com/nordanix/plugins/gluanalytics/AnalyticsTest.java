/*
 * Tests AnalyticsFactory and Analytics end to end in Robolectric. create() builds the properties
 * the factory needs, points the geo lookup at a local HttpServer that always answers country "DE",
 * and drains every looper so startup work finishes. Records are read back from the stream file
 * under the app's files directory, one JSON object per line, and keyed by action or, failing that,
 * category. Running totals such as launch count, session time, lifetime value and the last
 * tutorial step are checked in the "glushared" SharedPreferences, which persist across Analytics
 * instances within a test.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Int arguments equal to this leave no key in a record's params; in the calls below -1 is left
     * out too, while 0 is kept.
     */
    private static final int NONE = Integer.MIN_VALUE;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private HttpServer mGeo;

    @Before
    public void startGeoServer() throws IOException {
        // Port 0 takes any free port; create() reads back the port that was picked.
        mGeo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mGeo.createContext("/", exchange -> {
            final byte[] body = "{\"country\":\"DE\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mGeo.start();
    }

    @After
    public void stopGeoServer() {
        mGeo.stop(0);
    }

    private Analytics create(Map<Integer, String> data, String... properties) {
        final Map<String, String> p = new HashMap<String, String>();
        p.put("ASTATS_GLUANALYTICS_APP_NAME", "game1");
        p.put("ASTATS_AWS_ACCOUNT_ID", "42");
        p.put("ASTATS_AWS_IDENTITY_POOL_ID", "pool");
        p.put("ASTATS_AWS_UNAUTHENTICATED_ROLE_ARN", "arn:unauth");
        p.put("ASTATS_AWS_REGION", "us-east-1");
        p.put("ASTATS_GLUON_GEOLOOKUP", "http://127.0.0.1:" + mGeo.getAddress().getPort() + "/geo");
        // Extra pairs are applied after the defaults, so one with the same key replaces the
        // default.
        for (int i = 0; i < properties.length; i += 2) {
            p.put(properties[i], properties[i + 1]);
        }
        final Analytics analytics = new AnalyticsFactory(mApp).createAnalytics(p, true, data);
        drain();
        return analytics;
    }

    private static void drain() {
        shadowOf(Looper.getMainLooper()).idle();
        // Work posted by background loopers also has to run before the stream file is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private File streamFile() {
        return new File(mApp.getFilesDir(), "glukinesis/glu_mobile_kinesis_qa.stream");
    }

    /** The records submitted to the stream, by their action (else category), "+" for repeats. */
    private Map<String, JSONObject> records() throws Exception {
        drain();
        final Map<String, JSONObject> records = new HashMap<String, JSONObject>();
        for (String line : Files.readAllLines(streamFile().toPath())) {
            final JSONObject record = new JSONObject(line);
            String key = record.optString("action", record.optString("category"));
            // Repeats get "+" appended in file order, so a second REVENUE is "REVENUE+" and a
            // third would be "REVENUE++".
            while (records.containsKey(key)) {
                key += "+";
            }
            records.put(key, record);
        }
        return records;
    }

    private SharedPreferences shared() {
        return mApp.getSharedPreferences("glushared", 0);
    }

    private static Map<Integer, String> data(Object... keyValues) {
        final Map<Integer, String> data = new HashMap<Integer, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((Integer) keyValues[i], (String) keyValues[i + 1]);
        }
        return data;
    }

    @Test
    public void createAnalyticsStartsAppSession() throws Exception {
        final Analytics analytics = create(data(AnalyticsData.ANDROID_ID, "aid",
                AnalyticsData.DEVICE_TIER, "2", AnalyticsData.DEVICE_TIER_FALLBACK, "true",
                AnalyticsData.GPU_VENDOR, "gpu", AnalyticsData.ROOTED_DEVICE, "false",
                AnalyticsData.ADVERTISING_OPTED_OUT, "yes"));
        analytics.logEvent("e", "CAT", "ACT", null, 1, null, null);
        analytics.stopSession();

        final Map<String, JSONObject> records = records();
        // assertParams also checks the count, so the device record has exactly these five params.
        assertParams(records.get("ANDROID"), "make", Build.MANUFACTURER, "device", Build.MODEL,
                "tier", "2", "tierfb", "1", "gpuv", "gpu");
        final JSONObject event = records.get("ACT");
        assertEquals("game1", event.getString("game"));
        assertEquals("QA", event.getString("env"));
        assertEquals("aid", event.getString("device_id"));
        assertEquals("DE", event.getString("country"));
        // The factory's boolean fix: "true"/"false" become "1"/"0", other values are dropped.
        final JSONObject dims = event.getJSONObject("data");
        assertEquals("1", dims.getString(String.valueOf(AnalyticsData.DEVICE_TIER_FALLBACK)));
        assertEquals("0", dims.getString(String.valueOf(AnalyticsData.ROOTED_DEVICE)));
        assertFalse(dims.has(String.valueOf(AnalyticsData.ADVERTISING_OPTED_OUT)));
        // One create counts one launch.
        assertEquals(1, shared().getInt("launch_count", 0));
    }

    @Test
    public void badPropertiesFailCreation() {
        // A blank app name, an empty region and an unparseable geo url each make creation fail
        // with their own message.
        final String[][] cases = {
                {"ASTATS_GLUANALYTICS_APP_NAME", " ", "Glu analytics app name can't be empty."},
                {"ASTATS_AWS_REGION", "", "Some AWS properties are missing"},
                {"ASTATS_GLUON_GEOLOOKUP", "no url", "Failed to parse geo url"}};
        for (String[] c : cases) {
            try {
                create(data(), c[0], c[1]);
                fail(c[0]);
            } catch (IllegalArgumentException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
        // With shared-preference analytics turned off, no launch count is stored.
        create(data(), "ASTATS_SHARED_PREFERENCES_ANALYTICS_ENABLED", "false");
        assertFalse(shared().contains("launch_count"));
    }

    @Test
    public void logCallsBecomeRecords() throws Exception {
        final Analytics a = create(data());
        final Map<String, Object> params = Collections.<String, Object>singletonMap("k", "v");
        a.logAdClicked("menu", "net", "video", params);
        a.logAdDismissed("menu", "net", "video", null);
        a.logAdLoaded("menu", "net", false, "video", null);
        a.logAdShown("menu", "net", "video", null);
        a.logCurrencySink(5, "hc", "sword", "weapon", "m1", "boss", "", 10, NONE, -1, null);
        a.logCurrencySource(7, "gems", "quest", "daily", null, null, null, NONE, 3, 0, null);
        a.logInAppPurchaseInCents(199, "pack", null, null, null, NONE, NONE, -1, null);
        a.logMissionStarted("m1", null, null, NONE, NONE, -1, null);
        a.logMissionCompleted("m1", null, null, NONE, NONE, -1, null);
        // No "label" appears for this call, whose first argument is empty.
        a.logMissionFailed("", "m2", null, null, NONE, NONE, 12, null);
        a.logTutorialStepCompleted("", 3, "t1", -1, null);
        a.trackRevenueInUsd(2.5, "gold", "", "sku", null);
        try {
            // The negative price still leaves an IAP_SUCCESS record of -29 cents before the throw,
            // but no REVENUE record for it.
            a.logInAppPurchaseInUsd(-0.29, "pack", null, null, null, NONE, NONE, -1, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("price < 0", e.getMessage());
        }
        a.stopSession();

        final Map<String, JSONObject> r = records();
        assertEquals("v", r.get("AD_CLICKED").getJSONObject("params").getString("k"));
        assertEquals("menu", r.get("AD_DISMISSED").getJSONObject("params").getString("game_placement"));
        assertEquals("0", r.get("AD_REQUEST").getJSONObject("params").getString("filled"));
        assertEquals("video", r.get("AD_IMPRESSION").getJSONObject("params").getString("ad_type"));
        final JSONObject sink = r.get("HC_SINK");
        assertEquals(5, sink.getInt("value"));
        assertParams(sink, "item", "sword", "item_category", "weapon", "mid", "m1", "mt", "boss", "hc", 10);
        assertParams(r.get("TC_SOURCE"), "source", "quest", "source_type", "daily", "cur", "gems",
                "sc", 3, "tig", 0);
        assertEquals(199, r.get("IAP_SUCCESS").getInt("value"));
        // 199 cents are written as 1.99 USD.
        assertEquals(1.99, r.get("REVENUE").getDouble("price_usd"), 1e-9);
        assertParams(r.get("MISSION_STARTED"), "mid", "m1");
        assertParams(r.get("MISSION_COMPLETED"), "mid", "m1");
        assertFalse(r.get("MISSION_FAILED").has("label"));
        assertParams(r.get("MISSION_FAILED"), "mid", "m2", "tig", 12);
        final JSONObject step = r.get("TUTORIAL_STEP_COMPLETED");
        assertFalse(step.has("name"));
        assertEquals(3, step.getInt("secondary_value"));
        assertParams(step, "tid", "t1");
        assertEquals("sku", r.get("REVENUE+").getString("product_sku"));
        assertFalse(r.get("REVENUE+").has("product_id"));
        assertEquals(-29, r.get("IAP_SUCCESS+").getInt("value"));
        assertFalse(r.containsKey("REVENUE++"));
    }

    private static void assertParams(JSONObject record, Object... keyValues) throws Exception {
        final JSONObject params = record.getJSONObject("params");
        assertEquals(params.toString(), keyValues.length / 2, params.length());
        for (int i = 0; i < keyValues.length; i += 2) {
            assertEquals(keyValues[i + 1], params.get((String) keyValues[i]));
        }
    }

    @Test
    public void nestedSessionsReachBackendsOnce() throws Exception {
        final Analytics a = create(data());
        a.logEvent(null, "CAT", "ACT", null, null, null, null);
        // 10 s pass in the outer session and 5 s in a nested one. Only the outer stop submits, and
        // the stored session time is 10000 + 5000 = 15000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        a.startSession();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        a.stopSession();
        drain();
        // Nothing has been written while the outer session is still open.
        assertFalse(streamFile().exists());
        a.stopSession();
        assertTrue(records().containsKey("ACT"));
        assertEquals(15000, shared().getLong("session_time", 0));
    }

    @Test
    public void busEventsLoggedUntilDestroy() throws Exception {
        final Analytics a = create(data(AnalyticsData.DEVICE_TIER, "1",
                AnalyticsData.DEVICE_TIER_FALLBACK, "false", AnalyticsData.GPU_VENDOR, "gpu"));
        final Intent event = new Intent(AnalyticsSubscriber.ACTION_LOG_EVENT)
                .putExtra(AnalyticsSubscriber.EXTRA_ACTION, "BUS")
                .putExtra(AnalyticsSubscriber.EXTRA_VALUE, 4).putExtra("k", "v");
        // An event published on the bus becomes a record, with EXTRA_ACTION as its action,
        // EXTRA_VALUE as its value and the other extras as params.
        LocalBroadcastManagerEventBus.getInstance(mApp).publish(event);
        drain();
        // After destroy the bus is no longer listened to, so "LATE" is never recorded.
        a.destroy();
        LocalBroadcastManagerEventBus.getInstance(mApp)
                .publish(event.putExtra(AnalyticsSubscriber.EXTRA_ACTION, "LATE"));

        final Map<String, JSONObject> r = records();
        assertEquals(4, r.get("BUS").getInt("value"));
        assertEquals("v", r.get("BUS").getJSONObject("params").getString("k"));
        assertFalse(r.containsKey("LATE"));
        // With DEVICE_TIER_FALLBACK "false", the record has neither tierfb nor gpuv, even though
        // GPU_VENDOR was given.
        assertParams(r.get("ANDROID"), "make", Build.MANUFACTURER, "device", Build.MODEL, "tier", "1");
    }

    @Test
    public void userIdAndDeviceId() throws Exception {
        final Analytics a = create(data(AnalyticsData.ANDROID_ID, "aid"),
                "ASTATS_GLUANALYTICS_CLEAN_JSON_DATA", "false");
        final String deviceId = a.getDeviceId();
        // The device id is not the raw ANDROID_ID, and a second Analytics created without
        // ANDROID_ID returns the same id.
        assertNotEquals("aid", deviceId);
        assertEquals(deviceId, create(data(), "ASTATS_GLUANALYTICS_CLEAN_JSON_DATA", "false").getDeviceId());
        assertEquals("QA", a.getEnvironment());
        assertEquals("game1", a.getGameName());
        a.setUserId("u1");
        a.logEvent(null, "CAT", "ACT", null, null, null, null);
        a.stopSession();
        final JSONObject record = records().get("ACT");
        assertEquals("u1", record.getString("user_id"));
        assertEquals(deviceId, record.getString("device_id"));
    }

    @Test
    public void buildDefaultHasNoEmptyValues() throws Exception {
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .versionName = "1.4";
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
        final Map<Integer, String> data = AnalyticsData.buildDefault(mApp);
        assertEquals("1.4", data.get(AnalyticsData.PACKAGE_VERSION_NAME));
        assertEquals("aid", data.get(AnalyticsData.ANDROID_ID));
        assertEquals(Build.MODEL, data.get(AnalyticsData.DEVICE_MODEL));
        assertEquals(Build.VERSION.RELEASE, data.get(AnalyticsData.OS_VERSION));
        assertEquals(java.util.Locale.getDefault().getLanguage(), data.get(AnalyticsData.LOCALE_LANGUAGE_CODE));
        assertEquals("2.18.0", data.get(AnalyticsData.SHORT_PLUGIN_VERSION));
        assertEquals("0", data.get(AnalyticsData.GLU_DEVICE));
        // No value in the default map is empty.
        for (String value : data.values()) {
            assertFalse(value.isEmpty());
        }
    }

    @Test
    public void sharedPreferencesKeepRunningTotals() {
        final Analytics a = create(data());
        // 3 s of session time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        a.logTutorialStepCompleted("s", 4, null, -1, null);
        a.logInAppPurchaseInCents(199, null, null, null, null, NONE, NONE, -1, null);
        a.trackRevenueInUsd(0.29, null, null, null, null);
        a.stopSession();
        // A second create counts a second launch and keeps the first session's totals: 199 cents
        // plus 29 cents from 0.29 USD makes 228.
        create(data());
        assertEquals(2, shared().getInt("launch_count", 0));
        assertEquals(3000, shared().getLong("session_time", 0));
        assertEquals(228, shared().getLong("lifetime_value_cents", 0));
        assertEquals(4, shared().getInt("last_tutorial_step", 0));
    }
}
