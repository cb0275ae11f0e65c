/*
 * Exercises ChatClient end to end over the network: login states, error reporting, messages and
 * events between two clients in one room, kick, room close and reopen, disconnect, and reconnect
 * after a drop. Each test resets the static credentials, picks a fresh room name so tests never
 * share users, and keeps every client it creates for disconnect in tearDown. Recorder listeners
 * collect states and messages, and await polls them while advancing the Robolectric main looper,
 * where the test shows state callbacks arrive. The admin helper POSTs to the server's per-room
 * admin paths to cause kicks, room closes, drops and server disconnects.
 */
package com.easefun.polyvsdk.rtmp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.easefun.polyvsdk.rtmp.http.HttpRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs against the chat-service stand-in (stubs/chat-server.js), started by stubs/with-chat-server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatClientTest {
    /**
     * The credentials the server accepts; badParametersAndCredentialsAreReported shows a wrong
     * secret ending in "invalid sign".
     */
    private static final String APP_ID = "standin-app";
    private static final String APP_SECRET = "standin-secret";
    /**
     * Static and incremented per test, so two room names differ even if nanoTime repeats.
     */
    private static int roomCount;

    private final List<ChatClient> clients = new ArrayList<>();
    private String room;

    /** Records each state as its name, DISCONNECT with its description. */
    static class Recorder implements ChatClient.ChatListener {
        /**
         * Copy-on-write lists, because callbacks add entries while await and the asserts read
         * them.
         */
        final List<String> states = new CopyOnWriteArrayList<>();
        final List<ChatMessage> messages = new CopyOnWriteArrayList<>();

        @Override
        public void onStateChanged(ChatClient.ConnectionState state) {
            states.add(state == ChatClient.ConnectionState.DISCONNECT
                    ? "DISCONNECT:" + state.getDescription() : state.name());
        }

        @Override
        public void onMessage(ChatMessage message) {
            messages.add(message);
        }

        /**
         * Filters the received messages by event name, such as LOGIN, SPEAK, KICK or CLOSEROOM;
         * equals is called on the argument, so a message whose event is null never matches.
         */
        List<ChatMessage> events(String event) {
            List<ChatMessage> found = new ArrayList<>();
            for (ChatMessage message : messages) {
                if (event.equals(message.getEvent())) {
                    found.add(message);
                }
            }
            return found;
        }
    }

    @Before
    public void setUp() {
        // Credentials are static on ChatClient and one test changes them, so every test sets them
        // again.
        ChatClient.setCredentials(APP_ID, APP_SECRET);
        room = "room" + System.nanoTime() + "-" + (++roomCount);
    }

    @After
    public void tearDown() {
        for (ChatClient client : clients) {
            // Disconnects every client the test made, so no socket stays in a room and no client
            // keeps working after the test.
            client.disconnect();
        }
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 20 s; each pass runs 100 ms of main-looper time so posted callbacks
        // fire, then sleeps 20 ms of real time so network threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private ChatClient client(Recorder recorder) {
        ChatClient client = new ChatClient();
        client.setChatListener(recorder);
        clients.add(client);
        return client;
    }

    private ChatClient loggedIn(String userId, Recorder recorder) throws InterruptedException {
        ChatClient client = client(recorder);
        client.loginWithDefaultAvatar(userId, room, "nick-" + userId);
        // LOGINING comes first; LOGINSUCCESS marks a usable session.
        await(userId + " login", () -> recorder.states.contains("LOGINSUCCESS"));
        return client;
    }

    private void admin(String action, String json) {
        String result = HttpRequest.create("https://localhost/admin/" + room + "/" + action, "POST", 0, true, false)
                .execute(json);
        // Any reply other than {"code":200} fails the test, so a rejected admin action cannot pass
        // unnoticed.
        assertEquals("{\"code\":200}", result);
    }

    @Test
    public void loginReachesLoginSuccessAndSecondLoginIsRefused() throws Exception {
        Recorder recorder = new Recorder();
        ChatClient client = loggedIn("u1", recorder);
        // Exactly two states, in this order, for a plain login.
        assertEquals(List.of("LOGINING", "LOGINSUCCESS"), recorder.states);

        client.loginWithDefaultAvatar("u1", room, "again");
        // A second login is reported as DISCONNECT with MSG_ALREADY_LOGGED_IN, yet the state stays
        // LOGINSUCCESS and sending still works.
        assertEquals("DISCONNECT:" + ChatClient.MSG_ALREADY_LOGGED_IN, recorder.states.get(2));
        assertEquals(ChatClient.ConnectionState.LOGINSUCCESS, client.getState());
        assertTrue(client.sendMessage(new ChatMessage("still here")));
    }

    @Test
    public void badParametersAndCredentialsAreReported() throws Exception {
        final List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        Recorder recorder = new Recorder() {
            @Override
            public void onStateChanged(ChatClient.ConnectionState state) {
                // Records, for every state callback, whether it runs on the main looper.
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
                super.onStateChanged(state);
            }
        };
        ChatClient client = client(recorder);
        client.loginWithDefaultAvatar("u1", room, "");
        // An empty nickname fails at once, with no LOGINING before it.
        assertEquals(List.of("DISCONNECT:invalid parameter nickName is empty"), recorder.states);

        ChatClient.setCredentials(APP_ID, null);
        client.loginWithDefaultAvatar("u1", room, "nick");
        // A null secret passes the parameter checks, so LOGINING is reported, and the failure is
        // reported before the login call returns.
        assertEquals("LOGINING", recorder.states.get(1));
        assertEquals("DISCONNECT:" + ChatClient.MSG_MISSING_APP_CREDENTIALS, recorder.states.get(2));

        ChatClient.setCredentials(APP_ID, "wrong-secret");
        client.loginWithDefaultAvatar("u1", room, "nick");
        // A wrong secret is refused by the server, so that DISCONNECT arrives later; five states
        // are LOGINING and DISCONNECT twice plus the first failure.
        await("refused sign", () -> recorder.states.size() == 5);
        assertEquals("DISCONNECT:invalid sign", recorder.states.get(4));
        // The token result is handled on the client's own thread, not the request's.
        assertEquals(List.of(true, true, true, true, true), onMainThread);
        // After a failed login, sending is refused.
        assertFalse(client.sendMessage(new ChatMessage("no")));
    }

    @Test
    public void othersReceiveSpeakLoginAndAnnouncementButNotTheirOwnSpeak() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        ChatClient a = loggedIn("alice", first);
        ChatClient b = loggedIn("bob", second);
        // Alice receives LOGIN for herself and then for bob, so the second one is bob's.
        await("bob's LOGIN", () -> first.events("LOGIN").size() == 2);
        ChatMessage login = first.events("LOGIN").get(1);
        assertEquals("bob", login.getUser().getUserId());
        // Bob's LOGIN carries the room's online count, 2 with both users in.
        assertEquals(2, login.getOnlineUserCount());
        assertEquals(ChatMessage.TYPE_SYSTEM, login.getChatType());

        // Quotes and a newline test how text is carried to the other user.
        ChatMessage sent = new ChatMessage("say \"hi\"\nbye");
        assertTrue(a.sendMessage(sent));
        // A successful send also marks the message object itself.
        assertTrue(sent.isSendSuccess());
        assertTrue(b.sendMessage(new ChatMessage("reply")));
        // Each side waits for exactly one SPEAK, the other user's, so a user's own text is never
        // delivered back to them.
        await("alice's text", () -> second.events("SPEAK").size() == 1);
        await("bob's reply", () -> first.events("SPEAK").size() == 1);
        ChatMessage received = second.events("SPEAK").get(0);
        // As received: each double quote became two single quotes, and the newline became a
        // backslash followed by n.
        assertEquals("say ''hi''\\nbye", received.getValues()[0]);
        assertEquals("nick-alice", received.getUser().getNick());
        assertEquals(ChatMessage.TYPE_USER, received.getChatType());
        assertEquals("reply", first.events("SPEAK").get(0).getValues()[0]);

        // An admin event is delivered to the room as a system message with its content.
        admin("event", "{\"EVENT\":\"GONGGAO\",\"content\":\"notice\"}");
        await("announcement", () -> second.events("GONGGAO").size() == 1);
        assertEquals("notice", second.events("GONGGAO").get(0).getContent());
        assertEquals(ChatMessage.TYPE_SYSTEM, second.events("GONGGAO").get(0).getChatType());
    }

    @Test
    public void kickStopsOnlyThatUserAndRoomCloseStopsAllUntilReopened() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        ChatClient a = loggedIn("alice", first);
        ChatClient b = loggedIn("bob", second);

        admin("event", "{\"EVENT\":\"KICK\",\"user\":{\"userId\":\"alice\"}}");
        // Both users receive the KICK, but only the kicked user loses sending.
        await("kick", () -> first.events("KICK").size() == 1 && second.events("KICK").size() == 1);
        assertFalse(a.sendMessage(new ChatMessage("kicked")));
        assertTrue(b.sendMessage(new ChatMessage("fine")));

        admin("event", "{\"EVENT\":\"CLOSEROOM\",\"value\":{\"closed\":true}}");
        // Closing the room stops sending for users who were not kicked as well.
        await("close", () -> second.events("CLOSEROOM").size() == 1);
        assertFalse(b.sendMessage(new ChatMessage("closed")));

        admin("event", "{\"EVENT\":\"CLOSEROOM\",\"value\":{\"closed\":false}}");
        // Each user sees two CLOSEROOM events, close then reopen, and after the reopen both can
        // send, kicked alice included.
        await("reopen", () -> first.events("CLOSEROOM").size() == 2 && second.events("CLOSEROOM").size() == 2);
        assertTrue(a.sendMessage(new ChatMessage("back")));
        assertTrue(b.sendMessage(new ChatMessage("back")));
    }

    @Test
    public void disconnectStopsSendingAndDoesNotReconnect() throws Exception {
        Recorder first = new Recorder();
        ChatClient a = loggedIn("alice", first);
        a.disconnect();
        // disconnect sets DISCONNECT before returning, with no state callback recorded for it.
        assertEquals(ChatClient.ConnectionState.DISCONNECT, a.getState());
        assertFalse(a.sendMessage(new ChatMessage("gone")));

        // The next user's LOGIN shows alice's socket has left the room.
        Recorder second = new Recorder();
        loggedIn("bob", second);
        await("bob's LOGIN", () -> second.events("LOGIN").size() == 1);
        // Bob's LOGIN counts one online user, so alice's socket is no longer in the room.
        assertEquals(1, second.events("LOGIN").get(0).getOnlineUserCount());
        // Runs 11 s of main-looper time so any delayed work posted there fires; alice's states
        // must still be only the login pair.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(List.of("LOGINING", "LOGINSUCCESS"), first.states);
    }

    @Test
    public void unexpectedDropReconnects() throws Exception {
        Recorder recorder = new Recorder();
        ChatClient client = loggedIn("alice", recorder);
        // The server drops the connection without ending the session, and the client must recover
        // on its own.
        admin("drop", "");
        await("reconnect", () -> recorder.states.contains("RECONNECTSUCCESS"));
        assertEquals(List.of("LOGINING", "LOGINSUCCESS", "RECONNECTING", "RECONNECTSUCCESS"),
                recorder.states);
        assertTrue(client.sendMessage(new ChatMessage("back")));
    }

    @Test
    public void serverDisconnectEndsSession() throws Exception {
        Recorder recorder = new Recorder();
        ChatClient client = loggedIn("alice", recorder);
        admin("disconnect", "");
        await("server disconnect", () -> recorder.states.size() == 3);
        // A disconnect started by the server ends the session with MSG_SERVER_DISCONNECTED, and
        // sending is refused after it.
        assertEquals("DISCONNECT:" + ChatClient.MSG_SERVER_DISCONNECTED, recorder.states.get(2));
        assertFalse(client.sendMessage(new ChatMessage("gone")));
    }
}
