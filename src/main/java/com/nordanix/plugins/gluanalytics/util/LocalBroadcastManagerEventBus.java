/*
 * Keeps one bus per application context in a weak map, so getInstance from any component of the
 * same app returns the same bus. subscribe and unsubscribe edit the subscription list under its
 * lock. publish posts to the main looper and, there, matches the intent against a snapshot of that
 * list, so subscriptions added or removed during delivery do not change the current pass. Delivery
 * is always deferred to a later turn of the main looper, even when publish is called on the main
 * thread.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One bus per application, in the manner of a local broadcast manager: a published intent is
 * delivered on the main looper to each subscriber whose IntentFilter matches it.
 */
public class LocalBroadcastManagerEventBus implements EventBus {

    /**
     * Weak keys let a bus be collected once its application context is no longer referenced
     * elsewhere.
     */
    private static final Map<Context, LocalBroadcastManagerEventBus> sInstances =
            new WeakHashMap<Context, LocalBroadcastManagerEventBus>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Subscription> mSubscriptions = new ArrayList<Subscription>();

    private LocalBroadcastManagerEventBus() {
    }

    public static LocalBroadcastManagerEventBus getInstance(Context context) {
        // Using the application context makes all activities and services of one app share a bus
        // instead of each getting its own.
        final Context application = context.getApplicationContext();
        synchronized (sInstances) {
            LocalBroadcastManagerEventBus bus = sInstances.get(application);
            if (bus == null) {
                bus = new LocalBroadcastManagerEventBus();
                sInstances.put(application, bus);
            }
            return bus;
        }
    }

    @Override
    public void publish(final Intent intent) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<Subscription> subscriptions;
                synchronized (mSubscriptions) {
                    // The copy is taken under the lock, so subscribers may call subscribe or
                    // unsubscribe from onEvent without a ConcurrentModificationException.
                    subscriptions = new ArrayList<Subscription>(mSubscriptions);
                }
                for (Subscription subscription : subscriptions) {
                    // A negative result from IntentFilter.match means no match; the final argument
                    // is only a log tag.
                    if (subscription.filter.match(intent.getAction(), intent.getType(),
                            intent.getScheme(), intent.getData(), intent.getCategories(),
                            "EventBus") >= 0) {
                        subscription.subscriber.onEvent(intent);
                    }
                }
            }
        });
    }

    @Override
    public void subscribe(Object key, IntentFilter filter, Subscriber subscriber) {
        synchronized (mSubscriptions) {
            // Duplicates are kept, so subscribing the same subscriber twice delivers each matching
            // intent twice.
            mSubscriptions.add(new Subscription(key, filter, subscriber));
        }
    }

    @Override
    public void unsubscribe(Object key) {
        synchronized (mSubscriptions) {
            // Iterates backwards so removing an entry does not shift entries still to be checked.
            for (int i = mSubscriptions.size() - 1; i >= 0; i--) {
                // Keys are compared by identity, not equals, so the same object used to subscribe
                // must be passed here.
                if (mSubscriptions.get(i).key == key) {
                    mSubscriptions.remove(i);
                }
            }
        }
    }

    private static class Subscription {
        final Object key;
        final IntentFilter filter;
        final Subscriber subscriber;

        Subscription(Object key, IntentFilter filter, Subscriber subscriber) {
            this.key = key;
            this.filter = filter;
            this.subscriber = subscriber;
        }
    }
}
