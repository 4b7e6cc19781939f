/*
 * Singleton account manager for the chat app, built on BaseManager. It copies the server settings
 * and API token that BaseManager reports into ChatApp, where the chat managers read them for their
 * connectors and requests. It listens on the event bus for server errors posted by
 * BaseChatManager.checkResponse and for API version failures. In response it deletes the account,
 * invalidates the token or calls the registered callbacks. It also answers whether the server is
 * new enough and whether a push notification should be shown.
 */
package com.renrivo.android.chatapp.manager;

import androidx.annotation.Nullable;

import com.squareup.otto.Subscribe;
import com.renrivo.android.chat.db.manager.DBUserManager;
import com.renrivo.android.chat.db.model.User;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.EventBus;
import com.renrivo.android.chatapp.events.OnApiVersionFailedEvent;
import com.renrivo.android.chatapp.events.OnServerResponseErrorEvent;
import com.renrivo.android.david.auth.BaseManager;
import com.renrivo.android.davidlibs.base.network.APIVersions;
import com.renrivo.android.davidlibs.base.network.WebboxVersions;
import com.renrivo.android.davidlibs.base.network.interfaces.IAPIVersionFailed;
import com.renrivo.utilities.logger.Log;

public class ChatManager extends BaseManager {

    private static ChatManager INSTANCE;

    private final String TAG = ChatManager.class.getName();
    private IAPIVersionFailed m_apiVersionFailedCallback;

    protected ChatManager() {
        super(ChatApp.getContext());

        EventBus.getINSTANCE().register(this);
    }

    public static ChatManager getINSTANCE() {

        if (INSTANCE == null) {
            INSTANCE = new ChatManager();
        }

        return INSTANCE;
    }

    /**
     * Also unregisters from the bus, so a dropped instance stops reacting to error events. The
     * next getINSTANCE builds and registers a new instance.
     */
    public void clearInstance() {
        INSTANCE = null;
        EventBus.getINSTANCE().unregister(this);
    }

    public User getOWNUser() {
        return DBUserManager.getINSTANCE().getOwnUser();
    }

    /**
     * Returns the own user's ID, or null when no own user is stored.
     */
    @Nullable public String getOWNAccountName() {
        User ownUser = getOWNUser();
        return ownUser != null ? ownUser.getId() : null;
    }

    public void stopServices() {
        ChatApp.setAppIsRunning(false);
    }

    /**
     * True requires an account plus any one of these: isInitilized() is true, no conversation is
     * open, or the open conversation ID differs ignoring case. With "abc" open, a push for "ABC"
     * is shown only if isInitilized() is true.
     */
    public boolean showPush(String conversationID) {

        return (hasAccount() &&
                (isInitilized() ||
                        ChatApp.getConversationID() == null ||
                        !ChatApp.getConversationID().equalsIgnoreCase(conversationID)));
    }

    public boolean checkAPIVersion(APIVersions apiVersions) {
        APIVersions currentAPIVersion = getServerAPIVersion();

        // Compares enum ordinals, so a server version declared at or after the required constant
        // passes. A null on either side fails.
        boolean result = currentAPIVersion != null && apiVersions != null && currentAPIVersion.ordinal() >= apiVersions.ordinal();

        // Calls the handler directly rather than posting on the bus, so the callback runs on the
        // current thread.
        if (!result)
            onApiVersionFailedEvent(new OnApiVersionFailedEvent());

        return result;
    }

    public boolean checkVIntern(WebboxVersions.VersionNames versionNames) {
        // Maps the version name's ordinal to a minimum internal version number, then compares that
        // with the server's number.
        int version = WebboxVersions.VersionMap.get(versionNames.ordinal());

        boolean result = getServerVIntern() >= version;

        if (!result)
            onApiVersionFailedEvent(new OnApiVersionFailedEvent());

        return result;
    }

    @Override
    @Nullable public String getAccountUserName() {
        return super.getAccountUserName();
    }

    @Override
    protected void onServerURL(String serverURL) {
        ChatApp.setServerURL(serverURL);
    }

    @Override
    protected void onCertificateUntrusted(boolean certificateUntrusted) {
        ChatApp.setCertificateUntrusted(certificateUntrusted);
    }

    @Override
    protected void onAPIVersion(APIVersions apiVersion) {
        ChatApp.setApiVersion(apiVersion);
    }

    @Override
    protected void onVIntlern(int VINTERN) {
        ChatApp.setVIntern(VINTERN);
    }

    @Override
    protected void onAPITokenChange(String accessToken) {

        // A null token is ignored, so the previously stored token stays in ChatApp.
        if (accessToken != null)
            ChatApp.setAPIToken(accessToken);
    }

    @Override
    public void setAPIVersionCallback(IAPIVersionFailed callback) {
        m_apiVersionFailedCallback = callback;
    }

    @Subscribe
    public void onApiVersionFailedEvent(OnApiVersionFailedEvent onApiVersionFailedEvent) {

        // Does nothing when no callback has been set through setAPIVersionCallback.
        if (m_apiVersionFailedCallback == null)
            return;

        m_apiVersionFailedCallback.onApiVersionFailed();

    }

    @Subscribe
    public void onServerResponseErrorEvent(OnServerResponseErrorEvent onServerResponseErrorEvent) {
        if (onServerResponseErrorEvent == null) return;
        if (onServerResponseErrorEvent.getCode() == null) return;

        switch (onServerResponseErrorEvent.getCode()) {
            case SERVER_LOGIN_CREDENTIALS_INCORRECT:
                deleteAccount();
                break;

            case ACCESSTOKEN_INVALID:
                Log.d(TAG, "Access Token is invalid");
                // Only the current account's token of type "Full access" is invalidated; the
                // account itself is kept, unlike the two login errors.
                invalidateAuthToken(m_account, "Full access");
                break;

            case SERVER_LOGIN_REMOTE_ACCESS_DEACTIVATED:
                deleteAccount();
                break;

            case CERTIFICATE_UNTRUSTED:
                // The authentication callback comes from BaseManager and may be unset, in which
                // case the untrusted certificate is ignored here.
                if (m_authenticationCallback != null) {
                    m_authenticationCallback.onCertificateUntrusted();
                }
                break;

            default:
                break;
        }
    }

    public void deleteCurrentAccount() {
        deleteAccount();
    }
}
