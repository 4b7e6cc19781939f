/*
 * Provisions an account whose stored password the test server is expected to refuse, launches the
 * app and grants permissions. The test then waits for the login screen.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.AccountManager;

import com.renrivo.android.chatapp.manager.ChatManager;
import com.renrivo.android.david.auth.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class AccountRejectedTest extends ChatTest {

    @Test
    public void aStoredPasswordTheServerRejectsRemovesTheAccountAndShowsTheLogin() throws Exception {
        host.provisionAccount(server.url(), "alice", "wrong", false);

        host.launch();
        host.answerPermissions(true);

        host.waitFor("the login screen", () -> host.current instanceof AuthenticatorActivity);
        // Zero accounts of the app's type means the rejected account was removed from
        // AccountManager, not just logged out.
        assertEquals(0, AccountManager.get(host.app).getAccountsByType("com.renrivo.android.david").length);
        assertFalse(ChatManager.getINSTANCE().hasAccount());
    }
}
