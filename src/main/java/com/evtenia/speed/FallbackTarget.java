package com.evtenia.speed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Internal interface for PZ library to allow fallback to a regular stream
 */
public interface FallbackTarget {
    /**
     * Create a stream to be used as fall back option
     */
    public OutputStream createFallbackStream() throws IOException;

    /**
     * Callback function which is called when the PZ library falls back to regular communication to server
     */
    public void onFallback();
}
