package com.nordanix.plugins.aads;

/**
 * A reward an ad network granted: which network, how many and of what item.
 */
public interface Reward {
    String getSource();

    int getAmount();

    String getItem();
}
