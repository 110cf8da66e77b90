package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * Delivers published intents to the subscribers whose filter matches them.
 */
public interface EventBus {

    interface Subscriber {
        void onEvent(Intent intent);
    }

    void publish(Intent intent);

    void subscribe(Object key, IntentFilter filter, Subscriber subscriber);

    /**
     * Removes every subscription made under the key.
     */
    void unsubscribe(Object key);
}
