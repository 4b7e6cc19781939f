/*
 * Queues a message from bob on the test server before alice's account exists. It then launches
 * with the stored password and waits for the ping service and the message on screen. Finally it
 * checks the synced database rows and the cached auth token.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chat.db.manager.DBUserManager;
import com.renrivo.android.chatapp.service.ChatPingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class AccountStartTest extends ChatTest {


    @Test
    public void startWithAccountLogsInWithStoredPasswordAndFillsTheDatabase() throws Exception {
        // Sent before provisioning, so the message is already on the server when the app first
        // logs in and must arrive through the initial sync.
        send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Hi','ClientID':'m1'}");
        Account account = host.provisionAccount(server.url(), "alice", "secret", false);

        host.launch();
        host.answerPermissions(true);

        host.waitFor("the ping service", () -> host.runs(ChatPingService.class));
        host.waitFor("the conversation", () -> host.screen().contains("Hi"));
        // Exactly one conversation is stored: the one with bob.
        assertEquals(1, DBConversationManager.getINSTANCE().getAll().size());
        // Carol takes no part in the conversation, so her name shows that the user list was synced
        // as well.
        assertEquals("Carol", DBUserManager.getINSTANCE().getUserName("carol"));
        assertEquals("alice", DBUserManager.getINSTANCE().getOwnUser().getId());
        // the token of the login with the stored password is cached
        assertNotNull(AccountManager.get(host.app).peekAuthToken(account, "Full access"));
    }
}
