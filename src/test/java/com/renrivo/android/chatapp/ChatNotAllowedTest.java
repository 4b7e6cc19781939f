/*
 * Checks that a user not allowed to chat is told so in a dialog at start and, after confirming,
 * sees the conversation without the message footer or the attach menu item.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class ChatNotAllowedTest extends ChatTest {

    @Test
    public void userWhoMayNotChatGetsTheDialogAndNoInputOrAttach() throws Exception {
        send("bob", "{'Method':'Chat.Send','Participants':['bob','dave'],'Text':'Hi Dave','ClientID':'m1'}");
        startAs("dave");

        host.waitFor("the chat-not-allowed dialog", () -> host.dialog() != null);
        assertEquals(host.app.getString(R.string.IDS_CHAT_USER_CHAT_NOT_ALLOWED),
                ((ShadowAlertDialog) Shadow.extract(host.dialog())).getMessage().toString());
        host.answerDialog(android.app.AlertDialog.BUTTON_POSITIVE);
        host.waitFor("bob's conversation", () -> host.screen().contains("Hi Dave"));
        host.tap("Hi Dave");

        assertFalse(host.current.findViewById(R.id.rlChatMessagesFooter).isShown());
        // A throwaway PopupMenu supplies an empty Menu so the chat menu can be inflated and
        // prepared without a real action bar.
        Menu menu = new PopupMenu(host.current, null).getMenu();
        host.current.getMenuInflater().inflate(R.menu.menu_chatmessages, menu);
        // The attach item is read only after the activity's onPrepareOptionsMenu has run on the
        // inflated menu.
        host.current.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_attach).isVisible());
    }
}
