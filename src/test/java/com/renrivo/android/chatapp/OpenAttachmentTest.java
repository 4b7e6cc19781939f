/*
 * Bob sends a 400×300 PNG with his message, and alice opens the chat and taps the attachment. The
 * download must land in the attachments folder under the app's external files with identical
 * bytes. With no app for the file, the next tap must show the no-activity toast. After a viewer
 * for image/png is installed, a tap must start ACTION_VIEW on the file provider's content URI with
 * that type.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class OpenAttachmentTest extends ChatTest {

    @Test
    public void tapDownloadsThenHandsTheFileToAViewer() throws Exception {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // The encoded bytes are kept to compare with the downloaded file later.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Called directly, without the one-second pause of send, because only one message is sent
        // before start.
        server.call(server.loginToken("bob"), JsonParser.parseString("{'Method':'Chat.Send','Participants':['bob','alice'],"
                + "'Text':'Look','ClientID':'m1','Attachments':[{'Name':'photo.png'}]}").getAsJsonObject(), List.of(photo.toByteArray()));
        startAsAlice();
        host.waitFor("bob's conversation", () -> host.screen().contains("Look"));
        host.tap("Look");
        host.waitFor("the photo's row", () -> host.screen().contains("photo.png"));
        assertTrue(host.current.findViewById(R.id.ivAttachmentThumbnailIcon).isShown());

        File folder = new File(host.app.getExternalFilesDir(null), "attachments");
        host.tap("photo.png");
        // the row takes taps again once the download's callback has stored the file's path
        host.waitFor("the download", () -> folder.list() != null && folder.list().length == 1
                && !host.current.findViewById(R.id.pbChatMessageAttachmentDownloadProgress).isShown());
        // The wait above ensured the folder holds exactly one file, so the first entry is the
        // download.
        File file = folder.listFiles()[0];
        assertArrayEquals(photo.toByteArray(), Files.readAllBytes(file.toPath()));

        // Before any viewer is installed, the tap must end in the no-activity toast.
        host.resolveIntents();
        host.tap("photo.png");
        assertEquals(host.app.getString(R.string.TOAST_ATTACHMENT_NO_ACTIVITY), ShadowToast.getTextOfLatestToast());

        host.installViewer("image/png");
        host.tap("photo.png");
        Intent view = host.lastStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI joins the provider's "attachments" segment with the stored file's name, for
        // example "…/attachments/" followed by the file listed above.
        assertEquals("content://com.renrivo.android.chatapp.AttachmentFileProvider/attachments/" + file.getName(), view.getDataString());
        assertEquals("image/png", view.getType());
    }
}
