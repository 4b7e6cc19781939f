/*
 * Stand-in for the maker's logging library (see Log): buffers log lines and posts them as a JSON
 * array to the settings' server URI, every maxBufferTime seconds and on flush.
 */
package com.renrivo.utilities.logger;

import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LogstashLog implements Log.Logger {

    private final LogstashSettings m_settings;
    private final List<String> m_buffer = new ArrayList<>();
    private final ScheduledExecutorService m_sender = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "LogstashLog");
        thread.setDaemon(true);
        return thread;
    });

    public LogstashLog(LogstashSettings settings) {
        m_settings = settings;
        int seconds = Math.max(1, settings.maxBufferTime);
        m_sender.scheduleWithFixedDelay(this::send, seconds, seconds, TimeUnit.SECONDS);
        if (!settings.disableInitLog) {
            log(android.util.Log.INFO, "LogstashLog", "Logger started");
        }
    }

    @Override
    public void log(int level, String tag, String message) {
        if (level < m_settings.minLogLevel) {
            return;
        }
        try {
            JSONObject line = new JSONObject()
                    .put("@timestamp", System.currentTimeMillis())
                    .put("level", level)
                    .put("tag", tag)
                    .put("message", message)
                    .put("app", m_settings.appName)
                    .put("team", m_settings.teamName)
                    .put("identifier", m_settings.identifier)
                    .put("appVersion", m_settings.appVersion)
                    .put("os", m_settings.operatingSystemVersion);
            keep(java.util.Collections.singletonList(line.toString()));
        } catch (Exception e) {
            android.util.Log.e("LogstashLog", "line not buffered", e);
        }
    }

    @Override
    public void flush() {
        m_sender.execute(this::send);
    }

    private boolean usesFile() {
        return m_settings.fileBuffer && m_settings.fileBufferLocation != null;
    }

    private synchronized void keep(List<String> lines) throws IOException {
        if (!usesFile()) {
            m_buffer.addAll(lines);
            return;
        }
        File file = m_settings.fileBufferLocation;
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
        }
    }

    private synchronized List<String> take() throws IOException {
        List<String> lines = new ArrayList<>(m_buffer);
        m_buffer.clear();
        File file = m_settings.fileBufferLocation;
        if (usesFile() && file.exists()) {
            lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            file.delete();
        }
        return lines;
    }

    private void send() {
        List<String> lines;
        try {
            lines = take();
        } catch (IOException e) {
            return;
        }
        if (lines.isEmpty() || m_settings.serverUri == null) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(m_settings.serverUri).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String credentials = m_settings.teamName + ":" + m_settings.password;
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("[" + String.join(",", lines) + "]").getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code / 100 == 2) {
                return;
            }
        } catch (Exception e) {
            android.util.Log.w("LogstashLog", "send failed: " + e);
        }
        try {
            keep(lines);
        } catch (IOException ignored) {
        }
    }
}
