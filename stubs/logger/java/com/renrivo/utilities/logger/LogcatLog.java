/*
 * Stand-in for the maker's logging library (see Log): writes lines through android.util.Log.
 */
package com.renrivo.utilities.logger;

public class LogcatLog implements Log.Logger {

    private boolean m_levelCheck = true;

    /** Writes every line, whatever android.util.Log.isLoggable says for its tag. */
    public LogcatLog withoutLevelCheck() {
        m_levelCheck = false;
        return this;
    }

    @Override
    public void log(int level, String tag, String message) {
        if (!m_levelCheck || android.util.Log.isLoggable(tag, level)) {
            android.util.Log.println(level, tag, message);
        }
    }

    @Override
    public void flush() {
    }
}
