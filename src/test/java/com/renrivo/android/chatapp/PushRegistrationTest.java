package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.gson.JsonObject;
import com.renrivo.android.chatapp.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class PushRegistrationTest extends ChatTest {

    @Test
    public void authenticationSendsTheNewTokenToThePushUrlAndThePushFlag() throws Exception {
        host.provisionAccount(server.url(), "alice", "secret", false);
        // Set before launch, so the token the app reads at its start is fcm-token-1, the value
        // every assertion up to the rotation expects.
        host.fcmToken("fcm-token-1");

        host.launch();
        host.answerPermissions(true);

        // Both sends happen in the background, so each is polled for; the push update is picked
        // out of the version-check records by a path ending in /AndroidPushUpdate.aspx.
        host.waitFor("SERVER.PUSH", () -> server.pushRegistrations().size() == 1);
        host.waitFor("the push update", () -> server.versionChecks().stream()
                .anyMatch(check -> check.get("Path").getAsString().endsWith("/AndroidPushUpdate.aspx")));
        assertEquals("fcm-token-1", Preferences.getPreference(host.app, "RegistrationID", ""));
        JsonObject form = server.versionChecks().stream()
                .filter(check -> check.get("Path").getAsString().endsWith("/AndroidPushUpdate.aspx"))
                .findFirst().get().getAsJsonObject("Form");
        assertEquals("fcm-token-1", form.get("registrationID").getAsString());
        // The push update's form carries register as the string 1, while the push registration
        // itself carries the flag as Allowed true.
        assertEquals("1", form.get("register").getAsString());
        assertTrue(server.pushRegistrations().get(0).getAsJsonObject("Push").get("Allowed").getAsBoolean());

        // Firebase rotates the token: the app's messaging service is handed the new one
        Task<Integer> delivery = new FcmBroadcastProcessor(host.app).process(new Intent("com.google.firebase.messaging.NEW_TOKEN")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("token", "fcm-token-2"));
        // process hands back a Task, and waiting for it to complete ensures the messaging service
        // has handled fcm-token-2 before the server is searched for a second push update carrying
        // that token.
        host.waitFor("the new token's delivery", delivery::isComplete);
        host.waitFor("the new token's push update", () -> server.versionChecks().stream()
                .anyMatch(check -> check.get("Path").getAsString().endsWith("/AndroidPushUpdate.aspx")
                        && "fcm-token-2".equals(check.getAsJsonObject("Form").get("registrationID").getAsString())));
        assertEquals("fcm-token-2", Preferences.getPreference(host.app, "RegistrationID", ""));
    }
}
