/*
 * Checks that two conversations whose last messages share one send second each show their own last
 * message. This holds both in the conversation list and when a search narrows the list to one
 * partner.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class SameSecondConversationsTest extends ChatTest {

    @Test
    public void listAndSearchShowEachConversationItsOwnLastMessage() throws Exception {
        // the app keeps send times to the second, so both messages go within one
        while (System.currentTimeMillis() % 1000 > 500) {
            // Sending only when the millisecond part is at most 500 leaves about half a second for
            // both sends; at 12.700 s the loop sleeps on until 13.000.
            Thread.sleep(10);
        }
        server.call(server.loginToken("bob"), JsonParser.parseString("{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Hello from Bob','ClientID':'m1'}").getAsJsonObject());
        server.call(server.loginToken("carol"), JsonParser.parseString("{'Method':'Chat.Send','Participants':['carol','alice'],'Text':'Carol writes','ClientID':'m2'}").getAsJsonObject());
        startAsAlice();

        host.waitFor("both conversations", () -> host.screen().contains("Hello from Bob") && host.screen().contains("Carol writes"));
        host.search("bob");
        // Waiting for the other conversation's text to vanish and then asserting this one's text
        // remains shows the search kept the right conversation with its own message.
        host.waitFor("bob's conversation alone", () -> !host.screen().contains("Carol writes"));
        assertTrue(host.screen().contains("Hello from Bob"));
        host.search("carol");
        host.waitFor("carol's conversation alone", () -> !host.screen().contains("Hello from Bob"));
        assertTrue(host.screen().contains("Carol writes"));
    }
}
