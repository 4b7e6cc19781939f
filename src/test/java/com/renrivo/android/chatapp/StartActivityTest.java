/*
 * Checks the first start with no account. Granting the permissions leads to the login screen,
 * while denying them finishes the start activity and shows the denial text as a toast. Each test
 * builds its own AppHost and uses no server.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renrivo.android.chatapp.activity.StartActivity;
import com.renrivo.android.david.auth.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class StartActivityTest {

    @Test
    public void startWithoutAccountShowsLogin() {
        AppHost host = new AppHost();
        StartActivity start = (StartActivity) host.launch();
        host.answerPermissions(true);
        // The static context StartActivity hands out is the very instance that was launched.
        assertSame(start, StartActivity.getContext());
        assertTrue(host.current instanceof AuthenticatorActivity);
        assertTrue(host.current.findViewById(R.id.btnRegisterLogin).isShown());
    }

    @Test
    public void deniedPermissionClosesStart() {
        AppHost host = new AppHost();
        host.launch();
        host.answerPermissions(false);
        assertTrue(host.current instanceof StartActivity);
        assertTrue(host.current.isFinishing());
        // The toast must match the app's own string resource, whatever its wording.
        assertEquals(host.app.getString(R.string.DIALOG_PERMISSION_FS_DENIED), ShadowToast.getTextOfLatestToast());
    }
}
