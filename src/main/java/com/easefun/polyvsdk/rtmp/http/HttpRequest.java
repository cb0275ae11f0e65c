/*
 * Performs one blocking HTTP GET or POST, optionally through an HTTP proxy, and returns either the
 * response body or an error string. execute stores the body and an optional output stream, then
 * connect opens the connection through openConnection, writes any body and accepts only status
 * 200, after which readResponse drains the body in 1024-byte chunks. On an IOException either
 * phase sleeps 3000 ms, bumps the shared retryCount, notifies the listener and starts again from
 * connect, so both phases draw on one retry budget. Outcomes are kept in fields for getResult to
 * pick from, while cancel, run on another thread, sets interrupted and shuts the executor down.
 */
package com.easefun.polyvsdk.rtmp.http;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Nothing resets retryCount, the message fields or responseData, so a second execute on the same
 * instance starts with the earlier count and results.
 */
public class HttpRequest {
    /**
     * These prefixes and values are what execute returns on failure; the static is...Error helpers
     * classify them by exact match or prefix.
     */
    public static final String REQUEST_TIMEOUT = "request timeout";
    public static final String REQUEST_INTERRUPT = "request interrupt";
    public static final String RESPONSE_CODE_PREFIX = "response code is ";
    public static final String ERROR_TEXT_ONE = "网络异常";
    public static final String ERROR_TEXT_TWO = "数据异常";
    private static final String TAG = HttpRequest.class.getSimpleName();
    /**
     * A proxy is used only when this is not -1 and proxyHost is non-null.
     */
    private int proxyPort = -1;
    private String url;
    private String method;
    /**
     * Number of retries after the first attempt: with 5, a request that keeps failing is tried 6
     * times before giving up, and 0 means a single try.
     */
    private int maxRetries;
    private boolean sendJson;
    private boolean returnNullWhenEmpty;
    private String requestBody;
    private OutputStream outputStream;
    private String proxyHost;

    private HttpURLConnection connection;

    /**
     * Shared by connect and readResponse, so a connect retry and a later read retry both count
     * against maxRetries.
     */
    private long retryCount;
    private String timeoutMessage;
    private String interruptMessage;
    private String responseCodeMessage;
    private String responseData;
    /**
     * Set only by cancel; checked before the body is sent, before each chunk is read and in the
     * IOException handlers.
     */
    private boolean interrupted;
    private RetryListener listener;

    private HttpRequest(String url, String method, int maxRetries, boolean sendJson, boolean returnNullWhenEmpty, String proxyHost, int proxyPort) {
        this.url = url;
        this.method = method;
        this.maxRetries = maxRetries;
        this.sendJson = sendJson;
        this.returnNullWhenEmpty = returnNullWhenEmpty;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public void setListener(RetryListener listener) {
        this.listener = listener;
    }

    /**
     * Called after retryCount is incremented, so the first retry reports 1.
     */
    private void notifyRetry() {
        // Read once, since cancel may clear it from another thread.
        RetryListener listener = this.listener;
        if (listener != null) {
            listener.onRetry(retryCount);
        }
    }

    /**
     * Both timeouts apply to each attempt separately, not to the whole retry sequence.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;
    private static final int RETRY_DELAY_MS = 3000;
    private static final int BUFFER_SIZE = 1024;
    private static final int DEFAULT_RETRY_COUNT = 5;
    private static final String METHOD_POST = "POST";
    private static final String METHOD_GET = "GET";

    public static HttpRequest create(String url) {
        return create(url, METHOD_GET);
    }

    public static HttpRequest create(String url, String method) {
        return create(url, method, DEFAULT_RETRY_COUNT);
    }

    public static HttpRequest create(String url, String method, int maxRetries) {
        return create(url, method, maxRetries, false, false);
    }

    public static HttpRequest create(String url, boolean returnNullWhenEmpty) {
        return create(url, METHOD_GET, DEFAULT_RETRY_COUNT, false, returnNullWhenEmpty);
    }

    /**
     * Defaults used by the shorter overloads: GET, 5 retries, no JSON content type, an empty
     * string for an empty outcome and no proxy.
     */
    public static HttpRequest create(String url, String method, int maxRetries, boolean sendJson, boolean returnNullWhenEmpty) {
        return create(url, method, maxRetries, sendJson, returnNullWhenEmpty, null, -1);
    }

    public static HttpRequest create(String url, String method, int maxRetries, boolean sendJson, boolean returnNullWhenEmpty, String proxyHost, int proxyPort) {
        return new HttpRequest(url, method, maxRetries, sendJson, returnNullWhenEmpty, proxyHost, proxyPort);
    }

    /**
     * True for non-200 codes such as "response code is 404" and for timeouts; false for interrupts
     * and for the empty outcome.
     */
    public static boolean isRetriableError(String errorText) {
        if (errorText != null && (errorText.startsWith(RESPONSE_CODE_PREFIX) || errorText.equals(REQUEST_TIMEOUT))) {
            return true;
        }
        return false;
    }

    public static boolean isResponseCodeError(String errorText) {
        if (errorText != null && errorText.startsWith(RESPONSE_CODE_PREFIX)) {
            return true;
        }
        return false;
    }

    public static boolean isTimeoutError(String errorText) {
        if (errorText != null && errorText.equals(REQUEST_TIMEOUT)) {
            return true;
        }
        return false;
    }

    public static boolean isInterruptError(String errorText) {
        if (errorText != null && errorText.equals(REQUEST_INTERRUPT)) {
            return true;
        }
        return false;
    }

    public String execute() {
        return execute(null);
    }

    public String execute(String bodyJson) {
        return execute(bodyJson, null);
    }

    /**
     * Blocks the calling thread through all retries. The output stream receives the body only when
     * the read completes, and it is closed in readResponse's finally block once a connection was
     * opened.
     */
    public String execute(String bodyJson, OutputStream outputStream) {
        this.requestBody = bodyJson;
        this.outputStream = outputStream;
        connect();
        return readResponse();
    }

    /**
     * Priority order: the interrupted flag wins over a body already read, then come interrupt,
     * response code and timeout messages. If nothing was recorded, as after a SecurityException or
     * a URL that failed to open, the result is null or "" depending on returnNullWhenEmpty.
     */
    private String getResult() {
        if (interrupted) {
            return REQUEST_INTERRUPT;
        }
        if (responseData != null) {
            return responseData;
        }
        if (interruptMessage != null) {
            return interruptMessage;
        }
        if (responseCodeMessage != null) {
            return responseCodeMessage;
        }
        if (timeoutMessage != null) {
            return timeoutMessage;
        }
        return returnNullWhenEmpty ? null : "";
    }

    public void cancel(final ExecutorService executor) {
        cancel(executor, false);
    }

    /**
     * Clearing the listener stops further onRetry calls. When waitForFinishing is true,
     * shutdownNow runs directly on the caller's thread; otherwise a new thread first takes this
     * instance's lock, so the interrupt waits until the chunk read that is under way completes.
     */
    public void cancel(final ExecutorService executor, boolean waitForFinishing) {
        listener = null;
        interrupted = true;
        if (executor != null) {
            if (waitForFinishing) {
                executor.shutdownNow();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (HttpRequest.this) {
                            executor.shutdownNow();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Nulling the field is what tells readResponse that connect ended without a usable 200
     * response.
     */
    private void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Returns the body, or an error string from getResult; a null connection means connect already
     * recorded its outcome.
     */
    private String readResponse() {
        if (connection == null) {
            return getResult();
        }
        ReadableByteChannel channel = null;
        ByteArrayOutputStream resultOutputStream = null;

        try {
            // A thread interrupt from shutdownNow during a read shows up as
            // ClosedByInterruptException, which is handled separately below.
            channel = Channels.newChannel(connection.getInputStream());
            resultOutputStream = new ByteArrayOutputStream();
            ByteBuffer inBuffer = ByteBuffer.allocate(BUFFER_SIZE);

            while (!interrupted) {
                // Holding the instance lock per chunk lets the shutdown thread started by cancel
                // wait for the current read.
                synchronized (this) {
                    int readCount = channel.read(inBuffer);
                    if (readCount != -1) {
                        ((Buffer) inBuffer).flip();
                        // The buffer is cleared after every chunk, so its data always starts at
                        // array index 0 and readCount bytes are copied.
                        resultOutputStream.write(inBuffer.array(), 0, readCount);
                        ((Buffer) inBuffer).clear();
                    } else {
                        break;
                    }
                }
            }

            if (interrupted) {
                interruptMessage = REQUEST_INTERRUPT;
                return getResult();
            } else {
                if (outputStream != null) {
                    resultOutputStream.writeTo(outputStream);
                }

                // Decodes the bytes with the platform default charset.
                responseData = resultOutputStream.toString();
                return responseData;
            }
        } catch (ClosedByInterruptException e) {
            interruptMessage = REQUEST_INTERRUPT;
            return getResult();
        } catch (IOException e) {
            // A failed read cannot be resumed, so a retry repeats the whole request, including the
            // status check in connect.
            if (interrupted) {
                interruptMessage = REQUEST_INTERRUPT;
                return getResult();
            } else if (retryCount + 1 > maxRetries) {
                Log.d(TAG, "readInputStreamData1:" + getStackTraceText(e));
                if (e instanceof SocketTimeoutException) {
                    timeoutMessage = REQUEST_TIMEOUT;
                }
                return getResult();
            } else {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e1) {
                    interruptMessage = REQUEST_INTERRUPT;
                    return getResult();
                }

                retryCount++;
                if (retryCount > maxRetries) {
                    Log.d(TAG, "readInputStreamData2:" + getStackTraceText(e));
                    if (e instanceof SocketTimeoutException) {
                        timeoutMessage = REQUEST_TIMEOUT;
                    }
                    return getResult();
                } else {
                    // Retry the whole request; the outcome is taken from the stored state
                    notifyRetry();
                    connect();
                    readResponse();
                    return getResult();
                }
            }
        } finally {
            // Runs for every return, including the one after a nested retry; by then the nested
            // call has already nulled connection, so disconnect does nothing.
            disconnect();
            closeQuietly(channel);
            closeQuietly(outputStream);
            closeQuietly(resultOutputStream);
        }
    }

    /**
     * Leaves connection open only after a 200 response; otherwise connection is null and at most
     * one message field explains why.
     */
    private void connect() {
        if (openConnection() == null) {
            return;
        }

        PrintWriter printWriter = null;

        try {
            // Checked after opening, so a cancel during the retry sleep stops the request before
            // any body is sent.
            if (interrupted) {
                disconnect();
                interruptMessage = REQUEST_INTERRUPT;
                return;
            }
            
            // The body is written only when it is non-empty, so execute() with no argument sends
            // nothing.
            if (!TextUtils.isEmpty(requestBody)) {
                printWriter = new PrintWriter(connection.getOutputStream());
                printWriter.print(requestBody);
                printWriter.flush();
            }

            // getResponseCode sends the request, and only an exact 200 counts as success: a 204
            // becomes "response code is 204" and is not retried.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                return;
            }

            disconnect();
            responseCodeMessage = RESPONSE_CODE_PREFIX + responseCode;
        } catch (SecurityException e) {
            disconnect();
        } catch (IOException e) {
            disconnect();

            if (interrupted) {
                interruptMessage = REQUEST_INTERRUPT;
                return;
            } else if (retryCount + 1 > maxRetries) {
                Log.d(TAG, "connectAndResponse1:" + getStackTraceText(e));
                if (e instanceof SocketTimeoutException) {
                    timeoutMessage = REQUEST_TIMEOUT;
                }
                return;
            } else {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e1) {
                    interruptMessage = REQUEST_INTERRUPT;
                    return;
                }

                retryCount++;
                if (retryCount > maxRetries) {
                    Log.d(TAG, "connectAndResponse2:" + getStackTraceText(e));
                    if (e instanceof SocketTimeoutException) {
                        timeoutMessage = REQUEST_TIMEOUT;
                    }
                    return;
                } else {
                    notifyRetry();
                    // Each retry adds a stack frame, at most maxRetries deep.
                    connect();
                    return;
                }
            }
        } finally {
            closeQuietly(printWriter);
        }
    }

    /**
     * Returns the connection field, which stays null if opening fails before any earlier
     * connection was assigned.
     */
    private HttpURLConnection openConnection() {
        try {
            Proxy proxy = null;
            if(proxyHost != null && proxyPort != -1) {
                // The proxy host is expected as a dotted numeric address
                String[] addressPieces = proxyHost.split("\\.");
                byte[] addressBytes = new byte[addressPieces.length];
                for(int i = 0; i < addressPieces.length; ++i) {
                    addressBytes[i] = (byte)Integer.parseInt(addressPieces[i], 10);
                }

                // getByAddress accepts only 4 or 16 bytes. Any other count throws
                // UnknownHostException and a part that is not a number NumberFormatException; both
                // are logged below and leave connection as it was.
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByAddress(addressBytes), proxyPort));
            }

            if (url.toLowerCase().startsWith("https")) {
                try {
                    // The TLS context uses the default key and trust managers; if any step fails,
                    // the catch opens the URL again without setting a socket factory.
                    connection = (HttpsURLConnection) (proxy == null ? (new URL(url)).openConnection() : (new URL(url)).openConnection(proxy));
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, null, new SecureRandom());
                    HttpsURLConnection https = (HttpsURLConnection) connection;
                    https.setSSLSocketFactory(sc.getSocketFactory());
                } catch (Exception e) {
                    Log.d(TAG, "setConnectInfo1:" + getStackTraceText(e));
                    connection = (HttpURLConnection) (proxy == null ? (new URL(url)).openConnection() : (new URL(url)).openConnection(proxy));
                }
            } else {
                connection = (HttpURLConnection) (proxy == null ? (new URL(url)).openConnection() : (new URL(url)).openConnection(proxy));
            }

            // Any method other than POST, such as "put", is sent as GET.
            if (method.toUpperCase(Locale.getDefault()).equals(METHOD_POST)) {
                connection.setRequestMethod(METHOD_POST);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                if (sendJson) {
                    connection.addRequestProperty("Content-Type", "application/json");
                }
            } else {
                connection.setRequestMethod(METHOD_GET);
            }

            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
        } catch (IOException | NumberFormatException e) {
            Log.d(TAG, "setConnectInfo2:" + getStackTraceText(e));
        }

        return connection;
    }

    /**
     * Errors while closing are ignored so that cleanup in finally blocks never replaces the result
     * being returned.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Produces the full stack trace text for the debug log messages.
     */
    private String getStackTraceText(Throwable throwable) {
        PrintWriter printWriter = null;

        String stackTrace;
        try {
            StringWriter stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            stackTrace = stringWriter.toString();
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }

        return stackTrace;
    }
}
