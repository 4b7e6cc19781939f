/*
 * Shows the messages of one conversation in a list and lets the user write text, attach images,
 * photos or documents, and see when others are typing. The messages come through a shared
 * ConversationManager. onCreate sets it up with this fragment as its message, send and typing
 * callback. Its callbacks post their work to the main thread with runOnUiThread, where they
 * refresh the ChatMessagesAdapter cursor or the header row. The lifecycle drives the manager:
 * onActivityCreated runs the first sync, onResume and onStop start and stop the conversation ping,
 * and onDestroy clears the manager instance. An attachment goes out through a picker or camera
 * intent and comes back in onActivityResult. It is copied into a cache file and is sent only after
 * the user confirms in a dialog.
 */
package com.renrivo.android.chatapp.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.andexert.library.RippleView;
import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chat.db.manager.DBMessageManager;
import com.renrivo.android.chat.db.model.Attachment;
import com.renrivo.android.chat.shared.helper.StringHelper;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.adapter.ChatMessagesAdapter;
import com.renrivo.android.chatapp.data.AttachmentLoader;
import com.renrivo.android.chatapp.interfaces.IMessagesCallback;
import com.renrivo.android.chatapp.interfaces.ISendMessageCallback;
import com.renrivo.android.chatapp.interfaces.ITypingCallback;
import com.renrivo.android.chatapp.manager.ConversationManager;
import com.renrivo.android.chatapp.manager.FCMMessageManager;
import com.renrivo.android.chatapp.model.Conversation;
import com.renrivo.android.chatapp.util.SharingHelper;
import com.renrivo.android.davidlibs.chat.network.models.Typing;
import com.renrivo.utilities.logger.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host activity must implement OnSubTitleChanged, because onCreate casts getActivity() to it.
 * The conversation is read from the INTENT_EXTRA_CONVERSATION argument.
 */
public class ChatMessagesFragment extends ListFragment implements IMessagesCallback, ISendMessageCallback, ITypingCallback {

    /**
     * The tag used for logging.
     */
    private static final String TAG = "ChatMessageFragment";

    /**
     * The time to wait before the wait cursor on loading more will be disabled.
     */
    private static final int WAIT_CURSOR_TIME = 10 * 1000;


    /*****************/
    /**  ATTACHMENT **/
    /****************/

    /**
     * Constant for the attachment gallery intent.
     */
    private static final int INTENT_CODE_GALLERY = 1;
    /**
     * Constant for the attachment photo intent.
     */
    private static final int INTENT_CODE_PHOTO = 2;
    /**
     * Constant for the attachment document intent.
     */
    private static final int INTENT_CODE_DOCUMENT = 3;

    /***************/
    /** ATTRIBUTES */
    /*************/

    /**
     * The attached listeners of this fragments.
     */
    private OnSubTitleChanged m_subTitleChange;

    /**
     * The conversation to show its messages.
     */
    private Conversation m_conversation;

    /**
     * The textbox for the message composition.
     */
    private EditText m_etChatMessageInput;

    /**
     * This button is visible if you want to load more messages.
     */
    private View m_header;

    /**
     * The attachment menu panel. It starts INVISIBLE, and toggleAttachmentDialog switches it
     * between VISIBLE and INVISIBLE with a circular reveal, so its visibility marks whether the
     * menu is open.
     */
    public LinearLayout m_revealView;

    /**
     * A wait dialog for the message fetching.
     */
    private ProgressDialog m_waitCursor;

    /**
     * The adapter to bind the view holder with the messages.
     */
    private ChatMessagesAdapter m_adapter;

    /**
     * This variable is used to decide to send a typing intent to the server.
     */
    private boolean m_isTyping;
    /**
     * A timer for handling the typing event.
     */
    private Timer m_typingTimer;
    /**
     * The task which handles actions if a user stops typing.
     */
    private TimerTask m_typingTimerTask;
    /**
     * The countdown timer which prevents a typing user from flashinh mutliple times.
     */
    private HashMap<String, CountDownTimer> m_typingCountdownTimer;
    /**
     * The button which will be visible if you enter text.
     */
    private ImageView m_ivChatMessageSend;

    /**
     * The manager of all conversations.
     */
    private ConversationManager m_manager;

    /*****************/
    /** LIFE CYCLE  **/
    /*****************/

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle p_savedInstanceState) {
        super.onCreate(p_savedInstanceState);

        // Without arguments the conversation stays null. The later steps check for that and then
        // skip the viewed mark, the ping and the initial sync.
        if (getArguments() != null) {
            // get the conversation
            m_conversation = getArguments().getParcelable("INTENT_EXTRA_CONVERSATION");
            if (m_conversation != null) {
                // Records the open conversation in ChatApp. onDestroy resets it to null when the
                // fragment still holds a conversation.
                ChatApp.setConversationID(m_conversation.getId());
            }
        }

        m_manager = ConversationManager.getINSTANCE();
        // init receives a null id when there is no conversation. This fragment is passed for both
        // callback arguments.
        m_manager.init(m_conversation != null ? m_conversation.getId() : null, this, this);
        m_manager.setTypingCallback(this);
        // Throws ClassCastException if the host activity does not implement OnSubTitleChanged. The
        // typing countdown in onTyping writes the subtitle through this reference.
        m_subTitleChange = (OnSubTitleChanged) getActivity();
        // One Timer serves the fragment's whole life. It runs the task that ends each typing
        // window in handleTyping.
        m_typingTimer = new Timer();

        // mark the conversation as viewed
        if (m_conversation != null && m_conversation.getId() != null) {
            m_manager.markViewed(m_conversation.getId());
        } else {
            Log.e(TAG, "Missing conversationId");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState) {
        View contentView = p_inflater.inflate(R.layout.fragment_chatmessages, p_container, false);


        /*************************************/
        /**   INITIALIZE VIEWS AND VARIABLE **/
        /***********************************/

        m_revealView = contentView.findViewById(R.id.reveal_items);

        m_etChatMessageInput = contentView.findViewById(R.id.etChatMessageInput);
        m_ivChatMessageSend = contentView.findViewById(R.id.ivChatMessageSend);
        // The send button starts disabled. The text watcher below enables it once the input holds
        // a non-blank character.
        m_ivChatMessageSend.setEnabled(false);

        // Starting INVISIBLE matters: toggleAttachmentDialog checks for exactly INVISIBLE to
        // decide whether to open or close the panel.
        m_revealView.setVisibility(View.INVISIBLE);

        m_etChatMessageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence p_s, int p_start, int p_before, int p_count) {
                // enable the send button only for non-blank text
                m_ivChatMessageSend.setEnabled(false);
                // Trimming makes whitespace-only input count as empty. For example, "   " keeps
                // the button disabled, while " hi " enables it.
                if (p_s.toString().trim().length() > 0) {
                    m_ivChatMessageSend.setEnabled(true);
                }

                // send a typing
                handleTyping();
            }

            @Override
            public void beforeTextChanged(CharSequence p_s, int p_start, int p_count, int p_after) {

            }

            @Override
            public void afterTextChanged(Editable p_s) {

            }
        });

        // Sends the trimmed text with a null attachment to the conversation's participants. It
        // then clears the input, which disables the button again through the watcher and also
        // passes through handleTyping.
        m_ivChatMessageSend.setOnClickListener((View p_v) -> {
                    String text = m_etChatMessageInput.getText().toString().trim();
                    m_manager.sendMessage(m_conversation.getId(), text, m_conversation.getParticipants(), null);
                    m_etChatMessageInput.setText("");
                }
        );

        // onActivityCreated replaces this reference with the row of the header it adds to the
        // list. Clicks and visibility changes act on that later instance.
        m_header = p_inflater.inflate(R.layout.header_chatmessages, p_container, false);

        // check if message area should be blocked
        if (m_manager.getUser() == null || m_manager.getUser().isChatAllowed()) {
            // The footer is hidden when a user exists who is not allowed to chat, or when the
            // conversation has neither a name nor a multiple name. A null user counts as allowed,
            // and a null conversation keeps the footer.
            if (m_conversation != null && TextUtils.isEmpty(m_conversation.getName()) && TextUtils.isEmpty(m_conversation.getMultipleName())) {
                contentView.findViewById(R.id.rlChatMessagesFooter).setVisibility(View.GONE);
            }
        } else {
            contentView.findViewById(R.id.rlChatMessagesFooter).setVisibility(View.GONE);
        }

        //initalize the buttons for the popup menu
        RippleView attachGallaryButton = contentView.findViewById(R.id.button_attachment_gallery);
        // Each menu button first closes the reveal panel, then launches the matching picker or
        // camera intent.
        attachGallaryButton.setOnClickListener(v -> {
            toggleAttachmentDialog();
            onAttachmentSelectGallery();
        });
        RippleView attachPhotoButton = contentView.findViewById(R.id.button_attachment_photo);
        attachPhotoButton.setOnClickListener(v -> {
            toggleAttachmentDialog();
            onAttachmentSelectPhoto();
        });
        RippleView attachDocGallaryButton = contentView.findViewById(R.id.button_attachment_document);
        attachDocGallaryButton.setOnClickListener(v -> {
            toggleAttachmentDialog();
            onAttachmentSelectDocument();
        });
        return contentView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle p_savedInstanceState) {
        super.onActivityCreated(p_savedInstanceState);

        getListView().setDividerHeight(0);
        getListView().setBackgroundResource(R.color.chat_listview_background);

        // add a show more button with no OnClickListener
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.header_chatmessages, null, false);
        // m_header now points at the inner row of the list header. Hiding it affects only that
        // row; the header view stays attached to the list.
        m_header = header.findViewById(R.id.rlChatMessagesHeader);
        // The header is added before setListAdapter, so it appears as the list's first row.
        getListView().addHeaderView(header);

        m_adapter = new ChatMessagesAdapter(getActivity(), m_conversation, m_manager.getUser(), this);
        setListAdapter(m_adapter);

        DBMessageManager.getINSTANCE();
        // The stored timestamp is read before any sync runs. An empty value is one of the two
        // conditions for showing the wait cursor below.
        final String timeStamp = DBConversationManager.getINSTANCE().getTimeStamp(m_conversation != null ? m_conversation.getId() : null, true);

        // Without a conversation id no sync runs on start, and the header's click sync is the only
        // one set up here. The method returns before the header visibility, the push clearing and
        // the wait cursor.
        if (m_conversation == null || m_conversation.getId() == null){
            m_header.setOnClickListener(view -> {
                m_manager.chatSync(false, true, true, true);
            });
            return;
        }
        // chat sync on start
        m_manager.chatSync(true, false, true, true);

        // The initial visibility comes from the stored flag; onMoreAvailable changes it later.
        m_header.setVisibility(m_conversation.isMoreAvailable() ? View.VISIBLE : View.GONE);

        // clear the notifications
        new ClearPushMessagesTask().execute(m_conversation.getId());

        // set the onclick listener
        m_header.setOnClickListener(view -> m_manager.chatSync(false, true, true, true));

        // show a wait cursor until the fragment is updated
        if (TextUtils.isEmpty(timeStamp) && m_adapter.getCount() != 0) {
            // Shown only when the stored timestamp is empty and the adapter already has rows.
            // Either the first onUpdateMessage or the delayed hide below closes it.
            showWaitcursorDialog();
        }


        // waits a specific time and hide the wait cursor
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs WAIT_CURSOR_TIME (10 000 ms) after onActivityCreated whether or not the
                // dialog was shown. If nothing is showing, hiding does nothing.
                hideWaitcursorDialog();
            }
        }, WAIT_CURSOR_TIME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // the conversation ping only runs with a conversation id
        if (m_conversation == null || m_conversation.getId() == null){
            return;
        }

        // Paired with stopConversationPing in onStop, which runs without the id check.
        m_manager.startConversationPing();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();

        if (m_conversation != null && m_conversation.getId() != null) {
            // Marks the conversation viewed a second time, at the end of the visible period, in
            // addition to the mark in onCreate.
            m_manager.markViewed(m_conversation.getId());
        }

        m_manager.stopConversationPing();
    }

    /*****************/
    /**   SYNCHRO   **/
    /***************/

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMoreAvailable(final boolean p_moreavailable) {
        // A null activity means the fragment is detached and has no UI thread to post to, so the
        // update is dropped.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> m_header.setVisibility(p_moreavailable ? View.VISIBLE : View.GONE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessages(final int p_count) {
        if (getActivity() == null) {
            return;
        }

        // Refreshes the list by swapping the adapter's cursor on the UI thread.
        getActivity().runOnUiThread(() -> m_adapter.swapCursor());

    }

    /*****************/
    /** WAIT CURSOR **/
    /***************/

    /**
     * Shows the wait cursor dialog if it is not already showing.
     */
    private void showWaitcursorDialog() {
        // A new dialog is built whenever none is showing, so an earlier dismissed one is replaced,
        // not shown again. setCancelable(true) lets the user close it with back.
        if (m_waitCursor == null || !m_waitCursor.isShowing()) {
            m_waitCursor = new ProgressDialog(getActivity());
            m_waitCursor.setCancelable(true);
            m_waitCursor.setProgress(0);
            m_waitCursor.setMessage(getString(R.string.DIALOG_MESSAGE_WAIT_CURSOR));
            m_waitCursor.show();
        }
    }

    /**
     * Hides the wait cursor dialog if it is showing.
     */
    private void hideWaitcursorDialog() {
        // Safe to call repeatedly: it acts only on a dialog that is currently showing.
        if (m_waitCursor != null && m_waitCursor.isShowing()) {
            m_waitCursor.cancel();
        }
    }

	/*************************/
    /**   UPDATE MESSAGES   **/
	/***********************/

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpdateMessage() {
        // Needs both an activity and a conversation id. Otherwise neither the list refresh nor the
        // follow-up sync runs.
        if (getActivity() == null || m_conversation == null || m_conversation.getId() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> m_adapter.swapCursor());

        // The first update closes the wait cursor that onActivityCreated may have opened.
        hideWaitcursorDialog();

		/*
         * sync the corresponding conversation, if the active conversation id is
		 * set
		 */
        m_manager.chatSync(true, true, true, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConversationCreated(final com.renrivo.android.chat.db.model.Conversation p_conversation) {
        // save the conversation in the variable
        m_conversation = new Conversation(p_conversation);

        // The field is replaced before the activity check, so later sends and attachments use the
        // new conversation even when the adapter cannot be updated.
        if (getActivity() == null) {
            return;
        }

        // The adapter receives the database model directly, not the wrapped Conversation stored in
        // the field.
        getActivity().runOnUiThread(() -> m_adapter.setConversation(p_conversation));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessageSending() {
        if (getActivity() == null) {
            return;
        }

        // The start of a send refreshes the list from the cursor.
        getActivity().runOnUiThread(() -> m_adapter.swapCursor());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessageSended() {
        if (getActivity() == null) {
            return;
        }

        // The end of a send refreshes the list from the cursor again.
        getActivity().runOnUiThread(() -> m_adapter.swapCursor());
    }

    /**
     * Sends a typing and waits a specific time.
     */
    private void handleTyping() {
        // only send one event every 5 seconds
        if (m_isTyping) {
            // While m_isTyping is set, keystrokes send nothing. The flag stays set until the timer
            // task runs 5 s later. For example, keys at 0 s, 2 s and 6 s send events at 0 s and 6
            // s only.
            return;
        }

        m_isTyping = true;

        // The task is created only when none exists. On its first run it resets the flag, cancels
        // itself and clears the field, so the 5000 ms period never repeats and the next throttled
        // keystroke builds a fresh task.
        if (m_typingTimerTask == null) {
            m_typingTimerTask = new TimerTask() {
                @Override
                public void run() {
                    m_isTyping = false;
                    m_typingTimerTask.cancel();
                    m_typingTimerTask = null;
                }
            };
        }

        m_typingTimer.schedule(m_typingTimerTask, 5000, 5000);

        // The timer is armed even without a conversation, but the typing event goes out only when
        // one is set.
        if (m_conversation != null) {
            m_manager.typing(m_conversation.getId());
        }
    }

    /**
     * Adds a typing to the receiver if someone else starts typing.
     *
     * @param p_typing The typing object.
     */
    @Override
    public void onTyping(Typing p_typing) {
        // The map of countdowns, keyed by sender, is created on the first typing event.
        if (m_typingCountdownTimer == null) {
            m_typingCountdownTimer = new HashMap<>();
        }
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            // add a countdown timer
            CountDownTimer timer = m_typingCountdownTimer.get(p_typing.getSender());
            // A repeat event from the same sender cancels that sender's running countdown, so the
            // subtitle lasts from the newest event.
            if (timer != null) {
                timer.cancel();
            }
            // The hint is taken as seconds. A hint of 3 gives 3000 ms with a tick every 50 ms,
            // which is about 60 subtitle updates.
            timer = new CountDownTimer(p_typing.getHint() * 1000, 50) {

                @Override
                public void onTick(long p_millisUntilFinished) {
                    if (getActivity() == null) {
                        return;
                    }

                    // The subtitle is rebuilt on every tick. Group conversations format in the
                    // typist's name; other conversations use the plain typing text.
                    String subtitle = getString(R.string.IDS_CHAT_MESSAGE_TYPING);

                    if (m_conversation != null && m_conversation.isGroup()) {
                        subtitle = String.format(getString(R.string.IDS_CHAT_MESSAGE_TYPING_GROUP), p_typing.getName());
                    }

                    // set the subtitle to typing
                    m_subTitleChange.onSubtitleChanged(subtitle);
                    Log.d("Typing", p_typing.getSender());
                }

                @Override
                public void onFinish() {
                    if (getActivity() == null) {
                        return;
                    }

                    // set the subtitle to null
                    m_subTitleChange.onSubtitleChanged("");
                    // Removing the entry when a countdown finishes limits the map to senders still
                    // counting down. The subtitle is cleared even if another sender's countdown is
                    // still running.
                    m_typingCountdownTimer.remove(p_typing.getSender());
                }
            };
            timer.start();
            // Stores the new timer under the sender so that a later event from that sender can
            // cancel it.
            m_typingCountdownTimer.put(p_typing.getSender(), timer);
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_manager != null) {
            // Clears the shared manager instance that onCreate obtained, ending this fragment's
            // use of it.
            m_manager.clearINSTANCE();
        }

        if (m_conversation != null) {
            // Clears the conversation that onCreate recorded in ChatApp.
            ChatApp.setConversationID(null);
        }
    }

    /**
     * Caches the selected attachment and asks whether it should be sent to the conversation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks go straight to the superclass; data is read only after
        // RESULT_OK.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        final Activity activity = getActivity();
        // Without an activity there is no content resolver or dialog context, so the result is
        // handed on unprocessed.
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case INTENT_CODE_GALLERY: {
                Uri uri = data.getData();
                Cursor returnCursor =
                        activity.getContentResolver().query(uri, null, null, null, null);

                // If query returns null, nothing is cached and no dialog appears.
                if (returnCursor != null) {
                    try {
                        if (returnCursor.moveToFirst()) {
                            // The extension is what follows the display name's last dot:
                            // "IMG.final.png" yields "png", and a name with no dot leaves it null.
                            String fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            String extension = null;
                            if (fileName.lastIndexOf(".") != -1) {
                                extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                            }

                            // get the size of the document
                            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                            int size = 0;
                            // A null SIZE column leaves size at 0.
                            if (!returnCursor.isNull(sizeIndex)) {
                                size = returnCursor.getInt(sizeIndex);
                            }

                            // save it in the cache
                            InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                            // The stream is copied into a cache file whose base name drops every
                            // extension, so "IMG.final.png" becomes "IMG". The Object result is
                            // checked for File below.
                            Object result = AttachmentLoader.saveAttachmentInputStream(inputStream, extension, removeFileExtension(fileName, true));

                            // check whether the path was returned
                            if (!(result instanceof File)) {
                                // the path was not created
                                break;
                            }
                            // Reaching this line means the copy produced a File. A non-File result
                            // leaves the switch through break, the finally block still closes the
                            // cursor, and no dialog appears.
                            final File file = (File) result;

                            // The dialog names the conversation by its name, falling back to the
                            // multiple name when the name is empty.
                            String participantsString = TextUtils.isEmpty(m_conversation.getName()) ? m_conversation.getMultipleName() : m_conversation.getName();
                            String sendMessage = String.format(getString(R.string.DIALOG_ATTACHMENT_SEND), fileName, participantsString);
                            // send message to send the selected file
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            // Confirming builds the Attachment from the cached copy's path,
                            // modification time and length, and sends it with empty text. The
                            // cancel button deletes the cached copy.
                            builder.setMessage(sendMessage).setCancelable(true).setPositiveButton(getString(R.string.DIALOG_ATTACHMENT_SEND_CONFIRM), (dialog, id) -> {
                                        Attachment attachment = new Attachment();
                                        attachment.setLocalPath(file.getAbsolutePath());
                                        attachment.setName(fileName);
                                        attachment.setFileTime(StringHelper.getTimestampAsServerDate(file.lastModified()));
                                        attachment.setSize(file.length());
                                        m_manager.sendMessage(m_conversation.getId(), "", m_conversation.getParticipants(), attachment);
                                    }
                            ).setNegativeButton(getString(R.string.DIALOG_ATTACHMENT_SEND_CANCEL), (dialog, id) -> {
                                // User cancelled the dialog
                                file.delete();
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } catch (FileNotFoundException e) {
                        // A FileNotFoundException from openInputStream is printed, and the case
                        // ends without a dialog; the cursor is still closed.
                        e.printStackTrace();
                    } finally {
                        if (returnCursor != null) {
                            returnCursor.close();
                        }
                    }
                }
                break;

            }
            case INTENT_CODE_PHOTO: {
                try {
                    // Reads the fixed cachedPhoto.jpg that onAttachmentSelectPhoto asked the
                    // camera to write. An absent or empty file means no usable photo, and nothing
                    // happens.
                    File photo = new File(activity.getExternalCacheDir(), "cachedPhoto.jpg");
                    if (photo.exists() && photo.length() > 0) {
                        // save it in the cache
                        InputStream inputStream = activity.getContentResolver().openInputStream(Uri.fromFile(photo));
                        // The photo is copied with extension jpg and a null base name. The dialog
                        // and the Attachment then use the copy's own file name.
                        Object result = AttachmentLoader.saveAttachmentInputStream(inputStream, "jpg", null);

                        // check whether the path was returned
                        if (!(result instanceof File)) {
                            // the path was not created
                            break;
                        }
                        final File file = (File) result;

                        String participantsString = TextUtils.isEmpty(m_conversation.getName()) ? m_conversation.getMultipleName() : m_conversation.getName();
                        String sendMessage = String.format(getString(R.string.DIALOG_ATTACHMENT_SEND), file.getName(), participantsString);
                        // send message to send the selected file
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // Confirming sends the copy and keeps both files. The cancel button
                        // deletes both the cached copy and the camera's file.
                        builder.setMessage(sendMessage).setCancelable(true).setPositiveButton(getString(R.string.DIALOG_ATTACHMENT_SEND_CONFIRM), (dialog, id) -> {
                                    Attachment attachment = new Attachment();
                                    attachment.setLocalPath(file.getAbsolutePath());
                                    attachment.setName(file.getName());
                                    attachment.setFileTime(StringHelper.getTimestampAsServerDate(file.lastModified()));
                                    attachment.setSize(file.length());
                                    m_manager.sendMessage(m_conversation.getId(), "", m_conversation.getParticipants(), attachment);
                                }
                        ).setNegativeButton(getString(R.string.DIALOG_ATTACHMENT_SEND_CANCEL), (dialog, id) -> {
                            // User cancelled the dialog
                            file.delete();
                            photo.delete();
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } catch (Exception e) {
                    // Any exception is caught and printed here, not only FileNotFoundException.
                    e.printStackTrace();
                }
                break;
            }
            // Same flow as the gallery case, for a picker that accepts any MIME type.
            case INTENT_CODE_DOCUMENT: {
                Uri uri = data.getData();
                Cursor returnCursor =
                        activity.getContentResolver().query(uri, null, null, null, null);

                if (returnCursor != null) {
                    try {
                        if (returnCursor.moveToFirst()) {
                            // The name read here is shown in the dialog and becomes the
                            // attachment's name. The cached copy's name is used only for the local
                            // path.
                            String fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            String extension = null;
                            if (fileName.lastIndexOf(".") != -1) {
                                extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                            }
                            // get the size of the document
                            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                            int size = 0;
                            if (!returnCursor.isNull(sizeIndex)) {
                                size = returnCursor.getInt(sizeIndex);
                            }

                            // save it in the cache
                            InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                            Object result = AttachmentLoader.saveAttachmentInputStream(inputStream, extension, removeFileExtension(fileName, true));

                            // check whether the path was returned
                            if (!(result instanceof File)) {
                                // the path was not created
                                break;
                            }
                            final File file = (File) result;

                            String participantsString = TextUtils.isEmpty(m_conversation.getName()) ? m_conversation.getMultipleName() : m_conversation.getName();
                            String sendMessage = String.format(getString(R.string.DIALOG_ATTACHMENT_SEND), fileName, participantsString);
                            // send message to send the selected file
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(sendMessage).setCancelable(true).setPositiveButton(getString(R.string.DIALOG_ATTACHMENT_SEND_CONFIRM), (dialog, id) -> {
                                        Attachment attachment = new Attachment();
                                        attachment.setLocalPath(file.getAbsolutePath());
                                        attachment.setName(fileName);
                                        attachment.setFileTime(StringHelper.getTimestampAsServerDate(file.lastModified()));
                                        attachment.setSize(file.length());
                                        m_manager.sendMessage(m_conversation.getId(), "", m_conversation.getParticipants(), attachment);
                                    }
                            ).setNegativeButton(getString(R.string.DIALOG_ATTACHMENT_SEND_CANCEL), (dialog, id) -> {
                                // User cancelled the dialog
                                file.delete();
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (returnCursor != null) {
                            returnCursor.close();
                        }
                    }
                }
                break;
            }
        }
        // Reached after every OK result, including the break exits, so the superclass sees each
        // result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Listener for changes of the subtitle.
     */
    public interface OnSubTitleChanged {
        /**
         * Called with the typing text on each countdown tick, and with an empty string when the
         * countdown finishes.
         */
        void onSubtitleChanged(String message);
    }

    /**
     * Returns null or empty input unchanged; otherwise it removes either every extension or only
     * the last one.
     */
    public static String removeFileExtension(String filename, boolean removeAllExtensions) {

        if (filename == null || filename.isEmpty()) {
            return filename;
        }

        // The lookbehind (?<!^) stops a dot at index 0 from matching, so ".bashrc" stays whole.
        // With removeAllExtensions true, "a.tar.gz" becomes "a"; otherwise only the last part
        // goes, giving "a.tar".
        String extPattern = "(?<!^)[.]" + (removeAllExtensions ? ".*" : "[^.]*$");
        return filename.replaceAll(extPattern, "");
    }

    /**
     * Clears the stored push messages for each given conversation id on a background thread. Being
     * static, it holds no reference to the fragment.
     */
    private static class ClearPushMessagesTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            for (String conversationId : strings) {
                FCMMessageManager.getINSTANCE().clearPushMessage(conversationId);
            }
            return null;
        }
    }

    /************************************/
    /** ATTACHE METHODES SELECTIONMENU */
    /**********************************/

    /**
     * Lets the user pick an image to attach.
     */
    public void onAttachmentSelectGallery() {
        // invoke the image gallery using an implicit intent.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for items that can be opened as a stream,
        // which onActivityResult needs for openInputStream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The request code sends the result to the gallery case in onActivityResult.
        startActivityForResult(intent, INTENT_CODE_GALLERY);
    }


    /**
     * Starts the camera to take a photo to attach.
     */
    public void onAttachmentSelectPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        FragmentActivity activity = getActivity();
        // Without an activity there is no cache directory or file Uri to build, so no camera is
        // started.
        if (activity == null) {
            return;
        }

        // save the file in a private app folder
        File photo = null;
        try {
            // The camera writes into the external cache directory under a fixed name. Each new
            // photo overwrites the last, and onActivityResult knows where to find it.
            photo = new File(getActivity().getExternalCacheDir(), "cachedPhoto.jpg");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // photo stays null only if building the File threw, and then no camera is started.
        if (photo == null) {
            return;
        }

        // add the extra to save the file
        Bundle extra = new Bundle();
        // SharingHelper supplies the Uri the camera writes to, given the activity, the file and
        // the intent.
        extra.putParcelable(MediaStore.EXTRA_OUTPUT, SharingHelper.getShareableFileUri(activity, photo, intent));
        intent.putExtras(extra);
        // go to the photo app
        startActivityForResult(intent, INTENT_CODE_PHOTO);
    }


    /**
     * Lets the user pick any document to attach.
     */
    public void onAttachmentSelectDocument() {
        Intent intent = new Intent();
        // Any MIME type is accepted; the document case reads the name and extension from the
        // provider.
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, INTENT_CODE_DOCUMENT);
    }

    public void toggleAttachmentDialog() {
        // The centre's x is left plus right and its y is the top; the radius is the longer side.
        // For example, a 400 × 300 panel at left 0 gives cx 400 and radius 400.
        int cx = m_revealView.getLeft() + m_revealView.getRight();
        int cy = m_revealView.getTop();
        int radius = Math.max(m_revealView.getWidth(), m_revealView.getHeight());

        // When opening, the panel becomes visible before the 400 ms animation grows from 0 to the
        // radius.
        if (m_revealView.getVisibility() == View.INVISIBLE) {
            Animator animator = ViewAnimationUtils.createCircularReveal(m_revealView, cx, cy, 0, radius);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(400);
            m_revealView.setVisibility(View.VISIBLE);
            animator.start();

        } else {
            // When closing, the animation shrinks from the radius to 0, and the panel is set
            // INVISIBLE only when it ends, so it stays drawn while it shrinks.
            Animator animator = ViewAnimationUtils.createCircularReveal(m_revealView, cx, cy, radius, 0);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(400);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    m_revealView.setVisibility(View.INVISIBLE);
                }
            });
            animator.start();
        }

    }



}
