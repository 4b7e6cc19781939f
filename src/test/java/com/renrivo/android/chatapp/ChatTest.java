package com.renrivo.android.chatapp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrivo.stubs.chatserver.ChatServer;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.robolectric.shadows.ShadowCloseGuard;

/** A user with an account, the app started and the overview shown, against the chat stand-in. */
public abstract class ChatTest {

    protected final ChatServer server = new ChatServer(null).holdSeconds(2);
    protected final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        server.start(0, -1);
    }

    /** alice's app, started once her conversations are on the server. */
    protected void startAsAlice() {
        startAs("alice");
    }

    protected void startAs(String user) {
        host.provisionAccount(server.url(), user, "secret", false);
        host.launch();
        host.answerPermissions(true);
    }

    /**
     * Another user plays his side through the stand-in. The app keeps send times to the second and
     * finds a conversation's last message by its time, so messages go a second apart.
     */
    protected JsonObject send(String from, String json) throws InterruptedException {
        Thread.sleep(1000);
        return server.call(server.loginToken(from), JsonParser.parseString(json).getAsJsonObject());
    }

    protected static com.renrivo.android.chat.db.model.User ownUser() {
        return com.renrivo.android.chat.db.manager.DBUserManager.getINSTANCE().getOwnUser();
    }

    /** Fails while a cursor that method of manager opened is open, or was dropped unclosed. */
    protected static void assertCursorsClosed(Class<?> manager, String method) {
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            for (StackTraceElement e : open.getStackTrace()) {
                Assert.assertFalse(method + " left a cursor open", e.getClassName().equals(manager.getName()) && e.getMethodName().equals(method));
            }
        }
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }
}
