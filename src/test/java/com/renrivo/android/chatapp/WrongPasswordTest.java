package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.renrivo.android.chatapp.activity.OverviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class WrongPasswordTest extends ChatTest {


    @Test
    public void wrongPasswordShowsDialogAndRightOneLogsIn() throws Exception {
        host.launch();
        host.answerPermissions(true);

        host.logIn("127.0.0.1", server.httpPort(), "alice", "wrong");
        host.waitFor("the credentials dialog", () -> host.dialog() != null);
        assertEquals(host.app.getString(R.string.david_auth_login_credentials_incorrect),
                ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(host.dialog())).getMessage().toString());
        host.answerDialog(AlertDialog.BUTTON_POSITIVE);

        host.type(R.id.etRegisterPassword, "secret");
        host.click(R.id.btnRegisterLogin);
        host.waitFor("the SSL question", () -> host.dialog() != null);
        host.answerDialog(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the overview", () -> host.current instanceof OverviewActivity);
    }
}
