package com.evtenia.speed;

import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Releases the native resource of a EvteNiaInputStream that becomes weakly reachable. The
 * tracked set holds each StreamCleanupRef strongly, so the refs live long enough to be enqueued.
 */
class StreamCollector {
    static final ReferenceQueue referenceQueue = new ReferenceQueue();
    static final Set tracked = Collections.newSetFromMap(new ConcurrentHashMap());
    private static Thread collectorThread = new CollectorThread("PZCollector");

    static {
        // Daemon, so it never keeps the process alive; started once, when the class loads.
        collectorThread.setPriority(Thread.MIN_PRIORITY);
        collectorThread.setDaemon(true);
        collectorThread.start();
    }

    static void track(EvteNiaInputStream stream, Object resource) {
        StreamCollector.tracked.add(new StreamCleanupRef(stream, resource, StreamCollector.referenceQueue));
    }
}
