/*
 * Tests the builder-based HttpRequest against LocalHttpServer. It checks success data as a string,
 * as bytes, as a length and copied to a stream, and how error statuses, empty bodies and a failed
 * proxy map to response codes. It also covers retries reported to a progress listener and cancel
 * through the executor running the request. A request is built with RequestBuilder.create(url,
 * method), optionally with a RequestConfig, wrapped by HttpRequest.create, and run with execute,
 * which returns a ResponseData.
 */
package com.easefun.polyvsdk.rtmp.core.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.easefun.polyvsdk.rtmp.core.net.http.HttpRequest.RequestBuilder;
import com.easefun.polyvsdk.rtmp.core.net.http.HttpRequest.RequestConfig;
import com.easefun.polyvsdk.rtmp.core.net.http.HttpRequest.ResponseData;
import com.easefun.polyvsdk.rtmp.http.LocalHttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    @Rule
    public final LocalHttpServer server = new LocalHttpServer();

    private ResponseData get(String path) {
        // Passes null as the method; the tests use this for plain fetches.
        return HttpRequest.create(RequestBuilder.create(server.url(path), null)).execute();
    }

    @Test
    public void successGivesDataBytesLengthAndSendsHeadersAndBody() {
        server.respond("/ok", 200, "hello");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ResponseData response = HttpRequest.create(RequestBuilder.create(server.url("/ok"), "POST")
                .setHeaders(Map.of("X-Test", "yes")).setBody("{}").setJsonBody(true).setOutputStream(out)).execute();

        assertTrue(response.isSuccess());
        assertEquals(200, response.responseCode);
        assertEquals("hello", response.data);
        assertArrayEquals("hello".getBytes(), response.dataArr);
        // The five UTF-8 bytes of "hello".
        assertEquals(5, response.contentLength);
        assertEquals("hello", out.toString());
        assertEquals("yes", server.headers.getFirst("X-Test"));
        // setJsonBody(true) is what the server sees as the application/json Content-Type.
        assertEquals("application/json", server.headers.getFirst("Content-Type"));
        assertEquals("{}", server.body);
    }

    @Test
    public void errorStatusBodiesAndEmptyBody() {
        server.respond("/json", 400, "{\"code\":400}");
        server.respond("/text", 500, "broken");
        server.respond("/empty", 200, "");

        ResponseData json = get("/json");
        assertTrue(json.canParse);
        // A 400 whose body is JSON counts as success, with canParse set and the body kept, so
        // callers can read the server's code from data.
        assertTrue(json.isSuccess());
        assertEquals(400, json.responseCode);
        assertEquals("{\"code\":400}", json.data);

        ResponseData text = get("/text");
        assertFalse(text.isSuccess());
        assertEquals(500, text.responseCode);
        // A 500 with a non-JSON body gives MSG_RESPONSE_FAIL instead of the body.
        assertEquals(HttpRequest.MSG_RESPONSE_FAIL, text.data);

        // A 200 with an empty body is CODE_INVALID_DATA.
        assertEquals(HttpRequest.CODE_INVALID_DATA, get("/empty").responseCode);
        // The server itself as proxy, named "localhost", is expected to give CODE_CONNECT_FAILED.
        assertEquals(HttpRequest.CODE_CONNECT_FAILED, HttpRequest.create(RequestBuilder.create(server.url("/empty"), null)
                .setProxy("localhost", server.port())).execute().responseCode);
    }

    @Test
    public void networkErrorAfterRetriesReportsProgress() throws Exception {
        final List<Long> progress = new CopyOnWriteArrayList<>();
        // With this config the failing request reports progress exactly once, with count 1.
        RequestConfig config = RequestConfig.create(10, 1).setProgressListener(new HttpRequest.ProgressListener() {
            @Override
            public void onProgress(long retryCount) {
                progress.add(retryCount);
            }
        });
        ResponseData response = HttpRequest.create(RequestBuilder.create(
                "http://127.0.0.1:" + LocalHttpServer.closedPort() + "/", "GET").setConfig(config)).execute();

        assertEquals(HttpRequest.CODE_NETWORK_ERROR, response.responseCode);
        assertFalse(response.isSuccess());
        assertEquals(List.of(1L), progress);

        // A body read that keeps failing also ends after the retries.
        server.respondBroken("/broken");
        progress.clear();
        final HttpRequest broken = HttpRequest.create(RequestBuilder.create(server.url("/broken"), "GET").setConfig(config));
        ExecutorService service = Executors.newSingleThreadExecutor();
        // Runs on an executor so the 10 s get bounds the wait; a hang fails the test instead of
        // blocking it.
        Future<ResponseData> result = service.submit(() -> broken.execute());
        try {
            assertEquals(HttpRequest.CODE_NETWORK_ERROR, result.get(10, TimeUnit.SECONDS).responseCode);
            assertEquals(List.of(1L), progress);
        } finally {
            // Cancels through the executor in finally, so its thread is stopped whether or not the
            // asserts passed.
            broken.cancel(service);
        }
    }

    @Test
    public void cancelDuringSlowResponseInterrupts() throws Exception {
        server.respondSlowly("/slow");
        final HttpRequest request = HttpRequest.create(RequestBuilder.create(server.url("/slow"), "GET"));
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<ResponseData> result = service.submit(() -> request.execute());

        // Waits until the status and first chunk have been sent, so the cancel lands while the
        // body is still being read.
        assertTrue(server.slowStarted.await(5, TimeUnit.SECONDS));
        request.cancel(service);
        assertEquals(HttpRequest.CODE_REQUEST_INTERRUPTED, result.get(10, TimeUnit.SECONDS).responseCode);
    }
}
