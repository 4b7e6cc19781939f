/*
 * Each call builds a Result that the authenticator answers through its response interface. When
 * the authenticator returns an intent and an activity was given, Result starts that intent on the
 * caller's handler and leaves the future open. In every other case it completes the future and
 * posts the callback. getAuthToken answers from the token cache first; otherwise it calls the
 * authenticator on a new thread and stores any returned token before finishing.
 */
package com.renrivo.android.chatapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renrivo.android.david.auth.DavidAuthenticatorService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's account manager service: like Android's, it binds the app's authenticator service
 * and calls it for addAccount and getAuthToken, starts the intent it returns and caches the
 * tokens it hands out. Robolectric's own shadow keeps the accounts.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // addAccount calls the authenticator on the calling thread. Any exception becomes a
        // remote-exception error on the same Result, so the caller sees it through getResult or
        // the callback and not as a thrown exception.
        Result result = new Result(activity, callback, handler);
        try {
            authenticator().addAccount(result, accountType, authTokenType, requiredFeatures, addAccountOptions);
        } catch (Exception e) {
            result.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
        }
        return result;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Storing the token before handing the bundle on means the next getAuthToken for the same
        // account and type is answered by peekAuthToken, without the authenticator.
        Result result = new Result(activity, callback, handler) {
            @Override
            public void onResult(Bundle bundle) {
                String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                // A bundle without a token, such as one carrying only an intent, leaves the cache
                // unchanged.
                if (token != null) {
                    setAuthToken(account, authTokenType, token);
                }
                super.onResult(bundle);
            }
        };
        // A cached token completes the future at once, on the calling thread, while the callback
        // still runs later on the handler.
        String cached = peekAuthToken(account, authTokenType);
        if (cached != null) {
            Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, cached);
            result.onResult(bundle);
            return result;
        }
        IAccountAuthenticator authenticator = authenticator();
        // the authenticator runs on a binder thread of the app, not on its main thread
        new Thread(() -> {
            try {
                // An exception here is reported through onError, so getResult then throws
                // OperationCanceledException carrying its text.
                authenticator.getAuthToken(result, account, authTokenType, options);
            } catch (Exception e) {
                result.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
            }
        }).start();
        return result;
    }

    private static IAccountAuthenticator authenticator() {
        // setupService creates a new service instance on every call, so nothing the authenticator
        // keeps in fields carries from one call to the next.
        DavidAuthenticatorService service = Robolectric.setupService(DavidAuthenticatorService.class);
        return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    /** The authenticator's answer, handed on to the caller's future and callback. */
    private static class Result extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        /**
         * finish counts this down exactly once; await's happens-before ordering makes bundle and
         * error visible to the thread waiting in getResult.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private Bundle bundle;
        private String error;

        Result(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            this.activity = activity;
            this.callback = callback;
            // Without a handler, callbacks and activity starts go to the main looper.
            this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        @Override
        public void onResult(Bundle result) {
            Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
            // With no activity, an intent bundle goes to finish like any other, so the caller gets
            // it back under KEY_INTENT. With an activity, the future stays open until the
            // authenticator answers again.
            if (intent != null && activity != null) {
                // as Android does: the authenticator's screen opens, its answer comes later
                handler.post(() -> activity.startActivity(intent));
                return;
            }
            finish(result, null);
        }

        /**
         * Nothing to do here: the future stays open until onResult or onError arrives.
         */
        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            finish(null, message);
        }

        private void finish(Bundle result, String message) {
            bundle = result;
            error = message;
            done.countDown();
            // The callback receives this Result as its future and is posted after countDown, so
            // its getResult returns without waiting.
            if (callback != null) {
                handler.post(() -> callback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancel always reports false and leaves any wait in place.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException {
            // The untimed form waits at most 600 seconds.
            return getResult(600, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
            try {
                // A timeout and an onError both end here. After onError bundle is null, so the
                // exception carries the error text; after a plain timeout the error is still null.
                if (!done.await(timeout, unit) || bundle == null) {
                    throw new OperationCanceledException(error);
                }
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            return bundle;
        }
    }
}
