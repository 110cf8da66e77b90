/*
 * Sells in-app products through the bound billing service and reports every outcome through
 * Callbacks. init creates a single-thread executor, opens the SQLite helper, builds the
 * ItemConsumer and binds; ServiceConnectionImpl then stores the service, signals the Callbacks,
 * schedules pending consumptions and fires the initialized stream. requestPurchase builds a buy
 * intent on the executor and launches it through OnActivityResultHelperActivity, whose result
 * comes back to onActivityResult for signature checks against the public key. Unmanaged purchases
 * are consumed after confirm, with each token kept in the "unconsumed" table until consumption
 * succeeds. A merged Rx stream keeps the cached promo-eligibility flag current, and init must run
 * before confirm, requestPurchase or destroy because they use the executor and consumer it
 * creates.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.MiscUtils;
import com.nordanix.plugins.ainapppurchase.util.OnActivityResultHelperActivity;
import com.nordanix.plugins.ainapppurchase.util.ReceiptRejectedException;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import rx.subscriptions.CompositeSubscription;

public class GoogleIAP implements AInAppPurchase
{
    private final Logger mLog = LoggerFactory.getLogger(getClass());

    /**
     * Called each time an Activity is needed (binding, unbinding, starting the helper activity,
     * opening URLs), so the current Activity is used instead of a stored one.
     */
    private final Callable<Activity> mActivityGetter;
    private final Context mContext;
    private final Callbacks mCallbacks;
    private final String mPublicKey;
    private final String mPackageName;
    /**
     * A private copy of the caller's ids; membership is what MiscUtils.adjustType uses to decide
     * how an "inapp" product is typed.
     */
    private final Collection<String> mManagedItems;
    /**
     * Emits once per successful service connection and triggers an eligibility query.
     */
    private final Subject<Object, Object> mInitializedStream;
    /**
     * Emits on every purchase result with the purchase request code, whatever the outcome, and
     * triggers an eligibility query.
     */
    private final Subject<String, String> mPurchaseRequestStream;
    /**
     * Emits on every isUserPromoEligible call; the constructor throttles it to the first emission
     * per minute.
     */
    private final Subject<Object, Object> mPromoEligibilityUpdatesStream;

    /**
     * Set on connect and cleared on disconnect; read only through getService, which rejects null.
     */
    private IInAppBillingService mService;
    private CompositeSubscription mSubscriptions;
    private ServiceConnection mServiceConn;
    private SQLiteOpenHelper mSqlOpenHelper;
    private ItemConsumer mConsumer;
    /**
     * Written from the Rx io thread and read by isUserPromoEligible, so reads never wait for a
     * query.
     */
    private AtomicBoolean mUserPromoEligible;
    /**
     * A single thread runs purchase tasks and every ItemConsumer background job, so consumption
     * and buy-intent requests never overlap.
     */
    private ExecutorService mExecutor;
    /**
     * Maps a requested sku to the type passed to requestPurchase; written on the caller's thread
     * and read in onActivityResult, which the synchronized Hashtable allows.
     */
    private final Hashtable<String, InAppPurchaseType> mRequestedSkuTypes;

    /**
     * Passed to startIntentSenderForResult and checked in onActivityResult; results with other
     * request codes are ignored.
     */
    private static final int REQUEST_CODE_PURCHASE = 1001;

    public GoogleIAP(final Callable<Activity> activityGetter, final Callbacks callbacks, final String publicKey,
        final Collection<String> managedItems)
    {
        Common.require(!TextUtils.isEmpty(publicKey), "publicKey must be not empty");
        Common.require(managedItems != null, "managedItems can't be null");

        mActivityGetter = activityGetter;
        // The getter is invoked right away, so an Activity must be available when the constructor
        // runs.
        mContext = Common.call(mActivityGetter).getApplicationContext();
        mCallbacks = callbacks;
        mRequestedSkuTypes = new Hashtable<String, InAppPurchaseType>();
        mPackageName = Common.call(activityGetter).getPackageName();
        mPublicKey = publicKey;
        mManagedItems = new HashSet<String>(managedItems);
        mUserPromoEligible = new AtomicBoolean();
        mInitializedStream = PublishSubject.create();
        mPurchaseRequestStream = PublishSubject.create();
        mPromoEligibilityUpdatesStream = PublishSubject.create();
        mSubscriptions = new CompositeSubscription();

        // Each trigger from the three merged streams starts one isPromoEligible query on the io
        // scheduler; flatMap lets several queries run at once.
        final Subscription sub = Observable.merge(mInitializedStream, mPurchaseRequestStream,
            mPromoEligibilityUpdatesStream.throttleFirst(1, TimeUnit.MINUTES))
            .flatMap(new Func1<Object, Observable<Integer>>()
            {
                @Override
                public Observable<Integer> call(final Object trigger)
                {
                    // If the service is not connected yet, getService throws here, and the error
                    // reaches onErrorResumeNext below like a query failure.
                    return IabHelper.isPromoEligible(getService(), mPackageName, "inapp")
                        .subscribeOn(Schedulers.io());
                }
            })
            .onErrorResumeNext(new Func1<Throwable, Observable<? extends Integer>>()
            {
                @Override
                public Observable<? extends Integer> call(final Throwable e)
                {
                    // On any error the subscriber first gets 10, which is not 9, so the flag
                    // becomes false, and then the error makes retry() resubscribe to the subjects
                    // so later triggers still work.
                    return Observable.<Integer>error(e).startWith(Integer.valueOf(10));
                }
            })
            .retry()
            .subscribe(new Action1<Integer>()
            {
                @Override
                public void call(final Integer response)
                {
                    mLog.debug("isPromoEligible() -> {}", response);
                    // Only response 9 counts as eligible; every other value, including the 10 from
                    // the error path, sets false.
                    final boolean eligible = (response.intValue() == 9);
                    mUserPromoEligible.set(eligible);
                    // The callback fires on every result, even when the value has not changed.
                    mCallbacks.onUserPromoEligibleUpdated(eligible);
                }
            }, new Action1<Throwable>()
            {
                @Override
                public void call(final Throwable e)
                {
                    //It shouldn't happen, since retry is configured and error should be suppressed
                    mLog.error("BUG Failed to recover from error in isPromoEligible()", e);
                }
            });
        mSubscriptions.add(sub);
    }

    /**
     * Binding explicitly targets the store package; a false return means no connection callback
     * will follow, and init reports that through onFailed.
     */
    private boolean bindToBillingService()
    {
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Binds through the current Activity, and destroy unbinds through the getter as well.
        return Common.call(mActivityGetter).bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * "inapp" is refined by the managed set, "subs" becomes SUBSCRIPTION and any other string
     * becomes UNKNOWN.
     */
    private InAppPurchaseType convertIapType(final String productId, final String typeStr)
    {
        if (TextUtils.equals(typeStr, "inapp"))
        {
            return MiscUtils.adjustType(InAppPurchaseType.INAPPPURCHASE, mManagedItems.contains(productId));
        }

        if (typeStr.equals("subs"))
        {
            return InAppPurchaseType.SUBSCRIPTION;
        }

        return InAppPurchaseType.UNKNOWN;
    }

    /**
     * Builds a Receipt from the purchase JSON, retyping by the managed set; a missing
     * purchaseState defaults to -1 and, like any non-zero state, is rejected with an unchecked
     * UnsupportedOperationException.
     */
    private Receipt getReceipt(final String purchaseData, final String signature, final InAppPurchaseType type)
        throws JSONException, ReceiptRejectedException
    {
        mLog.trace("getReceipt({}, {}, {})", purchaseData, signature, type);

        final JSONObject json = new JSONObject(purchaseData);
        final String productId = json.getString("productId");
        final InAppPurchaseType actualType = MiscUtils.adjustType(type, mManagedItems.contains(productId));
        final String token = json.optString("purchaseToken", null);
        final String developerPayload = json.optString("developerPayload", null);
        final int state = json.optInt("purchaseState", -1);

        if (state != 0)
        {
            throw new UnsupportedOperationException(String.format("Unsupported purchase state %s", state));
        }

        // Built before the signature check so a ReceiptRejectedException can carry the sku and
        // token to onPurchaseFailed or to the bad-receipt list.
        final Receipt receipt =
            new Receipt(productId, token, developerPayload, purchaseData, signature, actualType);

        // The purchase data must verify against its signature with the public key given to the
        // constructor.
        if (!Security.verifyPurchase(mPublicKey, purchaseData, signature))
        {
            throw new ReceiptRejectedException(receipt);
        }

        return receipt;
    }

    private IInAppBillingService getService()
    {
        // Read into a local once so the null check and the return see the same value even if the
        // connection callbacks change mService meanwhile.
        final IInAppBillingService service = mService;

        if (service == null)
        {
            throw new IllegalStateException("Not connected to service");
        }

        return service;
    }

    private ItemDescription itemDescriptionFromJson(final String json) throws JSONException
    {
        final JSONObject o = new JSONObject(json);
        final String productId = o.getString("productId");
        final String typeStr = o.getString("type");
        final InAppPurchaseType type = convertIapType(productId, typeStr);
        // isNull is also true for a missing key, giving a null price; otherwise micros are scaled,
        // e.g. 990000 * 0.000001 = 0.99.
        final Double price = o.isNull("price_amount_micros") ? null : (0.000001d * o.getLong("price_amount_micros"));
        final String currencyCode = o.isNull("price_currency_code") ? null : o.getString("price_currency_code");

        // optString gives an empty string for a missing title, description or formatted price.
        return new ItemDescription(productId, o.optString("title"), o.optString("description"), type,
            o.optString("price"), price, currencyCode);
    }

    /**
     * Debug-only dump of the unconsumed table, reading column 0 as the id and column 1 as the
     * token.
     */
    private void logDatabase()
    {
        mLog.debug("Log database");

        final SQLiteDatabase db = mSqlOpenHelper.getReadableDatabase();
        Cursor cursor = null;

        try
        {
            mLog.debug("table=unconsumed");
            cursor = db.query("unconsumed", null, null, null, null, null, null);

            while (cursor.moveToNext())
            {
                final int id = cursor.getInt(0);
                final String token = cursor.getString(1);
                mLog.debug("id={}, token={}", id, token);
            }
        }
        finally
        {
            if (cursor != null) cursor.close();
            // Closes the database afterward; init reopens it through getWritableDatabase.
            db.close();
        }
    }

    /**
     * The same sku list is queried once per product type and the two result streams are merged
     * into one stream of descriptions.
     */
    private Observable<ItemDescription> queryStoreItemsImpl(final List<String> skus)
    {
        return Observable.from(new String[] {
            "inapp", "subs"
        })
            .flatMap(new Func1<String, Observable<String>>()
            {
                @Override
                public Observable<String> call(final String type)
                {
                    // getSkuDetails gets the io scheduler, so callers need no subscribeOn.
                    return IabHelper.getSkuDetails(getService(), mPackageName, type, skus, Schedulers.io());
                }
            })
            .map(new Func1<String, ItemDescription>()
            {
                @Override
                public ItemDescription call(final String json)
                {
                    try
                    {
                        return itemDescriptionFromJson(json);
                    }
                    catch (final JSONException e)
                    {
                        // A JSON error is rethrown unchecked, ending the stream with an error that
                        // reaches onQueryStoreItemsFailed.
                        throw Common.propagate(e);
                    }
                }
            });
    }

    private void setService(final IInAppBillingService service)
    {
        mService = service;
    }

    /**
     * Only unmanaged in-app items are consumed, with transactionId used as the purchase token; any
     * other type is a no-op.
     */
    @Override
    public void confirm(final String transactionId, final String customData, final InAppPurchaseType type)
    {
        mLog.trace("confirm({}, {}, {})", transactionId, customData, type);

        if (type == InAppPurchaseType.INAPPPURCHASE_UNMANAGED)
        {
            mConsumer.consumeAsync(transactionId);
        }
    }

    /**
     * Order: unbind, stop the eligibility stream, close the consumer's database, then shut down
     * the executor.
     */
    @Override
    public void destroy()
    {
        mLog.trace("destroy()");

        if (mServiceConn != null)
        {
            Common.call(mActivityGetter).unbindService(mServiceConn);
        }

        mSubscriptions.unsubscribe();
        mConsumer.destroy();
        mExecutor.shutdown();

        if (mSqlOpenHelper != null)
        {
            mSqlOpenHelper.close();
        }
    }

    @Override
    public String getUserId()
    {
        // No user id is available from this store.
        return null;
    }

    @Override
    public void init()
    {
        mLog.trace("init()");

        // Created first because the consumer's async methods and requestPurchase submit to it.
        mExecutor = Executors.newSingleThreadExecutor();

        mSqlOpenHelper = new AInAppPurchaseOpenHelper(Common.call(mActivityGetter));

        if (mLog.isDebugEnabled())
        {
            logDatabase();
        }

        // The consumer keeps this writable database until destroy.
        mConsumer = new ItemConsumer(mSqlOpenHelper.getWritableDatabase());
        mServiceConn = new ServiceConnectionImpl();

        // On success, setup continues in ServiceConnectionImpl.onServiceConnected.
        if (!bindToBillingService())
        {
            mCallbacks.onFailed(new Exception("Unable to bind to billing service"));
        }
    }

    @Override
    public boolean isSupported(final StoreCapability capability)
    {
        // These three capabilities return true; every other one throws.
        switch (capability)
        {
        case SUBSCRIPTIONS:
        case RATE_THE_GAME:
        case GET_MORE_GAMES:
            return true;
        }

        throw new UnsupportedOperationException(String.format("Unsupported capability: %s", capability));
    }

    @Override
    public boolean isUserPromoEligible()
    {
        // Only requests a refresh and returns the cached value; a refreshed value arrives later
        // through onUserPromoEligibleUpdated.
        mPromoEligibilityUpdatesStream.onNext(null);

        return mUserPromoEligible.get();
    }

    @Override
    public void launchGetMoreGames()
    {
        final Uri uri = Uri.parse("market://search?q=pub:Examplesoft");
        mLog.debug("launchGetMoreGames {}", uri);
        MiscUtils.openUrl(Common.call(mActivityGetter), uri);
    }

    @Override
    public void launchRateTheGame()
    {
        // Builds the store details URI for this app's own package.
        final Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
        mLog.debug("launchRateTheGame {}", uri);
        MiscUtils.openUrl(Common.call(mActivityGetter), uri);
    }

    /**
     * Called through the callback that requestPurchase registers with the helper activity.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        mLog.trace("onActivityResult({}, {}, {})", requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PURCHASE)
        {
            // Triggers an eligibility refresh for every purchase result, including failures and
            // cancellations.
            mPurchaseRequestStream.onNext(null);

            if (data == null)
            {
                mCallbacks.onPurchaseFailed(
                    new IllegalAccessException("data can't be null"), null, null, ResponseOrigin.PURCHASE_REQUEST);
            }
            else
            {
                final int responseCode = IABUtils.getResponseCodeFromIntent(data);
                final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                // The sku is null when no purchase data came back, so failure callbacks may get a
                // null sku.
                final String sku =
                    (purchaseData != null) ? IABUtils.getValueFromJSON("productId", purchaseData) : null;

                // Success needs RESULT_OK, response 0 and both purchase data and signature.
                if ((resultCode == Activity.RESULT_OK) && (responseCode == 0) && (purchaseData != null)
                    && (signature != null))
                {
                    // The type comes from the earlier requestPurchase call; a sku never requested
                    // here, or requested as UNKNOWN, fails.
                    final InAppPurchaseType type = mRequestedSkuTypes.get(sku);
                    if (type == null || type == InAppPurchaseType.UNKNOWN)
                    {
                        mCallbacks.onPurchaseFailed(new RequestFailedException("Unknown type"), null,
                            sku, ResponseOrigin.PURCHASE_REQUEST);
                    }
                    else
                    {
                        try
                        {
                            final Receipt receipt = getReceipt(purchaseData, signature, type);
                            mCallbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
                        }
                        catch (JSONException e)
                        {
                            mCallbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
                        }
                        catch (ReceiptRejectedException e)
                        {
                            // A rejected signature still reports the token and sku from the
                            // receipt built before the check.
                            mCallbacks.onPurchaseFailed(
                                e, e.getReceipt().token, e.getReceipt().sku, ResponseOrigin.PURCHASE_REQUEST);
                        }
                    }
                }
                else if (resultCode == Activity.RESULT_OK)
                {
                    final String msg = "Purchase error - Response: " + IABUtils.getResponseDesc(responseCode);
                    mCallbacks.onPurchaseFailed(
                        new RequestFailedException(msg), null, sku, ResponseOrigin.PURCHASE_REQUEST);
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    final String msg = "Purchase canceled - Response: " + IABUtils.getResponseDesc(responseCode);
                    mLog.debug(msg);
                    mCallbacks.onPurchaseCancelled(sku);
                }
                else
                {
                    final String msg =
                        "Purchase failed - Result: " + resultCode + " Response: "
                        + IABUtils.getResponseDesc(responseCode);
                    mLog.error(msg);
                    mCallbacks.onPurchaseFailed(
                        new RequestFailedException(msg), null, sku, ResponseOrigin.PURCHASE_REQUEST);
                }
            }
        }
    }

    @Override
    public void queryOwnedItems()
    {
        mLog.trace("queryOwnedItems()");

        // Pending consumptions are finished first, on the io thread, so tokens consumed here are
        // not reported as owned.
        Observable
            .defer(new Func0<Observable<Object>>()
            {
                @Override
                public Observable<Object> call()
                {
                    try
                    {
                        mConsumer.consumeAll();
                    }
                    catch (final RequestFailedException e)
                    {
                        throw Common.propagate(e);
                    }

                    return Observable.just(null);
                }
            })
            .flatMap(new Func1<Object, Observable<IabHelper.PurchasedItem>>()
            {
                @Override
                public Observable<IabHelper.PurchasedItem> call(final Object object)
                {
                    final IInAppBillingService service = getService();
                    // Both product types are queried and merged; the whole list is gathered before
                    // the callback runs.
                    return Observable.merge(IabHelper.getPurchases(service, mPackageName, "inapp"),
                        IabHelper.getPurchases(service, mPackageName, "subs"));
                }
            })
            .toList()
            .subscribeOn(Schedulers.io())
            .subscribe(new Action1<List<IabHelper.PurchasedItem>>()
            {
                @Override
                public void call(final List<IabHelper.PurchasedItem> items)
                {
                    final List<Receipt> goodReceipts = new ArrayList<Receipt>();
                    final List<Throwable> badReceipts = new ArrayList<Throwable>();

                    for (final IabHelper.PurchasedItem item : items)
                    {
                        // Anything not "subs" is treated as in-app; getReceipt then retypes it by
                        // the managed set.
                        final InAppPurchaseType type = TextUtils.equals(item.type, "subs") ?
                            InAppPurchaseType.SUBSCRIPTION : InAppPurchaseType.INAPPPURCHASE;

                        try
                        {
                            // A bad receipt is collected instead of failing the whole query.
                            goodReceipts.add(getReceipt(item.data, item.signature, type));
                        }
                        catch (final ReceiptRejectedException e)
                        {
                            badReceipts.add(e);
                        }
                        catch (final JSONException e)
                        {
                            badReceipts.add(e);
                        }
                    }

                    // Both lists go out in one callback, even when either is empty.
                    mCallbacks.onQueryOwnedItemsSuccessful(goodReceipts, badReceipts);
                }
            }, new Action1<Throwable>()
            {
                @Override
                public void call(final Throwable e)
                {
                    // Errors from consumeAll, a disconnected service or the purchase queries end
                    // up here.
                    mCallbacks.onQueryOwnedItemsFailed(e);
                }
            });
    }

    @Override
    public void queryStoreItems(final List<String> skus)
    {
        mLog.trace("queryStoreItems({})", skus);

        // Copied so the skus reported back match what was queried even if the caller's list
        // changes later.
        final List<String> newSkus = new ArrayList<String>(skus);

        queryStoreItemsImpl(newSkus).toList().subscribe(new Action1<List<ItemDescription>>()
        {
            @Override
            public void call(final List<ItemDescription> items)
            {
                mCallbacks.onQueryStoreItemsSuccessful(newSkus, items);
            }
        }, new Action1<Throwable>()
        {
            @Override
            public void call(final Throwable e)
            {
                mCallbacks.onQueryStoreItemsFailed(e);
            }
        });
    }

    @Override
    public void requestPurchase(final String sku, final InAppPurchaseType type, final String customData)
    {
        mLog.trace("requestPurchase({}, {}, {})", sku, type, customData);

        // Checked on the caller's thread, so a disconnected service throws to the caller before
        // the type is recorded.
        final IInAppBillingService service = getService();
        // Recorded before the task runs so onActivityResult can look the type up.
        mRequestedSkuTypes.put(sku, type);

        final Callable<Object> task = new Callable<Object>()
        {
            @Override
            public Object call() throws RequestFailedException, RemoteException
            {
                // Waits for any background sweep and consumes tokens left in the table before
                // asking for a new buy intent.
                mConsumer.consumeAll();

                // Every type except SUBSCRIPTION is requested as "inapp".
                final String skuType =
                    (type == InAppPurchaseType.SUBSCRIPTION) ? "subs" : "inapp";
                final Bundle buyIntentBundle =
                    service.getBuyIntent(IabHelper.API_VERSION, mPackageName, sku, skuType, customData);
                final long responseCode = IABUtils.getResponseCodeFromBundle(buyIntentBundle);

                // A non-zero response throws; the runnable below reports it through
                // onPurchaseFailed.
                if (responseCode != 0L)
                {
                    throw new RequestFailedException("getBuyIntent() Failed: "
                            + IABUtils.getResponseDesc(responseCode));
                }

                final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The helper activity invokes this on itself, so the purchase result returns to
                // that activity and then to the registered callback.
                final OnActivityResultHelperActivity.ActivityForResultStarter activityStarter =
                    new OnActivityResultHelperActivity.ActivityForResultStarter()
                {
                    @Override
                    public void start(final Activity activityToStart)
                    {
                        try
                        {
                            activityToStart.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
                        }
                        catch (final IntentSender.SendIntentException e)
                        {
                            throw Common.propagate(e);
                        }
                    }
                };

                // The id pairs this registration with the helper activity started below through
                // its "id" extra.
                final String id = "GoogleIAP-" + hashCode();

                OnActivityResultHelperActivity.register(id, activityStarter,
                    new OnActivityResultHelperActivity.Callback()
                    {
                        @Override
                        public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
                        {
                            GoogleIAP.this.onActivityResult(requestCode, resultCode, data);
                        }

                        @Override
                        public void onError(final Throwable error)
                        {
                            // Helper-activity errors are reported against the requested sku.
                            mCallbacks.onPurchaseFailed(error, null, sku, ResponseOrigin.PURCHASE_REQUEST);
                        }
                    });

                final Activity activity = Common.call(mActivityGetter);

                // Started from the executor thread through the current Activity.
                activity.startActivity(new Intent(mContext, OnActivityResultHelperActivity.class).putExtra("id",
                    id));

                return null;
            }
        };

        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    task.call();
                }
                catch (final Exception e)
                {
                    // Any exception from the task, checked or not, becomes a purchase failure for
                    // this sku.
                    mCallbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
                }
            }
        });
    }

    @Override
    public void validateSkus(final List<String> skus)
    {
        // Only logs; no validation or callback follows.
        mLog.trace("validateSkus({})", skus);
    }

    /**
     * Consumes purchase tokens through the service, using the unconsumed table as a pending list:
     * a token is stored before the remote call and deleted only after consumeImpl returns
     * normally, so a failure leaves it for the next sweep. Background work runs on the shared
     * executor, and mConsumeTask tracks the one pending sweep so callers can wait for it first.
     */
    private class ItemConsumer
    {
        private final Logger mLog = LoggerFactory.getLogger(getClass());

        private static final String UNCONSUMED_TABLE = "unconsumed";

        private final SQLiteDatabase mDb;
        /**
         * Guards mConsumeTask, which is set on the connection thread and cleared by whichever
         * thread waits.
         */
        private final Object mTaskLock = new Object();
        private final Runnable mConsumeRunnable;
        private final String[] mTokenColumn;
        private Future<?> mConsumeTask;

        public ItemConsumer(final SQLiteDatabase db)
        {
            mDb = db;
            // The runnable logs a failed sweep instead of throwing, so its Future completes
            // normally and the remaining tokens stay in the table.
            mConsumeRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        consumePendingItems();
                    }
                    catch (final RequestFailedException e)
                    {
                        mLog.error("Failed to consume pending items", e);
                    }
                }
            };
            mTokenColumn = new String[] { "token" };
        }

        /**
         * Responses 0, 8 and 5 return normally, so the caller deletes the token; 6 does too for
         * the one token tested below, and any other response throws and keeps the token.
         */
        private void consumeImpl(final String token) throws RequestFailedException
        {
            mLog.trace("consumeImpl({})", token);

            int response;

            try
            {
                response = getService().consumePurchase(IabHelper.API_VERSION, mPackageName, token);
            }
            catch (final RemoteException e)
            {
                // A RemoteException is converted so callers handle one exception type.
                final String msg = String.format("Unable to consume %s. Remote exception %s", token, e.getMessage());

                throw new RequestFailedException(msg);
            }

            switch (response)
            {
            case 0:
                mLog.debug("Consumed {}", token);
                break;

            case 8:
                mLog.warn("Don't own {}", token);
                break;

            case 5:
                mLog.error("Developer error {}", token);
                break;

            default:

                // Ignore the error reported for the sandbox refund test token
                if ((response == 6)
                    && token.equals("inapp:com.nordanix.plugins.InAppPurchase:android.test.refunded"))
                {
                    mLog.debug("Error {}, ignore token {}", response, token);
                    break;
                }

                final String msg = String.format("Unable to consume %s. Response: %s", token,
                    IABUtils.getResponseDesc(response));

                throw new RequestFailedException(msg);
            }
        }

        /**
         * The first failing token aborts the loop, leaving it and every later row for the next
         * sweep.
         */
        private void consumePendingItems() throws RequestFailedException
        {
            final Cursor c = mDb.query(UNCONSUMED_TABLE, mTokenColumn, null, null, null, null, null);

            try
            {
                while (c.moveToNext())
                {
                    final String token = c.getString(0);

                    consumeImpl(token);
                    deleteToken(token);
                }
            }
            finally
            {
                c.close();
            }
        }

        private void deleteToken(final String token)
        {
            mLog.trace("deleteToken({})", token);

            mDb.delete(UNCONSUMED_TABLE, "token=?", new String[] { token });
        }

        private boolean hasUnconsumedTokens()
        {
            // The limit "1" fetches at most one row, since only existence matters.
            final Cursor c = mDb.query(UNCONSUMED_TABLE, mTokenColumn, null, null, null, null, null, "1");

            try
            {
                return c.moveToFirst();
            }
            finally
            {
                c.close();
            }
        }

        /**
         * Blocks until the previous background sweep finishes; if get throws, the reference stays
         * set, so the next wait reports the same outcome.
         */
        private void waitForPendingTask() throws ExecutionException, InterruptedException
        {
            synchronized (mTaskLock)
            {
                if (mConsumeTask != null)
                {
                    mConsumeTask.get();
                    mConsumeTask = null;
                }
            }
        }

        public void consume(final String token) throws RequestFailedException
        {
            final ContentValues cv = new ContentValues();

            cv.put("token", token);
            // Stored before the remote call so a failure during consumeImpl leaves the token for a
            // later sweep; CONFLICT_IGNORE keeps an existing row instead of failing on a
            // constraint conflict.
            mDb.insertWithOnConflict(UNCONSUMED_TABLE, null, cv, SQLiteDatabase.CONFLICT_IGNORE);

            consumeImpl(token);
            deleteToken(token);
        }

        /**
         * Synchronous: waits for the background sweep, then sweeps the table on the calling
         * thread, wrapping wait failures in RequestFailedException.
         */
        public void consumeAll() throws RequestFailedException
        {
            try
            {
                waitForPendingTask();
            }
            catch (final ExecutionException e)
            {
                throw new RequestFailedException(e);
            }
            catch (final InterruptedException e)
            {
                throw new RequestFailedException(e);
            }

            consumePendingItems();
        }

        /**
         * The wait runs on the calling thread; a new sweep is scheduled only when the table has at
         * least one token.
         */
        public void consumeAllAsync()
        {
            try
            {
                waitForPendingTask();
            }
            catch (final Exception e)
            {
                mLog.error("Failed to consume items", e);
            }

            if (hasUnconsumedTokens())
            {
                synchronized (mTaskLock)
                {
                    mConsumeTask = mExecutor.submit(mConsumeRunnable);
                }
            }
        }

        /**
         * Runs on the executor; a failure is only logged, and the token stays in the table for the
         * next sweep.
         */
        public void consumeAsync(final String token)
        {
            mExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        consume(token);
                    }
                    catch (final RequestFailedException e)
                    {
                        final String message = String.format("Failed to consume %s", token);

                        mLog.error(message, e);
                    }
                }
            });
        }

        public void destroy()
        {
            // Closes the database opened in init; the consumer cannot query it afterward.
            mDb.close();
        }
    }

    /**
     * Receives the binder from bindToBillingService and finishes setup; on disconnect it clears
     * the service and binds again.
     */
    private class ServiceConnectionImpl implements ServiceConnection
    {
        private final Logger mLog = LoggerFactory.getLogger(getClass());

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            mLog.trace("onServiceConnected({}, {})", name, service);

            final IInAppBillingService iabService = IInAppBillingService.Stub.asInterface(service);

            // Stored before the support checks so later calls can use the service even if the
            // checks throw.
            GoogleIAP.this.setService(iabService);

            try
            {
                // Query for billing support.
                final int inAppSupported = iabService.isBillingSupported(IabHelper.API_VERSION, mPackageName, "inapp");

                // Lack of support is only logged; setup continues.
                if (inAppSupported != 0)
                {
                    mLog.warn("Billing is not supported: {}", IABUtils.getResponseDesc(inAppSupported));
                }

                final int subsSupported = iabService.isBillingSupported(IabHelper.API_VERSION, mPackageName, "subs");

                if (subsSupported != 0)
                {
                    mLog.warn("Subscriptions are not supported: {}", IABUtils.getResponseDesc(subsSupported));
                }

                // Connected is signalled before the pending-token sweep and the eligibility
                // trigger.
                mCallbacks.onConnected();

                mConsumer.consumeAllAsync();
                mInitializedStream.onNext(null);
            }
            catch (final Exception e)
            {
                // A failure here, such as a RemoteException from the support checks, leaves the
                // service set but skips the sweep and the initialized trigger.
                mCallbacks.onFailed(e);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            mLog.trace("onServiceDisconnected({})", name);

            // Cleared so getService throws until a new connection arrives; the return value of the
            // rebind is not checked.
            GoogleIAP.this.setService(null);
            bindToBillingService();
        }
    }
}
