/*
 * Wraps one BaseResponseCode, set by the constructor and returned by the getter, so subscribers
 * can react to that response code.
 */
package com.renrivo.android.chatapp.events;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponseCode;

/**
 * Event for publishing Server Errors
 */
public class OnServerResponseErrorEvent {
    private BaseResponseCode code;

    public OnServerResponseErrorEvent(BaseResponseCode code) {
        this.code = code;
    }

    public BaseResponseCode getCode() {
        return code;
    }
}
