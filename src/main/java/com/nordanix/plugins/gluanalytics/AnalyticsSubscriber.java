package com.nordanix.plugins.gluanalytics;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.EventBus;

import java.util.Map;

/**
 * Logs the events that other parts of the game publish on the event bus. An ACTION_LOG_EVENT
 * intent carries the event in its extras: the EXTRA_* keys give the event's fields, and every
 * other extra goes into its params.
 */
public class AnalyticsSubscriber {

    public static final String ACTION_LOG_EVENT = "com.nordanix.plugins.gluanalytics.LOG_EVENT";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_LABEL = "label";
    public static final String EXTRA_VALUE = "value";
    public static final String EXTRA_SECONDARY_VALUE = "secondary_value";

    private AnalyticsSubscriber() {
    }

    public static void subscribe(EventBus eventBus, Object key, final Analytics analytics) {
        eventBus.subscribe(key, new IntentFilter(ACTION_LOG_EVENT), new EventBus.Subscriber() {
            @Override
            public void onEvent(Intent intent) {
                final Map<String, Object> params = CollectionUtil.createMap();
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String extra : extras.keySet()) {
                        params.put(extra, extras.get(extra));
                    }
                }
                analytics.logEvent((String) params.remove(EXTRA_NAME),
                        (String) params.remove(EXTRA_CATEGORY), (String) params.remove(EXTRA_ACTION),
                        (String) params.remove(EXTRA_LABEL), (Integer) params.remove(EXTRA_VALUE),
                        (Integer) params.remove(EXTRA_SECONDARY_VALUE), params);
            }
        });
    }
}
