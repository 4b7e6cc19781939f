/*
 * Logs alice out through the settings. It checks that her account, the ping service and the stored
 * conversations are gone before carol logs in on the same app and sees only her own conversation.
 * listeners() uses reflection to read the Otto bus inside the app's EventBus and counts the
 * handlers for three event types. The count taken while alice is logged in is the baseline that
 * must return after carol's login.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.AccountManager;
import android.app.AlertDialog;

import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chatapp.events.OnAuthenticatedEvent;
import com.renrivo.android.chatapp.events.OnMessageSendedEvent;
import com.renrivo.android.chatapp.events.OnServerResponseErrorEvent;
import com.renrivo.android.chatapp.service.ChatPingService;
import com.renrivo.android.david.auth.AuthenticatorActivity;
import com.squareup.otto.Bus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class LogOutTest extends ChatTest {

    /** How many objects the app's event bus hands the managers' events to. */
    private static int listeners() {
        // Both the field m_bus and getHandlersForEventType are private, hence setAccessible. If
        // either name changes, the test fails with IllegalStateException.
        try {
            Field bus = EventBus.class.getDeclaredField("m_bus");
            bus.setAccessible(true);
            Method handlers = Bus.class.getDeclaredMethod("getHandlersForEventType", Class.class);
            handlers.setAccessible(true);
            int count = 0;
            for (Class<?> event : new Class<?>[] {OnAuthenticatedEvent.class, OnServerResponseErrorEvent.class, OnMessageSendedEvent.class}) {
                // An event type with no handlers may yield null, which counts as zero.
                Set<?> found = (Set<?>) handlers.invoke(bus.get(EventBus.getINSTANCE()), event);
                count += found == null ? 0 : found.size();
            }
            return count;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void logOutRemovesAccountAndDataAndTheNextUserSeesOnlyHisConversations() throws Exception {
        // Bob writes to alice and to carol, so each user has one conversation and the second login
        // can reveal whether alice's was kept.
        send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Hi Alice','ClientID':'m1'}");
        send("bob", "{'Method':'Chat.Send','Participants':['bob','carol'],'Text':'Hi Carol','ClientID':'m2'}");
        startAsAlice();
        host.waitFor("alice's conversation", () -> host.screen().contains("Hi Alice"));
        // Taken once alice's conversation shows, this is the number of bus handlers one logged-in
        // user brings.
        int listeners = listeners();
        host.menu(R.id.menu_item_settings);
        host.scrollTo("Log out");
        host.tap("Log out");
        host.answerDialog(AlertDialog.BUTTON_POSITIVE);

        host.waitFor("the login screen", () -> host.current instanceof AuthenticatorActivity);
        assertEquals(0, AccountManager.get(host.app).getAccountsByType("com.renrivo.android.david").length);
        assertFalse(host.runs(ChatPingService.class));
        // A count of zero means the conversation table itself was emptied, not just hidden from
        // the list.
        assertEquals(0, DBConversationManager.getINSTANCE().getCount());

        // The login screen reached above gets the server's HTTP port on the loopback address.
        host.logIn("127.0.0.1", server.httpPort(), "carol", "secret");
        host.waitFor("carol's conversation", () -> host.screen().contains("Hi Carol"));
        assertFalse(host.screen().contains("Hi Alice"));
        // alice's managers were dropped: they no longer get (and act on) carol's events
        host.waitFor("alice's managers off the bus", () -> listeners() == listeners);
    }
}
