/*
 * Checks that a download the user leaves still completes, and that the attachments overview then
 * shows the photo as a small thumbnail. An RxJava schedule hook holds the download back until the
 * activity is gone.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import rx.plugins.RxJavaHooks;

/** The attachments overview when the user goes back while a download runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class AttachmentsOverviewLeftTest extends ChatTest {

    @Test
    public void aDownloadTheUserLeftIsKeptAndThePhotoShowsAsAThumbnail() throws Exception {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A 4000x3000 image makes an unscaled bitmap fail the 192-pixel bound checked at the end.
        ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "png", photo);
        server.call(server.loginToken("bob"), JsonParser.parseString("{'Method':'Chat.Send','Participants':['bob','alice'],"
                + "'Text':'Look','ClientID':'m1','Attachments':[{'Name':'photo.png'}]}").getAsJsonObject(), List.of(photo.toByteArray()));
        startAsAlice();
        host.waitFor("bob's conversation", () -> host.screen().contains("Look"));
        host.tap("Look");
        host.menu(R.id.menu_item_attachments);
        host.waitFor("the photo's row", () -> host.screen().contains("photo.png"));

        // the user taps the photo and goes back before its download goes on
        CountDownLatch left = new CountDownLatch(1);
        // Each action scheduled while the hook is set first waits on the latch, so the download
        // started by the tap cannot go on until countDown.
        RxJavaHooks.setOnScheduleAction(download -> () -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            download.call();
        });
        host.tap("photo.png");
        // Cleared right after the tap so only work scheduled by that tap is held; whatever the
        // back press schedules runs normally.
        RxJavaHooks.setOnScheduleAction(null);
        host.current.onBackPressed();
        host.follow();
        // Released only after the back press has been followed, so the download resumes with its
        // activity already finished.
        left.countDown();
        File folder = new File(host.app.getExternalFilesDir(null), "attachments");
        // Exactly one file in the attachments folder shows that the held download was written even
        // though its screen was left.
        host.waitFor("the download", () -> folder.list() != null && folder.list().length == 1);

        host.menu(R.id.menu_item_attachments);
        host.waitFor("the photo as downloaded", () -> host.current.findViewById(R.id.tvAttachmentSizeLoaded).isShown());
        // a thumbnail for the 48dp icon, not a megapixel bitmap
        Bitmap thumbnail = ((RoundedBitmapDrawable) ((ImageView) host.current.findViewById(R.id.ivAttachmentThumbnailIcon)).getDrawable()).getBitmap();
        assertTrue(thumbnail.getWidth() + "x" + thumbnail.getHeight(), thumbnail.getWidth() <= 192 && thumbnail.getHeight() <= 192);
    }
}
