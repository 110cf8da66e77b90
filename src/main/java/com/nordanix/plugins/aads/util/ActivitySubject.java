/*
 * Fans placement status changes out to registered ActivityListeners, in the order they were added.
 */
package com.nordanix.plugins.aads.util;

import com.nordanix.plugins.aads.PlacementManager;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes each placement status change on to every listener added.
 */
public class ActivitySubject {

    /**
     * The copy-on-write list lets listeners be added or removed, even from inside a callback,
     * while a dispatch loop walks its own snapshot. A listener added twice is called twice, and
     * remove drops one copy.
     */
    private final Collection<PlacementManager.ActivityListener> mListeners = new CopyOnWriteArrayList<>();

    public void addListener(PlacementManager.ActivityListener listener) {
        Common.require(listener != null, "listener == null");
        mListeners.add(listener);
    }

    public void removeListener(PlacementManager.ActivityListener listener) {
        mListeners.remove(listener);
    }

    public void onPlacementStatusChanged(PlacementManager.StatusChange change) {
        for (PlacementManager.ActivityListener listener : mListeners) {
            listener.onPlacementStatusChanged(change);
        }
    }
}
