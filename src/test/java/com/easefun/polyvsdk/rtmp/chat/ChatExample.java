/*
 * Drives one ChatClient the way an app would: credentials and room from system properties, log in,
 * print every state and message, send one text, then disconnect. Listener callbacks come through
 * the Robolectric main looper, so every wait goes through idle. That helper advances looper time
 * and also sleeps real time, so network threads make progress.
 */
package com.easefun.polyvsdk.rtmp.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/**
 * Example, not a test: ChatClient used as an app would, against a running chat stand-in. Run it as
 * the README shows, with -Dchat.user, -Dchat.room, -Dchat.text and optionally -Dchat.wait (seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    @Test
    public void run() throws InterruptedException {
        String user = System.getProperty("chat.user", "alice");
        int waitSeconds = Integer.getInteger("chat.wait", 10);

        ChatClient.setCredentials(System.getProperty("chat.appId", "standin-app"),
                System.getProperty("chat.appSecret", "standin-secret"));
        ChatClient client = new ChatClient();
        client.setChatListener(new ChatClient.ChatListener() {
            @Override
            public void onStateChanged(ChatClient.ConnectionState state) {
                System.out.println(user + " state: " + state + " (" + state.getDescription() + ")");
            }

            @Override
            public void onMessage(ChatMessage message) {
                // Messages with no user, such as system events, are printed as coming from the
                // room.
                String from = message.getUser() == null ? "room" : message.getUser().getNick();
                System.out.println(user + " got " + message.getEvent() + " from " + from + ": "
                        + (message.getValues() == null ? message.getContent() : Arrays.toString(message.getValues())));
            }
        });
        client.loginWithDefaultAvatar(user, System.getProperty("chat.room", "demo"), user);
        // Waits at most 200 × 100 ms = 20 s for LOGINSUCCESS, then carries on whatever the state.
        for (int i = 0; i < 200 && client.getState() != ChatClient.ConnectionState.LOGINSUCCESS; i++) {
            idle(100);
        }
        // Waits before sending, so other users can join, and again after, so replies can arrive
        // before disconnect.
        idle(waitSeconds * 1000);
        System.out.println(user + " sent: " + client.sendMessage(new ChatMessage(System.getProperty("chat.text", "hello"))));
        idle(waitSeconds * 1000);
        client.disconnect();
    }

    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }
}
