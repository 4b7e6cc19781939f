package com.renrivo.android.chatapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.renrivo.stubs.chatserver.ChatServer;
import com.renrivo.utilities.logger.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class RemoteLogTest {

    private final ChatServer server = new ChatServer(null).holdSeconds(2);
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    @Test
    public void theAppsLogLinesReachTheLogServer() throws Exception {
        server.start(0, -1);
        host.provisionAccount(server.url(), "alice", "secret", false);
        // allowed at an earlier start: the start activity sets up the loggers at once
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);

        host.launch();
        host.waitFor("the conversation list request", () -> server.call(server.loginToken("alice"), new com.google.gson.JsonObject()) != null);
        Thread.sleep(3000);
        host.follow();
        // what the start activity does at the next start, or the logger after its buffer time
        Log.flush();

        host.waitFor("the log lines", () -> server.logLines().stream().anyMatch(line -> line.contains("CHAT_CONVERSATIONS - request")));
        System.out.println(server.logLines());
    }
}
