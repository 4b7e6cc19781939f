/*
 * Checks the push-notification setting. The box shows the stored flag, and ticking it stores true
 * and sends a push registration with Allowed true. Offline, a tap is refused with a dialog while
 * the box and flag stay on. A further tap followed by leaving the screen must leave the stored
 * flag unchanged and the app on the overview.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.renrivo.android.chatapp.activity.OverviewActivity;
import com.renrivo.android.chatapp.fragment.SettingsFragment;
import com.renrivo.android.chatapp.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class SettingsPushTest extends ChatTest {

    @Test
    public void pushBoxShowsTheStoredFlagSendsItsChangeAndGoesBackWhenItFails() {
        // Stored before the start, so the settings row must show the empty box [ ].
        Preferences.setPreference(host.app, SettingsFragment.PREF_SETTINGS_PUSH, false); // switched off earlier
        startAsAlice();
        host.waitFor("the login", () -> ChatApp.getApiToken() != null);
        host.menu(R.id.menu_item_settings);
        assertTrue(host.rows(), host.rows().contains("Push notifications | Get notified about new messages | [ ]"));

        host.tap("Push notifications");
        host.waitFor("the stored flag", () -> Preferences.getPreference(host.app, SettingsFragment.PREF_SETTINGS_PUSH, false));
        List<JsonObject> sent = server.pushRegistrations();
        // The newest push registration is the one the tap sent.
        assertTrue(sent.get(sent.size() - 1).getAsJsonObject("Push").get("Allowed").getAsBoolean());

        // offline, the app counts the change as not saved
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.tap("Push notifications");
        host.waitFor("the refusal", () -> host.dialog() != null);
        // After the refusal the row still shows [x], and the stored flag remains true.
        assertTrue(host.rows(), host.rows().contains("Get notified about new messages | [x]"));
        assertTrue(Preferences.getPreference(host.app, SettingsFragment.PREF_SETTINGS_PUSH, false));

        // the user leaves the screen before the change's outcome arrives
        host.answerDialog(AlertDialog.BUTTON_POSITIVE);
        host.tap("Push notifications");
        host.current.finish();
        long outcome = System.currentTimeMillis() + 3000;
        // Waiting three seconds past finishing gives the change's outcome time to arrive while the
        // settings screen is gone.
        host.waitFor("the change's outcome", () -> System.currentTimeMillis() > outcome);
        assertTrue(host.current instanceof OverviewActivity);
        assertTrue(Preferences.getPreference(host.app, SettingsFragment.PREF_SETTINGS_PUSH, false));
    }
}
