/*
 * Keeps received Push objects in app preferences as one JSON array, where each element is a
 * Gson-serialized Push string. Every method reads and parses the stored array again instead of
 * keeping a cached copy. Adding appends to the end, and reading returns the newest first. The
 * clear methods rewrite the stored array and then call FirebaseManager to cancel or refresh
 * notifications.
 */
package com.renrivo.android.chatapp.manager;

import com.google.gson.Gson;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.model.firebase.Push;
import com.renrivo.android.chatapp.util.Preferences;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class FCMMessageManager {
    /**
     * Preferences key for the stored array; a missing key reads as "[]", which parses to an empty
     * list.
     */
    private static final String PREFERENCES_NOTIFICATION_MESSAGES = "PREFERENCES_NOTIFICATION_MESSAGES";

    private static FCMMessageManager INSTANCE;

    public static FCMMessageManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new FCMMessageManager();
        }

        return INSTANCE;
    }
    
    private Gson m_gson;


    private FCMMessageManager(){
        m_gson = new Gson();
    }

    /**
     * If the stored string fails to parse, the stack trace is printed and an empty list is
     * returned; an element that fails to parse is skipped.
     */
    public ArrayList<Push> getAllPushs(){
        JSONArray items = null;
        ArrayList<Push> pushs = new ArrayList<>();

        try {
            String jsonString = Preferences.getPreference(ChatApp.getContext(), PREFERENCES_NOTIFICATION_MESSAGES, "[]");
            items = new JSONArray(jsonString);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(items != null){
            for(int i = 0; i < items.length(); i++){
                Push push = null;
                try {
                    push = m_gson.fromJson(items.getString(i), Push.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(push != null){
                    pushs.add(push);
                }
            }
        }

        // addPushMessage appends at the end, so reversing puts the newest first: stored [p1, p2,
        // p3] comes back as [p3, p2, p1].
        Collections.reverse(pushs);
        return  pushs;
    }

    public void addPushMessage(Push push){
        JSONArray  items = null;
        try {
            items = new JSONArray(Preferences.getPreference(ChatApp.getContext(), PREFERENCES_NOTIFICATION_MESSAGES, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(items != null) {
            // Each element is stored as a JSON string, not a nested object, which is why the
            // readers call items.getString(i) before handing it to Gson.
            items.put(m_gson.toJson(push));
            Preferences.setPreference(ChatApp.getContext(), PREFERENCES_NOTIFICATION_MESSAGES, items.toString());
        }
    }

    /**
     * The list is read before it is wiped, because the notification IDs to cancel come from the
     * conversation ID of each stored push.
     */
    public void clearAllPushMessages(){
        ArrayList<Push> items = getAllPushs();
        FirebaseManager.getINSTANCE().clearAllPushNotifications(ChatApp.getContext(), items);
        Preferences.setPreference(ChatApp.getContext(), PREFERENCES_NOTIFICATION_MESSAGES, "[]");
    }

    public void clearPushMessage(String pushID){
        JSONArray items = null;

        try {
            items = new JSONArray(Preferences.getPreference(ChatApp.getContext(), PREFERENCES_NOTIFICATION_MESSAGES, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(items != null){
            JSONArray itemsNew = new JSONArray();

            for(int i = 0; i < items.length(); i++ ){
                Push push = null;

                try {
                    push = m_gson.fromJson(items.getString(i), Push.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Keeps every push whose conversation ID differs from pushID, ignoring case;
                // elements that fail to parse are dropped from the rewritten array.
                if(push != null && !push.getD().equalsIgnoreCase(pushID)){
                    itemsNew.put(m_gson.toJson(push));
                }
            }

            // The filtered array is saved before FirebaseManager is called, so any later read sees
            // the list without the removed conversation.
            Preferences.setPreference(ChatApp.getContext(), PREFERENCES_NOTIFICATION_MESSAGES, itemsNew.toString());
            FirebaseManager.getINSTANCE().updatePushMessage(ChatApp.getContext());
        }
    }
}
