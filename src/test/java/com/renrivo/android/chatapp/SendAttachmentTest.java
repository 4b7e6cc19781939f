package com.renrivo.android.chatapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class SendAttachmentTest extends ChatTest {

    @Test
    public void pickedFilesAreSentOrDropped() throws Exception {
        send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Hi Alice','ClientID':'m1'}");
        startAsAlice();
        host.waitFor("bob's conversation", () -> host.screen().contains("Hi Alice"));
        host.tap("Hi Alice");

        host.menu(R.id.action_attach);
        assertTrue(host.current.findViewById(R.id.reveal_items).isShown());
        host.click(R.id.button_attachment_gallery);
        byte[] picture = {1, 2, 3, 4};
        host.answer(request -> new Intent().setData(picked("holiday.png", picture)));
        System.out.println(host.screen());
        host.answerDialog(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the picture on the server", () -> server.messages("1").size() == 2);
        JsonObject file = server.messages("1").get(1).getAsJsonArray("AttachedFiles").get(0).getAsJsonObject();
        assertEquals("holiday.png", file.get("Name").getAsString());
        assertArrayEquals(picture, server.attachmentBytes(file.get("id").getAsString()));
        host.waitFor("the picture's row", () -> host.screen().contains("holiday.png"));
        System.out.println(host.screen());
        System.out.println(host.rows());

        host.menu(R.id.action_attach);
        host.click(R.id.button_attachment_photo);
        host.answer(request -> {
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = host.app.getContentResolver().openOutputStream(output)) {
                out.write(new byte[] {9, 9});
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return null;
        });
        System.out.println(host.screen());
        System.out.println(Arrays.toString(new File(host.app.getExternalFilesDir(null), "attachments").list()));
        host.answerDialog(AlertDialog.BUTTON_NEGATIVE);
        System.out.println(Arrays.toString(new File(host.app.getExternalFilesDir(null), "attachments").list()));

        host.menu(R.id.action_attach);
        host.click(R.id.button_attachment_document);
        host.answer(request -> new Intent().setData(picked("notes.pdf", new byte[] {5, 6})));
        System.out.println(host.screen());
        host.answerDialog(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the document on the server", () -> server.messages("1").size() == 3);
        System.out.println(server.messages("1"));
    }

    /** A file that the picker app offers through a content Uri. */
    private Uri picked(String name, byte[] bytes) {
        try {
            File file = new File(host.app.getExternalCacheDir(), name);
            Files.write(file.toPath(), bytes);
            return FileProvider.getUriForFile(host.app, "com.renrivo.android.chatapp.AttachmentFileProvider", file);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
