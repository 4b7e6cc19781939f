/*
 * Checks the new-message flow from the overview. The user list survives rotation with one fragment
 * and lists Bob and Carol without alice herself, and tapping Bob reopens the existing chat. On a
 * second visit the list is filtered by "car" and Carol is opened. The first message sent there
 * must be stored by the server in a new conversation.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrivo.android.chatapp.activity.ChatMessagesActivity;
import com.renrivo.android.chatapp.activity.UserOverviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class NewChatTest extends ChatTest {

    @Test
    public void userListOpensTheExistingChatOrANewOneWhoseFirstMessageCreatesIt() throws Exception {
        send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Hi Alice','ClientID':'m1'}");
        startAsAlice();
        host.waitFor("bob's conversation", () -> host.screen().contains("Hi Alice"));

        host.menu(R.id.menu_item_new_message);
        assertTrue(host.current instanceof UserOverviewActivity);
        host.rotate();
        assertEquals(1, host.fragments(R.id.llFragmentContainer));
        host.waitFor("the users", () -> host.rows().contains("Carol") && host.rows().contains("Bob"));
        assertFalse(host.rows().contains("Alice"));
        host.tap("Bob");
        host.waitFor("the existing chat", () -> host.rows().contains("Hi Alice"));
        // Finishing the chat and following returns to the overview, so the menu item can be used
        // again.
        host.current.finish();
        host.follow();

        host.menu(R.id.menu_item_new_message);
        host.search("car");
        host.waitFor("the filtered users", () -> !host.rows().contains("Bob"));

        host.tap("Carol");
        assertTrue(host.current instanceof ChatMessagesActivity);
        host.type(R.id.etChatMessageInput, "First words");
        host.click(R.id.ivChatMessageSend);
        // The test expects the new conversation to get id "2", after bob's chat with alice, and
        // the wait ends once exactly one message is stored there.
        host.waitFor("the new conversation on the server", () -> server.messages("2").size() == 1);
        assertTrue(server.messages("2").get(0).get("Text").getAsString().equals("First words"));
    }
}
