/*
 * Store features a caller can ask about through AInAppPurchase.isSupported.
 */
package com.nordanix.plugins.ainapppurchase;

public enum StoreCapability
{
    SUBSCRIPTIONS,
    RATE_THE_GAME,
    GET_MORE_GAMES
}
