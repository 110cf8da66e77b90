package com.evtenia.speed;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream over a resource stream. It registers with StreamCollector when created, so the
 * resource is closed once the stream is collected, even if nobody closed it.
 */
public class EvteNiaInputStream extends FilterInputStream {
    public EvteNiaInputStream(InputStream resource) {
        super(resource);
        StreamCollector.track(this, resource);
    }

    /**
     * Closes the resource; collected tells whether StreamCollector asks for it.
     */
    static void nativeClose(Object resource, boolean collected) {
        PzLog.debug("libpz", "close resource, collected=" + collected);
        try {
            ((Closeable) resource).close();
        } catch (IOException e) {
            PzLog.debug("libpz", "close failed", e);
        }
    }
}
