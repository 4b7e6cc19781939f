package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;

import com.google.gson.JsonParser;
import com.renrivo.stubs.chatserver.ChatServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class UntrustedCertificateTest {

    private final ChatServer server = new ChatServer(null).holdSeconds(2);
    /**
     * Each test gets its own server and host, and tearDown stops both.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    @Test
    public void untrustedCertificateAsksAndYesLetsTheCallsThrough() throws Exception {
        server.start(-1, 0);
        server.call(server.loginToken("bob"), JsonParser.parseString(
                "{\"Method\":\"Chat.Send\",\"Participants\":[\"bob\",\"alice\"],\"Text\":\"Hi\",\"ClientID\":\"m1\"}").getAsJsonObject());
        Account account = host.provisionAccount(server.httpsUrl(), "alice", "secret", false);
        // Alice's server login token is stored under the Full access token type, so the app starts
        // with a token already on the account.
        AccountManager.get(host.app).setAuthToken(account, "Full access", server.loginToken("alice"));
        host.launch();
        host.answerPermissions(true);

        host.waitFor("the certificate question", () -> host.dialog() != null);
        // The dialog's message is read through its Robolectric shadow and compared with the app's
        // own string.
        assertEquals(host.app.getString(R.string.david_auth_certificate_untrusted),
                ((ShadowAlertDialog) Shadow.extract(host.dialog())).getMessage().toString());
        // each call that failed asks once
        host.waitFor("the answered questions", () -> host.dialog() == null || host.answerDialog(AlertDialog.BUTTON_POSITIVE) == null);

        // back in the app, the conversations are fetched again and now come through
        host.leaveAndReturn();
        host.waitFor("bob's conversation", () -> host.screen().contains("Hi"));
    }
}
