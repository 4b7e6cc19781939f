package com.renrivo.android.chatapp;

import com.renrivo.android.chatapp.activity.OverviewActivity;
import com.renrivo.stubs.chatserver.ChatServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start command: runs the app under Robolectric as Android's launcher would and
 * prints what the screen then shows. With "USER PASSWORD" as arguments it also starts the chat
 * stand-in and logs in there as that user, then prints the overview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class StartApp {

    public static void main(String[] args) {
        // the test below runs in Robolectric's own class loader: the arguments go over as a property
        System.setProperty("startapp.args", String.join(" ", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // the user's part: "allow" in the permission dialog
        host.answerPermissions(true);
        System.out.println(host.screen());
        String[] arguments = System.getProperty("startapp.args", "").split(" ");
        if (arguments.length < 2) {
            return;
        }
        ChatServer server = new ChatServer(null).start(0, 0);
        System.out.println("Chat stand-in: " + server.url() + " and " + server.httpsUrl());
        // its version check, push update and log addresses too
        host.useStandIn(server.url());
        host.logIn("127.0.0.1", server.httpPort(), arguments[0], arguments[1]);
        host.waitFor("the overview", () -> host.current instanceof OverviewActivity);
        // the conversations arrive in the background; give them a moment
        Thread.sleep(2000);
        host.follow();
        System.out.println(host.screen());
        host.stop();
        server.stop();
    }
}
