/*
 * Runs one chat session over Socket.IO. login checks the user fields, then requests a chat token
 * over HTTP on a single-thread executor; a good response posts MSG_CONNECT so the handler opens a
 * websocket to the returned domain. On connect, the client sends a login payload, and the server's
 * acknowledgement decides whether the session succeeds. Incoming "message" events become
 * ChatMessage objects passed to the ChatListener, while state changes go through onStateChanged.
 * Any socket disconnect not started by the server schedules a new token request after a random
 * delay; a server disconnect, a failed token request or a bad login reply ends the session through
 * disconnectWithError, whose cleanUp cancels pending handler messages, socket listeners and the
 * executor.
 */
package com.easefun.polyvsdk.rtmp.chat;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.easefun.polyvsdk.rtmp.http.HttpRequest;
import com.easefun.polyvsdk.rtmp.http.HttpUtils;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatClient implements ChatApi {
    // <editor-fold desc="常量定义">
    private static final String TAG = ChatClient.class.getSimpleName();

    public static final String MSG_ALREADY_LOGGED_IN = "未注销";
    public static final String MSG_DISCONNECTED_STATE = "未连接";
    public static final String MSG_NETWORK_ERROR = "网络异常";
    public static final String MSG_BANNED_FROM_SPEAKING = "已被禁言";
    public static final String MSG_SERVER_DISCONNECTED = "服务器断开连接";

    /**
     * Failure texts set as the DISCONNECT description when credentials are missing, socket
     * creation fails, the login JSON cannot be built or the token response body is empty.
     */
    public static final String MSG_MISSING_APP_CREDENTIALS = "appId or appSecret is empty";
    public static final String MSG_SOCKET_ERROR = "socket异常";
    public static final String MSG_JSON_ERROR = "json异常";
    public static final String MSG_TOKEN_ERROR = "token异常";

    /**
     * Handler codes: MSG_CONNECT opens the socket, MSG_RECONNECT requests a new token, and
     * MSG_TOKEN_FAILED falls to the handler's default branch, which ends the session with
     * MSG_NETWORK_ERROR.
     */
    private static final int MSG_CONNECT = 12;
    private static final int MSG_TOKEN_FAILED = 13;
    private static final int MSG_RECONNECT = 14;

    /**
     * The %s receives the signed query string built in requestChatToken.
     */
    private static final String CHAT_TOKEN_URL_FORMAT = "https://api.video-host.example/live/v3/channel/common/get-chat-token?%s";
    private static final String INVALID_PARAMETER_PREFIX = "invalid parameter ";
    // </editor-fold>

    /** 连接状态 */
    public enum ConnectionState {
        // <editor-fold desc="连接状态">

        DISCONNECT( "未连接" ),
        LOGINING( "登录中" ),
        LOGINSUCCESS( "登录成功" ),
        RECONNECTING( "重连中" ),
        RECONNECTSUCCESS( "重连成功" );

        ConnectionState(String description) {
            this.description = description;
        }

        private String description;

        public String getDescription() {
            return description;
        }

        /**
         * Each constant is one shared instance, so this changes the text every holder of that
         * constant sees; disconnectWithError, login and validateLoginParams rewrite DISCONNECT's
         * description this way, and it keeps that text until the next rewrite.
         */
        public void setDescription(String description) {
            this.description = description;
        }
        // </editor-fold>
    }

    /** 聊天回调接口 */
    public interface ChatListener {
        // <editor-fold desc="聊天回调接口">
        void onStateChanged(ConnectionState state);

        /** 聊天消息回调，如发言、被踢、屏蔽、关闭房间、公告、登录等消息 */
        void onMessage(ChatMessage message);
        // </editor-fold>
    }

    // <editor-fold desc="变量">

    private static String appId;
    /**
     * The credentials are static, so setCredentials applies to every ChatClient and must run
     * before login, or the token request ends with MSG_MISSING_APP_CREDENTIALS.
     */
    private static String appSecret;
    private static String chatUrl = "https://chat.video-host.example";

    private ChatListener listener;
    private String channelId;
    private String userId;
    private String roomId;
    private String token;
    private String nickName;
    private String avatarUrl;
    /**
     * Set true by a type-2 login reply or a close-room event whose value is not closed. Set false
     * by cleanUp, by a kick or shield aimed at this user, or by a closed room. sendMessage refuses
     * while it is false.
     */
    private boolean canSpeak;
    /**
     * Built in connectSocket before connecting, so connectListener sends it on every connect
     * event.
     */
    private String loginPayload;
    private Socket socket;
    private ConnectionState state = ConnectionState.DISCONNECT;
    /**
     * Created lazily by requestChatToken together with httpRequest and nulled by cleanUp; a token
     * result whose captured executor no longer matches this field is dropped.
     */
    private ExecutorService executor;
    private HttpRequest httpRequest;

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * the client; token results, connect and reconnect are all serialized on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CONNECT) {
                connectSocket();
            } else if (msg.what == MSG_RECONNECT) {
                Log.w(TAG, "开始重连");
                // Reconnect goes straight to the token request and skips startLogin, so state
                // stays RECONNECTING until a type-2 reply turns it into RECONNECTSUCCESS.
                requestChatToken();
            } else {
                // Reached by MSG_TOKEN_FAILED, which requestChatToken posts when the HTTP result
                // is null.
                disconnectWithError(MSG_NETWORK_ERROR);
            }
        }
    };

    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The login payload is sent with an Ack; the server's reply string arrives as the
            // first ack argument and is judged by handleSocketMessage.
            socket.emit("message", new Object[]{loginPayload, new Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        handleSocketMessage(String.valueOf(args[0]));
                    } catch (Exception e) {
                        // Any parse error in the reply, such as a non-digit character, ends the
                        // session with the exception message as the description.
                        disconnectWithError(e.getMessage());
                    }
                }
            }});
        }
    };

    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String reason = (String) args[0];
            // Only the server-initiated reason ends the session; any other reason, such as a
            // dropped transport, leads to a new token request.
            if (reason.equals("io server disconnect")) {
                disconnectWithError(MSG_SERVER_DISCONNECTED);
            } else {
                // disconnect() runs cleanUp, which detaches these listeners and sets DISCONNECT,
                // so RECONNECTING has to be set after it.
                disconnect();
                state = ConnectionState.RECONNECTING;
                notifyStateChanged(state);
                // Removing any queued MSG_RECONNECT first keeps at most one reconnect pending.
                handler.removeMessages(MSG_RECONNECT);
                // The cast applies before the multiply, giving whole seconds from 1000 to 10000
                // ms; for example Math.random() 0.37 gives 4.7, cast to 4, so 4000 ms.
                int delay = (int) (Math.random() * 10 + 1) * 1000;
                Log.w(TAG, "重连时间：" + delay);
                handler.sendEmptyMessageDelayed(MSG_RECONNECT, delay);
            }
        }
    };

    private Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    private Emitter.Listener messageListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String data = (String) args[0];
            try {
                // <editor-fold desc="处理对应的事件">
                JSONObject object = new JSONObject(data);
                // A missing EVENT yields an empty string, which matches no branch and is ignored.
                String event = object.optString("EVENT");
                JSONObject user = object.optJSONObject("user");
                if (event.equals("onSliceID")) {
                    // 不处理 onSliceID 事件
                } else if (event.equals(ChatMessage.EVENT_SPEAK)) {
                    // 发言事件
                    if (user != null) {
                        String id = user.optString("userId");
                        if (!userId.equals(id)) {
                            // 不通知自己的发言
                            ChatMessage message = ChatMessage.fromJson(object);
                            // notifyMessage drops speech whose values array is null, unlike
                            // notifyChatMessage.
                            notifyMessage(message);
                        }
                    }
                } else if (event.equals(ChatMessage.EVENT_KICK) || event.equals(ChatMessage.EVENT_SHIELD)) {
                    if (user != null) {
                        String id = user.optString("userId");
                        if (userId.equals(id)) {
                            // 用户被踢出或者屏蔽不能再发言
                            canSpeak = false;
                        }
                    }
                    // The kick or shield is forwarded as a system message whether or not it
                    // targets this user.
                    handleEventJson(object);
                } else if (event.equals(ChatMessage.EVENT_CLOSE_ROOM)) {
                    ChatMessage message = ChatMessage.fromJson(object);
                    message.setChatType(ChatMessage.TYPE_SYSTEM);
                    // Speaking follows the room flag: closed true turns it off, and closed false
                    // turns it back on.
                    canSpeak = !message.getValue().isClosed();
                    notifyChatMessage(message);
                } else if (event.equals(ChatMessage.EVENT_ANNOUNCEMENT)) {
                    handleEventJson(object);
                } else if (event.equals(ChatMessage.EVENT_LOGIN)) {
                    // 用户上线的事件
                    handleEventJson(object);
                }
                // </editor-fold>
            } catch (JSONException ignored) {
            }
        }
    };

    // </editor-fold>

    public static void setCredentials(String appId, String appSecret) {
        ChatClient.appId = appId;
        ChatClient.appSecret = appSecret;
    }

    public ConnectionState getState() {
        return state;
    }

    @Override
    public boolean sendMessage(ChatMessage message) {
        // Returns false without emitting when speaking is off or the JSON cannot be built; true
        // only means the event was handed to the socket, since no acknowledgement is requested.
        if (!canSpeak) {
            return false;
        } else {
            // 发言
            JSONObject object = new JSONObject();
            JSONArray value = new JSONArray();
            try {
                object.put("EVENT", ChatMessage.EVENT_SPEAK);
                // Only the first entry of the message's values is sent.
                String content = message.getValues()[0];
                // Newlines become a literal backslash followed by n, and each double quote becomes
                // two single quotes; for example a"b becomes a''b.
                content = content.replaceAll("\n", "\\\\n");
                content = content.replaceAll("\"", "''");
                value.put(0, content);
                object.put("values", value);
                object.put("roomId", roomId);
            } catch (JSONException e) {
                return false;
            }

            // The time is taken before emitting; setTime also feeds the sent-message gap check in
            // ChatMessage, which may set showTime.
            long time = System.currentTimeMillis();
            socket.emit("message", new Object[]{object.toString()});

            message.setTime(time);
            message.setSendSuccess(true);
            return true;
        }
    }

    @Override
    public void disconnect() {
        cleanUp(true);
    }

    private void cleanUp(boolean resetStatus) {
        // Dropping queued handler messages stops a pending connect or reconnect from firing after
        // teardown.
        handler.removeMessages(MSG_TOKEN_FAILED);
        handler.removeMessages(MSG_CONNECT);
        handler.removeMessages(MSG_RECONNECT);

        canSpeak = false;
        // disconnectWithError passes false so the state and description it just set are kept.
        if (resetStatus)
            state = ConnectionState.DISCONNECT;

        // Clears the static gap timestamps so the next session's first messages are not compared
        // against this one.
        ChatMessage.resetTimestamps();

        // Listeners are detached before socket.disconnect(), so this teardown does not run
        // disconnectListener and schedule a reconnect.
        if (socket != null) {
            socket.off("connect", connectListener);
            socket.off("disconnect", disconnectListener);
            socket.off("connect_error", errorListener);
            socket.off("connect_timeout", errorListener);
            socket.off("message", messageListener);
            socket.disconnect();
        }
        // When a request exists, its cancel is given the executor; otherwise the executor is shut
        // down directly. Nulling both makes any token result still in flight fail the service !=
        // executor check and be dropped.
        if (httpRequest != null) {
            httpRequest.cancel(executor);
        } else if (executor != null) {
            executor.shutdownNow();
        }
        httpRequest = null;
        executor = null;
    }

    /**
     * State is set and cleanup is done before listeners hear of it, so a listener that calls login
     * from onStateChanged finds DISCONNECT.
     */
    private void disconnectWithError(String error) {
        ConnectionState current = ConnectionState.DISCONNECT;
        current.setDescription(error);
        state = current;

        cleanUp(false);
        notifyStateChanged(state);
    }

    private void requestChatToken() {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            disconnectWithError(MSG_MISSING_APP_CREDENTIALS);
            return;
        }

        final String origin = "android-SDK";
        final String role = "teacher";
        String timestamp = "" + System.currentTimeMillis();

        StringBuilder builder = new StringBuilder();
        // The signature input is appSecret, then each parameter name followed by its value in
        // alphabetical name order, then appSecret again; HttpUtils.hash of it is uppercased and
        // sent as sign.
        String signSource = appSecret + "appId" + appId + "channelId" + channelId + "origin" + origin +
                "role" + role + "timestamp" + timestamp + "userId" + userId + appSecret;
        String sign = HttpUtils.hash(signSource).toUpperCase();
        builder.append("appId=").append(appId).
                append("&channelId=").append(channelId).
                append("&role=").append(role).
                append("&timestamp=").append(timestamp).
                append("&userId=").append(userId).
                append("&origin=").append(origin).
                append("&sign=").append(sign);

        String url = String.format(CHAT_TOKEN_URL_FORMAT, builder.toString());

        // An existing executor and request are reused; cleanUp nulls both, so the first token
        // request after a teardown creates new ones with this call's URL.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            httpRequest = HttpRequest.create(url, "GET",
                    Integer.MAX_VALUE, false, true);
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Captures the executor this request ran under so the posted result can tell
                // whether a teardown or a new request happened meanwhile.
                ExecutorService service = executor;
                String result = httpRequest.execute();
                // The result is handled on the handler's thread, where disconnect runs too, so a
                // teardown cannot slip in between the check below and the work that follows it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 请求期间已注销或重新请求，则丢弃结果
                        if (service != executor)
                            return;

                        // A null result is routed through MSG_TOKEN_FAILED to a network error, and
                        // an empty body ends with MSG_TOKEN_ERROR. A retriable error string
                        // becomes the description itself. An interrupt error is dropped without
                        // any state change.
                        if (result == null) {
                            handler.sendEmptyMessage(MSG_TOKEN_FAILED);
                        } else if (result.equals("")) {
                            disconnectWithError(MSG_TOKEN_ERROR);
                        } else if (HttpRequest.isRetriableError(result)) {
                            disconnectWithError(result);
                        } else if (!HttpRequest.isInterruptError(result)) {
                            try {
                                JSONObject object = new JSONObject(result);
                                int code = object.optInt("code");
                                if (code != 200) {
                                    disconnectWithError(object.optString("message"));
                                } else {
                                    JSONObject data = object.optJSONObject("data");
                                    token = data.optString("token");
                                    // Example: childRoomEnabled "Y" with roomId "r2" selects r2;
                                    // "N", or "Y" with an empty roomId, falls back to channelId.
                                    boolean isChildRoomEnabled = "Y".equals(data.optString("childRoomEnabled"));
                                    String childRoomId = data.optString("roomId");
                                    roomId = isChildRoomEnabled && !TextUtils.isEmpty(childRoomId) ?
                                            childRoomId : channelId;
                                    String domain = data.optString("chatDomain");
                                    if (TextUtils.isEmpty(domain)) {
                                        disconnectWithError("chatDomain异常");
                                    } else {
                                        chatUrl = "https://" + domain;
                                        Log.w(TAG, "url：" + chatUrl);
                                        // Connecting is posted as MSG_CONNECT, which a teardown removes.
                                        handler.sendEmptyMessage(MSG_CONNECT);
                                    }
                                }
                            } catch (Exception e) {
                                disconnectWithError(e.getMessage());
                            }

                        }
                    }
                });
            }
        });
    }

    @Override
    public void loginWithDefaultAvatar(String userId, String channelId, String nickName) {
        final String DEFAULT_AVATAR = "http://www.video-host.example/images/effect/effect-device.png";
        login(userId, channelId, nickName, DEFAULT_AVATAR);
    }

    /**
     * Checks the fields in order and reports only the first failure, by rewriting the DISCONNECT
     * description and notifying; the channelId check reports under the name roomId. The avatar
     * must match Patterns.WEB_URL as a whole string.
     */
    private boolean validateLoginParams(String userId, String channelId, String nickName, String avatarUrl) {
        ConnectionState state = ConnectionState.DISCONNECT;
        if (TextUtils.isEmpty(userId)) {
            state.setDescription(INVALID_PARAMETER_PREFIX + "userId is empty");
            notifyStateChanged(state);
        } else if (TextUtils.isEmpty(channelId)) {
            state.setDescription(INVALID_PARAMETER_PREFIX + "roomId is empty");
            notifyStateChanged(state);
        } else if (TextUtils.isEmpty(nickName)) {
            state.setDescription(INVALID_PARAMETER_PREFIX + "nickName is empty");
            notifyStateChanged(state);
        } else if (TextUtils.isEmpty(avatarUrl)) {
            state.setDescription(INVALID_PARAMETER_PREFIX + "imageUrl is empty");
            notifyStateChanged(state);
        } else if (!Patterns.WEB_URL.matcher(avatarUrl).matches()) {
            state.setDescription(INVALID_PARAMETER_PREFIX + "imageUrl is " + avatarUrl);
            notifyStateChanged(state);
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void login(String userId, String channelId, String nickName, String avatarUrl) {
        if (!validateLoginParams(userId, channelId, nickName, avatarUrl))
            return;

        // Any state other than DISCONNECT, including RECONNECTING, rejects the call with
        // MSG_ALREADY_LOGGED_IN and leaves the running session untouched.
        if (state != ConnectionState.DISCONNECT) {
            ConnectionState current = ConnectionState.DISCONNECT;
            current.setDescription(MSG_ALREADY_LOGGED_IN);
            notifyStateChanged(current);
            return;
        }

        this.userId = userId;
        this.channelId = channelId;
        // roomId starts as the channel and may be replaced by a child room from the token
        // response.
        this.roomId = channelId;
        this.nickName = nickName;
        this.avatarUrl = avatarUrl;

        startLogin();
    }

    private void startLogin() {
        // Only login calls this, after checking that state is DISCONNECT, so the call moves to
        // LOGINING before the token request.
        if (state == ConnectionState.DISCONNECT) {
            // <editor-fold desc="发送连接中的状态">
            state = ConnectionState.LOGINING;
            notifyStateChanged(state);
            // </editor-fold>
        } else if (state == ConnectionState.RECONNECTING) {
            notifyStateChanged(state);
        }

        requestChatToken();
    }

    private void connectSocket() {
        // <editor-fold desc="连接 socket">
        try {
            IO.Options opt = new IO.Options();
            // The chat token from requestChatToken travels in the connection query, and only the
            // websocket transport is allowed.
            opt.query = "token=" + token + "&version=2";
            opt.transports = new String[]{"websocket"};

            // IO.socket throws URISyntaxException when chatUrl is not a valid URI, for example
            // when chatDomain holds illegal characters.
            socket = IO.socket(chatUrl, opt);
        } catch (URISyntaxException e) {
            disconnectWithError(MSG_SOCKET_ERROR);
            return;
        }
        // </editor-fold>

        // <editor-fold desc="发送登录 socket 事件">
        JSONObject object = new JSONObject();
        JSONArray value = new JSONArray();
        try {
            // Values are ordered nickname, avatar, userId; the server's ack to this payload is
            // read by handleSocketMessage.
            object.put("EVENT", ChatMessage.EVENT_LOGIN);
            value.put(0, nickName);
            value.put(1, avatarUrl);
            value.put(2, userId);
            object.put("values", value);
            object.put("roomId", roomId);
            object.put("channelId", channelId);
            object.put("type", "slice");
            loginPayload = object.toString();
        } catch (JSONException e) {
            disconnectWithError(MSG_JSON_ERROR);
            return;
        }
        // These registrations must mirror the off calls in cleanUp; a listener added here but not
        // removed there would survive teardown.
        socket.on("connect", connectListener);
        socket.on("disconnect", disconnectListener);
        socket.on("connect_error", errorListener);
        socket.on("connect_timeout", errorListener);
        socket.on("message", messageListener);
        // </editor-fold>
        socket.connect();
    }

    private void handleSocketMessage(String data) throws RuntimeException {
        // Replies arriving after a success state are ignored, so only the first accepted reply
        // changes state.
        if (state == ConnectionState.LOGINSUCCESS || state == ConnectionState.RECONNECTSUCCESS) {
            return;
        }

        // 前五位都须为数字，否则抛出 NumberFormatException
        // The reply needs at least five characters; a shorter one throws
        // StringIndexOutOfBoundsException, which also ends the session. For example, "20010" gives
        // type 2 and loggedInCount 1.
        int type = Integer.parseInt(data.substring(0, 1));
        // The second, third and fifth characters are parsed only to check that they are digits;
        // the first is the reply type and the fourth is loggedInCount.
        Integer.parseInt(data.substring(1, 2));
        Integer.parseInt(data.substring(2, 3));
        int loggedInCount = Integer.parseInt(data.substring(3, 4));
        Integer.parseInt(data.substring(4, 5));

        // Type 2 enables speaking and reports RECONNECTSUCCESS when reconnecting, LOGINSUCCESS
        // otherwise; types 4 and 5 end the session with the raw reply as the description; any
        // other type leaves state unchanged.
        if (type == 2) {
            // 登录成功
            this.canSpeak = true;
            if (state == ConnectionState.RECONNECTING) {
                state = ConnectionState.RECONNECTSUCCESS;
                notifyStateChanged(state);
            } else {
                state = ConnectionState.LOGINSUCCESS;
                notifyStateChanged(state);
            }
        } else if (type == 4) {
            if (loggedInCount == 0) {
                disconnectWithError(data);
            } else {
                disconnectWithError(data);
            }
        } else if (type == 5) {
            disconnectWithError(data);
        }
    }

    /**
     * Forwards a parsed event as TYPE_SYSTEM, replacing the TYPE_USER that the ChatMessage
     * constructor assigns.
     */
    private void handleEventJson(JSONObject object) {
        // <editor-fold desc="处理事件">
        ChatMessage message = ChatMessage.fromJson(object);
        message.setChatType(ChatMessage.TYPE_SYSTEM);
        notifyChatMessage(message);
        // </editor-fold>
    }

    private void notifyStateChanged(ConnectionState state) {
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Used only for speech; messages without a values array are not forwarded.
     */
    private void notifyMessage(ChatMessage message) {
        if (listener != null && message.getValues() != null) {
            listener.onMessage(message);
        }
    }

    /**
     * Used for system events; forwards even when values is null.
     */
    private void notifyChatMessage(ChatMessage message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    /**
     * 设置监听器
     */
    @Override
    public void setChatListener(ChatListener listener) {
        // Callbacks may arrive on the handler's thread, on the login caller's thread for
        // validation failures, or on the Socket.IO client's threads for socket events.
        this.listener = listener;
    }
}
