/*
 * Holds one chat message, either built locally for sending or built from a server event by
 * fromJson, and decides whether a time label should be shown with it. Two static timestamps, one
 * for sent and one for received messages, are shared by every instance. The seven-argument
 * constructor records a received time and setTime records a sent time; either one marks showTime
 * when the gap since the previous message in the same direction exceeds MAX_GAP_MS.
 * resetTimestamps clears both, so the first message of a new session never gets a label.
 */
package com.easefun.polyvsdk.rtmp.chat;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessage {
    /**
     * Gap in milliseconds, 2 * 60 * 1000 = 120000, above which showTime is set; it is public,
     * static and not final, so changing it affects every message checked afterward.
     */
    public static int MAX_GAP_MS = 2 * 60 * 1000;
    /**
     * Values compared with the EVENT field of incoming JSON by ChatClient.
     */
    public static final String EVENT_KICK = "KICK";
    public static final String EVENT_SHIELD = "SHIELD";
    public static final String EVENT_CLOSE_ROOM = "CLOSEROOM";
    public static final String EVENT_ANNOUNCEMENT = "GONGGAO";
    public static final String EVENT_LOGIN = "LOGIN";
    public static final String EVENT_SPEAK = "SPEAK";

    /**
     * Called from ChatClient.cleanUp; afterward, the next sent and the next received message each
     * become the new reference without getting showTime.
     */
    public static void resetTimestamps() {
        lastSentTime = 0;
        lastReceivedTime = 0;
    }

    private String event;
    private String id;
    private long time;
    private ChatValue value;
    private ChatUser user;
    private String content;
    private String[] values;
    /**
     * TYPE_NONE for locally built messages, TYPE_USER from the seven-argument constructor, and
     * TYPE_SYSTEM when ChatClient overrides it for events.
     */
    private int chatType;
    private boolean sendSuccess;
    private boolean showTime;
    private int onlineUserCount;

    /**
     * Shared by all instances; each holds the time of the latest message in its direction, with 0
     * meaning none yet.
     */
    private static long lastSentTime;
    private static long lastReceivedTime;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_USER = 1;
    public static final int TYPE_SYSTEM = 2;

    /**
     * Builds an outgoing message with the text as its only value; timestamps are untouched until
     * ChatClient.sendMessage calls setTime.
     */
    public ChatMessage(String message) {
        this.values = new String[1];
        this.values[0] = message;
        this.chatType = TYPE_NONE;
    }

    public ChatMessage(String event, String content, String id, long time, ChatValue value, ChatUser user, String[] values) {
        this.event = event;
        this.content = content;
        this.id = id;
        this.time = time;
        this.value = value;
        this.user = user;
        this.values = values;
        this.chatType = TYPE_USER;
        // Every message built this way, including every server event from fromJson, counts as
        // received for the gap check.
        updateTimestamp(time, true);
    }

    private void updateTimestamp(long time, boolean isReceive) {
        // A time of 0, which fromJson yields when the JSON has no time, neither sets showTime nor
        // replaces the stored timestamp.
        if(time == 0)
            return;

        // 与上一条消息间隔超过 MAX_GAP_MS 时显示时间
        if(!isReceive) {
            if(lastSentTime != 0) {
                long gap = time - lastSentTime;
                // Example: last time 1000000 and this one 1130000 give a gap of 130000, over
                // 120000, so showTime becomes true; a gap of exactly 120000 does not.
                if(gap > MAX_GAP_MS) {
                    showTime = true;
                }
            }
            // The stored time is replaced even when the gap is negative, so an earlier time
            // becomes the new reference.
            lastSentTime = time;
        } else {
            if(lastReceivedTime != 0) {
                long gap = time - lastReceivedTime;
                if(gap > MAX_GAP_MS) {
                    showTime = true;
                }
            }
            lastReceivedTime = time;
        }
    }

    /**
     * Missing fields come through as the opt defaults: empty strings, 0 for onlineUserNumber and
     * time, and null for value, user and values.
     */
    public static ChatMessage fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        String event = json.optString("EVENT");
        int onlineUserCount = json.optInt("onlineUserNumber");

        String content = json.optString("content");
        String id = json.optString("id");
        long time = json.optLong("time");

        JSONObject value = json.optJSONObject("value");
        ChatValue chatValue = null;
        if (value != null) {
            boolean closed = value.optBoolean("closed");
            String roomId = value.optString("roomId");
            chatValue = new ChatValue(closed, roomId);
        }

        ChatUser chatUser = null;
        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            String clientIp = user.optString("clientIp");
            String nick = user.optString("nick");
            String pic = user.optString("pic");
            if (pic.startsWith("//")) {
                pic = "http:" + pic;
            }else if(pic.startsWith("/")){
                pic = "http://static.media-cdn.example" + pic;
            }
            String roomId = user.optString("roomId");
            String uid = user.optString("uid");
            String userId = user.optString("userId");
            String userType = user.optString("userType");
            chatUser = new ChatUser(clientIp, nick, pic, roomId, uid, userId, userType);
        }

        String[] valueTexts = null;
        JSONArray values = json.optJSONArray("values");
        if (values != null) {
            // Each element is turned into text with optString, keeping the array's length and
            // order.
            valueTexts = new String[values.length()];
            for (int i = 0; i < values.length(); i++) {
                valueTexts[i] = values.optString(i);
            }
        }

        ChatMessage chatMessage = new ChatMessage(event, content, id, time, chatValue, chatUser, valueTexts);
        chatMessage.setOnlineUserCount(onlineUserCount);
        return chatMessage;
    }

    public int getOnlineUserCount() {
        return onlineUserCount;
    }

    public void setOnlineUserCount(int onlineUserCount) {
        this.onlineUserCount = onlineUserCount;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    /**
     * This is the sent-message path: ChatClient.sendMessage calls it after emitting, which updates
     * lastSentTime and may set showTime.
     */
    public void setTime(long time) {
        this.time = time;
        updateTimestamp(this.time, false);
    }

    public ChatUser getUser() {
        return user;
    }

    public void setUser(ChatUser user) {
        this.user = user;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public ChatValue getValue() {
        return value;
    }

    public void setValue(ChatValue value) {
        this.value = value;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getChatType() {
        return this.chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public boolean isSendSuccess() {
        return sendSuccess;
    }

    public void setSendSuccess(boolean sendSuccess) {
        this.sendSuccess = sendSuccess;
    }

    public boolean isShowTime() {
        return showTime;
    }

    /**
     * Overrides the computed flag; updateTimestamp only ever sets it true and never clears it.
     */
    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    @Override
    public String toString() {
        return "PolyvChatMessage{" +
                "event='" + event + '\'' +
                ", id='" + id + '\'' +
                ", time=" + time +
                ", user=" + user +
                ", content='" + content + '\'' +
                ", value=" + value +
                ", values=" + Arrays.toString(values) +
                ", chatType=" + chatType +
                ", isSendSuccess=" + sendSuccess +
                ", isShowTime=" + showTime +
                "}";
    }

    /**
     * Holds the event's user object; fromJson has already turned a pic that began with a slash
     * into an absolute http URL.
     */
    public static class ChatUser {
        private String clientIp;
        private String nick;
        private String pic;
        private String roomId;
        private String uid;
        private String userId;
        private String userType;

        public ChatUser(String clientIp, String nick, String pic, String roomId, String uid, String userId, String userType) {
            this.clientIp = clientIp;
            this.nick = nick;
            this.pic = pic;
            this.roomId = roomId;
            this.uid = uid;
            this.userId = userId;
            this.userType = userType;
        }

        public String getClientIp() {
            return clientIp;
        }

        public void setClientIp(String clientIp) {
            this.clientIp = clientIp;
        }

        public String getNick() {
            return nick;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserType() {
            return userType;
        }

        public void setUserType(String userType) {
            this.userType = userType;
        }

        @Override
        public String toString() {
            return "User [clientIp=" + clientIp + ", nick=" + nick + ", pic=" + pic + ", roomId=" + roomId + ", uid=" + uid
                    + ", userId=" + userId + ", userType=" + userType + "]";
        }

    }

    /**
     * Holds the event's value object; ChatClient reads isClosed from close-room events to turn
     * speaking on or off.
     */
    public static class ChatValue {
        private boolean closed;
        private String roomId;

        public ChatValue(boolean closed, String roomId) {
            this.closed = closed;
            this.roomId = roomId;
        }

        public boolean isClosed() {
            return closed;
        }

        public void setClosed(boolean closed) {
            this.closed = closed;
        }

        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        @Override
        public String toString() {
            return "Value{" +
                    "closed=" + closed +
                    ", roomId='" + roomId + '\'' +
                    '}';
        }
    }
}
