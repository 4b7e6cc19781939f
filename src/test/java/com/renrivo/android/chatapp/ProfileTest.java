/*
 * Opens alice's profile and checks the downloaded picture, its file under images/user and the
 * status lines. Then it saves status and location in turn: Do not disturb, Home, then a typed
 * "Lab". After each save it waits for the screen to show the new values and for the next control
 * to be enabled before changing it. Finally bob asks the server for alice's user, which must hold
 * ChatState 2 and ChatLocation "Lab".
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class ProfileTest extends ChatTest {

    @Test
    public void profileShowsThePictureAndSavesStatusAndLocation() throws Exception {
        // a picture not yet on the device reads as none, as on Android
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // the user taps: the screen is in touch mode
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        startAsAlice();
        host.waitFor("alice's user", () -> ownUser() != null);
        host.menu(R.id.menu_item_account);

        ImageView picture = host.current.findViewById(R.id.ivProfilePicture);
        host.waitFor("her picture", () -> picture.getDrawable() != null);
        assertEquals(16, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth()); // the stand-in's 16x16 PNG
        // If the folder does not exist, list returns null, which prints as "null" and fails the
        // check.
        assertTrue(Arrays.toString(new File(host.app.getExternalFilesDir(null), "images/user").list()).contains("alice"));
        assertTrue(host.screen().contains("Alice\n  Available\n  Office\n"));
        // she taps the empty custom field and then elsewhere: the preset stays
        View custom = host.current.findViewById(R.id.etLocationCustom);
        // Focusing in and out without typing leaves the field empty, and the Office preset must
        // stay ticked.
        custom.requestFocus();
        custom.clearFocus();
        assertTrue(((CheckBox) host.current.findViewById(R.id.cbLocationOffice)).isChecked());

        host.click(R.id.cbStatusDND);
        host.waitFor("the saved status", () -> host.screen().contains("Alice\n  Do not disturb\n  Office\n"));
        // Each change waits until the next control is enabled again, so a tap does not land on a
        // disabled control.
        host.waitFor("the controls", () -> host.current.findViewById(R.id.cbLocationHome).isEnabled());
        host.click(R.id.cbLocationHome);
        host.waitFor("the saved location", () -> host.screen().contains("Do not disturb\n  Home\n"));
        host.waitFor("the controls", () -> host.current.findViewById(R.id.etLocationCustom).isEnabled());
        host.enter(R.id.etLocationCustom, "Lab");
        host.waitFor("the typed location", () -> host.screen().contains("Do not disturb\n  Lab\n"));

        // Bob reads alice's user through send, a second after the last change.
        String alice = send("bob", "{'Method':'Chat.Users','Users':['alice']}").toString();
        // ChatState 2 and "Lab" are what the server must hold after Do not disturb and the typed
        // location were saved.
        assertTrue(alice, alice.contains("\"ChatState\":2,\"ChatLocation\":\"Lab\""));
    }
}
