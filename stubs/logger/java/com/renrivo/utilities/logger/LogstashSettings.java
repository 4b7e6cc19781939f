/*
 * Stand-in for the maker's logging library (see Log): settings of a LogstashLog.
 */
package com.renrivo.utilities.logger;

import android.os.Build;

import java.io.File;

/**
 * Holds the settings of a log in package-visible final fields, filled by the nested Builder, whose
 * setters each store one value and return the builder for chaining. build copies the values as
 * they stand, without checking them, so unset fields stay null, false or zero, except the
 * 60-second buffer time and the VERBOSE minimum level.
 */
public class LogstashSettings {

    final String appName;
    final String teamName;
    final int maxBufferTime;
    final boolean disableInitLog;
    final boolean fileBuffer;
    final String operatingSystemVersion;
    final File fileBufferLocation;
    final String identifier;
    final int minLogLevel;
    final String appVersion;
    final String serverUri;
    final String password;

    private LogstashSettings(Builder b) {
        appName = b.appName;
        teamName = b.teamName;
        maxBufferTime = b.maxBufferTime;
        disableInitLog = b.disableInitLog;
        fileBuffer = b.fileBuffer;
        operatingSystemVersion = b.operatingSystemVersion;
        fileBufferLocation = b.fileBufferLocation;
        identifier = b.identifier;
        minLogLevel = b.minLogLevel;
        appVersion = b.appVersion;
        serverUri = b.serverUri;
        password = b.password;
    }

    public static class Builder {
        private String appName;
        private String teamName;
        private int maxBufferTime = 60;
        private boolean disableInitLog;
        private boolean fileBuffer;
        private String operatingSystemVersion;
        private File fileBufferLocation;
        private String identifier;
        private int minLogLevel = android.util.Log.VERBOSE;
        private String appVersion;
        private String serverUri;
        private String password;

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setTeamName(String teamName) {
            this.teamName = teamName;
            return this;
        }

        /** Seconds a line waits in the buffer at most before it is sent. */
        public Builder setMaxBufferTime(int seconds) {
            this.maxBufferTime = seconds;
            return this;
        }

        public Builder setDisableInitLog(boolean disableInitLog) {
            this.disableInitLog = disableInitLog;
            return this;
        }

        /** Keeps unsent lines in the file of setFileBufferLocation instead of memory. */
        public Builder setFileBuffer(boolean fileBuffer) {
            this.fileBuffer = fileBuffer;
            return this;
        }

        public Builder setOperatingSystemVersion() {
            this.operatingSystemVersion = "Android " + Build.VERSION.RELEASE;
            return this;
        }

        public Builder setFileBufferLocation(File fileBufferLocation) {
            this.fileBufferLocation = fileBufferLocation;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        /** Lines below this android.util.Log level are not sent. */
        public Builder setMinLogLevel(int minLogLevel) {
            this.minLogLevel = minLogLevel;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setServerUri(String serverUri) {
            this.serverUri = serverUri;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public LogstashSettings build() {
            return new LogstashSettings(this);
        }
    }
}
