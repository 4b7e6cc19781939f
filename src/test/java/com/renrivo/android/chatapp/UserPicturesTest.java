/*
 * Checks that bob's server picture shows in three places: the conversation list, the chat's action
 * bar and the user list for a new message. showsPicture accepts a view only when the first
 * ivProfilePicture inside it is shown and holds a bitmap 16 pixels wide.
 */
package com.renrivo.android.chatapp;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class UserPicturesTest extends ChatTest {

    @Test
    public void conversationListChatAndUserListShowTheServerPicture() throws Exception {
        send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Hello from Bob','ClientID':'m1'}");
        // a picture not yet on the device reads as none, as on Android
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        startAsAlice();
        host.waitFor("bob's picture in the conversation list", () -> showsPicture(host.current.findViewById(android.R.id.list)));
        host.tap("Hello from Bob");
        // In the chat, the picture sits in the action bar's custom view rather than in the
        // activity's content.
        host.waitFor("bob's picture in the chat", () -> showsPicture(((AppCompatActivity) host.current).getSupportActionBar().getCustomView()));
        host.current.onBackPressed();
        host.follow();
        host.menu(R.id.menu_item_new_message);
        // The new-message action opens the user list, whose first row must show bob's picture too.
        host.waitFor("bob's picture in the user list", () -> showsPicture(host.current.findViewById(android.R.id.list)));
    }

    /** Whether the view's first picture is a user's picture as the stand-in serves it (16x16). */
    private static boolean showsPicture(View view) {
        // findViewById returns the first match in the view tree, so in a list this is the first
        // row's picture.
        ImageView picture = view.findViewById(R.id.ivProfilePicture);
        // Any other drawable, or a bitmap of another width, fails the check, so it passes only
        // once the served picture is in place.
        return picture.isShown() && picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 16;
    }
}
