package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.evtenia.speed.EvteNiaClient;
import com.evtenia.speed.EvteNiaInterceptor;
import com.evtenia.speed.PzSettingsActivity;
import com.nordanix.plugins.aads.AAdsFactory;
import com.nordanix.plugins.aads.AllAds;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.playhaven.IPlayhaven;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.googlev3.GoogleIAP;
import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsFactory;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's example: what a game does with each part, run under Robolectric with
 * {@code mvn -B test -Dtest=ExampleGame}. It prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * Arguments alternate key, value. A later duplicate key replaces the earlier one, and an odd
     * count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> props(String... keysAndValues) {
        final Map<String, String> result = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    /**
     * Builds a proxy for the interface type whose every method prints its name and described
     * arguments and returns null. It only suits interfaces whose methods need no non-null result.
     */
    @SuppressWarnings("unchecked")
    private static <T> T printing(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            System.out.println("  " + method.getName() + " " + (args == null ? "" : describe(Arrays.asList(args))));
            return null;
        });
    }

    /** Lists and plain objects shown by their public fields. */
    private static String describe(Object value) throws IllegalAccessException {
        // Lists are described item by item, for example "[a, b]", recursing into nested lists.
        if (value instanceof List) {
            final List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(describe(item));
            }
            return items.toString();
        }
        // Nulls, classes from packages starting with "java" and objects with no public fields
        // print via String.valueOf. Any other object prints as SimpleName{field=value}, with field
        // values shown by their own toString and not described further.
        if (value == null || value.getClass().getName().startsWith("java") || value.getClass().getFields().length == 0) {
            return String.valueOf(value);
        }
        final Map<String, Object> fields = new LinkedHashMap<>();
        for (Field field : value.getClass().getFields()) {
            fields.put(field.getName(), field.get(value));
        }
        return value.getClass().getSimpleName() + fields;
    }

    /**
     * Drains every looper Robolectric knows about, not only the main one, so work posted to
     * background handler threads also runs.
     */
    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void play() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("Ads:");
        // MoPub interstitials for every placement ("*") use unit-0, and interstitial ads are shown
        // on the "level" placement. Rewards print through the last lambda.
        final AllAds ads = new AAdsFactory(() -> activity).createAllAds(props(
                "mopub.interstitial.enabled", "true", "mopub.interstitial.placement-mapping", "*;unit-0",
                "interstitial.advertisement.type", "mopub", "interstitial.advertisement.placements", "level"),
                "player-1", printing(IPlayhaven.Callbacks.class), (error, reward) -> System.out.println("  " + reward));
        // The ad SDKs set up through posted work, so the looper is drained before the ads object
        // is described.
        idle();
        System.out.println("  " + describe(ads));

        System.out.println("Analytics:");
        final Analytics analytics = new AnalyticsFactory(activity.getApplication()).createAnalytics(props(
                "ASTATS_GLUANALYTICS_APP_NAME", "example", "ASTATS_AWS_ACCOUNT_ID", "1",
                "ASTATS_AWS_IDENTITY_POOL_ID", "pool", "ASTATS_AWS_UNAUTHENTICATED_ROLE_ARN", "arn",
                "ASTATS_AWS_REGION", "us-east-1", "ASTATS_GLUON_GEOLOOKUP", "http://127.0.0.1:1/"),
                true, new HashMap<Integer, String>());
        analytics.logEvent("level_up", "progress", "LEVEL", "2", 2, null, Collections.<String, Object>emptyMap());
        analytics.stopSession();
        idle();
        // The analytics event ends up in files under filesDir/glukinesis once the session stops
        // and the loopers have run. Each file is printed with its lines.
        for (File file : new File(activity.getFilesDir(), "glukinesis").listFiles()) {
            System.out.println("  " + file.getName() + ": " + Files.readAllLines(file.toPath()));
        }

        System.out.println("In-app purchase:");
        final InAppBillingServiceStandIn store = new InAppBillingServiceStandIn(activity);
        store.addItem("inapp", "gems", "A bag of gems", 990000, "USD");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), store);
        // A freshly generated RSA public key, X.509-encoded and then Base64, is passed as the key
        // argument. "gems" is the only product listed.
        final GoogleIAP iap = new GoogleIAP(() -> activity, printing(AInAppPurchase.Callbacks.class),
                Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair()
                        .getPublic().getEncoded()), Arrays.asList("gems"));
        iap.init();
        idle();
        // Fixed 500 ms sleeps let the service connection and the store query finish on their
        // background threads before the next step and the output.
        Thread.sleep(500);
        iap.queryStoreItems(Arrays.asList("gems"));
        Thread.sleep(500);

        System.out.println("Speed:");
        // Port 0 lets the system pick a free port. Every path is answered with 200 and the 2-byte
        // body "ok".
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        EvteNiaClient.init(activity, "http://127\\.0\\.0\\.1:.*");
        final OkHttpClient client = new OkHttpClient();
        // Adds the interceptor to this OkHttp 2 client as an application interceptor, so the
        // request below passes through it.
        client.interceptors().add(new EvteNiaInterceptor());
        final Response response = client.newCall(new Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/hello").build()).execute();
        System.out.println("  " + response.code() + " " + response.body().string());
        server.stop(0);

        System.out.println("Settings screen:");
        final PzSettingsActivity settings = Robolectric.setupActivity(PzSettingsActivity.class);
        // Prints the screen's title and whether it is still open right after setup.
        System.out.println("  opened: " + settings.getTitle() + ", resumed " + !settings.isFinishing());
    }
}
