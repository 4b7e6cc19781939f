package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.renrivo.android.chatapp.activity.ChatPreferenceActivity;
import com.renrivo.android.chatapp.fragment.ChatPreferenceFragment;
import com.renrivo.android.chatapp.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class ChatPreferenceTest extends ChatTest {

    @Test
    public void settingsInCodeTogglePushShowDebugInfoAndStoreCrashReports() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock shows today
        startAsAlice();
        host.waitFor("the login", () -> ChatApp.getApiToken() != null);
        host.current.startActivity(new Intent(host.current, ChatPreferenceActivity.class));
        host.follow();
        // Rotating after the screen opens checks that recreation does not stack a second fragment,
        // since exactly one is expected in the container.
        host.rotate();
        assertEquals(1, host.fragments(R.id.llFragmentContainer));
        String rows = host.rows();
        assertTrue(rows, rows.contains("© " + Calendar.getInstance().get(Calendar.YEAR) + " Renrivo"));
        assertTrue(rows, rows.contains("Version | Version 1.255"));

        host.tap("Push notifications");
        // The default true matters here: while nothing is stored the read returns true and the
        // wait goes on, so only an explicit false ends it.
        host.waitFor("the stored flag", () -> !Preferences.getPreference(host.app, ChatPreferenceFragment.PREF_SETTINGS_PUSH, true));
        List<JsonObject> sent = server.pushRegistrations();
        // Only the newest registration is checked, since earlier ones may still carry push
        // allowed; an empty list would fail here with an index error.
        assertFalse(sent.get(sent.size() - 1).getAsJsonObject("Push").get("Allowed").getAsBoolean());

        host.scrollTo("Version 1.255");
        // The third tap must leave the debug dialog showing, because its message is read right
        // after the loop.
        for (int i = 0; i < 3; i++) {
            host.tap("Version 1.255");
        }
        String info = shadowOf(host.dialog()).getMessage().toString();
        assertTrue(info, info.contains("ServerAPI-Version: APRIL_15\nServerVIntern: 1071"));
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the dialog's message, not merely contain it.
        assertEquals(info, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        host.answerDialog(AlertDialog.BUTTON_POSITIVE);

        host.scrollTo("Send crash reports");
        host.tap("Send crash reports");
        // This is read with default true as well, so it passes only when the tap stored false.
        assertFalse(Preferences.getPreference(host.app, ChatPreferenceFragment.PREF_SEND_CRASHREPORT, true));
        assertTrue(host.rows(), host.rows().contains("help improve the app | [ ]"));
    }
}
