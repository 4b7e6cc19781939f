package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrivo.android.chatapp.activity.OverviewActivity;
import com.renrivo.android.versioncheck.models.ReturnCodes;
import com.renrivo.android.versioncheck.models.ReturnObject;
import com.renrivo.android.versioncheck.utils.InternetConnector;
import com.renrivo.stubs.chatserver.ChatServer;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class VersionCheckTest {

    /**
     * Assigned by each test before it starts the server, since the two tests need differently
     * built servers.
     */
    private ChatServer server;
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    @Test
    public void aStopAnswerShowsItsTextAndOkClosesTheOverview() throws Exception {
        // the stand-in's data: this app version (1255) is below the lowest one supported
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get(ChatServer.DEFAULT_DATA_FILE))).getAsJsonObject();
        // Replaces the versions entry of the default data, so lowest 2000 lies above the app's
        // 1255.
        data.add("versions", JsonParser.parseString("{\"lowest\":2000,\"newest\":2000}"));
        // The edited data goes to a temporary file that is deleted when the JVM exits.
        Path file = Files.createTempFile("users", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, data.toString());
        server = new ChatServer(file.toString()).holdSeconds(2).start(0, -1);
        host.provisionAccount(server.url(), "alice", "secret", false);

        host.launch();
        host.answerPermissions(true);

        host.waitFor("the version check's answer", () -> host.dialog() != null);
        // The first version-check record holds the form the app sent: vintern is the app's version
        // 1255, and lang is the device locale under Robolectric.
        assertEquals("1255", server.versionChecks().get(0).getAsJsonObject("Form").get("vintern").getAsString());
        assertEquals("en_US", server.versionChecks().get(0).getAsJsonObject("Form").get("lang").getAsString());
        assertEquals("This version is no longer supported. Please update the app.",
                shadowOf(host.dialog()).getMessage().toString());
        // The negative button is the one that ends the app here, leaving the overview finishing.
        host.answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(host.current instanceof OverviewActivity && host.current.isFinishing());
    }

    @Test
    public void anHttpsAddressItCannotTrustEndsInAHandledFailure() throws Exception {
        // the shipped version-check and push-update addresses are HTTPS; the stand-in's certificate is self-signed
        server = new ChatServer(null).start(-1, 0);
        ReturnObject<HttpResponse> answer = new InternetConnector().postData(host.app,
                server.httpsUrl() + "/iphonerep/versioncheck/versioncheck.aspx",
                new ArrayList<>(List.of(new BasicNameValuePair("vintern", "1255"))));
        // ok is false and the base code is IO_EXCEPTION, showing the TLS failure is caught and
        // reported through the ReturnObject.
        assertFalse(answer.ok);
        assertEquals(ReturnCodes.IO_EXCEPTION, answer.getBaseCode());
    }
}
