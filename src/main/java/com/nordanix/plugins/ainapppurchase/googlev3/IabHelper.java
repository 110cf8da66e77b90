/*
 * Wraps calls to the IInAppBillingService binder as RxJava 1 Observables that call the service
 * only on subscription. getSkuDetails and getPurchases build a full list in one callable, pass
 * each response through check, then flatten the list to one emission per item. Only getSkuDetails
 * moves its work onto the given scheduler; the other two run on the subscribing thread. A
 * RemoteException from the service becomes the observable's error.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;

/**
 * The billing service's queries (API version 3) as observables; a response other than OK fails with
 * RequestFailedException.
 */
public final class IabHelper
{
    /**
     * Passed as the API version on every service call.
     */
    static final int API_VERSION = 3;

    /**
     * One purchase: the type it was queried under, its raw purchase data and its signature,
     * matched by index from one page's lists.
     */
    public static class PurchasedItem
    {
        public final String type;
        public final String data;
        public final String signature;

        public PurchasedItem(final String type, final String data, final String signature)
        {
            this.type = type;
            this.data = data;
            this.signature = signature;
        }
    }

    private IabHelper()
    {
    }

    public static Observable<Integer> isPromoEligible(final IInAppBillingService service, final String packageName,
        final String type)
    {
        return Observable.fromCallable(new Callable<Integer>()
        {
            @Override
            public Integer call() throws RemoteException
            {
                // The service's int is emitted as it is; this query does not go through check.
                return service.isPromoEligible(API_VERSION, packageName, type);
            }
        });
    }

    /**
     * The store's JSON details of each sku of the type.
     */
    public static Observable<String> getSkuDetails(final IInAppBillingService service, final String packageName,
        final String type, final List<String> skus, final Scheduler scheduler)
    {
        return each(new Callable<List<String>>()
        {
            @Override
            public List<String> call() throws RemoteException, RequestFailedException
            {
                final Bundle query = new Bundle();

                // The skus are copied into an ArrayList because putStringArrayList takes that
                // type.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));

                // check throws before DETAILS_LIST is read, so a non-OK response emits no items.
                return check(service.getSkuDetails(API_VERSION, packageName, type, query))
                    .getStringArrayList("DETAILS_LIST");
            }
        }).subscribeOn(scheduler);
    }

    /**
     * Every owned purchase of the type, following continuation tokens to the last page.
     */
    public static Observable<PurchasedItem> getPurchases(final IInAppBillingService service,
        final String packageName, final String type)
    {
        return each(new Callable<List<PurchasedItem>>()
        {
            @Override
            public List<PurchasedItem> call() throws RemoteException, RequestFailedException
            {
                final List<PurchasedItem> items = new ArrayList<PurchasedItem>();
                String continuationToken = null;

                // The first request sends a null token, and the loop repeats while a page returns
                // one. For example: null gives page 1 with token T, T gives page 2 with no token,
                // and the loop stops with both pages' items in order.
                do
                {
                    final Bundle page =
                        check(service.getPurchases(API_VERSION, packageName, type, continuationToken));
                    final List<String> data = page.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    final List<String> signatures = page.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    // Data and signature lists run in parallel, so item i takes signature i.
                    for (int i = 0; i < data.size(); i++)
                    {
                        items.add(new PurchasedItem(type, data.get(i), signatures.get(i)));
                    }

                    continuationToken = page.getString("INAPP_CONTINUATION_TOKEN");
                }
                while (continuationToken != null);

                return items;
            }
        });
    }

    /**
     * A bundle without RESPONSE_CODE counts as OK. Code 7, for example, fails with the message
     * "7:Item Already Owned".
     */
    private static Bundle check(final Bundle response) throws RequestFailedException
    {
        final long code = IABUtils.getResponseCodeFromBundle(response);

        if (code != 0L)
        {
            throw new RequestFailedException(IABUtils.getResponseDesc(code));
        }

        return response;
    }

    /**
     * Runs the callable once per subscription, then emits the list's items one by one and
     * completes. An empty list completes with no items, and an exception becomes onError with
     * nothing emitted.
     */
    private static <T> Observable<T> each(final Callable<List<T>> request)
    {
        return Observable.fromCallable(request).flatMap(new Func1<List<T>, Observable<T>>()
        {
            @Override
            public Observable<T> call(final List<T> items)
            {
                return Observable.from(items);
            }
        });
    }
}
