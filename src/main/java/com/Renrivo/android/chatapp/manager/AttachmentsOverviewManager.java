/*
 * Singleton that loads one conversation's attachments from the server into the local attachment
 * database and notifies a callback afterwards. init stores the callback and conversation ID,
 * subscribes to the event bus and tries a first fetch. Later fetches come from
 * OnUpdateMessageEvent and, through BaseChatManager, from OnAuthenticatedEvent. Every fetch needs
 * both an API token and a conversation ID. getAttachment downloads a single attachment on the
 * caller's thread, and clearINSTANCE detaches the manager so that the next getINSTANCE builds a
 * fresh one.
 */
package com.renrivo.android.chatapp.manager;

import android.os.AsyncTask;

import com.squareup.otto.Subscribe;
import com.renrivo.android.chat.db.manager.DBAttachmentManager;
import com.renrivo.android.chat.db.model.Attachment;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.EventBus;
import com.renrivo.android.chatapp.events.IAttachmentsCallback;
import com.renrivo.android.chatapp.events.OnUpdateMessageEvent;
import com.renrivo.android.davidlibs.chat.network.ConversationConnector;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatConversationAttachmentsResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class AttachmentsOverviewManager extends BaseChatManager<ConversationConnector> {

    private static AttachmentsOverviewManager INSTANCE;

    private IAttachmentsCallback m_attachmentsCallback;

    private String m_conversationID;

    /**
     * Must run before any fetch can happen, because m_conversationID stays null until then and
     * readyForConnection returns early.
     */
    public void init(IAttachmentsCallback attachmentsCallback, String conversationID) {

        m_attachmentsCallback = attachmentsCallback;
        m_conversationID = conversationID;
        EventBus.getINSTANCE().register(this);

        readyForConnection();
    }

    public static AttachmentsOverviewManager getINSTANCE() {

        if (INSTANCE == null) {
            INSTANCE = new AttachmentsOverviewManager();
        }

        return INSTANCE;
    }

    private void getAttachments(final String _conversationID, final boolean _includeThumbnails) {

        if (ChatApp.getApiToken() == null) return;

        // The connector call and the database write run on an AsyncTask background thread, so the
        // callback is also invoked off the UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                ChatConversationAttachmentsResponse response = getConnector().getAttachments(ChatApp.getApiToken(), _conversationID, _includeThumbnails);
                if (checkResponse(response)) {
                    // A missing or empty list writes nothing to the database but still triggers
                    // the callback below.
                    if (response.getAttachments() != null && response.getAttachments().size() > 0) {

                        ArrayList<Attachment> attachments = new ArrayList<>();

                        for (int i = 0; i < response.getAttachments().size(); i++) {
                            attachments.add(new Attachment(response.getAttachments().get(i)));
                        }

                        DBAttachmentManager.getINSTANCE().addAll(attachments);

                    }

                    // Fires after any response that passes checkResponse. Null or error responses
                    // end here without notifying the callback.
                    if (m_attachmentsCallback != null) {
                        m_attachmentsCallback.onAttachmentsChanged();
                    }
                }

                return null;
            }
        }.execute();

    }

    /**
     * Runs on the caller's thread. Returns the still-open response only for HTTP 200, and the
     * caller must then close it; any other status is closed here and the method returns null.
     */
    public Response getAttachment(String attachmentID) {

        Response response = getConnector().getAttachment(ChatApp.getApiToken(), attachmentID);
        if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
            return response;
        }
        if (response != null) {
            response.close();
        }

        return null;
    }

    @Override
    protected ConversationConnector getConnectorInstance() {
        return new ConversationConnector(ChatApp.getContext(), this);
    }

    @Override
    protected void readyForConnection() {
        if (ChatApp.getApiToken() == null) return;
        if (m_conversationID == null) return;

        getAttachments(m_conversationID, true);

    }

    @Subscribe
    public void onUpdateMessageEvent(OnUpdateMessageEvent updateMessageEvent) {
        if (ChatApp.getApiToken() == null) return;
        if (m_conversationID == null) return;

        getAttachments(m_conversationID, true);
    }

    @Override
    public void clearINSTANCE() {
        try {
            // Otto throws when the object was never registered, for example if init was never
            // called, so the failure is only logged.
            EventBus.getINSTANCE().unregister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        unregisterListener();
        // Dropping the reference makes the next getINSTANCE create a new manager, which also gets
        // a new connector.
        INSTANCE = null;
    }
}
