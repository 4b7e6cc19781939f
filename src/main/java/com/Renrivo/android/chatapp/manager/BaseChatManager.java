/*
 * Base for chat managers, each of which owns one network connector. The constructor asks the
 * subclass for its connector and copies the current server settings from ChatApp into it. It then
 * registers a listener object on the event bus that copies the settings again on
 * OnConnectorSettingsChanged and calls readyForConnection on OnAuthenticatedEvent. checkResponse
 * turns server errors into bus events that ChatManager handles, and API version failures are
 * re-posted as OnApiVersionFailedEvent.
 */
package com.renrivo.android.chatapp.manager;

import com.squareup.otto.Subscribe;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.EventBus;
import com.renrivo.android.chatapp.events.OnApiVersionFailedEvent;
import com.renrivo.android.chatapp.events.OnAuthenticatedEvent;
import com.renrivo.android.chatapp.events.OnConnectorSettingsChanged;
import com.renrivo.android.chatapp.events.OnServerResponseErrorEvent;
import com.renrivo.android.davidlibs.base.network.BaseConnector;
import com.renrivo.android.davidlibs.base.network.interfaces.IAPIVersionFailed;
import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;
import com.renrivo.utilities.logger.Log;

public abstract class BaseChatManager<T extends BaseConnector> implements IAPIVersionFailed {

    private T m_connector;
    private final Object m_listener;

    protected abstract T getConnectorInstance();

    protected abstract void readyForConnection();

    public abstract void clearINSTANCE();

    BaseChatManager() {
        // This runs before the subclass's field initializers, so getConnectorInstance
        // implementations must not depend on the subclass's own fields.
        m_connector = getConnectorInstance();
        settingsChanged();

        // A separate subscriber object keeps these subscriptions independent of whether the
        // subclass registers itself on the bus.
        m_listener = new Object() {

            @Subscribe
            @SuppressWarnings("unused")
            public void onsettingsChanged(OnConnectorSettingsChanged onConnectorSettingsChanged) {
                settingsChanged();
            }

            @Subscribe
            @SuppressWarnings("unused")
            public void onAuthenticatedEvent(OnAuthenticatedEvent authenticatedEvent) {
                readyForConnection();
            }

        };

        EventBus.getINSTANCE().register(m_listener);
    }

    /**
     * Ends the listener's events; clearINSTANCE calls this so a dropped manager no longer reacts.
     */
    void unregisterListener() {
        EventBus.getINSTANCE().unregister(m_listener);
    }

    T getConnector() {
        return m_connector;
    }

    static boolean checkResponse(BaseResponse response) {

        // Returns true only for a non-null response without an error. Every error yields false,
        // whether or not it is reported.
        if (response == null) return false;

        if (response.getError() == null) return true;

        EventBus eventBus = EventBus.getINSTANCE();

        switch (response.getError().getCode()) {

            // These four codes are posted as OnServerResponseErrorEvent. ChatManager reacts by
            // deleting the account, invalidating the token or notifying its authentication
            // callback.
            case SERVER_LOGIN_CREDENTIALS_INCORRECT:
            case ACCESSTOKEN_INVALID:
            case SERVER_LOGIN_REMOTE_ACCESS_DEACTIVATED:
            case CERTIFICATE_UNTRUSTED:
                eventBus.post(new OnServerResponseErrorEvent(response.getError().getCode()));
                break;

            case WEBBOX_NOT_CONNECTED:
                Log.d("ContentValues", "WEBBOX_NOT_CONNECTED");
                break;

            default:
                break;
        }

        return false;
    }

    private void settingsChanged() {
        // Null-checked because the subclass's getConnectorInstance may return null. Each value is
        // read fresh from ChatApp, where ChatManager stores it.
        if (m_connector != null) {
            m_connector.setCurrentAPIVersion(ChatApp.getApiVersion());
            m_connector.setCurrentVIntern(ChatApp.getVIntern());
            m_connector.setIsUntrustedCertificate(ChatApp.getCertificateUntrusted());
            m_connector.setServerURL(ChatApp.getServerURL());
        }
    }

    @Override
    public void onApiVersionFailed() {
        EventBus.getINSTANCE().post(new OnApiVersionFailedEvent());
    }
}
