/*
 * Checks opening a group chat. The newest page shows first, the server's unread count for the
 * conversation drops to zero, and after a rotation a tap on the header loads the older page in
 * send order. Before alice starts, carol creates the group with a welcome, bob writes 52 numbered
 * texts and alice one.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.renrivo.android.chatapp.activity.ChatMessagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class ReadConversationTest extends ChatTest {

    @Test
    public void openingAChatSyncsRowsMarksViewedAndLoadsOlderMessages() throws Exception {
        send("carol", "{'Method':'Chat.Send','Participants':['carol','alice','bob'],'Text':'Welcome','ClientID':'c0'}");
        bobSays(1, 3);
        // the app orders a chat by send times to the second: the next page starts a second later
        Thread.sleep(1000);
        // Bob 4 to Bob 52 form a later second than Bob 1 to Bob 3, so the first page can end at
        // the one-second boundary and leave the earlier ones for the older page.
        bobSays(4, 52);
        send("alice", "{'Method':'Chat.Send','id':'1','Text':'Alice here','ClientID':'a1'}");
        startAsAlice();
        host.waitFor("the group", () -> host.screen().contains("Alice here"));

        host.tap("Alice here");
        assertTrue(host.current instanceof ChatMessagesActivity);
        host.waitFor("the newest messages", () -> host.rows().contains("Bob 52"));
        // The row separator in "Bob 2 |" keeps it from matching Bob 20 to Bob 29, so this only
        // fails if the older page was already loaded.
        assertFalse(host.rows().contains("Bob 2 |"));
        // Asked as alice right after opening, the server reports no unread messages in her first
        // conversation, which shows the app marked the chat as viewed.
        assertEquals(0, server.call(server.loginToken("alice"), JsonParser.parseString(
                "{'Method':'Chat.Conversations'}").getAsJsonObject()).getAsJsonArray("Conversations").get(0).getAsJsonObject().get("Unread").getAsInt());

        host.rotate();
        // After rotating, the container holds exactly one fragment rather than a restored one plus
        // a new one.
        assertEquals(1, host.fragments(R.id.llFragmentContainer));
        host.click(R.id.rlChatMessagesHeader);
        host.waitFor("the older messages", () -> host.rows().contains("Bob 2 |"));
        String rows = host.rows();
        // The full list must read creation notice, Welcome, Bob 52, then Alice here, so both pages
        // merged in send order; the rows are in the failure message.
        assertTrue(rows, rows.indexOf("Carol created the group") < rows.indexOf("Welcome")
                && rows.indexOf("Welcome") < rows.indexOf("Bob 52") && rows.indexOf("Bob 52") < rows.indexOf("Alice here"));
        assertFalse(host.current.findViewById(R.id.rlChatMessagesHeader).isShown());
    }

    /**
     * Sends Bob first to Bob last inclusive into conversation 1 as bob, each with its own ClientID
     * b<i>; bobSays(4, 52) sends 49 texts.
     */
    private void bobSays(int first, int last) {
        String bob = server.loginToken("bob");
        for (int i = first; i <= last; i++) {
            server.call(bob, JsonParser.parseString("{'Method':'Chat.Send','id':'1','Text':'Bob " + i + "','ClientID':'b" + i + "'}").getAsJsonObject());
        }
    }
}
