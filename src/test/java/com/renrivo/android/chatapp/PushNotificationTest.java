/*
 * Feeds pushes for conversation 1 to the app after alice has left it, then checks the
 * notifications. Two pushes from Bob must merge into one notification with id 1, titled with the
 * count and showing the newest text, beside a summary with id 0. After that notification is
 * dismissed the count starts over, and tapping the next one must open the chat for conversation 1.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;

import com.google.gson.JsonParser;
import com.renrivo.android.chatapp.activity.ChatMessagesActivity;
import com.renrivo.android.chatapp.model.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class PushNotificationTest extends ChatTest {

    /** The chat server's push for conversation 1 on site S1 (the account's). */
    private void push(String alert) {
        // The alert holds sender and text joined by an escaped newline, for example Bob then "Hi".
        host.push("payload", "{\"a\":\"S1\",\"aps\":{\"alert\":\"" + alert + "\"},\"d\":\"1\"}");
    }

    private String title(int id) {
        // Returns null while no notification with that id is posted, so the waits can poll it.
        return host.notification(id) == null ? null : host.notification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void pushesShowOneNotificationPerConversationAndTheTapOpensIt() throws Exception {
        // A direct call puts bob's message on the server before alice's account is provisioned.
        server.call(server.loginToken("bob"), JsonParser.parseString(
                "{\"Method\":\"Chat.Send\",\"Participants\":[\"bob\",\"alice\"],\"Text\":\"Hi\",\"ClientID\":\"m1\"}").getAsJsonObject());
        host.provisionAccount(server.url(), "alice", "secret", false);
        host.launch();
        host.answerPermissions(true);
        host.waitFor("the conversation", () -> host.screen().contains("Hi"));
        // The pushes below arrive while the app has been left.
        host.leave();

        push("Bob\\nHi");
        push("Bob\\nAre you there?");
        // The title "Bob (2 messages)" shows that both pushes were counted on notification 1.
        host.waitFor("both pushes", () -> "Bob (2 messages)".equals(title(1)));
        assertEquals("Are you there?", host.notification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull("the summary", host.notification(0));
        // dismissed, its pushes are forgotten: the next one counts from one again
        host.dismiss(1);
        push("Bob\\nHello?");
        host.waitFor("the next push", () -> title(1) != null);
        // A title without a count shows that only one push was counted after the dismissal.
        assertEquals("Bob", title(1));

        host.tap(host.notification(1));
        host.waitFor("the chat", () -> host.current instanceof ChatMessagesActivity);
        // The tap's intent carries the conversation as a parcelable, and its id must be the pushed
        // "1".
        assertEquals("1", ((Conversation) host.current.getIntent().getParcelableExtra("INTENT_EXTRA_CONVERSATION")).getId());
    }
}
