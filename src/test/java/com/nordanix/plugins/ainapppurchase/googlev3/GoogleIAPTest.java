/*
 * Runs GoogleIAP against mBilling, which Robolectric returns whenever the app binds to the billing
 * component, and against the SQLite table "unconsumed" that holds tokens still to be consumed. A
 * dynamic proxy captures every AInAppPurchase.Callbacks call as an array holding the method name
 * and then its arguments, and puts it in a blocking queue. await() waits on that queue for the
 * next call whose name matches a prefix. Purchases are signed with KEYS, whose public key
 * GoogleIAP is given, or with OTHER_KEYS to make receipts that fail verification. connect() comes
 * first in tests that use the store, and buy() takes a purchase through the helper activity and
 * back.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.util.OnActivityResultHelperActivity;
import com.nordanix.plugins.ainapppurchase.util.ReceiptRejectedException;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;

import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {
    /**
     * Two separate 1024-bit RSA pairs, made once per class; only KEYS' public half reaches
     * GoogleIAP, so anything signed with OTHER_KEYS is rejected.
     */
    private static final KeyPair KEYS = keys();
    private static final KeyPair OTHER_KEYS = keys();

    private final BlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<>();
    private Activity mActivity;
    private InAppBillingServiceStandIn mBilling;
    private GoogleIAP mIap;

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Wraps the checked exception so the method can be called from the static field
            // initializers.
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        mBilling = new InAppBillingServiceStandIn(mActivity);
        // Any bind to this component name now connects to mBilling.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), mBilling);
        AInAppPurchase.Callbacks callbacks = (AInAppPurchase.Callbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {AInAppPurchase.Callbacks.class}, (proxy, method, args) -> {
                    // Slot 0 holds the method name and the remaining slots the arguments; a call
                    // with no arguments gives a one-element array.
                    Object[] event = new Object[args == null ? 1 : args.length + 1];
                    event[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, event, 1, args.length);
                    }
                    mEvents.add(event);
                    return null;
                });
        // The public key goes in Base64 of its X.509 encoding; "gem" is given as managed, while
        // "coin" comes back as unmanaged in the tests below.
        mIap = new GoogleIAP(() -> mActivity, callbacks,
                Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()), Arrays.asList("gem"));
    }

    private void connect() throws Exception {
        mIap.init();
        // Binding completes on the main looper, so the looper is idled before waiting for
        // onConnected.
        shadowOf(Looper.getMainLooper()).idle();
        await("onConnected");
    }

    /** The next callback whose name starts with prefix; others are skipped. */
    private Object[] await(String prefix) throws InterruptedException {
        // Each poll waits up to 5 s. Events with other names are dropped, so a test can skip
        // callbacks it does not check, but a skipped event is not there for a later await.
        for (Object[] event; (event = mEvents.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (((String) event[0]).startsWith(prefix)) {
                return event;
            }
        }
        throw new AssertionError("no " + prefix);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Checks every 10 ms and fails after 500 tries, which is about five seconds.
        for (int i = 0; !condition.call(); i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
        }
    }

    private static SQLiteDatabase db() {
        // This is the same database GoogleIAP keeps its "unconsumed" table in.
        return new AInAppPurchaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** Requests a purchase, paid with payer's key when given, and returns its purchase callback. */
    private Object[] buy(String sku, KeyPair payer) throws Exception {
        if (payer != null) {
            // Without a payer the purchase stays unpaid and ends as onPurchaseCancelled.
            mBilling.payNextWith(payer.getPrivate());
        }
        mIap.requestPurchase(sku, InAppPurchaseType.INAPPPURCHASE, "custom");
        Intent[] started = new Intent[1];
        // The helper intent is started asynchronously; started intents without an "id" extra are
        // consumed and skipped.
        waitUntil(() -> (started[0] = shadowOf(mActivity).getNextStartedActivity()) != null
                && started[0].hasExtra("id"));
        // Setting up the helper from the started intent makes it send the buy intent. Its recorded
        // request code is then answered with mBilling's result.
        Activity helper = Robolectric.buildActivity(OnActivityResultHelperActivity.class, started[0]).setup().get();
        ShadowActivity.IntentSenderRequest request = shadowOf(helper).getLastIntentSenderRequest();
        Intent data = new Intent();
        shadowOf(helper).callOnActivityResult(request.requestCode, mBilling.finishPurchase(data), data);
        // The helper must finish itself once it has passed the result on.
        assertTrue(helper.isFinishing());
        return await("onPurchase");
    }

    @Test
    public void connectConsumesPendingTokens() throws Exception {
        ContentValues row = new ContentValues();
        // A token left over from earlier has to be consumed on connect.
        row.put("token", "left:from:before");
        db().insert("unconsumed", null, row);

        connect();

        // Consumption happens in the background, so the table is polled until it is empty.
        waitUntil(() -> DatabaseUtils.queryNumEntries(db(), "unconsumed") == 0);
    }

    @Test
    public void failedBindAndCallsBeforeConnecting() throws Exception {
        // The bind fails, which init reports as onFailed.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        mIap.init();
        await("onFailed");

        // Without a connection, requestPurchase throws instead of calling back.
        assertThrows(IllegalStateException.class,
                () -> mIap.requestPurchase("gem", InAppPurchaseType.INAPPPURCHASE, null));
        // A promo query without a service is stored as not eligible.
        mIap.isUserPromoEligible();
        assertEquals(false, await("onUserPromoEligibleUpdated")[1]);
    }

    @Test
    public void queryStoreItemsOfBothTypes() throws Exception {
        // Prices are given in millionths: 1990000 is read back as 1.99 and 500000 as 0.5.
        mBilling.addItem("inapp", "gem", "Gem", 1990000, "USD");
        mBilling.addItem("inapp", "coin", "Coin", 500000, "EUR");
        mBilling.addItem("subs", "vip", "VIP", 4990000, "USD");
        connect();

        // SKUs of the "inapp" and "subs" kinds are asked for together and answered in one
        // callback, with the requested list as its first argument.
        mIap.queryStoreItems(Arrays.asList("gem", "coin", "vip"));

        Object[] event = await("onQueryStoreItems");
        assertEquals(Arrays.asList("gem", "coin", "vip"), event[1]);
        @SuppressWarnings("unchecked")
        List<ItemDescription> items = (List<ItemDescription>) event[2];
        assertEquals(3, items.size());
        for (ItemDescription item : items) {
            if (item.sku.equals("gem")) {
                assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED, item.type);
                assertEquals(1.99, item.priceAmount, 1e-9);
                assertEquals("USD", item.currencyCode);
                assertEquals("Gem", item.title);
            } else if (item.sku.equals("coin")) {
                assertEquals(InAppPurchaseType.INAPPPURCHASE_UNMANAGED, item.type);
                assertEquals(0.5, item.priceAmount, 1e-9);
            } else {
                assertEquals(InAppPurchaseType.SUBSCRIPTION, item.type);
            }
        }
    }

    @Test
    public void purchaseIsCancelledUnlessPaid() throws Exception {
        connect();

        // Element 0 of the returned array is the callback's name.
        assertEquals("onPurchaseCancelled", buy("gem", null)[0]);

        Object[] paid = buy("gem", KEYS);
        assertEquals("onPurchaseSuccessful", paid[0]);
        Receipt receipt = (Receipt) paid[1];
        assertEquals("gem", receipt.sku);
        // The custom string that buy() passed to requestPurchase comes back in the receipt.
        assertEquals("custom", receipt.customData);
        assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED, receipt.type);
        assertNotNull(receipt.token);
    }

    @Test
    public void purchaseResultsThatFail() throws Exception {
        connect();

        // The rejected receipt's callback carries the exception, a non-null third argument and the
        // SKU.
        Object[] forged = buy("coin", OTHER_KEYS);
        assertEquals("onPurchaseFailed", forged[0]);
        assertTrue(forged[1] instanceof ReceiptRejectedException);
        assertNotNull(forged[2]);
        assertEquals("coin", forged[3]);

        // getBuyIntent is called on mBilling directly, so finishPurchase has a purchase to
        // complete; the result goes straight to onActivityResult with request code 1001.
        mBilling.getBuyIntent(3, mActivity.getPackageName(), "coin", "inapp", null);
        mBilling.payNextWith(KEYS.getPrivate());
        Intent data = new Intent();
        // The signature extra is replaced with "%", which cannot verify, so even a purchase paid
        // with KEYS is rejected.
        mIap.onActivityResult(1001, mBilling.finishPurchase(data), data.putExtra("INAPP_DATA_SIGNATURE", "%"));
        assertTrue(await("onPurchaseFailed")[1] instanceof ReceiptRejectedException);

        mBilling.getBuyIntent(3, mActivity.getPackageName(), "never", "inapp", null);
        mBilling.payNextWith(KEYS.getPrivate());
        // For SKU "never" the failure is a RequestFailedException with message "Unknown type", and
        // the callback still names the SKU.
        mIap.onActivityResult(1001, mBilling.finishPurchase(data), data);
        Object[] unknown = await("onPurchase");
        assertEquals("Unknown type", ((RequestFailedException) unknown[1]).getMessage());
        assertEquals("never", unknown[3]);

        // Null data gives IllegalAccessException, RESPONSE_CODE 6 gives a "Purchase error"
        // message, and RESULT_FIRST_USER, which is 1, gives "Purchase failed - Result: 1".
        mIap.onActivityResult(1001, Activity.RESULT_OK, null);
        assertTrue(await("onPurchase")[1] instanceof IllegalAccessException);
        mIap.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        assertEquals("Purchase error - Response: 6:Error", ((Throwable) await("onPurchase")[1]).getMessage());
        mIap.onActivityResult(1001, Activity.RESULT_FIRST_USER, new Intent());
        assertTrue(((Throwable) await("onPurchase")[1]).getMessage().startsWith("Purchase failed - Result: 1"));
    }

    @Test
    public void queryOwnedItemsSortsOutBadReceipts() throws Exception {
        connect();
        // Two valid gem purchases and one coin signed with the wrong key.
        buy("gem", KEYS);
        buy("coin", OTHER_KEYS);
        buy("gem", KEYS);

        mIap.queryOwnedItems();

        Object[] event = await("onQueryOwnedItems");
        assertEquals("onQueryOwnedItemsSuccessful", event[0]);
        List<?> good = (List<?>) event[1];
        List<?> bad = (List<?>) event[2];
        // Valid receipts come in the first list and rejected ones in the second, and each
        // rejection keeps its receipt.
        assertEquals(2, good.size());
        assertEquals("gem", ((Receipt) good.get(1)).sku);
        assertEquals("coin", ((ReceiptRejectedException) bad.get(0)).getReceipt().sku);
    }

    @Test
    public void confirmConsumesAndKeepsFailedTokens() throws Exception {
        connect();
        Receipt first = (Receipt) buy("coin", KEYS)[1];
        Receipt second = (Receipt) buy("coin", KEYS)[1];
        assertEquals(InAppPurchaseType.INAPPPURCHASE_UNMANAGED, first.type);

        mIap.confirm(first.token, null, first.type);
        buy("gem", null); // runs after the consume
        // With the store down, consuming the second token fails, so the token is kept. The
        // purchase that follows fails as well, and its callback is awaited so the confirm has
        // certainly been tried.
        mBilling.setAvailable(false);
        mIap.confirm(second.token, null, second.type);
        mIap.requestPurchase("gem", InAppPurchaseType.INAPPPURCHASE, null);
        assertTrue(await("onPurchaseFailed")[1] instanceof RequestFailedException);
        // group_concat joins every row, so equality means the table holds only the second token.
        assertEquals(second.token, DatabaseUtils.stringForQuery(db(), "SELECT group_concat(token) FROM unconsumed",
                null));

        mBilling.setAvailable(true);
        mIap.queryOwnedItems();
        // Once the store is back, nothing owned is left and the kept token has been consumed.
        assertEquals(0, ((List<?>) await("onQueryOwnedItemsSuccessful")[1]).size());
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "unconsumed"));
    }

    @Test
    public void unavailableStoreFailsRequests() throws Exception {
        connect();
        mBilling.setAvailable(false);

        mIap.queryStoreItems(Arrays.asList("gem"));
        assertEquals("onQueryStoreItemsFailed", await("onQueryStoreItems")[0]);
        mIap.queryOwnedItems();
        assertEquals("onQueryOwnedItemsFailed", await("onQueryOwnedItems")[0]);
        mIap.requestPurchase("gem", InAppPurchaseType.INAPPPURCHASE, null);
        // The message carries the store's response code 2 and its text.
        assertEquals("getBuyIntent() Failed: 2:Service Unavailable", ((Throwable) await("onPurchase")[1]).getMessage());
    }

    @Test
    public void promoEligibilityRateMoreGamesAndCapabilities() throws Exception {
        connect();
        // Connecting already queries promo eligibility, which is false until mBilling is made
        // eligible.
        assertEquals(false, await("onUserPromoEligibleUpdated")[1]);

        mBilling.setPromoEligible(true);
        mIap.isUserPromoEligible();
        assertEquals(true, await("onUserPromoEligibleUpdated")[1]);
        // Once updated, the method's own return value is true as well.
        assertTrue(mIap.isUserPromoEligible());

        mIap.launchRateTheGame();
        // Rating opens the store's details page for this app's own package.
        assertEquals("market://details?id=" + mActivity.getPackageName(),
                shadowOf(mActivity).getNextStartedActivity().getDataString());
        mIap.launchGetMoreGames();
        Intent moreGames = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, moreGames.getAction());
        assertEquals("market://search?q=pub:Examplesoft", moreGames.getDataString());
        // Every StoreCapability value is reported as supported.
        for (StoreCapability capability : StoreCapability.values()) {
            assertTrue(mIap.isSupported(capability));
        }
    }
}
