/*
 * Tags a purchase result with where it came from; purchase requests are the only origin.
 */
package com.nordanix.plugins.ainapppurchase;

public enum ResponseOrigin
{
    PURCHASE_REQUEST
}
