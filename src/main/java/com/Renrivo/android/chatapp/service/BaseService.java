/*
 * Base for background services that poll the server through a connector of type T. The constructor
 * builds the connector, applies the current server settings to it, and subscribes to settings
 * changes. The first onStartCommand starts one thread that calls doWork over and over until
 * onDestroy clears the running flag. Later starts only pass their intent to loadIntentData.
 * Subclasses run checkResponse on each answer; it posts an error event for login, token,
 * certificate and remote access failures.
 */
package com.renrivo.android.chatapp.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.squareup.otto.Subscribe;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.EventBus;
import com.renrivo.android.chatapp.events.OnConnectorSettingsChanged;
import com.renrivo.android.chatapp.events.OnServerResponseErrorEvent;
import com.renrivo.android.davidlibs.base.network.BaseConnector;
import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;
import com.renrivo.utilities.logger.Log;

public abstract class BaseService<T extends BaseConnector> extends Service {

    private T m_connector;
    /**
     * Written on the service's thread and read by the worker thread; volatile lets the loop see
     * the change made in onDestroy.
     */
    private volatile boolean running;

    private Thread m_thread;

    // Otto finds only the listener's own methods, so this object hands settings changes on to
    // settingsChanged, as in BaseChatManager.
    private final Object m_settingsListener = new Object() {
        @Subscribe
        @SuppressWarnings("unused")
        public void onSettingsChanged(OnConnectorSettingsChanged event) {
            settingsChanged(event);
        }
    };

    protected BaseService()
    {
        // The connector must exist before settingsChanged runs, since settingsChanged does nothing
        // while it is null.
        m_connector = getConnectorInstance();

        // The event is not read, so null is enough to push the current settings at creation.
        settingsChanged(null);
        EventBus.getINSTANCE().register(m_settingsListener);
    }

    protected T getConnector() {
        return m_connector;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        loadIntentData(intent);

        // A start while the loop runs only hands over the intent's data; one thread polls.
        if (running) {
            return super.onStartCommand(intent, flags, startId);
        }

        // The flag is set before the thread starts, so the loop's first check passes.
        running = true;

        m_thread = new Thread() {
            @Override
            public void run() {
                // Each call to doWork runs to its end; after onDestroy the loop stops once the
                // current call returns.
                while (running) {
                    doWork();
                }
                super.run();
            }
        };
        m_thread.start();

        return super.onStartCommand(intent, flags, startId);
    }

    protected abstract T getConnectorInstance();

    protected abstract void loadIntentData(Intent intent);

    protected abstract void doWork();

    @Override
    public void onDestroy() {
        // Stops the worker loop, but does not interrupt a doWork call that is still running.
        running = false;
        EventBus.getINSTANCE().unregister(m_settingsListener);
        super.onDestroy();

    }

    /**
     * Returns true only for a non-null response with no error. For an error, it posts
     * OnServerResponseErrorEvent with the code for four codes, only logs WEBBOX_NOT_CONNECTED, and
     * ignores every other code. It returns false for any error and for null.
     */
    protected boolean checkResponse(BaseResponse response) {

        boolean result = false;

        if (response != null) {

            if (response.getError() == null) {
                result = true;
            } else {
                switch (response.getError().getCode()) {
                    case SERVER_LOGIN_CREDENTIALS_INCORRECT:
                        EventBus.getINSTANCE().post(new OnServerResponseErrorEvent(response.getError().getCode()));
                        break;
                    case ACCESSTOKEN_INVALID:
                        EventBus.getINSTANCE().post(new OnServerResponseErrorEvent(response.getError().getCode()));
                        break;
                    case WEBBOX_NOT_CONNECTED:
                        Log.d(ContentValues.TAG, "WEBBOX_NOT_CONNECTED");
                        break;
                    case CERTIFICATE_UNTRUSTED:
                        //send Event

                        EventBus.getINSTANCE().post(new OnServerResponseErrorEvent(response.getError().getCode()));
                        break;
                    case SERVER_LOGIN_REMOTE_ACCESS_DEACTIVATED:
                        EventBus.getINSTANCE().post(new OnServerResponseErrorEvent(response.getError().getCode()));
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    @Subscribe
    public void settingsChanged(OnConnectorSettingsChanged event) {
        if(m_connector != null) {
            m_connector.setCurrentAPIVersion(ChatApp.getApiVersion());
            m_connector.setCurrentVIntern(ChatApp.getVIntern());
            m_connector.setIsUntrustedCertificate(ChatApp.getCertificateUntrusted());
            m_connector.setServerURL(ChatApp.getServerURL());
        }
    }
}
