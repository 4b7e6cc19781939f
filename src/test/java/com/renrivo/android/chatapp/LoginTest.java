/*
 * Logs in from the app's own login screen, without a provisioned account, then checks what the
 * account manager holds. It must have one account named alice, a cached token of type "Full
 * access", her user id, and a stored server object whose JSON has APIVersion 2. Bob's message,
 * sent before launch, shows that the overview loaded the user's conversations.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class LoginTest extends ChatTest {


    @Test
    public void logInCreatesAccountAndShowsTheUsersConversations() throws Exception {
        send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Hello Alice','ClientID':'m1'}");
        host.launch();
        host.answerPermissions(true);

        host.logIn("127.0.0.1", server.httpPort(), "alice", "secret");

        host.waitFor("alice's conversation", () -> host.screen().contains("Hello Alice"));
        Account[] accounts = AccountManager.get(host.app).getAccountsByType("com.renrivo.android.david");
        assertEquals(1, accounts.length);
        assertEquals("alice", accounts[0].name);
        AccountManager manager = AccountManager.get(host.app);
        // peekAuthToken reads only the cache, so a token here shows that the token handed out at
        // login was stored.
        assertNotNull(manager.peekAuthToken(accounts[0], "Full access"));
        assertEquals("alice", manager.getUserData(accounts[0], "ARG_ACCOUNT_USER_ID"));
        assertTrue(manager.getUserData(accounts[0], "ARG_ACCOUNT_SERVER_OBJECT").contains("\"APIVersion\":2"));
    }
}
