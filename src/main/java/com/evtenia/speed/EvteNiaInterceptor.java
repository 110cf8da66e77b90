/*
 * Intercepts OkHttp calls and, when EvteNiaClient.client is set and the URL matches a whitelist,
 * either tracks the call or runs it outside the chain. Non-matching calls just proceed. Without a
 * valid session, proceedWithTracking proceeds and builds a Request2 record. It reports that record
 * through reportRequest on failure, at once when there is no RealResponseBody, or through a
 * RecordCompletionListener attached to the wrapped body stream. With a valid session, the request
 * is sent again through HttpURLConnection and the result is rebuilt as an OkHttp Response.
 */
package com.evtenia.speed;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.http.RealResponseBody;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class EvteNiaInterceptor implements Interceptor {
    /**
     * The response is returned unchanged, apart from its body source. The Request2 record is
     * reported on exactly one of three paths: proceed failure, no tracked body, or body stream
     * completion through the listener.
     */
    private Response proceedWithTracking(Chain chain, Request originalRequest) throws IOException {
        Response response = null;
        Request2 request2 = new Request2(originalRequest.urlString());

        try {
            request2.setMethod(originalRequest.method());
            response = chain.proceed(originalRequest);
        } catch (IOException e) {
            // The failure is reported before rethrowing, so the caller still gets the original
            // IOException. The retries field here holds the ErrorKind ordinal.
            request2.endReason = EndReason.kPZFailed;
            request2.retries = ErrorKind.kPZErrorInputStream.ordinal();
            reportRequest(request2);
            throw e;
        }

        // Only reached once chain.proceed has returned a response; a failed proceed never gets
        // here.
        request2.markStarted();
        request2.code = response.code();

        RealResponseBody body = null;
        // Only a RealResponseBody can have its source swapped. Any other body type, or no body,
        // takes the else branch and is reported immediately as kPZEnded.
        if (response.body() instanceof RealResponseBody) {
            body = (RealResponseBody) response.body();
        }

        if (body != null) {
            // There is a response body, wrap its stream so that the
            // completion of the response can be tracked
            ObservedInputStream interposedStream = new ObservedInputStream(body.source().inputStream(),
                    new RecordCompletionListener(this, request2));

            // Replace the private source field of the original body via reflection
            try {
                // If the field is missing or can't be set, the stack trace is printed and the body
                // keeps its original source. Reads then bypass the ObservedInputStream, so the
                // listener is not triggered by them.
                Field field = RealResponseBody.class.getDeclaredField("source");
                field.setAccessible(true);
                // The wrapper is buffered again so that whoever reads the body reads through the
                // ObservedInputStream.
                field.set(body, Okio.buffer(Okio.source(interposedStream)));
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } else {
            // Just complete the Request2 object
            request2.endReason = EndReason.kPZEnded;
            reportRequest(request2);
        }

        return response;
    }

    // Completes the request once and records it if the client exists
    final void reportRequest(Request2 request2) {
        // A Request2 already marked complete is skipped, so the listener and the direct paths
        // don't record it twice.
        if (!request2.isComplete()) {
            request2.markComplete();
            if (EvteNiaClient.client != null) {
                // The casts narrow offset to int and retries to byte, so values outside those
                // ranges wrap.
                EvteNiaClient.client.record(request2.endReason.ordinal(), request2.code, request2.url, request2.flags, (int)request2.offset, (byte)request2.retries, request2.index, request2.lastTouchTime, request2.startTime);
            }
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // Only the HttpURLConnection path uses this to compute tookMs.
        long startTime = System.nanoTime();
        PzLog.debug("EvteNiaInterceptor",String.format("Sending request %s on %s%n%s",
                originalRequest.url(), chain.connection(), originalRequest.headers()));

        Response response = null;
        // If client hasn't been initialized or the URL isn't whitelisted, proceed normally
        if (EvteNiaClient.client == null || !EvteNiaClient.matchesAnyWhiteList(originalRequest.urlString())) {
            response = chain.proceed(originalRequest);
        } else {
            // Without a valid session, proceed through the chain and track the request
            if (!EvteNiaClient.isSessionValid()) {
                response = proceedWithTracking(chain, originalRequest);
            } else {
                // Perform the request through HttpURLConnection

                URL url = originalRequest.url();
                // From here the chain is never proceeded, so later interceptors and OkHttp's own
                // connection handling are bypassed for this request.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                Headers headers = originalRequest.headers();
                Set<String> names = headers.names();
                // Every value of every header is added with addRequestProperty, so a repeated
                // header keeps all its values.
                for (String name : names) {
                    for (String value : headers.values(name)) {
                        connection.addRequestProperty(name, value);
                    }
                }

                connection.setRequestMethod(originalRequest.method());

                if (originalRequest.body() != null) {
                    // OkHttp keeps the content type on the body, so it is copied here when set.
                    if (originalRequest.body().contentType() != null) {
                        connection.addRequestProperty("Content-Type",
                                originalRequest.body().contentType().toString());
                    }
                    // setDoOutput must be set before getOutputStream, or the connection refuses to
                    // give an output stream.
                    connection.setDoOutput(true);

                    OutputStream outputStream = connection.getOutputStream();
                    BufferedSink bufferedSink = Okio.buffer(Okio.sink(outputStream));

                    // The body is written through an Okio sink. It is flushed before the stream is
                    // closed so buffered bytes reach the connection.
                    originalRequest.body().writeTo(bufferedSink);
                    bufferedSink.flush();
                    outputStream.close();
                }

                // getResponseCode sends the request if needed and blocks until the status line
                // arrives.
                int respCode = connection.getResponseCode();
                Map<String, List<String>> responseHeaders = connection.getHeaderFields();

                Response.Builder responseBuilder = new Response.Builder();
                // The protocol is fixed at HTTP_1_1 whatever the connection actually used.
                responseBuilder.request(originalRequest)
                        .protocol(Protocol.HTTP_1_1)
                        .code(respCode);

                Headers.Builder buildResponseHeaders = new Headers.Builder();
                for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                    for (String header: entry.getValue()) {
                        // HttpURLConnection reports the status line under a null key; that entry
                        // is skipped because it is not a real header.
                        if (entry.getKey() != null) {
                            // Each header goes both on the Response and into the separate Headers
                            // that the body is built from.
                            responseBuilder.addHeader(entry.getKey(), header);
                            buildResponseHeaders.add(entry.getKey(), header);
                        }
                    }
                }


                // For codes of 400 or more, getInputStream throws, so the error stream is read
                // instead. For example, a 404 reads getErrorStream and a 200 reads getInputStream.
                BufferedSource inputStream = Okio.buffer(Okio.source(respCode >= HttpURLConnection.HTTP_BAD_REQUEST
                        ? connection.getErrorStream() : connection.getInputStream()));
                ResponseBody responseBody = new RealResponseBody(buildResponseHeaders.build(), inputStream);
                responseBuilder.body(responseBody);

                response = responseBuilder.build();

                long endTime = System.nanoTime();
                // Converts nanoseconds to milliseconds; for example, 2,500,000 ns gives 2.5 ms.
                double tookMs = (endTime - startTime) / 1e6;

                PzLog.debug("EvteNiaInterceptor",String.format("Received response for %s in %.1fms%n%s",
                        response.request().url(), tookMs, response.headers()));
            }
        }

        return response;
    }
}
