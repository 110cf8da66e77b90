package com.nordanix.plugins.aads;

/**
 * When interstitial advertisements are held back from a player.
 */
public interface ISuppressionRules {
}
