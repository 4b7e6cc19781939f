/*
 * Implements the Android account authenticator for this account type. addAccount, and any token
 * request that ends without a token, return an intent for AuthenticatorActivity. getAuthToken
 * otherwise serves the cached token or logs in again with the stored password through AuthManager,
 * after reading the stored server JSON to set AuthManager's API version and internal version with
 * the same mapping as BaseManager. When the server rejects the credentials or remote access is
 * off, it removes the account and returns the ARG_ACCOUNT_REMOVE_ACCOUNT flag that BaseManager
 * acts on.
 */
package com.renrivo.android.david.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.renrivo.android.david.auth.data.AuthManager;
import com.renrivo.android.david.auth.data.interfaces.AuthCallbacks;
import com.renrivo.android.davidlibs.base.network.APIVersions;
import com.renrivo.android.davidlibs.base.network.models.Server;
import com.renrivo.android.davidlibs.base.network.models.response.BaseResponseCode;
import com.renrivo.android.davidlibs.base.network.models.response.ServerLoginResponse;
import com.renrivo.utilities.logger.LogData;

public class DavidAuthenticator extends AbstractAccountAuthenticator implements AuthCallbacks
{
    private static final String TAG = "DavidAuthenticator";
    private final Context m_context;

    private AuthManager m_authManager;


    public DavidAuthenticator(Context context)
    {
        super(context);

        m_context = context;

        // AuthManager gets this instance as its AuthCallbacks target, but those callbacks are
        // empty; getAuthToken reads the login outcome from renewToken's return value.
        m_authManager = new AuthManager(m_context, this, null);
    }

    /**
     * Does not create the account itself; it returns an intent so AccountManager launches
     * AuthenticatorActivity, which gets the response object to report back when login finishes.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException
    {
        final Intent intent = new Intent(m_context, AuthenticatorActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        // Marks a new account; the re-login intent from getAuthToken carries ACCOUNT_NAME instead
        // of this flag.
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException
    {
        // Only the two token types are served; any other type gets an error bundle, and no login
        // is attempted.
        if(!authTokenType.equals("Read only") && !authTokenType.equals("Full access"))
        {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        AccountManager accountManager = AccountManager.get(m_context);
        // Returns the token AccountManager has cached, which is empty after invalidateAuthToken
        // and so forces the re-login branch below.
        String AUTH_TOKEN = accountManager.peekAuthToken(account, authTokenType);

        String serverUrl = BaseManager.getServerUrl(accountManager, account);

        String accountUntrustedCertificateString = accountManager.getUserData(account, "ARG_ACCOUNT_SERVER_UNTRUSTED_CERTIFICATE");
        boolean accountUntrustedCertificate = false;
        try
        {
            accountUntrustedCertificate = Boolean.parseBoolean(accountUntrustedCertificateString);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        APIVersions apiVersion = APIVersions.FIRST_RELEASE_MARCH_15;
        Server server = null;
        if(account != null)
        {
            final String SERVER_OBJECT = accountManager.getUserData(account, "ARG_ACCOUNT_SERVER_OBJECT");
            if(!TextUtils.isEmpty(SERVER_OBJECT))
            {
                server = new Server(SERVER_OBJECT);
            }
        }

        int vIntern = 0;

        if(server != null)
        {
            // Same mapping as BaseManager.getServerAPIVersion: version n picks constant n-1, and a
            // version past the end of the list picks the last constant.
            if(APIVersions.values().length >= server.getAPIVersion())
            {
                apiVersion = APIVersions.values()[server.getAPIVersion() - 1];
            }
            else
            {
                apiVersion = APIVersions.values()[APIVersions.values().length - 1];
            }

            vIntern = server.getVIntern();
        }

        // Set before renewToken so the login request matches the server's API version.
        m_authManager.setAPIVersion(apiVersion);
        m_authManager.setVIntern(vIntern);

        if(TextUtils.isEmpty(AUTH_TOKEN))
        {
            final String PASSWORD = accountManager.getPassword(account);
            // Without a stored password no login is tried, and the flow falls through to the login
            // intent.
            if(PASSWORD != null && serverUrl != null)
            {
                String name = account.name;
                ServerLoginResponse serverLoginResponse = m_authManager.renewToken(serverUrl, accountUntrustedCertificate, name, PASSWORD);
                BaseResponseCode errorCode = null;
                if(serverLoginResponse != null)
                {
                    if(serverLoginResponse.getError() != null)
                    {
                        errorCode = serverLoginResponse.getError().getCode();
                    }
                    // These two codes end the account: it is removed, and the caller gets a null
                    // token plus the removal flag instead of a login screen.
                    if(errorCode == BaseResponseCode.SERVER_LOGIN_CREDENTIALS_INCORRECT || errorCode == BaseResponseCode.SERVER_LOGIN_REMOTE_ACCESS_DEACTIVATED)
                    {
                        //delete account
                        LogData logData = new LogData();
                        logData.add("accountName", account.name);
                        Log.i(TAG, "Remove Account" + logData);
                        // The removal result is not awaited; the callback is empty.
                        accountManager.removeAccount(account, new AccountManagerCallback<Boolean>()
                        {
                            @Override
                            public void run(AccountManagerFuture<Boolean> future)
                            {

                            }
                        }, null);

                        Bundle authTokenBundle = new Bundle();
                        authTokenBundle.putString(AccountManager.KEY_AUTHTOKEN, null);
                        authTokenBundle.putString("ARG_ACCOUNT_SERVER", serverUrl);
                        authTokenBundle.putBoolean("ARG_ACCOUNT_REMOVE_ACCOUNT", true);
                        return authTokenBundle;
                    }
                    // Other error codes get no separate handling; the response's access token is
                    // used as is, and a missing one leads to the login intent below.
                    AUTH_TOKEN = serverLoginResponse.getAccessToken();
                    com.renrivo.utilities.logger.Log.d(TAG, "Get new token: " + (AUTH_TOKEN != null));

                    if(serverLoginResponse.getServer() != null)
                    {
                        // Refreshes the stored server JSON so later version lookups see the
                        // server's current data.
                        accountManager.setUserData(account, "ARG_ACCOUNT_SERVER_OBJECT", serverLoginResponse.getServer().toJSON());
                    }
                }
                else
                {
                    AUTH_TOKEN = null;
                }
            }
        }

        // Success bundle; ARG_ACCOUNT_SERVER is an extra key alongside the standard name, type and
        // token keys.
        if(!TextUtils.isEmpty(AUTH_TOKEN))
        {
            final Bundle result = new Bundle();

            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, AUTH_TOKEN);
            result.putString("ARG_ACCOUNT_SERVER", serverUrl);
            return result;
        }

        // Reached with no usable token: returns an intent for AuthenticatorActivity carrying the
        // account name, so the user can sign in again.
        final Intent intent = new Intent(m_context, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_NAME", account.name);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType)
    {
        // Unknown types get their own name with " (Label)" appended.
        if("Full access".equals(authTokenType))
        {
            return "Full access to an david(r) account";
        }
        else if("Read only".equals(authTokenType))
        {
            return "Read only access to an david(r) account";
        }
        else
        {
            return authTokenType + " (Label)";
        }
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException
    {
        // Reports every requested feature set as unsupported.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
    {
        // Property editing here, like credential update and confirmation below, returns a null
        // bundle.
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException
    {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException
    {
        return null;
    }

    @Override
    public void onServerAvailable()
    {

    }

    @Override
    public void onAuthenticationFailed(BaseResponseCode responseCode)
    {

    }

    @Override
    public void onAuthenticationSucceed(String accountName, String password, String authToken, String userId, String serverObject)
    {

    }

    @Override
    public void onNoInternetConnection()
    {

    }

    @Override
    public void onServerNotReached(String serverURL)
    {

    }

    @Override
    public void onSSLAvailable(int port)
    {

    }

    @Override
    public void onSSLUntrusted(boolean isUntrusted)
    {

    }
}
