/*
 * Stand-in for the maker's logging library (see Log): key/value details of a log line.
 */
package com.renrivo.utilities.logger;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogData {

    private final Map<String, Object> m_values = new LinkedHashMap<>();

    public LogData add(String key, Object value) {
        m_values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return m_values.toString();
    }
}
