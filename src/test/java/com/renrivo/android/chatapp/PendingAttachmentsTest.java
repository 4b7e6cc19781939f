/*
 * Opens bob's chat and, while the connectivity manager reports no active network, adds two
 * documents, notes.txt and plan.txt. Each one goes through the attach menu, the document button,
 * the file picker and a confirm dialog. Both names must then appear on screen as separate rows.
 */
package com.renrivo.android.chatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A chat with own attachments that wait on the device, offline. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class PendingAttachmentsTest extends ChatTest {

    @Test
    public void pendingAttachmentsShowEachItsOwnFile() throws Exception {
        send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Hi Alice','ClientID':'m1'}");
        startAsAlice();
        host.waitFor("bob's conversation", () -> host.screen().contains("Hi Alice"));
        host.tap("Hi Alice");

        // offline, both messages wait on the device without a server id
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The two passes differ only by name, which is what lets the final check tell the two rows
        // apart.
        for (String name : new String[] {"notes.txt", "plan.txt"}) {
            host.menu(R.id.action_attach);
            host.click(R.id.button_attachment_document);
            // Each offered file holds a single byte; only its name matters to the check.
            host.answer(request -> host.offeredFile(name, new byte[] {7}));
            host.answerDialog(AlertDialog.BUTTON_POSITIVE);
        }
        host.waitFor("both rows", () -> host.screen().contains("notes.txt") && host.screen().contains("plan.txt"));
    }
}
