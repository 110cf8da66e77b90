/*
 * Wraps a response stream so that its listener learns exactly once how the stream ended. The first
 * of end of stream, close or a read failure decides the outcome, and any later event is ignored.
 */
package com.evtenia.speed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells its listener once that the stream ended: at the end of the stream or when it is closed,
 * or as a failure when a read throws.
 */
class ObservedInputStream extends FilterInputStream {
    private final RecordCompletionListener listener;
    /**
     * Whichever of complete or fail runs first sets this flag, and both check and set it under the
     * object's lock, so the listener never hears two outcomes.
     */
    private boolean told;

    ObservedInputStream(InputStream in, RecordCompletionListener listener) {
        super(in);
        this.listener = listener;
    }

    @Override
    public int read() throws IOException {
        try {
            final int b = super.read();
            if (b < 0) {
                complete();
            }
            return b;
        } catch (IOException e) {
            fail(e);
            // Rethrown so the reader still sees the failure; the listener has already been told it
            // failed.
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        try {
            final int count = super.read(buffer, off, len);
            if (count < 0) {
                complete();
            }
            return count;
        } catch (IOException e) {
            fail(e);
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // Placed in finally so the listener is told even when closing the inner stream throws;
            // if the end was already reported, nothing more happens.
            complete();
        }
    }

    private synchronized void complete() {
        if (!told) {
            told = true;
            listener.onComplete();
        }
    }

    private synchronized void fail(IOException e) {
        if (!told) {
            told = true;
            listener.onFailure(e);
        }
    }
}
