/*
 * Robolectric tests for EvteNiaInterceptor on an OkHttp client talking to a loopback HTTP server,
 * with a loopback UDP socket receiving the one text record sent per tracked request. start writes
 * the collector address and the use_pz flag into the EvteNiaClient preferences, then inits the
 * client with a URL pattern. The server's handler queues a line describing each request in seen
 * and answers by path: missing gives 404, cut announces ten more bytes than it sends, and anything
 * else gives 201 with hello and the path. Tests check pass-through, the record fields, failures,
 * and the use_pz sending path.
 */
package com.evtenia.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvteNiaInterceptorTest {
    private HttpServer server;
    private DatagramSocket collector;
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private OkHttpClient okHttp;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] in = exchange.getRequestBody().readAllBytes();
            // Each line holds the method, User-Agent, the whole X-Multi list (null when absent)
            // and Content-Type, then the body; tests read it to see which HTTP stack sent the
            // request.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent")
                    + " " + exchange.getRequestHeaders().get("X-Multi")
                    + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(in, StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            // The body depends on the path, so each test can confirm which request was answered.
            byte[] out = (path.contains("missing") ? "not here" : "hello " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Test", "yes");
            // a body cut short of its announced length
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 201, out.length + (path.contains("cut") ? 10 : 0));
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The three-second receive timeout makes record throw SocketTimeoutException instead of
        // hanging when nothing is sent.
        collector = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        collector.setSoTimeout(3000);
        okHttp = new OkHttpClient();
        // Added as an application interceptor, so it sits above the response cache and also sees
        // calls answered from the cache.
        okHttp.interceptors().add(new EvteNiaInterceptor());
    }

    @After
    public void tearDown() {
        // Clears the static client so the next test starts without one, which the pass-through
        // test relies on.
        EvteNiaClient.client = null;
        server.stop(0);
        collector.close();
    }

    private void start(boolean usePz) {
        // commit writes synchronously, so the values are stored before init reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("EvteNiaClient", Context.MODE_PRIVATE).edit()
                .putString("dev_collector_ip", "127.0.0.1")
                .putLong("dev_collector_port", collector.getLocalPort())
                .putBoolean("use_pz", usePz)
                .commit();
        EvteNiaClient.init(RuntimeEnvironment.getApplication(), "http://127\\.0\\.0\\.1:\\d+/tracked.*");
    }

    private String record() throws IOException {
        // One datagram is one record; with a 2048-byte buffer, any longer datagram would be cut
        // short.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        collector.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    private void assertNoRecord() throws IOException {
        // The short wait is the passing case; any datagram that arrives fails the test with its
        // text.
        collector.setSoTimeout(300);
        try {
            fail("unexpected record " + record());
        } catch (SocketTimeoutException expected) {
        }
    }

    private String get(String path) throws IOException {
        // A synchronous call that returns the body text; errors while connecting or reading
        // surface as IOException.
        return okHttp.newCall(new Request.Builder().url(base + path).build()).execute().body().string();
    }

    @Test
    public void passesThroughWithoutClientOrOutsideWhiteList() throws IOException {
        // No client exists yet, so the interceptor must pass this request through unchanged.
        assertEquals("hello /tracked", get("/tracked"));
        start(false);
        assertEquals("hello /other", get("/other"));
        // poll returns the first queued line, the /tracked request sent before start; its OkHttp
        // user agent shows OkHttp's own stack sent it, and neither request yields a record.
        assertTrue(seen.poll().contains("okhttp"));
        assertNoRecord();
    }

    @Test
    public void tracksWhitelistedRequestToCollector() throws IOException {
        start(false);
        assertEquals("hello /tracked/a", get("/tracked/a"));
        String record = record();
        // The record carries the full URL and the server's 201, and starts with the end reason's
        // ordinal.
        assertTrue(record, record.contains("url=" + base + "/tracked/a"));
        assertTrue(record, record.contains("code=201"));
        assertTrue(record, record.startsWith("endReason=" + EndReason.kPZEnded.ordinal() + " "));
        // Exactly one datagram is sent for the request.
        assertNoRecord();
    }

    @Test
    public void cachedResponseIsRecorded() throws IOException {
        // A 1 MiB disk cache plus max-age=60 let the second GET be answered from the cache without
        // reaching the server.
        okHttp.setCache(new Cache(RuntimeEnvironment.getApplication().getCacheDir(), 1 << 20));
        server.removeContext("/");
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Cache-Control", "max-age=60");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        start(false);
        assertEquals("ok", get("/tracked/cached"));
        // Consumes the first request's record so the next receive gets the cached response's
        // record.
        record();
        assertEquals("ok", get("/tracked/cached"));
        String record = record();
        // A response served from the cache is still recorded as ended, with code 200.
        assertTrue(record, record.startsWith("endReason=" + EndReason.kPZEnded.ordinal() + " code=200 "));
    }

    @Test
    public void failedConnectIsRecordedAndRethrown() throws IOException {
        start(false);
        int closedPort;
        // Binding and closing a socket leaves a port with nothing listening, so the connect is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + closedPort;
        try {
            get("/tracked");
            fail();
        } catch (IOException expected) {
        }
        String record = record();
        // A refused connect is recorded as failed with code 0, and the retries field holds the
        // ordinal of kPZErrorInputStream.
        assertTrue(record, record.startsWith("endReason=" + EndReason.kPZFailed.ordinal() + " code=0 "));
        assertTrue(record, record.contains("retries=" + ErrorKind.kPZErrorInputStream.ordinal()));
    }

    @Test
    public void bodyReadErrorIsRecordedAsFailed() throws IOException {
        start(false);
        try {
            get("/tracked/cut");
            fail();
        } catch (IOException expected) {
        }
        // Headers arrived with 201 before the short body failed, so the record keeps that code and
        // the retries field holds kPZErrorInputStreamProgress's ordinal.
        String record = record();
        assertTrue(record, record.startsWith("endReason=" + EndReason.kPZFailed.ordinal() + " code=201 "));
        assertTrue(record, record.contains("retries=" + ErrorKind.kPZErrorInputStreamProgress.ordinal()));
    }

    @Test
    public void validSessionSendsThroughHttpUrlConnection() throws Exception {
        // With use_pz set, tracked requests take the HttpURLConnection path once a session is
        // valid.
        start(true);
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to five seconds, since the session becomes valid only some time
        // after init.
        while (!EvteNiaClient.isSessionValid() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        Response response = okHttp.newCall(new Request.Builder().url(base + "/tracked/post")
                .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), "payload")).build()).execute();

        assertEquals(201, response.code());
        assertEquals("yes", response.header("X-Test"));
        assertEquals("hello /tracked/post", response.body().string());
        String request = seen.poll();
        // A Java/ user agent instead of okhttp shows the request was sent by HttpURLConnection
        // rather than by OkHttp.
        assertTrue(request, request.startsWith("POST Java"));
        // The method, content type and body must all reach the server on this path.
        assertTrue(request, request.endsWith(" text/plain; charset=utf-8 payload"));

        response = okHttp.newCall(new Request.Builder().url(base + "/tracked/missing")
                .addHeader("X-Multi", "1").addHeader("X-Multi", "2").build()).execute();
        assertEquals(404, response.code());
        assertEquals("not here", response.body().string());
        // Both X-Multi values arrive, and the 404 status and body are handed back to the caller.
        assertTrue(seen.poll().startsWith("GET Java/" + System.getProperty("java.version") + " [1, 2] "));

        response = okHttp.newCall(new Request.Builder().url(base + "/tracked/untyped")
                .post(RequestBody.create(null, "raw")).build()).execute();
        assertEquals("hello /tracked/untyped", response.body().string());
        // A body with no media type is still sent; only its text is checked here.
        assertTrue(seen.poll().endsWith(" raw"));
        // None of the three requests sent on this path produces a datagram within the short wait.
        assertNoRecord();
    }
}
