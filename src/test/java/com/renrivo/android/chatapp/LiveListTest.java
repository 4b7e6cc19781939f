/*
 * Checks that the open overview picks up messages while the ping service runs, and that a message
 * sent while alice is away shows once she returns. Bob sends up to ten times, and each pass takes
 * at least 2.5 seconds: the one-second pause in send plus 1.5 seconds of sleep. That gives the
 * ping about 25 seconds to deliver his text.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertTrue;

import com.renrivo.android.chatapp.service.ChatPingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class LiveListTest extends ChatTest {

    @Test
    public void newMessagesAppearWhileTheOverviewIsOpenAndOnReturn() throws Exception {
        startAsAlice();
        host.waitFor("the ping", () -> host.runs(ChatPingService.class));

        // the ping's first round only fetches the server's cursor: bob writes until one arrives
        for (int i = 0; i < 10 && !host.screen().contains("Live from Bob"); i++) {
            // Each pass uses its own ClientID, from m0 up to m9.
            send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Live from Bob','ClientID':'m" + i + "'}");
            Thread.sleep(1500);
            host.follow();
        }
        assertTrue(host.screen().contains("Live from Bob"));

        send("carol", "{'Method':'Chat.Send','Participants':['carol','alice'],'Text':'While away','ClientID':'m2'}");
        // Leaving and coming back tests the refresh on return, not the live update checked above.
        host.leaveAndReturn();
        host.waitFor("carol's conversation", () -> host.screen().contains("While away"));
    }
}
