/*
 * Carries a sender, an id and a hint, which can only be read, plus a name that callers can set and
 * read.
 */
package com.renrivo.android.davidlibs.chat.network.models;

public class Typing {
    private String Id;
    private String Sender;
    private int hint;
    private String m_name;

    public String getSender() {
        return Sender;
    }

    public int getHint() {
        return hint;
    }

    public String getId() {
        return Id;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }
}
