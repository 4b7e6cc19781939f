/*
 * Presents a login form for host, port, username and password, checks the server through
 * AuthManager, and on a successful login registers an Android account with its token and settings
 * before finishing. A click on the connect button validates the form, shows a progress dialog and,
 * 500 ms later, either asks AuthManager to verify the server or connects directly. AuthManager is
 * built with this activity as its callbacks, and the AuthCallbacks and IAPIVersionFailed methods
 * here react to its reports, most of them by posting UI work with runOnUiThread. Two shared flags
 * steer those reactions: m_autoConnect decides whether onServerAvailable logs in, and
 * repeatEntryFlag decides whether onServerNotReached changes the form. A successful login goes
 * through submit into finishLogin, which writes to AccountManager and returns the result bundle to
 * the authenticator caller.
 */
package com.renrivo.android.david.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renrivo.android.david.auth.data.AuthManager;
import com.renrivo.android.david.auth.data.interfaces.AuthCallbacks;
import com.renrivo.android.davidlibs.base.network.interfaces.IAPIVersionFailed;
import com.renrivo.android.davidlibs.base.network.models.response.BaseResponseCode;
import com.renrivo.utilities.logger.Log;

/**
 * Creates the Login UI
 * 
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity
	implements AuthCallbacks, IAPIVersionFailed
{

    /**
     * Keys shared by the launching intent, the result bundle built in submit and the per-account
     * user data written in finishLogin; changing a value changes the keys under which account
     * settings are stored.
     */
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String ARG_ACCOUNT_USER_ID = "ARG_ACCOUNT_USER_ID";
    public static final String PARAM_USER_PASS = "USER_PASS";
    public static final String KEY_ERROR_MESSAGE = "ERR_MSG";
    public static final String ARG_ACCOUNT_SERVER = "ARG_ACCOUNT_SERVER";
    public static final String ARG_ACCOUNT_SERVER_OBJECT = "ARG_ACCOUNT_SERVER_OBJECT";
    public static final String ARG_ACCOUNT_SERVER_UNTRUSTED_CERTIFICATE = "ARG_ACCOUNT_SERVER_UNTRUSTED_CERTIFICATE";
    public static final String ARG_ACCOUNT_REMOVE_ACCOUNT = "ARG_ACCOUNT_REMOVE_ACCOUNT";


    private EditText m_etRegisterUsername;
    private EditText m_etRegisterPassword;
    private EditText m_etRegisterPort;
    private EditText m_etRegisterDomain;
    /**
     * Container of the domain and port rows, revealed with expand when the server is unreachable
     * or an SSL port is found.
     */
    private View m_rlRegisterDomainPort;

    /**
     * Token type under which finishLogin stores the auth token, taken from the launching intent or
     * defaulted in onCreate.
     */
    private String m_authTokenType;

    /**
     * Matched in onActivityResult to recognise a successful sign-up result.
     */
    private static final int SIGNUP_REQUEST_CODE = 1;

    /**
     * Kept in a field so showWaitCursorDialog can skip a second dialog and hideWaitCursorDialog
     * can close the current one.
     */
    private ProgressDialog m_connectProgressDialog;
    private AlertDialog m_sslUntrustedDialog;

    private AccountManager m_accountManager;
    /**
     * Starts true; cleared when the user declines an untrusted certificate or confirms a
     * credentials error, and set back to true by onServerAvailable after it has been checked.
     */
    private boolean m_autoConnect = true;
    private boolean m_portModified;
    private AuthManager m_authManager;
    /**
     * Set to true before each verifyServer call and to false before repeatEntry, so
     * onServerNotReached ignores reports that arrive while it is false.
     */
    private boolean repeatEntryFlag = true;

    @Override
    protected void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);

        // contentview

        setContentView(R.layout.activity_authenticator);

        // check for already created account
        m_accountManager = AccountManager.get(getBaseContext());
        // Any existing account of this type ends the activity at once, so a second account of this
        // type is not added through this screen.
        Account[] _accountList = m_accountManager.getAccountsByType("com.renrivo.android.david");
        if (_accountList != null && _accountList.length > 0)
        {
            finish();
            return;
        }

        // Initialize UI / Listener

        m_authManager = new AuthManager(this, this, this);

        // get starting authtoken
        m_authTokenType = getIntent().getStringExtra(AuthenticatorActivity.ARG_AUTH_TYPE);
        // Without an ARG_AUTH_TYPE extra the token is stored under the default type "Full access".
        if (m_authTokenType == null)
        {
            m_authTokenType = "Full access";
        }

        m_etRegisterUsername = findViewById(R.id.etRegisterUserName);
        m_etRegisterPassword = findViewById(R.id.etRegisterPassword);

        m_rlRegisterDomainPort = findViewById(R.id.rlRegisterDomainPort);

        m_etRegisterDomain = findViewById(R.id.etRegisterDomain);
        m_etRegisterPort = findViewById(R.id.etRegisterPort);
        // Records that the port field has lost focus at least once.
        m_etRegisterPort.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    return;
                }

                m_portModified = true;
            }
        });

        Button btnConnect = findViewById(R.id.btnRegisterLogin);
        btnConnect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // validateForm has already marked each invalid field, so a failed check only stops
                // here.
                if (!validateForm())
                    return;

                // start wait cursor
                showWaitCursorDialog();

                // The Handler is created on the UI thread inside onClick, so the runnable also
                // runs there, 500 ms after the progress dialog appears.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Verifies the server first when AuthManager cannot connect yet or auto
                        // connect is off; otherwise logs in straight away with the typed
                        // credentials.
                        if (!m_authManager.canConnect() || !m_autoConnect)
                        {
                            // gather data
                            String _hostAddress = getHostName();
                            int _hostPort = getPort();

                            // verify server
                            repeatEntryFlag = true;
                            // The third argument is true only once the port field has been made
                            // visible, which onServerNotReached does.
                            m_authManager.verifyServer(_hostAddress, _hostPort, (m_etRegisterPort.getVisibility() == View.VISIBLE));
                        }
                        else
                        {
                            connect();
                        }
                    }
                }, 500);
            }
        });

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The result is OK while the activity is in the foreground and becomes cancelled in
        // onStop; finishLogin sets OK with its data right before finish().
        setResult(RESULT_OK);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        setResult(RESULT_CANCELED);
    }

    /**
     * Only a successful SIGNUP_REQUEST_CODE result reaches finishLogin, so that intent must carry
     * the extras finishLogin reads; every other result goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The sign up activity returned that the user has successfully created
        // an account
        if (requestCode == SIGNUP_REQUEST_CODE && resultCode == RESULT_OK)
            finishLogin(data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Reports cancellation to the caller before the activity closes.
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    /**
     * no internet available
     */
    @Override
    public void onNoInternetConnection()
    {
        // Only closes the progress dialog; no message is shown. onAuthenticationFailed also calls
        // this from the UI thread, which posts a second, harmless hide.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideWaitCursorDialog();
            }
        });
    }

    /**
     * server could not be reached
     */
    @Override
    public void onServerNotReached(String _serverUrl)
    {
        // While repeatEntryFlag is set, closes the progress dialog, reveals the domain and port
        // row, shows the port field and marks both fields invalid so the user can correct them and
        // press connect again.
        if (repeatEntryFlag)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    hideWaitCursorDialog();
                    if (m_rlRegisterDomainPort.getVisibility() == View.GONE)
                    {
                        expand(m_rlRegisterDomainPort);
                    }
                    m_etRegisterPort.setVisibility(View.VISIBLE);
                    setEditTextState(m_etRegisterDomain, false);
                    setEditTextState(m_etRegisterPort, false);
                }
            });
        }
    }

    /**
     * server is available, start login automatically
     */
    @Override
    public void onServerAvailable()
    {
        // Clears the invalid marks on domain and port, then logs in only if auto connect is on.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setEditTextState(m_etRegisterDomain, true);
                setEditTextState(m_etRegisterPort, true);
                if (m_autoConnect)
                {
                    connect();
                }
                // Re-arms auto connect, so a report after a declined certificate is skipped only
                // once.
                m_autoConnect = true;
            }
        });
    }

    /**
     * found working port for ssl
     */
    @Override
    public void onSSLAvailable(final int _port)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Puts the port AuthManager found into the field and reveals the row, so the next
                // verification uses it; the port field's own visibility is left unchanged.
                m_etRegisterPort.setText(String.valueOf(_port));
                if (m_rlRegisterDomainPort.getVisibility() == View.GONE)
                {
                    expand(m_rlRegisterDomainPort);
                }
            }
        });
    }

    /**
     * SSL certificate is untrusted, ask user
     */
    @Override
    public void onSSLUntrusted(final boolean _hasSSL)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideWaitCursorDialog();

                // A dialog that is already open is kept, so repeated reports do not stack dialogs.
                if (m_sslUntrustedDialog != null && m_sslUntrustedDialog.isShowing())
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(AuthenticatorActivity.this);
                builder.setMessage(
                        _hasSSL ? getString(R.string.david_auth_certificate_untrusted) : getString(R.string.david_auth_certificate_untrusted_no_ssl))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.david_auth_dialog_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Yes accepts the certificate: auto connect is on and
                        // checkSSLConnection(true, true) continues the check.
                        m_autoConnect = true;
                        m_authManager.checkSSLConnection(true, true);
                    }
                })
                .setNegativeButton(getString(R.string.david_auth_dialog_no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // No turns auto connect off and asks AuthManager to repeat the entry for
                        // the current host with repeatEntryFlag false, so the form is not expanded
                        // by a resulting not-reached report and the next availability report does
                        // not log in.
                        m_autoConnect = false;
                        m_authManager.checkSSLConnection(false, true);
                        repeatEntryFlag = false;
                        m_authManager.repeatEntry(getHostName());
                    }
                });
                m_sslUntrustedDialog = builder.create();
                m_sslUntrustedDialog.show();
            }
        });
    }

    /**
     * Login, authentication format wrong etc. cases
     */
    @Override
    public void onAuthenticationFailed(final BaseResponseCode _responseCode)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideWaitCursorDialog();

                // Every case has already closed the progress dialog; only the credential and
                // remote-access codes change the form or show a dialog.
                switch (_responseCode)
                {
                    case NO_INTERNET_AVAILABLE:
                        onNoInternetConnection();
                        break;
                    case WEBBOX_NOT_CONNECTED:
                        Log.d("ContentValues", "WEBBOX_NOT_CONNECTED");
                        break;
                    case SERVER_LOGIN_CREDENTIALS_INCORRECT:
                        // Marks username and password invalid; OK then runs the same path as
                        // declining an untrusted certificate, re-entering the host without logging
                        // in.
                        setEditTextState(m_etRegisterUsername, false);
                        setEditTextState(m_etRegisterPassword, false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(AuthenticatorActivity.this);
                        builder.setMessage(getString(R.string.david_auth_login_credentials_incorrect)).setCancelable(false)
                        .setPositiveButton(getString(R.string.david_auth_dialog_ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                m_autoConnect = false;
                                m_authManager.checkSSLConnection(false, true);
                                repeatEntryFlag = false;
                                m_authManager.repeatEntry(getHostName());
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        break;
                    case SERVER_LOGIN_REMOTE_ACCESS_DEACTIVATED:
                        // The credentials were accepted, so both fields are marked valid and the
                        // dialog only informs the user.
                        setEditTextState(m_etRegisterUsername, true);
                        setEditTextState(m_etRegisterPassword, true);
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(AuthenticatorActivity.this);
                        builder2.setMessage(getString(R.string.daivd_auth_login_remote_access_deaktiviert)).setCancelable(false)
                        .setPositiveButton(getString(R.string.david_auth_dialog_ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                            }
                        });
                        AlertDialog alertDialog2 = builder2.create();
                        alertDialog2.show();
                        break;
                    // Other response codes only close the progress dialog.
                    default:
                        break;
                }
            }

        });
    }

    /**
     * Login succeeded
     */
    @Override
    public void onAuthenticationSucceed(String _accountName, String _password, String _authToken, String _userId, String _serverObject)
    {
        // Not posted to the UI thread, so submit and finishLogin run on whatever thread
        // AuthManager calls from.
        submit(_accountName, _password, _authToken, _userId, _serverObject);
    }

    /**
     * On a touch down outside the focused edit field, clears that field's focus and hides the soft
     * keyboard; every path still passes the event to the superclass, so the touch itself is
     * handled normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent _event)
    {
        // only handle touch down events
        if (_event.getAction() != MotionEvent.ACTION_DOWN)
        {
            return super.dispatchTouchEvent(_event);
        }

        // test if one of the editviews were focused
        View _focused = null;
        if (m_etRegisterUsername.isFocused())
        {
            _focused = m_etRegisterUsername;
        }
        else if (m_etRegisterPort.isFocused())
        {
            _focused = m_etRegisterPort;
        }
        else if (m_etRegisterDomain.isFocused())
        {
            _focused = m_etRegisterDomain;
        }
        else if (m_etRegisterPassword.isFocused())
        {
            _focused = m_etRegisterPassword;
        }

        // nothing focused
        if (_focused == null)
        {
            return super.dispatchTouchEvent(_event);
        }

        // test if touch event target was not focused view
        Rect _outRect = new Rect();
        _focused.getGlobalVisibleRect(_outRect);
        // A touch inside the focused field keeps focus and the keyboard.
        if (_outRect.contains((int) _event.getRawX(), (int) _event.getRawY()))
        {
            return super.dispatchTouchEvent(_event);
        }

        // clear focus
        _focused.clearFocus();

        // retrieve inputmanager
        InputMethodManager _inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service the focus is still cleared but the keyboard is left as
        // is.
        if (_inputManager == null)
        {
            return super.dispatchTouchEvent(_event);
        }

        // hide keyboard input
        _inputManager.hideSoftInputFromWindow(_focused.getWindowToken(), 0);
        return super.dispatchTouchEvent(_event);
    }

    /**
     * expand view with animation
     * 
     * @param v
     *            view
     */
    public static void expand(final View v)
    {

        // Measures with the parent's exact width and unlimited height to obtain the view's natural
        // height before it is shown.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Height is set to 0 before the view becomes visible, so it starts collapsed and grows
        // from there.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // Height grows linearly with the animation time, e.g. a 200 px target is 100 px at
                // 0.5; at the end it switches to WRAP_CONTENT so later content changes can resize
                // the row.
                v.getLayoutParams().height = interpolatedTime == 1 ? RelativeLayout.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        // The duration in milliseconds equals the height in density-independent units, e.g. 300 px
        // at density 2 gives 150 ms.
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);

    }

    /**
     * server API version is not supported
     */
    @Override
    public void onApiVersionFailed()
    {
        // Closes the progress dialog, marks the domain invalid and shows an informational dialog
        // whose OK button does nothing else.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideWaitCursorDialog();

                setEditTextState(m_etRegisterDomain, false);

                AlertDialog.Builder builder = new AlertDialog.Builder(AuthenticatorActivity.this);
                builder.setMessage(getString(R.string.david_auth_api_version_failed)).setCancelable(false)
                .setPositiveButton(getString(R.string.david_auth_dialog_ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * called on successful login
     */
    private void submit(String _authAccount, String _authPassword, String _authToken, String _userId, String _serverObject)
    {
        // The account type comes from the launching intent and is null when that extra is missing.
        String accountType = getIntent().getStringExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE);

        final Bundle data = new Bundle();
        // If filling the bundle throws, its message is stored instead and submit shows it as a
        // toast rather than finishing.
        try
        {
            data.putString(AccountManager.KEY_ACCOUNT_NAME, _authAccount);
            data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            data.putString(AccountManager.KEY_AUTHTOKEN, _authToken);
            data.putString(PARAM_USER_PASS, _authPassword);
            // Makes finishLogin take the branch that creates the account.
            data.putBoolean(ARG_IS_ADDING_NEW_ACCOUNT, true);
            data.putString(ARG_ACCOUNT_USER_ID, _userId);
            data.putString(ARG_ACCOUNT_SERVER_OBJECT, _serverObject);
        }
        catch (Exception e)
        {
            data.putString(KEY_ERROR_MESSAGE, e.getMessage());
        }

        final Intent res = new Intent();
        res.putExtras(data);

        if (res.hasExtra(KEY_ERROR_MESSAGE))
        {
            Toast.makeText(getBaseContext(), res.getStringExtra(KEY_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
        }
        else
        {
            finishLogin(res);
        }
    }

    /**
     * finishes the activity and creates the AccountEntry
     * 
     * @param data
     *            Intent containing all the relevant data
     */
    private void finishLogin(Intent data)
    {
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String accountPassword = data.getStringExtra(PARAM_USER_PASS);
        String accountUserId = data.getStringExtra(ARG_ACCOUNT_USER_ID);
        String serverObject = data.getStringExtra(ARG_ACCOUNT_SERVER_OBJECT);

        final Account account = new Account(accountName, data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        // New accounts are created with the password and get the token under m_authTokenType;
        // otherwise only the password is updated. Both branches write the same four user-data
        // values.
        if (data.getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false))
        {
            String authtoken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            final String authtokenType = m_authTokenType;

            // create account
            m_accountManager.addAccountExplicitly(account, accountPassword, null);
            m_accountManager.setAuthToken(account, authtokenType, authtoken);

            // create settings
            m_accountManager.setUserData(account, ARG_ACCOUNT_SERVER, m_authManager.getServerURL());
            m_accountManager.setUserData(account, ARG_ACCOUNT_USER_ID, accountUserId);
            m_accountManager.setUserData(account, ARG_ACCOUNT_SERVER_OBJECT, serverObject);
            // The untrusted-certificate value is stored in its string form, since user data holds
            // only strings.
            m_accountManager.setUserData(account, ARG_ACCOUNT_SERVER_UNTRUSTED_CERTIFICATE, m_authManager.getIsUntrustedCertificate() + "");
        }
        else
        {
            m_accountManager.setPassword(account, accountPassword);
            // create settings
            m_accountManager.setUserData(account, ARG_ACCOUNT_SERVER, m_authManager.getServerURL());
            m_accountManager.setUserData(account, ARG_ACCOUNT_USER_ID, accountUserId);
            m_accountManager.setUserData(account, ARG_ACCOUNT_SERVER_OBJECT, serverObject);
            m_accountManager.setUserData(account, ARG_ACCOUNT_SERVER_UNTRUSTED_CERTIFICATE, m_authManager.getIsUntrustedCertificate() + "");
        }

        hideWaitCursorDialog();

        // Passes the extras to AccountManager as the authenticator result before the activity
        // finishes.
        setAccountAuthenticatorResult(data.getExtras());
        setResult(RESULT_OK, data);
        finish();
    }

    private void setEditTextState(EditText _editText, boolean _state)
    {
        // Switches the field background between the valid and invalid drawables; the text itself
        // is unchanged.
        _editText.setBackgroundResource(_state ? R.drawable.edittext_valid_value : R.drawable.edittext_invalid_value);
    }

    /**
     * Checks every field without stopping at the first failure so all invalid fields are marked,
     * e.g. host "ab" fails for being under 3 characters. Fields that pass are not reset to the
     * valid look, and the port must parse whether or not its field is visible.
     */
    private boolean validateForm()
    {
        String _host = getHostName();
        int _port = getPort();
        String _username = getUsername();
        String _password = getPassword();

        boolean valid = true;

        if (_host.length() < 3)
        {
            setEditTextState(m_etRegisterDomain, false);
            valid = false;
        }

        if (_username.length() < 1)
        {
            setEditTextState(m_etRegisterUsername, false);
            valid = false;
        }

        if (_password.length() < 1)
        {
            setEditTextState(m_etRegisterPassword, false);
            valid = false;
        }

        if (_port == -1)
        {
            setEditTextState(m_etRegisterPort, false);
            valid = false;
        }

        return valid;
    }

    private String getHostName()
    {
        return m_etRegisterDomain.getText().toString().trim();
    }

    private String getUsername()
    {
        return m_etRegisterUsername.getText().toString().trim();
    }

    private String getPassword()
    {
        return m_etRegisterPassword.getText().toString().trim();
    }

    private int getPort()
    {
        // Returns -1 for empty or non-numeric text, e.g. " 8080 " gives 8080 and "" gives -1; no
        // range check is made.
        String _port = m_etRegisterPort.getText().toString().trim();
        try
        {
            return Integer.parseInt(_port);
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    private void connect()
    {

        String username = m_etRegisterUsername.getText().toString().trim();
        // The password is passed as typed, without trimming, while validateForm checks the trimmed
        // value.
        String password = m_etRegisterPassword.getText().toString();

        m_authManager.connect(username, password);
    }

    private void showWaitCursorDialog()
    {
        // A dialog that is already showing is reused, so repeated clicks do not open another.
        if (m_connectProgressDialog != null && m_connectProgressDialog.isShowing())
            return;

        m_connectProgressDialog = new ProgressDialog(this);
        m_connectProgressDialog.setCancelable(false);
        m_connectProgressDialog.setProgress(0);
        m_connectProgressDialog.setMessage(getString(R.string.david_auth_login_progress_dialog));
        m_connectProgressDialog.show();
    }

    private void hideWaitCursorDialog()
    {
        // Cancels only a showing dialog, so it can be called from several callbacks in a row.
        if (m_connectProgressDialog != null && m_connectProgressDialog.isShowing())
        {
            m_connectProgressDialog.cancel();
        }
    }
}
