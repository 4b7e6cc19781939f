/*
 * Checks that alice's overview lists conversations newest first and that search narrows the list
 * and then restores it. Bob writes before Carol, and send puts a second between them, so Carol's
 * conversation must show above Bob's. Searching "carol" must hide Bob's row and an empty search
 * must bring it back. Afterwards no cursor opened by the conversation manager's getAll may still
 * be open.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrivo.android.chat.db.manager.DBConversationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class ConversationListTest extends ChatTest {

    @Test
    public void listShowsConversationsNewestFirstAndSearchFilters() throws Exception {
        send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Hello from Bob','ClientID':'m1'}");
        send("carol", "{'Method':'Chat.Send','Participants':['carol','alice'],'Text':'Carol writes','ClientID':'m2'}");
        startAsAlice();

        host.waitFor("both conversations", () -> host.screen().contains("Hello from Bob") && host.screen().contains("Carol writes"));
        String screen = host.screen();
        // Screen text runs top to bottom, so a smaller index means higher in the list.
        assertTrue(screen.indexOf("Carol writes") < screen.indexOf("Hello from Bob"));

        host.search("carol");
        host.waitFor("the filtered list", () -> !host.screen().contains("Hello from Bob"));
        assertTrue(host.screen().contains("Carol writes"));
        host.search("");
        host.waitFor("the whole list", () -> host.screen().contains("Hello from Bob"));
        assertCursorsClosed(DBConversationManager.class, "getAll");
    }
}
