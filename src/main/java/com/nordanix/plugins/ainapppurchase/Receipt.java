/*
 * Records one purchase with final fields; data and signature are the same pair of values that
 * Security.verifyPurchase checks.
 */
package com.nordanix.plugins.ainapppurchase;

public class Receipt
{
    public final String sku;
    public final String token;
    public final String customData;
    /** The signed purchase data as the store gave it. */
    public final String data;
    public final String signature;
    public final InAppPurchaseType type;

    public Receipt(final String sku, final String token, final String customData, final String data,
        final String signature, final InAppPurchaseType type)
    {
        this.sku = sku;
        this.token = token;
        this.customData = customData;
        this.data = data;
        this.signature = signature;
        this.type = type;
    }
}
