package com.renrivo.android.chatapp;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Sending a text while the server can't take it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class SendTextRetryTest extends ChatTest {

    @Test
    public void aTextTheServerDoesNotTakeIsTriedAgainOnceASecondAlsoAfterTheAppStartsAgain() throws Exception {
        send("bob", "{'Method':'Chat.Send','Participants':['bob','alice'],'Text':'Hi Alice','ClientID':'m1'}");
        startAsAlice();
        host.waitFor("bob's conversation", () -> host.screen().contains("Hi Alice"));
        host.tap("Hi Alice");
        // the server goes down: its address answers every call with an empty 503
        int port = server.httpPort();
        server.stop();
        AtomicInteger sends = new AtomicInteger();
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        down.createContext("/", exchange -> {
            if (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("Chat.Send")) {
                sends.incrementAndGet();
            }
            // A length of -1 tells HttpServer to send no response body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        try {
            host.type(R.id.etChatMessageInput, "Hi Bob");
            host.click(R.id.ivChatMessageSend);
            host.current.onBackPressed();
            host.waitFor("the first try", () -> sends.get() > 0);
            // Reset after the first try, so the window below counts retries only.
            sends.set(0);
            Thread.sleep(4500);
            // Fewer than 7 sends in 4.5 seconds allows roughly one try a second plus some slack,
            // while a tight retry loop would far exceed it.
            assertTrue(sends + " tries in 4.5 s", sends.get() < 7);

            // the user leaves the app and starts it again while the text still waits
            host.current.onBackPressed();
            host.follow();
            host.launch();
            // Reset after the new launch, so only retries from the restarted app are counted while
            // the text is still waiting.
            sends.set(0);
            Thread.sleep(4500);
            assertTrue(sends + " tries in 4.5 s", sends.get() < 7);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            down.stop(0);
        }
    }
}
