package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.gson.JsonParser;
import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chat.db.manager.DBUserManager;
import com.renrivo.android.chatapp.service.ChatPingService;
import com.renrivo.stubs.chatserver.ChatServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class AccountStartTest {

    private final ChatServer server = new ChatServer(null).holdSeconds(2);
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    @Test
    public void startWithAccountLogsInWithStoredPasswordAndFillsTheDatabase() throws Exception {
        server.start(0, -1);
        server.call(server.loginToken("bob"), JsonParser.parseString(
                "{\"Method\":\"Chat.Send\",\"Participants\":[\"bob\",\"alice\"],\"Text\":\"Hi\",\"ClientID\":\"m1\"}").getAsJsonObject());
        Account account = host.provisionAccount(server.url(), "alice", "secret", false);

        host.launch();
        host.answerPermissions(true);

        host.waitFor("the ping service", () -> host.runs(ChatPingService.class));
        host.waitFor("the conversation", () -> host.screen().contains("Hi"));
        assertEquals(1, DBConversationManager.getINSTANCE().getAll().size());
        assertEquals("Carol", DBUserManager.getINSTANCE().getUserName("carol"));
        assertEquals("alice", DBUserManager.getINSTANCE().getOwnUser().getId());
        // the token of the login with the stored password is cached
        assertNotNull(AccountManager.get(host.app).peekAuthToken(account, "Full access"));
    }
}
