/*
 * Tests the string-returning HttpRequest: GET, JSON POST with the result copied to a stream,
 * proxies, retries reported to a RetryListener, and cancel. It also covers what comes back for
 * error statuses, empty bodies and refused connections. All results are strings: failures return
 * text such as "response code is 404" or REQUEST_INTERRUPT, or "" or null, and isRetriableError
 * classifies such results.
 */
package com.easefun.polyvsdk.rtmp.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    @Rule
    public final LocalHttpServer server = new LocalHttpServer();

    @Test
    public void getReturnsBody() {
        server.respond("/get", 200, "hello");
        // The one-argument create makes a GET and returns the body.
        assertEquals("hello", HttpRequest.create(server.url("/get")).execute());
        assertEquals("GET", server.method);
    }

    @Test
    public void postJsonSendsBodyAndCopiesResultToStream() {
        server.respond("/post", 200, "done");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Lower-case "post" arrives as POST, and with these arguments the body is sent as JSON and
        // the result also copied to out.
        String result = HttpRequest.create(server.url("/post"), "post", 0, true, false).execute("{\"a\":1}", out);

        assertEquals("done", result);
        assertEquals("done", out.toString());
        assertEquals("POST", server.method);
        assertEquals("{\"a\":1}", server.body);
        assertEquals("application/json", server.headers.getFirst("Content-Type"));
    }

    @Test
    public void errorCodeEmptyBodyAndEmptyResultGiveMarkers() throws Exception {
        server.respond("/missing", 404, "no");
        server.respond("/empty", 200, "");

        String result = HttpRequest.create(server.url("/missing")).execute();
        // An error status returns this text, not the server's body, and it counts as retriable.
        assertEquals("response code is 404", result);
        assertTrue(HttpRequest.isRetriableError(result));
        // An empty body is data, "" (ChatClient's token error); only a result with nothing stored is null.
        assertEquals("", HttpRequest.create(server.url("/empty"), true).execute());
        String closed = "http://127.0.0.1:" + LocalHttpServer.closedPort() + "/";
        // A refused connection with these arguments returns null.
        assertNull(HttpRequest.create(closed, "GET", 0, false, true).execute());
    }

    @Test
    public void proxyAtDottedAddressCarriesRequest() {
        server.respond("/via", 200, "proxied");
        String result = HttpRequest.create("http://proxied.example/via", "GET", 0, false, false,
                "127.0.0.1", server.port()).execute();

        assertEquals("proxied", result);
        // Going through a proxy, the request line carries the absolute URL, which the server
        // records as its URI.
        assertEquals("http://proxied.example/via", server.uri);
        // A proxy named by host name is not a dotted address: no connection, nothing stored.
        assertEquals("", HttpRequest.create("http://proxied.example/via", "GET", 0, false, false,
                "localhost", server.port()).execute());
    }

    @Test
    public void ioErrorIsRetriedWithListenerThenReturns() throws Exception {
        final List<Long> retries = new CopyOnWriteArrayList<>();
        // The closed port makes every attempt fail; the test expects one onRetry call with count 1
        // and then "" as the result.
        HttpRequest request = HttpRequest.create("http://127.0.0.1:" + LocalHttpServer.closedPort() + "/", "GET", 1);
        request.setListener(new RetryListener() {
            @Override
            public void onRetry(long retryCount) {
                retries.add(retryCount);
            }

            @Override
            public void onError(String errorMessage, int retryCount) {
            }
        });

        assertEquals("", request.execute());
        assertEquals(List.of(1L), retries);
    }

    @Test
    public void cancelDuringSlowResponseInterrupts() throws Exception {
        server.respondSlowly("/slow");
        final HttpRequest request = HttpRequest.create(server.url("/slow"));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> result = executor.submit(() -> request.execute());

        // Waits until the first chunk is out, so cancel interrupts a body read in progress.
        assertTrue(server.slowStarted.await(5, TimeUnit.SECONDS));
        request.cancel(executor);
        // A cancelled request returns the REQUEST_INTERRUPT marker instead of throwing.
        assertEquals(HttpRequest.REQUEST_INTERRUPT, result.get(10, TimeUnit.SECONDS));
    }
}
