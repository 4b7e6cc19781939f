/*
 * Checks that logging in to a server answering with API version 1 ends in an alert dialog showing
 * the app's API-version failure text, reached through launch, permission grant and the login form.
 */
package com.renrivo.android.chatapp;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class ApiVersionTest extends ChatTest {


    @Test
    public void serverBelowApril15BringsTheApiVersionDialog() throws Exception {
        server.apiVersion(1);
        host.launch();
        host.answerPermissions(true);

        host.logIn("127.0.0.1", server.httpPort(), "alice", "secret");

        // The dialog comes only after the login's background work, so the test follows the app
        // until one shows.
        host.waitFor("the API-version dialog", () -> host.dialog() != null);
        assertEquals(host.app.getString(R.string.david_auth_api_version_failed),
                ((ShadowAlertDialog) Shadow.extract(host.dialog())).getMessage().toString());
    }
}
