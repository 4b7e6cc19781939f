/*
 * Stand-in for the maker's logging library com.renrivo.utilities.logger, which can't be had:
 * only the members the app calls. Log hands every line to each attached logger.
 */
package com.renrivo.utilities.logger;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Log {

    /** What Log.attach accepts. */
    public interface Logger {
        void log(int level, String tag, String message);

        void flush();
    }

    private static final Map<UUID, Logger> LOGGERS = new ConcurrentHashMap<>();

    private Log() {
    }

    public static UUID attach(Logger logger) {
        UUID uid = UUID.randomUUID();
        LOGGERS.put(uid, logger);
        return uid;
    }

    public static void detachAll() {
        flush();
        LOGGERS.clear();
    }

    public static void flush() {
        for (Logger logger : LOGGERS.values()) {
            logger.flush();
        }
    }

    public static void d(String tag, String message) {
        log(android.util.Log.DEBUG, tag, message);
    }

    public static void d(String tag, Throwable throwable) {
        log(android.util.Log.DEBUG, tag, android.util.Log.getStackTraceString(throwable));
    }

    public static void i(String tag, String message) {
        log(android.util.Log.INFO, tag, message);
    }

    public static void i(String tag, String message, LogData data) {
        log(android.util.Log.INFO, tag, message + " " + data);
    }

    public static void w(String tag, String message) {
        log(android.util.Log.WARN, tag, message);
    }

    public static void w(String tag, Throwable throwable, String message) {
        log(android.util.Log.WARN, tag, message + "\n" + android.util.Log.getStackTraceString(throwable));
    }

    public static void e(String tag, String message) {
        log(android.util.Log.ERROR, tag, message);
    }

    public static void e(String tag, Throwable throwable) {
        log(android.util.Log.ERROR, tag, android.util.Log.getStackTraceString(throwable));
    }

    public static void e(String tag, String message, LogData data) {
        log(android.util.Log.ERROR, tag, message + " " + data);
    }

    private static void log(int level, String tag, String message) {
        for (Logger logger : LOGGERS.values()) {
            logger.log(level, tag, String.valueOf(message));
        }
    }
}
