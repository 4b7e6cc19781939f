package com.renrivo.android.chatapp.model.firebase;

/**
 * The "aps" part of the push payload.
 */
public class APS {

    // Field name matches the key of the push payload
    private String alert;

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }
}
