/*
 * Checks that a typed text appears as a row in the open chat with bob and reaches the server as
 * alice's message in conversation 1.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class SendTextTest extends ChatTest {

    @Test
    public void sentTextShowsAndReachesThePartner() throws Exception {
        send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Hi Alice','ClientID':'m1'}");
        startAsAlice();
        host.waitFor("bob's conversation", () -> host.screen().contains("Hi Alice"));
        host.tap("Hi Alice");

        host.type(R.id.etChatMessageInput, "Hi Bob");
        host.click(R.id.ivChatMessageSend);

        host.waitFor("the sent text", () -> host.rows().contains("Hi Bob"));
        // Bob's Hi Alice is message 0, so a count of 2 means alice's text arrived as message 1,
        // whose sender and text are then checked.
        host.waitFor("the text on the server", () -> server.messages("1").size() == 2);
        List<JsonObject> messages = server.messages("1");
        assertEquals("alice", messages.get(1).get("Sender").getAsString());
        assertEquals("Hi Bob", messages.get(1).get("Text").getAsString());
    }
}
