/*
 * Runs one blocking HTTP GET or POST through HttpURLConnection, with an optional HTTP proxy, TLS,
 * extra headers and a string body, and reports the outcome in a single mutable ResponseData.
 * execute first opens the connection and sends the request, settling any non-200 response there.
 * It then reads a 200 body into memory and can copy it to a caller stream. An IOException in
 * either phase sleeps and retries the whole exchange, counting attempts in one retryCount shared
 * by both phases and telling a ProgressListener before each retry. cancel may come from another
 * thread: it sets a flag that the read loops poll, and by default it shuts down an executor only
 * after taking the instance lock held during each buffer read.
 */
package com.easefun.polyvsdk.rtmp.core.net.http;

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
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * http请求
 */
public class HttpRequest {
    private static final String TAG = HttpRequest.class.getSimpleName();

    /**
     * Most failure paths put one of these messages in data and its paired code in responseCode;
     * the codes lie above 1000, outside the HTTP status range, but MSG_RESPONSE_FAIL is sent with
     * the server's own status instead.
     */
    public static final String MSG_INVALID_PARAM = "无效参数";
    public static final int CODE_INVALID_PARAM = 1199;
    public static final String MSG_DATA_PARSE_ERROR = "数据解析异常";
    public static final int CODE_DATA_PARSE_ERROR = 1200;
    public static final String MSG_RESPONSE_OK = "响应状态成功";
    public static final String MSG_RESPONSE_FAIL = "响应状态失败";
    public static final int CODE_RESPONSE_FAIL = 1299;
    public static final String MSG_CONNECT_FAILED = "打开连接失败";
    public static final int CODE_CONNECT_FAILED = 1201;
    public static final String MSG_NETWORK_ERROR = "网络异常";
    public static final int CODE_NETWORK_ERROR = 1202;
    public static final String MSG_REQUEST_TIMEOUT = "请求超时";
    public static final int CODE_REQUEST_TIMEOUT = 1203;
    public static final String MSG_REQUEST_INTERRUPTED = "请求中断";
    public static final int CODE_REQUEST_INTERRUPTED = 1204;
    public static final String MSG_INVALID_DATA = "无效数据";
    public static final int CODE_INVALID_DATA = 1205;

    private RequestBuilder request;
    /**
     * The one result object of this request: every buildResponse overwrites its fields and returns
     * this same instance, so the last call on any path decides what execute returns.
     */
    private ResponseData response;
    /**
     * Null before openConnection, after openConnection fails, and after disconnect; readResponse
     * takes null to mean the connect phase has already settled the result.
     */
    private HttpURLConnection connection;
    /**
     * Counts retries across both the connect and the read phase and is never reset, so one
     * maxRetries budget covers the whole execute call.
     */
    private long retryCount;
    /**
     * Set by cancel, possibly from another thread, and polled before and during each read loop.
     */
    private boolean cancelled;

    /**
     * Outcome of a request: data holds the body, a JSON error body, or one of the MSG_ constants,
     * and responseCode tells which.
     */
    public static class ResponseData {
        public String data;
        public byte[] dataArr;
        public Throwable throwable;
        public long contentLength;
        public int responseCode;
        public boolean canParse;
        public boolean isCallRequestInterrupt;

        /**
         * True for a 200 body and for a non-200 response whose error body parsed as JSON; failure
         * codes such as CODE_NETWORK_ERROR never equal 200 and always come with canParse false.
         */
        public boolean isSuccess() {
            return responseCode == HttpURLConnection.HTTP_OK || canParse;
        }

        public String getData() {
            return data;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "data='" + data + '\'' +
                    ", dataArr=" + Arrays.toString(dataArr) +
                    ", throwable=" + throwable +
                    ", contentLength=" + contentLength +
                    ", responseCode=" + responseCode +
                    ", canParse=" + canParse +
                    ", isCallRequestInterrupt=" + isCallRequestInterrupt +
                    '}';
        }
    }

    public ResponseData buildResponse(String data, int responseCode, Throwable throwable) {
        return buildResponse(data, responseCode, throwable, false);
    }

    public ResponseData buildResponse(String data, int responseCode, Throwable throwable, boolean canParse) {
        return buildResponse(data, responseCode, throwable, canParse, 0);
    }

    /**
     * Overwrites all five result fields, so the shorter overloads reset canParse to false and
     * contentLength to 0; dataArr keeps whatever it held.
     */
    public ResponseData buildResponse(String data, int responseCode, Throwable throwable, boolean canParse, long contentLength) {
        response.data = data;
        response.responseCode = responseCode;
        response.throwable = throwable;
        response.canParse = canParse;
        response.contentLength = contentLength;
        return response;
    }

    /**
     * Runs just after retryCount is incremented, so the listener sees 1 before the first retry, 2
     * before the second, and so on.
     */
    private void notifyProgress() {
        // Read once, since cancel may clear it from another thread.
        ProgressListener listener = request.config.progressListener;
        if (listener != null) {
            listener.onProgress(retryCount);
        }
    }

    private HttpRequest(RequestBuilder request) {
        this.request = request;
        response = new ResponseData();
        // Copied once at construction; calling setEnabled on the config afterwards does not change
        // this flag.
        response.isCallRequestInterrupt = request.config.enabled;
    }

    public static HttpRequest create(RequestBuilder request) {
        return new HttpRequest(request);
    }

    /**
     * Connect first, then read; when the connect phase failed or settled a non-200 response it
     * leaves connection null, and readResponse just returns that result.
     */
    public ResponseData execute() {
        connectAndRespond();
        return readResponse();
    }

    public void cancel(final ExecutorService service) {
        cancel(service, false);
    }

    /**
     * Clearing the listener writes to the RequestConfig object, so any other request sharing that
     * config also loses its listener. The flag stops the read loops at their next check.
     */
    public void cancel(final ExecutorService service, boolean isAsyncExecuteCallback) {
        request.config.progressListener = null;
        cancelled = true;
        if (service != null) {
            // By default the shutdown runs on a new thread that first takes this instance's lock,
            // which the read loops hold during each buffer read, so the interrupt from shutdownNow
            // falls between reads; the async variant skips the lock and shuts down at once on the
            // calling thread.
            if (!isAsyncExecuteCallback) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (HttpRequest.this) {
                            service.shutdownNow();
                        }
                    }
                }).start();
            } else {
                service.shutdownNow();
            }
        }
    }

    /**
     * Calls after the first do nothing; nulling the field is what tells readResponse that the
     * exchange is over.
     */
    private void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Reads a 200 body into memory in bufferSize chunks, stores it as both text and bytes, and on
     * an IOException retries the whole exchange by calling connectAndRespond and then itself
     * again.
     */
    private ResponseData readResponse() {
        if (connection == null) {
            return response;
        }
        // A cancel that arrives between the connect and read phases drops the open connection
        // without reading.
        if (cancelled) {
            disconnect();
            return buildResponse(MSG_REQUEST_INTERRUPTED, CODE_REQUEST_INTERRUPTED, null);
        }
        ReadableByteChannel in = null;
        ByteArrayOutputStream memoryOut = null;
        try {
            in = Channels.newChannel(connection.getInputStream());
            memoryOut = new ByteArrayOutputStream();
            ByteBuffer buffer = ByteBuffer.allocate(request.config.bufferSize);
            while (!cancelled) {
                synchronized (this) {
                    int receiveLen = in.read(buffer);
                    if (receiveLen == -1) {
                        break;
                    }
                    buffer.flip();
                    // Copies receiveLen bytes from position 0, because clear reset the buffer
                    // before this read; for example a 2500-byte body with the default 1024-byte
                    // buffer can arrive as reads of 1024, 1024 and 452.
                    memoryOut.write(buffer.array(), 0, receiveLen);
                    buffer.clear();
                }
            }
            // A cancel seen by the loop condition ends the loop without reaching -1, so the
            // partial body is dropped here.
            if (cancelled) {
                return buildResponse(MSG_REQUEST_INTERRUPTED, CODE_REQUEST_INTERRUPTED, null);
            }
            // The caller's stream receives the full body only after the read completes, and the
            // finally block then closes it.
            if (request.outputStream != null) {
                memoryOut.writeTo(request.outputStream);
            }
            // toString decodes with the platform default charset; dataArr keeps the raw bytes.
            response.data = memoryOut.toString();
            response.dataArr = memoryOut.toByteArray();
            // A zero-length 200 body is reported as CODE_INVALID_DATA instead of success.
            if (response.data.equals("")) {
                return buildResponse(MSG_INVALID_DATA, CODE_INVALID_DATA, null);
            } else {
                String contentLength = connection.getHeaderField("Content-Length");
                // A missing or empty Content-Length header is recorded as -1; responseCode is set
                // to 200 so isSuccess holds.
                return buildResponse(response.data, HttpURLConnection.HTTP_OK, null, false, Long.parseLong(TextUtils.isEmpty(contentLength) ? "-1" : contentLength));
            }
        } catch (ClosedByInterruptException e) {
            // Raised when the reading thread is interrupted during a channel read, for example by
            // shutdownNow from cancel.
            return buildResponse(MSG_REQUEST_INTERRUPTED, CODE_REQUEST_INTERRUPTED, null);
        } catch (IOException e) {
            // Recorded first so that, when retries run out on a non-timeout error, the response
            // returned below already says CODE_NETWORK_ERROR.
            buildResponse(MSG_NETWORK_ERROR, CODE_NETWORK_ERROR, e);
            if (cancelled) {
                return buildResponse(MSG_REQUEST_INTERRUPTED, CODE_REQUEST_INTERRUPTED, null);
            }
            // 超过重试次数时结束，超时报告为请求超时，其余为网络异常
            if (retryCount + 1 > request.config.maxRetries) {
                Log.d(TAG, "readInputStreamData1:" + stackTraceToString(e));
                if (e instanceof SocketTimeoutException) {
                    return buildResponse(MSG_REQUEST_TIMEOUT, CODE_REQUEST_TIMEOUT, e);
                }
                return response;
            }
            // With maxRetries 1, the first failure (retryCount 0) sleeps retryInterval and retries
            // with retryCount 1; a second failure fails the check above and gives up, so there are
            // at most two attempts.
            try {
                //noinspection BusyWait
                Thread.sleep(request.config.retryInterval);
            } catch (InterruptedException ex) {
                return buildResponse(MSG_REQUEST_INTERRUPTED, CODE_REQUEST_INTERRUPTED, null);
            }
            retryCount++;
            if (retryCount > request.config.maxRetries) {
                Log.d(TAG, "readInputStreamData2:" + stackTraceToString(e));
                if (e instanceof SocketTimeoutException) {
                    return buildResponse(MSG_REQUEST_TIMEOUT, CODE_REQUEST_TIMEOUT, e);
                }
            }
            notifyProgress();
            // Retries the full exchange on a fresh connection; the nested readResponse writes into
            // the same response object, so returning the field returns the nested result.
            connectAndRespond();
            readResponse();
            return response;
        } finally {
            // Runs on every path, including after the nested retry, so the connection, the channel
            // and the caller's stream are closed once this attempt returns.
            disconnect();
            closeQuietly(in);
            closeQuietly(request.outputStream);
            closeQuietly(memoryOut);
        }
    }

    /**
     * Opens the connection, writes the body if any, and reads the status; a 200 leaves the
     * connection open for readResponse, while other outcomes disconnect before recording their
     * result.
     */
    private void connectAndRespond() {
        openConnection();
        // A null connection means openConnection failed before assigning it and has already
        // recorded CODE_CONNECT_FAILED.
        if (connection == null) {
            return;
        }
        PrintWriter out = null;
        ByteArrayOutputStream memoryOut = null;
        try {
            if (cancelled) {
                disconnect();
                buildResponse(MSG_REQUEST_INTERRUPTED, CODE_REQUEST_INTERRUPTED, null);
                return;
            }
            // An empty or null body writes nothing, so a POST without a body sends no payload.
            if (!TextUtils.isEmpty(request.body)) {
                out = new PrintWriter(connection.getOutputStream());
                out.print(request.body);
                out.flush();
            }
            int responseCode = connection.getResponseCode();
            // For 200 only the status and Content-Length are recorded here; the body is left for
            // readResponse.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String contentLength = connection.getHeaderField("Content-Length");
                buildResponse(MSG_RESPONSE_OK, responseCode, null, false, Long.parseLong(TextUtils.isEmpty(contentLength) ? "-1" : contentLength));
            } else {
                // A non-200 body is read from the error stream with the same chunked, lock-guarded
                // loop as readResponse.
                ReadableByteChannel inChannel = null;
                try {
                    inChannel = Channels.newChannel(connection.getErrorStream());
                    memoryOut = new ByteArrayOutputStream();
                    ByteBuffer byteBuffer = ByteBuffer.allocate(request.config.bufferSize);
                    while (!cancelled) {
                        synchronized (this) {
                            int receiveLen = inChannel.read(byteBuffer);
                            if (receiveLen == -1) {
                                break;
                            }
                            byteBuffer.flip();
                            memoryOut.write(byteBuffer.array(), 0, receiveLen);
                            byteBuffer.clear();
                        }
                    }
                    if (!cancelled) {
                        String errorBody = memoryOut.toString();
                        // 校验错误响应体是否为合法JSON，不合法时按响应失败处理
                        new JSONObject(errorBody);
                        disconnect();
                        // canParse true makes isSuccess hold for this non-200 status; for example
                        // a 400 with body {"msg":"x"} returns that body as data and 400 as
                        // responseCode.
                        buildResponse(errorBody, responseCode, null, true);
                    } else {
                        disconnect();
                        buildResponse(MSG_REQUEST_INTERRUPTED, CODE_REQUEST_INTERRUPTED, null);
                    }
                } catch (ClosedByInterruptException e) {
                    disconnect();
                    buildResponse(MSG_REQUEST_INTERRUPTED, CODE_REQUEST_INTERRUPTED, null);
                } catch (Exception ignore) {
                    disconnect();
                    buildResponse(MSG_RESPONSE_FAIL, responseCode, null);
                } finally {
                    closeQuietly(inChannel);
                    // The caller's output stream is closed here even though nothing was written to
                    // it on this path.
                    closeQuietly(request.outputStream);
                    closeQuietly(memoryOut);
                }
            }
        } catch (SecurityException se) {
            Log.d(TAG, "connectAndResponse1:" + stackTraceToString(se));
            disconnect();
            buildResponse(MSG_NETWORK_ERROR, CODE_NETWORK_ERROR, se);
        } catch (IOException e) {
            disconnect();
            buildResponse(MSG_NETWORK_ERROR, CODE_NETWORK_ERROR, e);
            if (cancelled) {
                buildResponse(MSG_REQUEST_INTERRUPTED, CODE_REQUEST_INTERRUPTED, null);
                return;
            }
            // Same retry budget as readResponse: give up once retryCount + 1 exceeds maxRetries,
            // reporting a timeout as CODE_REQUEST_TIMEOUT and anything else as the
            // CODE_NETWORK_ERROR recorded above.
            if (retryCount + 1 > request.config.maxRetries) {
                Log.d(TAG, "connectAndResponse2:" + stackTraceToString(e));
                if (e instanceof SocketTimeoutException) {
                    buildResponse(MSG_REQUEST_TIMEOUT, CODE_REQUEST_TIMEOUT, e);
                }
                return;
            }
            try {
                //noinspection BusyWait
                Thread.sleep(request.config.retryInterval);
            } catch (InterruptedException ex) {
                buildResponse(MSG_REQUEST_INTERRUPTED, CODE_REQUEST_INTERRUPTED, null);
                return;
            }
            retryCount++;
            if (retryCount > request.config.maxRetries) {
                Log.d(TAG, "connectAndResponse3:" + stackTraceToString(e));
                if (e instanceof SocketTimeoutException) {
                    buildResponse(MSG_REQUEST_TIMEOUT, CODE_REQUEST_TIMEOUT, e);
                }
                return;
            }
            notifyProgress();
            // Each retry opens a new connection; if it gets a 200, execute goes on to readResponse
            // with that connection.
            connectAndRespond();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Builds and configures a connection without connecting; on an IOException or a bad proxy host
     * it records CODE_CONNECT_FAILED and may leave connection null.
     */
    private void openConnection() {
        try {
            Proxy proxy = null;
            if (request.proxyHost != null && request.proxyPort != -1) {
                // proxyHost must be a dotted decimal literal. Each part is parsed as a number and
                // narrowed to one byte. A part that is not a number, or a part count other than 4
                // or 16, is reported as MSG_CONNECT_FAILED.
                String[] hostArr = request.proxyHost.split("\\.");
                byte buf[] = new byte[hostArr.length];
                for (int i = 0, len = hostArr.length; i < len; i++) {
                    buf[i] = (byte) Integer.parseInt(hostArr[i], 10);
                }
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByAddress(buf), request.proxyPort));
            }
            // The scheme check ignores case, so HTTPS URLs also take this branch.
            if (request.url.toLowerCase().startsWith("https")) {
                try {
                    HttpsURLConnection connection = (HttpsURLConnection) (proxy == null ? new URL(request.url).openConnection() : new URL(request.url).openConnection(proxy));
                    SSLContext sslc = SSLContext.getInstance("TLS");
                    // Null key and trust managers make the context use the platform defaults, so
                    // certificate checking stays the default one.
                    sslc.init(null, null, new SecureRandom());
                    connection.setSSLSocketFactory(sslc.getSocketFactory());
                    this.connection = connection;
                } catch (Exception ex) {
                    Log.d(TAG, "openConnection1:" + stackTraceToString(ex));
                    // If TLS setup fails, the URL is opened again and the connection keeps its
                    // default socket factory.
                    this.connection = (HttpURLConnection) (proxy == null ? new URL(request.url).openConnection() : new URL(request.url).openConnection(proxy));
                }
            } else {
                this.connection = (HttpURLConnection) (proxy == null ? new URL(request.url).openConnection() : new URL(request.url).openConnection(proxy));
            }
            // The method comparison ignores case; any other value, such as PUT, is sent as GET.
            if (request.method.toUpperCase(Locale.getDefault()).equals(RequestBuilder.METHOD_POST)) {
                connection.setRequestMethod(RequestBuilder.METHOD_POST);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                if (request.jsonBody) {
                    // Added before the caller's headers; addRequestProperty adds rather than
                    // replaces, so a caller's Content-Type header adds a second value.
                    connection.addRequestProperty("Content-Type", "application/json");
                }
            } else {
                connection.setRequestMethod(RequestBuilder.METHOD_GET);
            }
            // Timeouts are in milliseconds; an expired connect or read raises
            // SocketTimeoutException, which the retry code reports as CODE_REQUEST_TIMEOUT once
            // retries run out.
            connection.setConnectTimeout(request.config.connectTimeout);
            connection.setReadTimeout(request.config.readTimeout);
            if (request.headers != null) {
                for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.d(TAG, "openConnection2:" + stackTraceToString(e));
            buildResponse(MSG_CONNECT_FAILED, CODE_CONNECT_FAILED, e);
        }
    }

    /**
     * Swallows only IOException, so a failure while closing does not replace the result already
     * built.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Renders the full stack trace as text for the debug log.
     */
    private String stackTraceToString(Throwable tr) {
        PrintWriter pw = null;
        try {
            StringWriter sw = new StringWriter();
            pw = new PrintWriter(sw);
            tr.printStackTrace(pw);
            return sw.toString();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Describes one request; HttpRequest reads these fields directly, and the config object is
     * kept by reference, not copied.
     */
    public static class RequestBuilder {
        private static final String METHOD_GET = "GET";
        private static final String METHOD_POST = "POST";
        private String method = METHOD_GET;
        private String url;
        private Map<String, String> headers;
        private String body;
        private OutputStream outputStream;
        private RequestConfig config;
        private String proxyHost;
        /**
         * -1 means no proxy port, which turns the proxy off even if a host is set.
         */
        private int proxyPort = -1;
        private boolean jsonBody;

        private RequestBuilder(String url, String method) {
            this.url = url;
            // A null method keeps the GET default.
            if (method != null) {
                this.method = method;
            }
            // Default config: retryInterval 3000 ms and maxRetries 1, that is, up to two attempts.
            config = RequestConfig.create();
        }

        public static RequestBuilder create(String url, String method) {
            return new RequestBuilder(url, method);
        }

        public RequestBuilder setJsonBody(boolean jsonBody) {
            this.jsonBody = jsonBody;
            return this;
        }

        public RequestBuilder setProxy(String proxyHost, int proxyPort) {
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            return this;
        }

        public RequestBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        /**
         * A null config is ignored and the previous one is kept.
         */
        public RequestBuilder setConfig(RequestConfig config) {
            if (config != null) {
                this.config = config;
            }
            return this;
        }

        /**
         * The stream receives a copy of a successful body and is closed by the request when it
         * finishes.
         */
        public RequestBuilder setOutputStream(OutputStream outputStream) {
            this.outputStream = outputStream;
            return this;
        }

        public RequestBuilder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }
    }

    /**
     * Settings for one request; the fields are public and mutable, and cancel sets
     * progressListener to null on this object.
     */
    public static class RequestConfig {
        public int connectTimeout = 8000;
        public int readTimeout = 8000;
        public int retryInterval = 3000;
        /**
         * Size of each read chunk only; the whole body is still held in memory.
         */
        public int bufferSize = 1024;
        /**
         * Counts retries after the first attempt, so 0 means a single attempt.
         */
        public int maxRetries = 1;
        public ProgressListener progressListener;
        /**
         * Read only when an HttpRequest is created, where it is copied into
         * ResponseData.isCallRequestInterrupt.
         */
        public boolean enabled;

        /**
         * Timeouts and buffer size keep their field initializers; only the retry settings come
         * from the arguments.
         */
        private RequestConfig(int retryInterval, int maxRetries) {
            this.retryInterval = retryInterval;
            this.maxRetries = maxRetries;
        }

        public static RequestConfig create() {
            return create(1);
        }

        public static RequestConfig create(int maxRetries) {
            return create(3000, maxRetries);
        }

        public static RequestConfig create(int retryInterval, int maxRetries) {
            return new RequestConfig(retryInterval, maxRetries);
        }

        public RequestConfig setRetryInterval(int retryInterval) {
            this.retryInterval = retryInterval;
            return this;
        }

        public RequestConfig setMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public RequestConfig setTimeouts(int connectTimeout, int readTimeout) {
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            return this;
        }

        public RequestConfig setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public RequestConfig setProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        public RequestConfig setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }

    /**
     * Called before each retry with the new retry count, on the thread running the request; cancel
     * removes the listener.
     */
    public interface ProgressListener {
        void onProgress(long retryCount);
    }
}
