package com.renrivo.android.chatapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.renrivo.android.chat.db.manager.DBUserManager;
import com.renrivo.utilities.logger.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class RemoteLogTest extends ChatTest {

    @Test
    public void linesLoggedThroughLogReachLogcatAndTheLogServer() throws Exception {
        host.provisionAccount(server.url(), "alice", "secret", false);
        // allowed at an earlier start, so the start activity sets up the loggers at once
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);

        host.launch();
        host.waitFor("the own user", () -> DBUserManager.getINSTANCE().getOwnUser() != null);
        // the Logstash logger sends its buffer on flush (the app's next start) or after its buffer time
        Log.flush();

        host.waitFor("the log line", () -> server.logLines().stream().anyMatch(line ->
                line.contains("\"message\":\"CHAT_SELF - request\"") && line.contains("\"app\":\"log_api_davidChatAndroid\"")));
        assertTrue(ShadowLog.getLogsForTag("UserConnector").stream().anyMatch(line -> line.msg.equals("CHAT_SELF - request")));
    }
}
