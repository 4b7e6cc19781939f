/*
 * Checks typing in both directions in conversation 1. A single keystroke by alice appears as
 * Typing in bob's ping answers with alice as Sender. A typing call from bob makes the chat screen
 * show the app's typing text.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class TypingTest extends ChatTest {

    @Test
    public void typingReachesThePartnerAndThePartnersTypingShowsAsSubtitle() throws Exception {
        send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Hi Alice','ClientID':'m1'}");
        startAsAlice();
        host.waitFor("bob's conversation and the own user", () -> host.screen().contains("Hi Alice") && ownUser() != null);
        host.tap("Hi Alice");
        // bob's side is already listening
        send("bob", "{'Method':'Chat.Conversation.Ping','id':'1','HeartBeat':10}");

        host.type(R.id.etChatMessageInput, "H");
        // A one-element array lets the polling lambda keep the last ping answer for the assertion
        // after the wait.
        JsonObject[] ping = new JsonObject[1];
        // Each poll pings as bob and keeps the answer; polling ends at the first answer that
        // contains Typing.
        host.waitFor("alice's typing at bob's", () -> (ping[0] = server.call(server.loginToken("bob"), JsonParser.parseString(
                "{'Method':'Chat.Conversation.Ping','id':'1','HeartBeat':10}").getAsJsonObject())).has("Typing"));
        assertEquals("alice", ping[0].getAsJsonObject("Typing").get("Sender").getAsString());

        send("bob", "{'Method':'Chat.Conversation.Typing','id':'1','hint':5}");
        // Using the app's own string keeps the check independent of the typing text's wording.
        String typing = host.app.getString(R.string.IDS_CHAT_MESSAGE_TYPING);
        host.waitFor("bob's typing", () -> host.screen().contains(typing));
    }
}
