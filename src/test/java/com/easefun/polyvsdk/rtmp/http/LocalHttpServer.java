/*
 * Gives each HTTP test a real JDK server on a free loopback port: before starts it and after stops
 * it, and because it is an instance @Rule, each test gets its own. Tests register paths that
 * answer with a fixed status and body, answer slowly, or fail mid-body. The fixed-response handler
 * records the last request's method, URI, headers and body in volatile fields, so the test thread
 * sees values written by server threads. slowStarted lets a test wait until a slow response has
 * begun.
 */
package com.easefun.polyvsdk.rtmp.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.rules.ExternalResource;

/**
 * Test peer for both HTTP request classes, as a rule: a JDK server on 127.0.0.1 that records the
 * last request.
 */
public class LocalHttpServer extends ExternalResource {
    private HttpServer server;
    public volatile String method;
    public volatile String uri;
    public volatile String body;
    public volatile Headers headers;
    /**
     * One-shot: it opens on the first slow response and stays open, so each test should register
     * only one slow path.
     */
    public final CountDownLatch slowStarted = new CountDownLatch(1);

    @Override
    protected void before() throws IOException {
        // Port 0 takes any free port; port() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool with no fixed size, so a sleeping slow handler does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void respond(String path, final int status, String responseBody) {
        final byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
            body = readAll(exchange.getRequestBody());
            // For the JDK server, -1 means no body and 0 would mean chunked, so an empty body is
            // sent with -1, and any other body with its exact length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** Sends the status and a first chunk at once, the rest after 1.5 s. */
    public void respondSlowly(String path) {
        server.createContext(path, exchange -> {
            // Length 0 selects chunked transfer, so the first chunk can be flushed before the rest
            // exists.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write("first".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Counted down only after the flush, so the client already has the status and first
            // bytes.
            slowStarted.countDown();
            try {
                // An interrupt is ignored and the rest is still written.
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            out.write("rest".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
    }

    /** Sends the status and a first chunk, then drops the connection before the body ends. */
    public void respondBroken(String path) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("first".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            throw new IOException("dropped");
        });
    }

    @Override
    protected void after() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    public static int closedPort() throws IOException {
        // Binds a free port and closes it before returning, so connecting to the number is
        // expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the request body to its end before the response is sent.
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
