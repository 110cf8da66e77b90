/*
 * Kinds of store product; MiscUtils.adjustType narrows plain INAPPPURCHASE to managed or
 * unmanaged.
 */
package com.nordanix.plugins.ainapppurchase;

public enum InAppPurchaseType
{
    INAPPPURCHASE,
    INAPPPURCHASE_MANAGED,
    INAPPPURCHASE_UNMANAGED,
    SUBSCRIPTION,
    UNKNOWN
}
