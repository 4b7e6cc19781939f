/*
 * Walks alice through a conversation's attachments overview: bob's report buried under fifty later
 * messages, a note she attaches while offline, rotation, the search field, a download and opening
 * files by MIME type. The steps run in order through host and server: offline attach, overview and
 * rotation, reconnect and full listing, search filter, download, then assertCursorsClosed on the
 * attachment manager's get.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.renrivo.android.chat.db.manager.DBAttachmentManager;
import com.renrivo.android.chatapp.activity.AttachmentsOverviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class AttachmentsOverviewTest extends ChatTest {

    @Test
    public void overviewListsSearchesDownloadsAndOpens() throws Exception {
        String bob = server.loginToken("bob");
        server.call(bob, JsonParser.parseString("{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Report','ClientID':'r',"
                + "'Attachments':[{'Name':'report.pdf'}]}").getAsJsonObject(), List.of(new byte[] {1, 2, 3}));
        // the chat loads the newest 50 messages, so only the overview's request brings the report
        for (int i = 1; i <= 50; i++) {
            server.call(bob, JsonParser.parseString("{'Method':'Chat.Send','id':'1','Text':'Bob " + i + "','ClientID':'b" + i + "'}").getAsJsonObject());
        }
        startAsAlice();
        // (its last message may show as any of them: they share a second)
        host.waitFor("bob's conversation", () -> host.rows().contains("Bob"));
        host.tap("Bob");

        // offline, the own attachment waits on the device under the id the app gave it
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the device looks offline; the old info is kept to restore it at
        // the reconnect step.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.menu(R.id.action_attach);
        host.click(R.id.button_attachment_document);
        // The picker answers with a FileProvider uri to two bytes, so the overview later lists the
        // note as 2B.
        host.answer(request -> host.offeredFile("notes.txt", new byte[] {7, 7}));
        host.answerDialog(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the notes' row", () -> host.screen().contains("notes.txt"));

        host.menu(R.id.menu_item_attachments);
        assertTrue(host.current instanceof AttachmentsOverviewActivity);
        host.rotate();
        // After recreation the container must hold a single fragment view, not a second one added
        // on top.
        assertEquals(1, host.fragments(R.id.llFragmentContainer));
        host.tap("notes.txt");
        assertEquals("text/plain", host.lastStarted().getType());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        String today = new SimpleDateFormat("dd. MMMM yyyy").format(new Date());
        // Rows read as describe joins them: the date header belongs to the report's row, so it
        // shares its line, and the sizes follow the three bytes bob sent and the two alice
        // attached.
        host.waitFor("all attachments", () -> host.rows().equals(today + " | pdf | report.pdf | 3B\ntxt | notes.txt | 2B\n"));
        host.search("rep");
        // The query rep keeps only report.pdf.
        assertEquals(today + " | pdf | report.pdf | 3B\n", host.rows());

        File folder = new File(host.app.getExternalFilesDir(null), "attachments");
        // The cursor is captured before the download so its closing can be checked once the list
        // reloads.
        Cursor shown = ((CursorAdapter) ((ListView) host.current.findViewById(android.R.id.list)).getAdapter()).getCursor();
        host.tap("report.pdf");
        // the row takes taps again once the download's callback has stored the file's path
        host.waitFor("the download", () -> folder.list().length == 2
                && !host.current.findViewById(R.id.pbChatMessageAttachmentDownloadProgress).isShown());
        // the list reloaded its rows and let go of the ones it showed
        assertTrue(shown.isClosed());
        host.tap("report.pdf");
        assertEquals("application/pdf", host.lastStarted().getType());
        assertCursorsClosed(DBAttachmentManager.class, "get");
    }
}
