package com.renrivo.android.chatapp.model.firebase;

/**
 * Read-only: with no setters or constructor, values come only from the parsed payload.
 */
public class Push {

    // Field names match the keys of the push payload
    private String a;
    private APS aps;
    private String d;
    private String e;

    public APS getAps() {
        return aps;
    }

    public String getD() {
        return d;
    }

    public String getA() {
        return a;
    }

    public String getE() {
        return e;
    }
}
