package com.evtenia.speed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Buffered OutputStream which switches to a fallback stream once the buffer capacity would be exceeded
 */
public class BufferedFallbackStream extends OutputStream {
    private final FallbackTarget fallbackTarget;
    OutputStream delegate;
    private boolean fallbackActive;
    private final ByteBuffer buffer;
    private int bufferedCount;

    /**
     * The direct buffer is allocated once, and its capacity is fixed at bufferSize. Writes are
     * held here until one would overflow it.
     */
    BufferedFallbackStream(FallbackTarget fallbackTarget, int bufferSize) {
        this.fallbackTarget = fallbackTarget;
        buffer = ByteBuffer.allocateDirect(bufferSize);
        PzLog.debug("libpz", "PZOutputStream instance: pz_buffer capacity:" + buffer.capacity());
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Switch to the fallback stream and replay the buffered bytes into it.
     * Called when a write would exceed the buffer capacity
     */
    void switchToFallback() throws IOException{
        // onFallback runs before the fallback stream is created. flip sets limit to the fill point
        // and position to 0, so get reads from the start. For example, 5 buffered bytes give limit
        // 5 and position 0. An empty buffer is not flipped.
        PzLog.debug("libpz", "PZOutputStream fallback triggered");
        fallbackTarget.onFallback();
        if (buffer.position() > 0) {
            // only flip if buffer is not empty...
            ((Buffer) buffer).flip();
        }
        this.delegate = fallbackTarget.createFallbackStream();

        // Buffered bytes are replayed before the caller's pending bytes, so output order is
        // preserved. fallbackActive becomes true only if something was replayed; switching with an
        // empty buffer sets delegate but leaves it false.
        if (bufferedCount > 0) {
            byte[] data = new byte[bufferedCount];
            buffer.get(data, 0, bufferedCount);
            delegate.write(data, 0, bufferedCount);
            flush();
            fallbackActive = true;
        }
    }

    /**
     * Method which indicates if buffered data has been replayed into the fallback stream
     * @return true if fallback is active
     */
    public boolean isFallbackActive() {
        return fallbackActive;
    }

    /**
     * Closes the fallback stream, if any
     */
    public void close() throws IOException {
        PzLog.debug("libpz", "PZOutputStream close");
        // Does nothing until a fallback stream exists.
        if (delegate != null) {
            delegate.close();
        }
    }

    /**
     * Flushes the fallback stream, if any
     */
    public void flush() throws IOException {
        PzLog.debug("libpz", "PZOutputStream flush");
        if (delegate != null) {
            delegate.flush();
        }
    }

    /**
     * Writes a byte to the OutputStream
     * @param oneByte Byte to write
     */
    public void write(int oneByte) throws IOException {
        PzLog.debug("libpz", "write byte");

        if (delegate == null) {
            // An overflowing write switches and then falls through to the delegate in the same
            // call; the triggering bytes never enter the buffer. From then on, writes bypass the
            // buffer.
            if (bufferedCount + 1 > buffer.capacity()) {
                switchToFallback();
            } else {
                buffer.put((byte) oneByte);
                ++bufferedCount;
            }
        }

        if (delegate != null) {
            delegate.write(oneByte);
        }
    }

    /**
     * Writes byte array to the OutputStream
     * @param buffer Buffer which should be written to stream
     */
    public void write(byte[] buffer) throws IOException{
        PzLog.debug("libpz", "PZOutputStream write: " + buffer.length + " bytes");
        if (delegate == null) {
            // An exact fill stays buffered. For example, with capacity 8 and 5 buffered, a 3-byte
            // write fits, but a 4-byte write switches and replays 5 bytes before the 4 go to the
            // delegate.
            if (bufferedCount + buffer.length > this.buffer.capacity()) {
                switchToFallback();
            } else {
                this.buffer.put(buffer);
                bufferedCount += buffer.length;
            }
        }
        if (delegate != null) {
            delegate.write(buffer);
        }
    }

    /**
     * Writes part of byte array to the OutputStream
     * @param buffer Buffer which should be written to stream
     * @param off Offset from which should write start
     * @param len Length of written bytes
     */
    public void write(byte[] buffer, int off, int len) throws IOException{
        PzLog.debug("libpz", "write byte off = " + off + " len =" + len);
        if (delegate == null) {
            if (bufferedCount + len > this.buffer.capacity()) {
                switchToFallback();
            } else {
                this.buffer.put(buffer, off, len);
                bufferedCount += len;
            }
        }
        if (delegate != null) {
            delegate.write(buffer, off, len);
        }
    }
}
