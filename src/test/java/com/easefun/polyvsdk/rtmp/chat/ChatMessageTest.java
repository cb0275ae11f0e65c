/*
 * Checks two ChatMessage rules: when a message shows its time, and how a user's pic address is
 * completed. A message shows its time only after a gap larger than MAX_GAP_MS since the previous
 * message going the same way, received or sent, and the last times are static.
 */
package com.easefun.polyvsdk.rtmp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {
    private static ChatMessage received(long time) throws Exception {
        return ChatMessage.fromJson(new JSONObject().put("EVENT", "SPEAK").put("time", time));
    }

    private static String pic(String pic) throws Exception {
        return ChatMessage.fromJson(new JSONObject().put("user", new JSONObject().put("pic", pic))).getUser().getPic();
    }

    @Test
    public void timeShowsOnlyAfterGapOverMaxPerDirection() throws Exception {
        // The last times are shared static state, so reset them first to make this first received
        // message the baseline.
        ChatMessage.resetTimestamps();
        long start = 1_000_000;
        assertFalse(received(start).isShowTime());
        // A gap of exactly MAX_GAP_MS does not show the time; the next message, MAX_GAP_MS + 1
        // after this one, does, so the gap is measured from the previous message, not the first.
        assertFalse(received(start + ChatMessage.MAX_GAP_MS).isShowTime());
        assertTrue(received(start + 2L * ChatMessage.MAX_GAP_MS + 1).isShowTime());

        // Sent messages keep their own last time: the first one never shows it.
        ChatMessage sent = new ChatMessage("hi");
        sent.setTime(start + 10L * ChatMessage.MAX_GAP_MS);
        // Though 10 × MAX_GAP_MS after the received ones, the first sent message shows no time,
        // since sent messages keep their own last time.
        assertFalse(sent.isShowTime());
        ChatMessage later = new ChatMessage("again");
        later.setTime(start + 11L * ChatMessage.MAX_GAP_MS + 1);
        // MAX_GAP_MS + 1 after the previous sent message, so the time shows.
        assertTrue(later.isShowTime());
    }

    @Test
    public void picPrefixesCompleteRelativeAddresses() throws Exception {
        // "//" gets an http: scheme, a path starting with "/" gets a fixed host, and a full URL is
        // kept as it is.
        assertEquals("http://img.example/a.png", pic("//img.example/a.png"));
        assertEquals("http://static.media-cdn.example/a.png", pic("/a.png"));
        assertEquals("https://img.example/a.png", pic("https://img.example/a.png"));
    }
}
