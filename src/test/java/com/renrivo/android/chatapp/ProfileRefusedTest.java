/*
 * Opens carol's profile, where she has no picture, and checks the placeholder showing her initial
 * "C" at the dimension's text size. Then the server is stopped and Home is tapped. The app must
 * show the can't-save dialog and put the checkboxes back: Home unticked and Do not disturb still
 * ticked.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class ProfileRefusedTest extends ChatTest {

    @Test
    @Config(qualifiers = "xhdpi") // a screen of density 2
    public void userWithoutPictureSeesInitialAndARefusedChangeGoesBack() {
        startAs("carol");
        host.waitFor("carol's user", () -> ownUser() != null);
        host.menu(R.id.menu_item_account);
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.rlConversationProfilePicturePlaceholderContainer).getVisibility());
        TextView initial = host.current.findViewById(R.id.tvProfilePlaceHolderText);
        assertEquals("C", initial.getText().toString());
        // getDimension and getTextSize both give pixels at density 2, so a 0.5 tolerance covers
        // rounding.
        assertEquals(host.app.getResources().getDimension(R.dimen.activity_overview_user_image_placholder_textsize), initial.getTextSize(), 0.5f);

        // Stopping the server makes the save fail, and that failure is what brings the refusal.
        server.stop();
        host.click(R.id.cbLocationHome);
        host.waitFor("the refusal", () -> host.dialog() != null);
        assertEquals(host.app.getString(R.string.SETTINGS_DIALOG_CANT_SAVED), shadowOf(host.dialog()).getMessage().toString());
        assertFalse(((CheckBox) host.current.findViewById(R.id.cbLocationHome)).isChecked());
        // Carol's status stays Do not disturb after the refused change.
        assertTrue(((CheckBox) host.current.findViewById(R.id.cbStatusDND)).isChecked());
    }
}
