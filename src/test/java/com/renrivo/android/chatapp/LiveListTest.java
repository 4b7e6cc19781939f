package com.renrivo.android.chatapp;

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
        // the ping's first round only fetches the server's cursor
        Thread.sleep(1500);

        send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Live from Bob','ClientID':'m1'}");
        host.waitFor("bob's new conversation", () -> host.screen().contains("Live from Bob"));

        send("carol", "{'Method':'Chat.Send','Participants':['carol','alice'],'Text':'While away','ClientID':'m2'}");
        host.leaveAndReturn();
        host.waitFor("carol's conversation", () -> host.screen().contains("While away"));
    }
}
