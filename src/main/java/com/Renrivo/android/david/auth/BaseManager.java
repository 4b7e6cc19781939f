/*
 * Finds the first account of type com.renrivo.android.david in AccountManager, caches it in
 * m_account and feeds its stored settings to subclasses through the abstract on* hooks.
 * setActivity records the activity and callback, then runs checkIfAccountExists. When an account
 * exists, that method pushes the certificate flag, server URL, API version and internal version in
 * that order and starts an asynchronous token fetch. When none exists, it reports a removal and
 * launches the add-account flow. The token result arrives on a background thread and ends in
 * onAPITokenChange plus onAuthenticated or onAccountRemoved, and deleteAccount re-runs the check
 * once removal completes.
 */
package com.renrivo.android.david.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renrivo.android.david.auth.interaces.IAuthenticationCallback;
import com.renrivo.android.davidlibs.base.network.APIVersions;
import com.renrivo.android.davidlibs.base.network.interfaces.IAPIVersionFailed;
import com.renrivo.android.davidlibs.base.network.models.Server;
import com.renrivo.utilities.logger.Log;

import java.util.concurrent.Semaphore;

/**
 * Keeps the single account of type "com.renrivo.android.david" (always the first one AccountManager
 * lists) and passes its stored settings and auth token to subclasses through the on* hooks.
 */
public abstract class BaseManager
{
    private final static String TAG = "BaseManager";
    /**
     * Permit count for both semaphores, so at most two background token threads of each kind wait
     * on AccountManager futures at once.
     */
    private static final int MAX_AVAILABLE = 2;
    /**
     * Static, so the limit applies across every BaseManager instance in the process; it guards the
     * threads started by invalidateAuthToken.
     */
    private static final Semaphore semaphoreInvalidate = new Semaphore(MAX_AVAILABLE);
    /**
     * Guards the threads started by getExistingAccountAuthToken; the permit is released in a
     * finally block, so a failed fetch still frees it.
     */
    private static final Semaphore semaphoreAccount = new Semaphore(MAX_AVAILABLE);

    private AccountManager m_accountManager;
    /**
     * Set only after checkIfAccountExists finds an account and starts the token fetch, so it is
     * already true before that fetch finishes; nothing here resets it.
     */
    private boolean m_isInitilized;
    /**
     * Passed to addAccount and getAuthToken so AccountManager can start a login screen; it stays
     * null until setActivity is called.
     */
    private Activity m_activity;
    protected IAuthenticationCallback m_authenticationCallback; // Can only be used when a activity is set
    /**
     * Cached first account of the type; the getters fill it lazily and deleteAccount's removal
     * callback clears it.
     */
    protected Account m_account;

    /**
     * Constructor you must set the correct application context. It's not recommended to use the Fragment's activity, since the activity is destroyed and recreated on screen rotating.
     */
    protected BaseManager(Context context)
    {
        // Only the AccountManager is kept, not the context itself.
        m_accountManager = AccountManager.get(context);
    }

    /**
     * Fills m_account from AccountManager when nothing is cached and reports whether an account
     * exists; with several accounts, only the first one listed is used.
     */
    public boolean hasAccount()
    {
        if(m_account == null)
        {
            Account[] accounts = m_accountManager.getAccountsByType("com.renrivo.android.david");
            if(accounts.length > 0)
            {
                m_account = accounts[0];
            }
        }
        getAccountUserName();
        return m_account != null;
    }

    /**
     * Returns the user ID stored in the account's user data, or null when no account exists or the
     * key was never set.
     */
    public String getAccountUserID()
    {
        String USER_ID = null;

        if(m_account == null)
        {
            Account[] accounts = m_accountManager.getAccountsByType("com.renrivo.android.david");
            if(accounts.length > 0)
            {
                m_account = accounts[0];
                USER_ID = m_accountManager.getUserData(m_account, "ARG_ACCOUNT_USER_ID");
            }
        }
        else
        {
            USER_ID = m_accountManager.getUserData(m_account, "ARG_ACCOUNT_USER_ID");
        }

        getAccountUserName();

        return USER_ID;
    }

    /**
     * Returns the account name, filling the cache first when it is empty; returns null when no
     * account of the type exists.
     */
    public String getAccountUserName()
    {
        String name = null;

        if(m_account == null)
        {
            Account[] accounts = m_accountManager.getAccountsByType("com.renrivo.android.david");
            if(accounts.length > 0)
            {
                m_account = accounts[0];
                name = m_account.name;
            }
        }
        else
        {
            name = m_account.name;
        }

        return name;
    }

    /**
     * Put your activity into the manager.
     */
    public void setActivity(Activity activity, IAuthenticationCallback authenticationCallback, String actualUserId)
    {
        // Both must be set before the account check, because checkIfAccountExists reports through
        // the callback and the add-account and token flows need the activity to show UI.
        m_activity = activity;
        m_authenticationCallback = authenticationCallback;

        checkIfAccountExists(actualUserId);
    }

    public abstract void setAPIVersionCallback(IAPIVersionFailed apiVersionFailedCallback);

    /**
     * Re-reads the account list on every call instead of trusting the cache, so an account added
     * or removed elsewhere is picked up.
     */
    public void checkIfAccountExists(String actualUserId)
    {
        Account[] accounts = m_accountManager.getAccountsByType("com.renrivo.android.david");
        if(accounts.length > 0)
        {
            m_account = accounts[0];
            getAccountUserName();

            String USER_ID = m_accountManager.getUserData(m_account, "ARG_ACCOUNT_USER_ID");
            // A different stored user ID is reported as a removal, compared case-insensitively,
            // but the existing account is still used below; a null actualUserId skips this check,
            // as deleteAccount's callback does.
            if(actualUserId != null && !actualUserId.equalsIgnoreCase(USER_ID))
            {
                if(m_authenticationCallback != null)
                {
                    m_authenticationCallback.onAccountRemoved();
                }
            }

            String serverURL = getServerUrl(m_accountManager, m_account);

            String accountUntrustedCertificateString = m_accountManager.getUserData(m_account, "ARG_ACCOUNT_SERVER_UNTRUSTED_CERTIFICATE");
            boolean accountUntrustedCertificate = false;
            try
            {
                // Boolean.parseBoolean returns false for null or for any text other than "true"
                // ignoring case, so a missing flag counts as false.
                accountUntrustedCertificate = Boolean.parseBoolean(accountUntrustedCertificateString);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The hooks fire in this order so the subclass has its certificate policy, URL and
            // versions in place before the token arrives from the asynchronous fetch below.
            onCertificateUntrusted(accountUntrustedCertificate);
            onServerURL(serverURL);
            onAPIVersion(getServerAPIVersion());
            onVIntlern(getServerVIntern());
            getExistingAccountAuthToken(m_account, "Full access");
            m_isInitilized = true;
        }
        else
        {
            if(m_authenticationCallback != null)
            {
                m_authenticationCallback.onAccountRemoved();
            }

            // With no account, this starts the system add-account flow, which DavidAuthenticator
            // answers with an intent for its login activity.
            addNewAccount("com.renrivo.android.david", "Full access");
        }
    }

    public static String getServerUrl(AccountManager accountManager, Account account)
    {
        String splitArray[] = accountManager.getUserData(account, "ARG_ACCOUNT_SERVER").split(":");
        String serverUrl = splitArray[0] + ":" + splitArray[1];

        if(splitArray.length > 2)
        {
            serverUrl += ":" + splitArray[2];
        }
        return serverUrl;
    }

    /**
     * Unlike getServerAPIVersion, this runs hasAccount first, so it can fill the cache; it returns
     * null when there is no account or no stored server JSON.
     */
    public Server getAccountServer()
    {
        Server server = null;
        if(hasAccount())
        {
            String serverObject = m_accountManager.getUserData(m_account, "ARG_ACCOUNT_SERVER_OBJECT");
            if(!TextUtils.isEmpty(serverObject))
            {
                server = new Server(serverObject);
            }
        }

        return server;
    }

    /**
     * Maps the server's 1-based API version to the APIVersions constant at index version minus
     * one, and falls back to the first constant when there is no account or server data. For
     * example, with three constants, version 2 gives index 1 and version 5 gives the last
     * constant.
     */
    public APIVersions getServerAPIVersion()
    {
        APIVersions result = APIVersions.FIRST_RELEASE_MARCH_15;

        if(m_account != null)
        {
            final String SERVER_OBJECT = m_accountManager.getUserData(m_account, "ARG_ACCOUNT_SERVER_OBJECT");
            if(!TextUtils.isEmpty(SERVER_OBJECT))
            {
                Server server = new Server(SERVER_OBJECT);
                if(APIVersions.values().length >= server.getAPIVersion())
                {
                    result = APIVersions.values()[server.getAPIVersion() - 1];
                }
                else
                {
                    result = APIVersions.values()[APIVersions.values().length - 1];
                }
            }
        }

        return result;
    }

    /**
     * Returns the stored server's internal version, or 0 when no account is cached or no server
     * JSON is stored; it does not fill the cache.
     */
    public int getServerVIntern()
    {
        int result = 0;

        if(m_account != null)
        {
            final String SERVER_OBJECT = m_accountManager.getUserData(m_account, "ARG_ACCOUNT_SERVER_OBJECT");
            if(!TextUtils.isEmpty(SERVER_OBJECT))
            {
                Server server = new Server(SERVER_OBJECT);
                result = server.getVIntern();
            }
        }

        return result;
    }

    public String getAccountName()
    {
        return m_account != null ? m_account.name : null;
    }

    /**
     * Reads the "USER_PASS" user data entry rather than the AccountManager password.
     */
    public String getAccountPassword()
    {
        return m_account != null ? m_accountManager.getUserData(m_account, "USER_PASS") : null;
    }


    /**
     * Stores the flag as "true" or "false" text, which checkIfAccountExists and DavidAuthenticator
     * parse back, then notifies the subclass; it does nothing when no account is cached.
     */
    public void setCertificateUntrusted(boolean certificateUntrusted)
    {
        if(m_account != null)
        {
            m_accountManager.setUserData(m_account, "ARG_ACCOUNT_SERVER_UNTRUSTED_CERTIFICATE", certificateUntrusted + "");
            onCertificateUntrusted(certificateUntrusted);
        }
    }

    private void addNewAccount(String accountType, String authTokenType)
    {
        // No handler is passed, so AccountManager runs the callback on the main thread.
        m_accountManager.addAccount(accountType, authTokenType, null, null, m_activity, new AccountManagerCallback<Bundle>()
        {
            @Override
            public void run(AccountManagerFuture<Bundle> future)
            {
                Bundle bnd;
                try
                {
                    // Blocks until the add-account flow ends; a user cancelling surfaces as
                    // OperationCanceledException.
                    bnd = future.getResult();
                }

                catch(OperationCanceledException ex)
                {
                    if(m_authenticationCallback != null)
                    {
                        m_authenticationCallback.onAuthorizationCanceled();
                    }
                }

                catch(Exception e)
                {
                    e.printStackTrace();
                }
                future.cancel(true);
            }
        }, null);
    }

    /**
     * Requests the token on the calling thread, then waits for the result on a new thread so the
     * caller is not blocked; the authenticator's bundle decides between onAuthenticated and
     * onAccountRemoved.
     */
    private void getExistingAccountAuthToken(final Account account, String authTokenType)
    {
        AccountManagerFuture<Bundle> future;
        future = m_accountManager.getAuthToken(account, authTokenType, null, m_activity, null, null);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    semaphoreAccount.acquire();
                    while(true)
                    {
                        if(future.isDone())
                        {
                            break;
                        }
                    }
                    Bundle bnd = future.getResult();

                    String authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                    // Called before the removal check, so the subclass also receives the null
                    // token that DavidAuthenticator returns when it removes the account.
                    onAPITokenChange(authToken);

                    // DavidAuthenticator.getAuthToken sets this when the server rejects the stored
                    // credentials or remote access is deactivated.
                    boolean removeAccount = bnd.getBoolean("ARG_ACCOUNT_REMOVE_ACCOUNT", false);
                    // Without a callback neither branch runs, so a removal flag is not acted on
                    // here.
                    if(m_authenticationCallback != null)
                    {
                        if(removeAccount)
                        {
                            // deleteAccount removes the account and re-runs checkIfAccountExists
                            // once removal completes on the main thread, while this code itself
                            // runs on the background thread.
                            deleteAccount();
                            m_authenticationCallback.onAccountRemoved();
                        }
                        else
                        {
                            m_authenticationCallback.onAuthenticated();
                        }
                    }
                }
                catch(OperationCanceledException ex)
                {
                    Log.d(TAG, "Get token from AcountManager failed in getExistingAccountAuthToken: " + ex);
                    if(m_authenticationCallback != null)
                    {
                        m_authenticationCallback.onAuthorizationCanceled();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    semaphoreAccount.release();
                }
            }
        }).start();
    }

    /**
     * Fetches the current token and invalidates it in AccountManager from a background thread, so
     * the next peekAuthToken in DavidAuthenticator finds nothing and it logs in again with the
     * stored password.
     */
    protected void invalidateAuthToken(final Account account, String authTokenType)
    {
        AccountManagerFuture<Bundle> future;
        future = m_accountManager.getAuthToken(account, authTokenType, null, m_activity, null, null);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    semaphoreInvalidate.acquire();
                    while(true)
                    {
                        if(future.isDone())
                        {
                            break;
                        }
                    }
                    Bundle bnd = future.getResult();

                    String authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                    m_accountManager.invalidateAuthToken(account.type, authToken);
                }

                catch(Exception e)
                {
                    Log.d(TAG, "Get token from AcountManager failed in invalidateAuthToken: " + e);
                    e.printStackTrace();
                }
                finally
                {
                    semaphoreInvalidate.release();
                }
            }
        }).start();
    }

    /**
     * Removal is asynchronous; m_account stays set until the callback runs on the main looper.
     */
    protected void deleteAccount()
    {
        if(m_account != null)
        {
            m_accountManager.removeAccount(m_account, new AccountManagerCallback<Boolean>()
            {
                @Override
                public void run(AccountManagerFuture<Boolean> future)
                {
                    m_account = null;
                    // With the account gone, this reports onAccountRemoved and starts the
                    // add-account flow; passing null skips the user ID comparison.
                    checkIfAccountExists(null);
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    public boolean isInitilized()
    {
        return m_isInitilized;
    }

    /**
     * Subclass hooks called from checkIfAccountExists, setCertificateUntrusted and the token
     * thread; onAPITokenChange runs on a background thread.
     */
    protected abstract void onCertificateUntrusted(boolean certificateUntrusted);

    protected abstract void onAPIVersion(APIVersions apiContextVersion);

    protected abstract void onVIntlern(int vIntern);

    protected abstract void onServerURL(String url);

    protected abstract void onAPITokenChange(String APIToken);
}
