/*
 * Android service that creates a DavidAuthenticator in onCreate and returns its binder from
 * onBind, so the system AccountManager can reach it.
 */
package com.renrivo.android.david.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DavidAuthenticatorService extends Service
{
    private DavidAuthenticator m_authenticator;

    @Override
    public void onCreate()
    {
        // Get a new instance of the Authenticator class
        m_authenticator = new DavidAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent i)
    {
        return m_authenticator.getIBinder();
    }
}
