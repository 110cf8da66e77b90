/*
 * Runs as the cleanup loop for StreamCollector. It blocks on the reference queue, drops each
 * dequeued ref from the tracked set, then releases that ref's native resource.
 */
package com.evtenia.speed;

final class CollectorThread extends Thread {
    CollectorThread(String name) {
        super(name);
    }

    public void run() {
        while (true) {
            try {
                StreamCleanupRef cleanupRef = (StreamCleanupRef) StreamCollector.referenceQueue.remove();
                if (cleanupRef != null) {
                    // Removing the ref from the tracked set lets the ref object itself be
                    // collected.
                    StreamCollector.tracked.remove(cleanupRef);
                    cleanupRef.release();
                }
            } catch (Exception e) {
                // keep collecting
            }
        }
    }
}
