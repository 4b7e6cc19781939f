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
    public void userWithoutPictureSeesInitialAndARefusedChangeGoesBack() {
        startAs("carol");
        host.waitFor("carol's user", () -> ownUser() != null);
        host.menu(R.id.menu_item_account);
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.rlConversationProfilePicturePlaceholderContainer).getVisibility());
        assertEquals("C", ((TextView) host.current.findViewById(R.id.tvProfilePlaceHolderText)).getText().toString());

        server.stop();
        host.click(R.id.cbLocationHome);
        host.waitFor("the refusal", () -> host.dialog() != null);
        assertEquals(host.app.getString(R.string.SETTINGS_DIALOG_CANT_SAVED), shadowOf(host.dialog()).getMessage().toString());
        assertFalse(((CheckBox) host.current.findViewById(R.id.cbLocationHome)).isChecked());
        assertTrue(((CheckBox) host.current.findViewById(R.id.cbStatusDND)).isChecked());
    }
}
