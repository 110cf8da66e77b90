/*
 * Describes one store item as read from a store query, with a display price string and a numeric
 * amount that may be missing. All fields are final and set once in the constructor.
 */
package com.nordanix.plugins.ainapppurchase;

public class ItemDescription
{
    public final String sku;
    public final String title;
    public final String description;
    public final InAppPurchaseType type;
    /** The store's formatted price. */
    public final String price;
    /** The price as a number, null when the store gives none. */
    public final Double priceAmount;
    /**
     * The currency of priceAmount.
     */
    public final String currencyCode;

    public ItemDescription(final String sku, final String title, final String description,
        final InAppPurchaseType type, final String price, final Double priceAmount, final String currencyCode)
    {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.type = type;
        this.price = price;
        this.priceAmount = priceAmount;
        this.currencyCode = currencyCode;
    }
}
