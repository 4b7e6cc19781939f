/*
 * Stand-in for the chat server that can't be had: serves POST /David-Server-Api (see ChatApi)
 * over plain HTTP and over HTTPS with a self-signed certificate
 * made at start, both on 127.0.0.1; plus the versioncheck endpoints and a /logs sink. Tests run it in
 * their JVM (new ChatServer(null).start(0, 0)) and play other users through loginToken() and call().
 */
package com.renrivo.stubs.chatserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ChatServer {

    static {
        // like a real web server, drop a connection whose request never ends (e.g. a TLS hello on the
        // plain port) instead of holding the client until its own timeout
        System.setProperty("sun.net.httpserver.maxReqTime", "1");
    }

    public static final String DEFAULT_DATA_FILE = "stubs/chatserver/users.json";
    private static final String API_PATH = "/David-Server-Api";
    private static final String VERSIONCHECK_PATH = "/iphonerep/versioncheck/versioncheck.aspx";
    private static final String PUSH_UPDATE_PATH = "/iphonerep/versioncheck/AndroidPushUpdate.aspx";
    private static final String LOGS_PATH = "/logs";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final ChatApi api;
    private final int lowestVersion, newestVersion;
    private final List<JsonObject> versionChecks = Collections.synchronizedList(new ArrayList<>());
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    private ExecutorService pool;
    private HttpServer http;
    private HttpsServer https;

    /** dataFile null: {@link #DEFAULT_DATA_FILE}, relative to the working directory. */
    public ChatServer(String dataFile) {
        Path path = Paths.get(dataFile != null ? dataFile : DEFAULT_DATA_FILE);
        JsonObject data;
        try {
            data = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("chat server data file " + path.toAbsolutePath(), e);
        }
        api = new ChatApi(data);
        JsonObject versions = data.has("versions") ? data.getAsJsonObject("versions") : new JsonObject();
        lowestVersion = versions.has("lowest") ? versions.get("lowest").getAsInt() : 0;
        newestVersion = versions.has("newest") ? versions.get("newest").getAsInt() : 0;
    }

    /** How long Chat.Ping and Chat.Conversation.Ping wait for news (default 20). */
    public ChatServer holdSeconds(int seconds) {
        api.holdSeconds = seconds;
        return this;
    }

    /** Server.APIVersion in SERVER.INFO and SERVER.LOGIN (default 2; 1 makes the app refuse). */
    public ChatServer apiVersion(int version) {
        api.apiVersion = version;
        return this;
    }

    /** Ports: 0 picks a free one, negative serves none. Both bind to 127.0.0.1. */
    public synchronized ChatServer start(int httpPort, int httpsPort) throws IOException {
        pool = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "chatserver");
            thread.setDaemon(true);
            return thread;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        JsonArray ports = new JsonArray();
        try {
            if (httpPort >= 0) {
                http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
                serve(http);
                ports.add(port(http.getAddress().getPort(), false));
            }
            if (httpsPort >= 0) {
                https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
                serve(https);
                ports.add(port(https.getAddress().getPort(), true));
            }
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        api.ports = ports;
        return this;
    }

    public synchronized void stop() {
        api.stop();
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    public int httpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    public int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the base the app appends /David-Server-Api to. */
    public String url() {
        return http == null ? null : "http://127.0.0.1:" + httpPort();
    }

    public String httpsUrl() {
        return https == null ? null : "https://127.0.0.1:" + httpsPort();
    }

    // ---- hooks for tests ------------------------------------------------------------------------

    /** An AccessToken for the user (id or Name), without the challenge dance. */
    public String loginToken(String userName) {
        return api.loginToken(userName);
    }

    /** Runs a request as the token's user through the same dispatch as HTTP. */
    public JsonObject call(String token, JsonObject request) {
        return call(token, request, List.of());
    }

    /**
     * As {@link #call(String, JsonObject)}, with files like a multipart Chat.Send (file i pairs with
     * Attachments[i]). Raw successes (User.Image, Chat.GetAttachment) come back as
     * {"Status":200,"ContentType":t,"Data":base64}; failures always as {"Error":{...}}.
     */
    public JsonObject call(String token, JsonObject request, List<byte[]> files) {
        JsonObject req = request.deepCopy();
        if (token != null) {
            req.addProperty("AccessToken", token);
        }
        List<ChatApi.Part> parts = new ArrayList<>();
        files.forEach(bytes -> parts.add(new ChatApi.Part(null, bytes)));
        ChatApi.Reply reply = api.handle(req, parts, "in-process");
        if (reply.json != null) {
            return reply.json;
        }
        JsonObject raw = new JsonObject();
        raw.addProperty("Status", reply.status);
        raw.addProperty("ContentType", reply.type);
        raw.addProperty("Data", Base64.getEncoder().encodeToString(reply.body));
        return raw;
    }

    /** The conversation's messages, oldest first, each with AttachedFiles and ReadBy (user ids). */
    public List<JsonObject> messages(String conversationId) {
        return api.messages(conversationId);
    }

    /** The stored bytes of an attachment, or null. */
    public byte[] attachmentBytes(String attachmentId) {
        return api.attachmentBytes(attachmentId);
    }

    /** SERVER.PUSH calls, each {"User":id,"Push":{...as sent}}. */
    public List<JsonObject> pushRegistrations() {
        return api.pushRegistrations();
    }

    /** Versioncheck posts, each {"Path":path,"Form":{field:value}}. */
    public List<JsonObject> versionChecks() {
        synchronized (versionChecks) {
            return new ArrayList<>(versionChecks);
        }
    }

    /** The JSON log lines posted to /logs. */
    public List<String> logLines() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    private void serve(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "text/plain; charset=utf-8", "POST only".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(API_PATH)) {
                ChatApi.Reply reply = api(exchange, body);
                respond(exchange, reply.status, reply.type, reply.body);
            } else if (path.equals(VERSIONCHECK_PATH) || path.equals(PUSH_UPDATE_PATH)) {
                versionCheck(exchange, path, body);
            } else if (path.equals(LOGS_PATH)) {
                logs(body);
                respond(exchange, 200, ChatApi.JSON_TYPE, "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("chatserver: " + e);
            throw e;
        }
    }

    private ChatApi.Reply api(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        List<ChatApi.Part> files = new ArrayList<>();
        byte[] json = body;
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            List<ChatApi.Part> parts = multipart(body, boundary(type));
            if (parts.isEmpty()) {
                return ChatApi.error(1, "multipart body without parts");
            }
            json = parts.get(0).bytes;
            files.addAll(parts.subList(1, parts.size()));
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return ChatApi.error(1, "invalid JSON");
        }
        return api.handle(request, files, String.valueOf(exchange.getRemoteAddress()));
    }

    /** Reply from the data file's "versions": vintern below lowest STOP, below newest WARNING, else OK. */
    private void versionCheck(HttpExchange exchange, String path, byte[] body) throws IOException {
        JsonObject form = new JsonObject();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.addProperty(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        JsonObject record = new JsonObject();
        record.addProperty("Path", path);
        record.add("Form", form);
        versionChecks.add(record);
        int vintern;
        try {
            vintern = Integer.parseInt(form.has("vintern") ? form.get("vintern").getAsString().trim() : "");
        } catch (NumberFormatException e) {
            vintern = Integer.MAX_VALUE;
        }
        String result = vintern < lowestVersion ? "RESULT=STOP TEXT=This version is no longer supported. Please update the app."
                : vintern < newestVersion ? "RESULT=WARNING TEXT=A newer version of the app is available."
                : "RESULT=OK";
        exchange.getResponseHeaders().set("Response-Type", "Versioncheck");
        respond(exchange, 200, "text/plain; charset=utf-8", result.getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps each element of a posted JSON array (or a posted object, or each non-JSON line). */
    private void logs(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            JsonElement posted = JsonParser.parseString(text);
            if (posted.isJsonArray()) {
                posted.getAsJsonArray().forEach(line -> logLines.add(line.toString()));
            } else if (!posted.isJsonNull()) {
                logLines.add(posted.toString());
            }
        } catch (RuntimeException e) {
            text.lines().filter(line -> !line.isBlank()).forEach(logLines::add);
        }
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- multipart/mixed ------------------------------------------------------------------------

    private static String boundary(String contentType) {
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                return b.length() > 1 && b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        return "";
    }

    /** Raw splitter: the parts between "--boundary" lines, each with its Content-Type header. */
    static List<ChatApi.Part> multipart(byte[] body, String boundary) {
        List<ChatApi.Part> parts = new ArrayList<>();
        if (boundary.isEmpty()) {
            return parts;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            int headersEnd = indexOf(body, blankLine, start);
            int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + blankLine.length);
            if (end < 0) {
                break;
            }
            String type = null;
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Type")) {
                    type = line.substring(colon + 1).trim();
                }
            }
            byte[] content = new byte[end - headersEnd - blankLine.length];
            System.arraycopy(body, headersEnd + blankLine.length, content, 0, content.length);
            parts.add(new ChatApi.Part(type, content));
            pos = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- TLS ------------------------------------------------------------------------------------

    /** A fresh self-signed certificate for 127.0.0.1/localhost, made with the JDK's keytool. */
    private static SSLContext selfSignedContext() throws IOException {
        Path keyStore = Files.createTempFile("chatserver", ".p12");
        Files.delete(keyStore); // keytool will not write into an existing empty file
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String password = new String(KEYSTORE_PASSWORD);
        try {
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "chatserver",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keyStore.toString(), "-storepass", password, "-keypass", password)
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) {
                store.load(in, KEYSTORE_PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool", e);
        } catch (GeneralSecurityException e) {
            throw new IOException("self-signed certificate", e);
        } finally {
            Files.deleteIfExists(keyStore); // the keys now live in the SSLContext
        }
    }

    private static JsonObject port(int number, boolean ssl) {
        JsonObject o = new JsonObject();
        o.addProperty("Number", number);
        o.addProperty("SSL", ssl);
        return o;
    }

    // ---- standalone -----------------------------------------------------------------------------

    /** Args: [--port N] [--https-port M] [--data FILE] [--hold S]; runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = 0, httpsPort = 0, hold = 20;
        String data = null;
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); i++; break;
                case "--https-port": httpsPort = Integer.parseInt(value); i++; break;
                case "--data": data = value; i++; break;
                case "--hold": hold = Integer.parseInt(value); i++; break;
                default:
                    System.err.println("usage: ChatServer [--port N] [--https-port M] [--data FILE] [--hold S]");
                    System.exit(2);
            }
        }
        ChatServer server = new ChatServer(data).holdSeconds(hold).start(port, httpsPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        for (String url : new String[] {server.url(), server.httpsUrl()}) {
            if (url != null) {
                System.out.println("chat server stand-in: " + url + API_PATH);
            }
        }
        System.out.flush();
        Thread.currentThread().join();
    }
}
