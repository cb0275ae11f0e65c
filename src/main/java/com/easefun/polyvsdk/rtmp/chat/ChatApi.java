/*
 * Declares what a chat session client offers: log in with or without an avatar URL, send a
 * message, disconnect, and register a listener.
 */
package com.easefun.polyvsdk.rtmp.chat;

/**
 * Public calls of a chat session client.
 */
public interface ChatApi {
    boolean sendMessage(ChatMessage message);

    void disconnect();

    void loginWithDefaultAvatar(String userId, String channelId, String nickName);

    void login(String userId, String channelId, String nickName, String avatarUrl);

    void setChatListener(ChatClient.ChatListener listener);
}
