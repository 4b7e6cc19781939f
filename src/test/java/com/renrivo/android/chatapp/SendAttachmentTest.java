package com.renrivo.android.chatapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class SendAttachmentTest extends ChatTest {

    @Test
    public void galleryCameraAndDocumentAskThenSendOrDrop() throws Exception {
        send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Hi Alice','ClientID':'m1'}");
        startAsAlice();
        host.waitFor("bob's conversation", () -> host.screen().contains("Hi Alice"));
        host.tap("Hi Alice");

        host.menu(R.id.action_attach);
        // Opening the attach action shows the panel holding the gallery, camera and document
        // buttons.
        assertTrue(host.current.findViewById(R.id.reveal_items).isShown());
        host.click(R.id.button_attachment_gallery);
        byte[] picture = {1, 2, 3, 4};
        // The picker's answer is a file named holiday.png with four bytes, and the app asks for
        // confirmation naming both the file and the partner.
        host.answer(request -> host.offeredFile("holiday.png", picture));
        assertTrue(host.screen().contains("Send \"holiday.png\" to Bob?"));
        host.answerDialog(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the picture's row", () -> host.screen().contains("holiday.png"));
        // Bob's Hi Alice is message 0, so a count of 2 means the picture went out as message 1.
        host.waitFor("the picture on the server", () -> server.messages("1").size() == 2);
        JsonObject sent = server.messages("1").get(1).getAsJsonArray("AttachedFiles").get(0).getAsJsonObject();
        assertEquals("holiday.png", sent.get("Name").getAsString());
        assertArrayEquals(picture, server.attachmentBytes(sent.get("id").getAsString()));

        host.menu(R.id.action_attach);
        host.click(R.id.button_attachment_photo);
        host.answer(request -> {
            // the camera writes its photo where the app's FileProvider maps the Uri it was handed
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try {
                // Only the Uri's last path segment is used, so the one-byte photo lands directly
                // in the external cache directory under the name the app handed the camera.
                Files.write(new File(host.app.getExternalCacheDir(), output.getLastPathSegment()).toPath(), new byte[] {9});
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return null;
        });
        host.answerDialog(AlertDialog.BUTTON_NEGATIVE);
        // After declining the photo, the attachments folder lists only the gallery picture, held
        // as holiday0000.png, so the dropped photo left no file there.
        assertArrayEquals(new String[] {"holiday0000.png"}, new File(host.app.getExternalFilesDir(null), "attachments").list());

        host.menu(R.id.action_attach);
        host.click(R.id.button_attachment_document);
        host.answer(request -> host.offeredFile("notes.pdf", new byte[] {5, 6}));
        host.answerDialog(AlertDialog.BUTTON_POSITIVE);
        // the cancelled photo never went out: the document is the next message
        host.waitFor("the document on the server", () -> server.messages("1").size() == 3);
        // Message 2 is the document, since the dropped photo added none.
        sent = server.messages("1").get(2).getAsJsonArray("AttachedFiles").get(0).getAsJsonObject();
        assertEquals("notes.pdf", sent.get("Name").getAsString());
        assertArrayEquals(new byte[] {5, 6}, server.attachmentBytes(sent.get("id").getAsString()));

        // a file whose type neither its bytes nor its name tell goes out too
        host.menu(R.id.action_attach);
        host.click(R.id.button_attachment_document);
        host.answer(request -> host.offeredFile("notes.log", new byte[] {7}));
        host.answerDialog(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the log on the server", () -> server.messages("1").size() == 4);
        sent = server.messages("1").get(3).getAsJsonArray("AttachedFiles").get(0).getAsJsonObject();
        // Only the bytes are compared here, so a file of unknown type must still reach the server
        // unchanged.
        assertArrayEquals(new byte[] {7}, server.attachmentBytes(sent.get("id").getAsString()));
    }
}
