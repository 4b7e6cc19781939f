package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;

import com.google.gson.JsonParser;
import com.renrivo.android.chatapp.activity.ChatMessagesActivity;
import com.renrivo.stubs.chatserver.ChatServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class PushNotificationTest {

    private final ChatServer server = new ChatServer(null).holdSeconds(2);
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    private void push(String site, String alert) throws Exception {
        host.push("payload", "{\"a\":\"" + site + "\",\"aps\":{\"alert\":\"" + alert + "\"},\"d\":\"1\"}");
    }

    @Test
    public void pushesShowOneNotificationPerConversationAndTheTapOpensIt() throws Exception {
        server.start(0, -1);
        server.call(server.loginToken("bob"), JsonParser.parseString(
                "{\"Method\":\"Chat.Send\",\"Participants\":[\"bob\",\"alice\"],\"Text\":\"Hi\",\"ClientID\":\"m1\"}").getAsJsonObject());
        host.provisionAccount(server.url(), "alice", "secret", false);
        host.launch();
        host.answerPermissions(true);
        host.waitFor("the conversation", () -> host.screen().contains("Hi"));
        host.leave();

        push("S1", "Bob\\nHi");
        push("S1", "Bob\\nAre you there?");
        host.waitFor("two pushes", () -> host.notification(1) != null
                && host.notification(1).extras.getString(Notification.EXTRA_TITLE).contains("(2"));
        System.out.println("TITLE " + host.notification(1).extras.getString(Notification.EXTRA_TITLE));
        System.out.println("TEXT " + host.notification(1).extras.getCharSequence(Notification.EXTRA_TEXT));
        assertNotNull(host.notification(0));
        // dismissed, its pushes are forgotten: the next one counts from one again
        host.dismiss(1);
        push("S1", "Bob\\nHello?");
        host.waitFor("the next push", () -> host.notification(1) != null);
        assertEquals("Bob", host.notification(1).extras.getString(Notification.EXTRA_TITLE));

        host.tap(host.notification(1));
        host.waitFor("the chat", () -> host.current instanceof ChatMessagesActivity);
        System.out.println(host.screen());
    }
}
