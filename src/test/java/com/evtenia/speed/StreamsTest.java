/*
 * Tests three stream helpers. BufferedFallbackStream holds writes in a fixed buffer and, once a
 * write would overflow it, opens a fallback stream and replays the buffer there first. HeaderMap's
 * put replaces a header's values while add appends to them, as shown through toString.
 * EvteNiaInputStream closes the stream it wraps once it becomes unreachable and is collected.
 */
package com.evtenia.speed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StreamsTest {

    @Test
    public void bufferedFallbackStreamReplaysBufferBeforeOverflowingWrite() throws IOException {
        final ByteArrayOutputStream fallback = new ByteArrayOutputStream();
        // Slot 0 counts onFallback calls, slot 1 flushes reaching the fallback, slot 2 closes.
        final int[] events = new int[3];
        BufferedFallbackStream stream = new BufferedFallbackStream(new FallbackTarget() {
            public OutputStream createFallbackStream() {
                return new OutputStream() {
                    public void write(int b) {
                        fallback.write(b);
                    }
                    public void flush() {
                        events[1]++;
                    }
                    public void close() {
                        events[2]++;
                    }
                };
            }
            public void onFallback() {
                events[0]++;
            }
        }, 8);

        // With capacity 8: 5 bytes, then 1, then 2 taken from offset 1 ({7, 8}) fills exactly 8,
        // so nothing reaches the fallback yet.
        stream.write(new byte[] {1, 2, 3, 4, 5});
        stream.write(6);
        stream.write(new byte[] {0, 7, 8, 0}, 1, 2);
        assertEquals(0, fallback.size());
        // Two more bytes would make 10 > 8, so the fallback opens, receives the buffered 1..8 and
        // then 9, 10, in order.
        stream.write(new byte[] {9, 10});
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, fallback.toByteArray());
        assertTrue(stream.isFallbackActive());
        stream.write(11);
        stream.flush();
        stream.close();
        // After the switch, writes go straight through: byte 11 brings the total to 11. By the end
        // there has been one onFallback, two flushes and one close on the fallback.
        assertEquals(11, fallback.size());
        assertEquals(1, events[0]);
        assertEquals(2, events[1]);
        assertEquals(1, events[2]);
    }

    @Test
    public void headerMapPutReplacesAndAddAppends() {
        HeaderMap headers = new HeaderMap();
        headers.add("A", "1");
        headers.add("A", "2");
        headers.put("B", "x");
        headers.put("B", "y");
        headers.add("B", "z");
        String text = headers.toString();
        assertTrue(text, text.contains("A: 1, 2\n"));
        assertTrue(text, text.contains("B: y, z\n"));
        // contains() leaves the order of A and B free, while the length check rules out any extra
        // header line.
        assertEquals(text.length(), "A: 1, 2\nB: y, z\n".length());
    }

    @Test
    public void collectedStreamHasItsResourceClosed() throws InterruptedException {
        final CountDownLatch closed = new CountDownLatch(1);
        // The stream is created in another method so no local variable here keeps it reachable.
        // The loop runs gc up to 50 times with 100 ms waits, roughly 5 s at most, until close is
        // seen.
        open(closed);
        for (int i = 0; i < 50 && !closed.await(100, TimeUnit.MILLISECONDS); i++) {
            System.gc();
        }
        assertEquals(0, closed.getCount());
    }

    private static void open(final CountDownLatch closed) {
        new EvteNiaInputStream(new ByteArrayInputStream(new byte[1]) {
            public void close() {
                closed.countDown();
            }
        });
    }
}
