/*
 * Sets out a store-independent in-app billing service: setup and teardown, item and sku queries,
 * purchases and their confirmation, owned-item queries and store links. The query and purchase
 * methods return nothing; their outcomes go to Callbacks.
 */
package com.nordanix.plugins.ainapppurchase;

import java.util.List;

public interface AInAppPurchase
{
    void init();

    void destroy();

    String getUserId();

    boolean isSupported(StoreCapability capability);

    boolean isUserPromoEligible();

    void queryStoreItems(List<String> skus);

    void validateSkus(List<String> skus);

    void requestPurchase(String sku, InAppPurchaseType type, String customData);

    void confirm(String transactionId, String customData, InAppPurchaseType type);

    void queryOwnedItems();

    void launchRateTheGame();

    void launchGetMoreGames();

    interface Callbacks
    {
        void onConnected();

        void onFailed(Throwable error);

        void onUserPromoEligibleUpdated(boolean eligible);

        void onQueryStoreItemsSuccessful(List<String> skus, List<ItemDescription> items);

        void onQueryStoreItemsFailed(Throwable error);

        void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin);

        /**
         * A failed purchase still carries the token, sku and origin, so the caller can tie the
         * error to its request.
         */
        void onPurchaseFailed(Throwable error, String token, String sku, ResponseOrigin origin);

        void onPurchaseCancelled(String sku);

        /**
         * Even a successful query can carry a list of errors, one for each entry that did not
         * become a Receipt.
         */
        void onQueryOwnedItemsSuccessful(List<Receipt> receipts, List<Throwable> badReceipts);

        void onQueryOwnedItemsFailed(Throwable error);
    }
}
