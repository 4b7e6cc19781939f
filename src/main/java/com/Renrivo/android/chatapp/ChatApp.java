/*
 * Application class that keeps connection settings and the open conversation in static fields and
 * tracks whether any activity is visible. The setters for server URL, API token, certificate flag
 * and API version each post OnConnectorSettingsChanged on the shared EventBus when the value
 * differs. Activity lifecycle callbacks, registered in onCreate, count started activities. They
 * post OnConversationCheckEvent when the app returns to the foreground.
 */
package com.renrivo.android.chatapp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renrivo.android.chat.shared.App;
import com.renrivo.android.chatapp.events.OnConnectorSettingsChanged;
import com.renrivo.android.chatapp.events.OnConversationCheckEvent;
import com.renrivo.android.davidlibs.base.network.APIVersions;
import com.renrivo.utilities.logger.Log;

public class ChatApp extends App implements Application.ActivityLifecycleCallbacks {

    public static final String HOCKEYAPP_ID = "YOUR_HOCKEYAPP_ID";

    private static final String TAG = "ChatApp";

    public static String m_serverURL;
    public static String m_apiToken;
    public static boolean m_certificateUntrusted;
    public static APIVersions m_apiVersion;
    public static String m_conversationID;
    public static boolean mAppCenterStarted = false;

    public static boolean m_appIsRunning;

    /**
     * Starts at -1 rather than 0 as a not-yet-started marker; onActivityStarted handles that first
     * call separately.
     */
    private static int activityReferences = -1;
    /**
     * Written on each stop and read on the next start, so the stop/start pair of a configuration
     * change such as a rotation is not treated as leaving and returning.
     */
    private static boolean isActivityChangingConfigurations;

    public static int m_vIntern;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering here routes every activity start and stop through the counter below.
        this.registerActivityLifecycleCallbacks(this);
    }

    public static void setAppIsRunning(boolean appIsRunning) {
        m_appIsRunning = appIsRunning;
    }

    public static boolean isAppRunning() {
        return m_appIsRunning;
    }

    public static void setServerURL(String serverURL) {
        // Case-insensitive compare: a URL differing only in letter case is still stored but posts
        // no event. A null old value always counts as a change.
        boolean changed = !(m_serverURL != null && m_serverURL.equalsIgnoreCase(serverURL));
        m_serverURL = serverURL;

        if (changed) {
            EventBus.getINSTANCE().post(new OnConnectorSettingsChanged());
        }
    }

    public static String getServerURL() {
        return m_serverURL;
    }

    public static void setAPIToken(String apiToken) {
        // Exact compare, unlike the server URL; a null old token always counts as a change, even
        // when the new token is also null.
        boolean changed = !(m_apiToken != null && m_apiToken.equals(apiToken));
        m_apiToken = apiToken;

        if (changed) {
            EventBus.getINSTANCE().post(new OnConnectorSettingsChanged());
        }
    }

    public static String getApiToken() {
        return m_apiToken;
    }

    public static void setCertificateUntrusted(boolean certificateUntrusted) {
        boolean changed = certificateUntrusted != m_certificateUntrusted;
        m_certificateUntrusted = certificateUntrusted;

        if (changed) {
            EventBus.getINSTANCE().post(new OnConnectorSettingsChanged());
        }
    }

    public static boolean getCertificateUntrusted() {
        return m_certificateUntrusted;
    }

    public static void setApiVersion(APIVersions version) {
        // Enum identity compare; as with the other setters, the first set from null always posts.
        boolean changed = !(m_apiVersion != null && m_apiVersion == version);
        m_apiVersion = version;

        if (changed) {
            EventBus.getINSTANCE().post(new OnConnectorSettingsChanged());
        }
    }

    public static APIVersions getApiVersion() {
        return m_apiVersion;
    }

    public static int getVIntern() {
        return m_vIntern;
    }

    public static void setVIntern(int vIntern) {
        m_vIntern = vIntern;
    }

    public static String getConversationID() {
        return m_conversationID;
    }

    public static void setConversationID(String conversationID) {
        m_conversationID = conversationID;
        Log.d(TAG, "ConversationID was set to: " + conversationID);
    }

    public boolean isAppInForeground() {
        // True while at least one activity is started, also while two overlap in a transition.
        return activityReferences > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // On the first start the counter goes from -1 to 0, so no event is posted, then the unset
        // step lifts it to 1. Later, a start that moves it from 0 to 1 posts the check event
        // unless the last stop was a configuration change.
        boolean unset = activityReferences == -1;

        activityReferences++;

        if (activityReferences == 1) {
            if (!isActivityChangingConfigurations) {
                android.util.Log.d("JL-Test", "Foreground");
                EventBus.getINSTANCE().post(new OnConversationCheckEvent());
            }
        }

        if (unset) {
            activityReferences++;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stored before the decrement so the next onActivityStarted can tell a recreation from a
        // real return to the app.
        isActivityChangingConfigurations = activity.isChangingConfigurations();

        activityReferences--;

        if (activityReferences == 0 && !isActivityChangingConfigurations) {
            android.util.Log.d("JL-Test", "Background");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
}
