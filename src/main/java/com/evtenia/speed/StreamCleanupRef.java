/*
 * A weak reference to an EvteNiaInputStream that holds that stream's native resource strongly, so
 * release can close the resource after the stream itself is collected.
 */
package com.evtenia.speed;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

class StreamCleanupRef extends WeakReference {
    Object resource;

    StreamCleanupRef(EvteNiaInputStream referent, Object resource, ReferenceQueue queue) {
        super(referent, queue);
        this.resource = resource;
    }

    void release() {
        EvteNiaInputStream.nativeClose(this.resource, true);
    }
}
