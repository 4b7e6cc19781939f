/*
 * Renders the messages of one conversation as list rows drawn from a database cursor. Each row is
 * classed as the user's own message, a partner's message or a system notice from its sender and
 * system message value. newView inflates the matching layout and keeps its views in a holder
 * stored as the view's tag, and bindView fills those views from the current cursor row. Attachment
 * lists inside a row use nested adapters cached per message, so recycled rows get the same adapter
 * back, and each such list is stretched to show all its items. A date header is shown above the
 * first row and above any row whose day differs from the row before it.
 */
package com.renrivo.android.chatapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivo.android.chat.db.manager.DBAttachmentManager;
import com.renrivo.android.chat.db.manager.DBMessageManager;
import com.renrivo.android.chat.db.manager.DBUserManager;
import com.renrivo.android.chat.db.model.Conversation;
import com.renrivo.android.chat.db.model.User;
import com.renrivo.android.chat.shared.helper.StringHelper;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.fragment.ChatMessagesFragment;
import com.renrivo.android.chatapp.manager.UserColorManager;
import com.renrivo.android.chatapp.model.enums.ChatMessageType;
import com.renrivo.android.chatapp.model.enums.SystemMessageType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ChatMessagesAdapter extends ChatBaseCursorAdapter {

    private static final String TAG = "com.renrivo.android.chatapp.adapter.ChatMessagesAdapter";

    /**
     * Conversation whose messages are listed; getDataCursor queries by its id and owner, and
     * bindView uses it for group checks, participant colours and the names in system notices.
     */
    private Conversation m_conversation;

    /**
     * Current user; a row counts as a partner's row only when this is set and the row's sender
     * differs from its id.
     */
    private User m_user;

    private LayoutInflater m_inflater;

    /**
     * Passed on to every nested attachment adapter created in bindView.
     */
    private ChatMessagesFragment m_fragment;

    private HashMap<String, View> m_attachmentViews;

    /**
     * Nested attachment adapters keyed by server message id, or by row id for own messages without
     * one, so that rebinding a recycled row reuses the adapter instead of building a new one.
     */
    private HashMap<String, ChatMessageAttachmentsAdapter> m_attachmentAdapter;

    /**
     * All fields are assigned before swapCursor, so a cursor requested through getDataCursor
     * already sees the conversation.
     */
    public ChatMessagesAdapter(Context context, Conversation conversation, User user, ChatMessagesFragment fragment) {
        super(context);
        m_inflater = LayoutInflater.from(getContext());
        m_conversation = conversation;
        m_user = user;
        m_fragment = fragment;
        m_attachmentViews = new HashMap<String, View>();
        m_attachmentAdapter = new HashMap<String, ChatMessageAttachmentsAdapter>();
        swapCursor();
    }

    /**
     * Replaces the conversation and reloads, so the list switches to the new conversation's
     * messages.
     */
    public void setConversation(Conversation conversation) {
        m_conversation = conversation;
        swapCursor();
    }

    @Override
    protected Cursor getDataCursor() {
        // Without a conversation there is nothing to query, and null is returned instead of a
        // cursor.
        if (m_conversation != null)
            return DBMessageManager.getINSTANCE().getCursor(m_conversation.getId(), m_conversation.getOwner());
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values 0, 1 and 2 that getItemViewType can return, because list
        // views require every view type to be below this count.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewType(cursor);
    }

    // Returns the ChatMessageType index of the message at the cursor position
    private int getItemViewType(Cursor cursor) {
        // Ordering of checks: a system message value of 1 is drawn as a chat bubble like an
        // ordinary message, any larger value becomes a system row (2), and 0 or less is an
        // ordinary message. The bubble side is 1 when a user is set and the sender is null or not
        // equal to the user's id ignoring case, else 0. Example: user "abc", sender "ABC", value 0
        // gives 0; value 5 gives 2 whatever the sender.
        String sender = cursor.getString(cursor.getColumnIndex("sender"));
        int systemMessageType = cursor.getInt(cursor.getColumnIndex("systemmessage"));

        if (systemMessageType == 1) {
            if (m_user != null && (sender == null || !sender.equalsIgnoreCase(m_user.getId())))
                return 1;
            return 0;
        } else if (systemMessageType > 0)
            return 2;
        else {
            if (m_user != null && (sender == null || !sender.equalsIgnoreCase(m_user.getId())))
                return 1;
            return 0;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        // The returned number is used as an ordinal into ChatMessageType.values(), so the order of
        // that enum must match the numbers produced by getItemViewType.
        ChatMessageType chatMessageType = ChatMessageType.values()[getItemViewType(cursor)];
        switch (chatMessageType) {
            case PARTNER:
                // Each view is looked up once here and kept in the holder, so bindView reads them
                // from the tag instead of searching the layout on every rebind.
                MessagePartnerViewHolder partnerViewHolder = new MessagePartnerViewHolder();
                view = m_inflater.inflate(R.layout.item_chatmessage_partner, parent, false);
                partnerViewHolder.layoutDate = view.findViewById(R.id.layoutDate);
                partnerViewHolder.tvChatDateHead = view.findViewById(R.id.tvChatDateHead);
                partnerViewHolder.tvChatDate = view.findViewById(R.id.tvChatDate);
                partnerViewHolder.tvChatUserName = view.findViewById(R.id.tvChatUserName);
                partnerViewHolder.tvChatMessage = view.findViewById(R.id.tvChatMessage);
                partnerViewHolder.rlChatMessageContainer = view.findViewById(R.id.rlChatMessageContainer);
                partnerViewHolder.lvAttachmentContainer = view.findViewById(R.id.lvAttachmentContainer);
                partnerViewHolder.rlAttachmentContainer = (RelativeLayout) view
                        .findViewById(R.id.rlAttachmentContainer);
                view.setTag(partnerViewHolder);
                break;
            case OWN:
                MessageOwnViewHolder ownViewHolder = new MessageOwnViewHolder();
                view = m_inflater.inflate(R.layout.item_chatmessage_own, parent, false);
                ownViewHolder.layoutDate = view.findViewById(R.id.layoutDate);
                ownViewHolder.tvChatDateHead = view.findViewById(R.id.tvChatDateHead);
                ownViewHolder.tvChatDate = view.findViewById(R.id.tvChatDate);
                ownViewHolder.tvChatMessage = view.findViewById(R.id.tvChatMessage);
                ownViewHolder.ivChatMessageStatus = view.findViewById(R.id.ivChatMessageStatus);
                ownViewHolder.lvAttachmentContainer = view.findViewById(R.id.lvAttachmentContainer);
                ownViewHolder.rlAttachmentContainer = view.findViewById(R.id.rlAttachmentContainer);
                view.setTag(ownViewHolder);
                break;
            case SYSTEM_MESSAGE:
                SystemMessageViewHolder systemMessageViewHolder = new SystemMessageViewHolder();
                view = m_inflater.inflate(R.layout.item_chatmessage_system, parent, false);
                systemMessageViewHolder.layoutDate = view.findViewById(R.id.layoutDate);
                systemMessageViewHolder.tvChatDateHead = view.findViewById(R.id.tvChatDateHead);
                systemMessageViewHolder.rlChatContent = view.findViewById(R.id.rlChatContent);
                systemMessageViewHolder.tvChatMessage = view.findViewById(R.id.tvChatMessage);
                view.setTag(systemMessageViewHolder);
                break;
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Default time zone of the device; both the message time and the date header are formatted
        // in it.
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        ChatMessageType chatMessageType = ChatMessageType.values()[getItemViewType(cursor)];
        switch (chatMessageType) {
            case PARTNER:
                int partnerAttachmentCount = cursor.getInt(cursor
                        .getColumnIndex("attachments"));
                String partnerMessageId = cursor.getString(cursor
                        .getColumnIndex("messageid"));
                String partnerMessageRowId = cursor.getString(cursor
                        .getColumnIndex("_id"));
                int partnerSystemMessageType = cursor.getInt(cursor
                        .getColumnIndex("systemmessage"));
                // Values outside the enum's range fall back to UNKNOWN instead of throwing on the
                // array index.
                SystemMessageType partnerType = SystemMessageType.UNKNOWN;
                if (partnerSystemMessageType < SystemMessageType.values().length)
                    partnerType = SystemMessageType.values()[partnerSystemMessageType];
                MessagePartnerViewHolder messagePartnerViewHolder = (MessagePartnerViewHolder) view.getTag();
                if (partnerAttachmentCount > 0) {
                    // This cursor is only used to check whether attachment rows exist and is
                    // closed at once; the nested adapter handles the attachment data itself.
                    Cursor attachmentCursor = DBAttachmentManager.getINSTANCE().getCursor(m_conversation.getId(),
                            partnerMessageId, partnerMessageRowId);
                    boolean hasPartnerAttachments = attachmentCursor != null && attachmentCursor.getCount() > 0;
                    if (attachmentCursor != null)
                        attachmentCursor.close();
                    if (hasPartnerAttachments) {
                        // A cached adapter is reattached to this row's list and refreshed with
                        // swapCursor; otherwise a new one is created and stored under the message
                        // id.
                        if (m_attachmentAdapter.containsKey(partnerMessageId)) {
                            ChatMessageAttachmentsAdapter adapter = m_attachmentAdapter.get(partnerMessageId);
                            messagePartnerViewHolder.lvAttachmentContainer.setAdapter(adapter);
                            messagePartnerViewHolder.lvAttachmentContainer.setOnItemClickListener(adapter);
                            adapter.swapCursor();
                        } else {
                            ChatMessageAttachmentsAdapter adapter = new ChatMessageAttachmentsAdapter(context,
                                    m_conversation, partnerMessageId, partnerMessageRowId, m_fragment);
                            messagePartnerViewHolder.lvAttachmentContainer.setAdapter(adapter);
                            messagePartnerViewHolder.lvAttachmentContainer.setOnItemClickListener(adapter);
                            m_attachmentAdapter.put(partnerMessageId, adapter);
                        }
                        // Must run after the adapter is attached, because the height is computed
                        // from the adapter's items.
                        setListViewHeightBasedOnChildren(messagePartnerViewHolder.lvAttachmentContainer);
                        messagePartnerViewHolder.rlAttachmentContainer.setVisibility(View.VISIBLE);
                    } else {
                        messagePartnerViewHolder.rlAttachmentContainer.setVisibility(View.GONE);
                    }
                } else {
                    messagePartnerViewHolder.rlAttachmentContainer.setVisibility(View.GONE);
                }
                // Sender names are shown only in group conversations. The colour index is the
                // sender's position in the participant list matched ignoring case, or 0 if absent.
                // Example: participants [a, b, c] and sender "B" give index 1.
                if (m_conversation.isGroup()) {
                    String sender = cursor.getString(cursor.getColumnIndex("sender"));
                    int number = 0;
                    if (m_conversation.getParticipants() != null && m_conversation.getParticipants().size() > 0) {
                        for (int i = 0; i < m_conversation.getParticipants().size(); i++) {
                            if (m_conversation.getParticipants().get(i).equalsIgnoreCase(sender)) {
                                number = i;
                                break;
                            }
                        }
                    }
                    messagePartnerViewHolder.tvChatUserName.setTextColor(UserColorManager.getNameColor(getContext(),
                            number));
                    messagePartnerViewHolder.tvChatUserName.setVisibility(View.VISIBLE);
                    // An empty name stands for a user no longer known, and the deleted-user text
                    // is shown.
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    if (TextUtils.isEmpty(name))
                        name = getContext().getString(R.string.IDS_CHAT_USER_DELETED);
                    messagePartnerViewHolder.tvChatUserName.setText(name);
                }
                // Send time is stored as milliseconds and shown as hour and minute, e.g. a time at
                // 14:05 local time shows "14:05".
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                sdf.setTimeZone(timeZone);
                messagePartnerViewHolder.tvChatDate.setText(sdf.format(cursor.getLong(cursor
                        .getColumnIndex("sendtime"))));
                // Links are found when the text is set, so the mask goes first; a recycled row gets
                // the layout's links back after an attachment message.
                messagePartnerViewHolder.tvChatMessage.setAutoLinkMask(partnerType.equals(SystemMessageType.ATTACHMENT_ADDED)
                        ? 0 : Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                messagePartnerViewHolder.tvChatMessage.setText(StringHelper.replaceEmojis(cursor.getString(cursor
                        .getColumnIndex("text"))));
                // Text that is empty after trimming, such as an attachment-only message, hides the
                // text view so no empty bubble appears.
                if (TextUtils.isEmpty(messagePartnerViewHolder.tvChatMessage.getText().toString().trim()))
                    messagePartnerViewHolder.tvChatMessage.setVisibility(View.GONE);
                else
                    messagePartnerViewHolder.tvChatMessage.setVisibility(View.VISIBLE);
                break;
            case OWN:
                int attachmentCount = cursor.getInt(cursor
                        .getColumnIndex("attachments"));
                int systemMessageType = cursor.getInt(cursor
                        .getColumnIndex("systemmessage"));
                String messageRowId = cursor.getString(cursor
                        .getColumnIndex("_id"));
                String messageId = cursor
                        .getString(cursor.getColumnIndex("messageid"));
                // Same range check as for partner rows: unknown values become UNKNOWN.
                SystemMessageType type = SystemMessageType.UNKNOWN;
                if (systemMessageType < SystemMessageType.values().length)
                    type = SystemMessageType.values()[systemMessageType];
                MessageOwnViewHolder messageOwnViewHolder = (MessageOwnViewHolder) view.getTag();
                if (attachmentCount > 0) {
                    // Same existence check as for partner rows; the cursor is closed before the
                    // adapter is chosen.
                    Cursor attachmentCursor = DBAttachmentManager.getINSTANCE().getCursor(m_conversation.getId(),
                            messageId, messageRowId);
                    boolean hasAttachments = attachmentCursor != null && attachmentCursor.getCount() > 0;
                    if (attachmentCursor != null)
                        attachmentCursor.close();
                    // A message not yet sent has no message id, so its adapter is cached under its
                    // row id instead.
                    String adapterKey = TextUtils.isEmpty(messageId) ? messageRowId : messageId;
                    if (hasAttachments) {
                        if (m_attachmentAdapter.containsKey(adapterKey)) {
                            ChatMessageAttachmentsAdapter adapter = m_attachmentAdapter.get(adapterKey);
                            messageOwnViewHolder.lvAttachmentContainer.setAdapter(adapter);
                            messageOwnViewHolder.lvAttachmentContainer.setOnItemClickListener(adapter);
                            adapter.swapCursor();
                        } else {
                            ChatMessageAttachmentsAdapter adapter = new ChatMessageAttachmentsAdapter(context,
                                    m_conversation, messageId, messageRowId, m_fragment);
                            messageOwnViewHolder.lvAttachmentContainer.setAdapter(adapter);
                            messageOwnViewHolder.lvAttachmentContainer.setOnItemClickListener(adapter);
                            m_attachmentAdapter.put(adapterKey, adapter);
                        }
                        // Stretches the attachment list so that all attachments show inside the
                        // row without scrolling.
                        setListViewHeightBasedOnChildren(messageOwnViewHolder.lvAttachmentContainer);
                        messageOwnViewHolder.rlAttachmentContainer.setVisibility(View.VISIBLE);
                    } else {
                        messageOwnViewHolder.rlAttachmentContainer.setVisibility(View.GONE);
                    }
                } else {
                    messageOwnViewHolder.rlAttachmentContainer.setVisibility(View.GONE);
                }
                // Reuses the formatter variable declared in the partner branch, since all switch
                // cases share one scope.
                sdf = new SimpleDateFormat("HH:mm");
                sdf.setTimeZone(timeZone);
                messageOwnViewHolder.tvChatDate.setText(sdf.format(cursor.getLong(cursor
                        .getColumnIndex("sendtime"))));
                // Attachment-added text gets no automatic links; any other text links web
                // addresses, email addresses and phone numbers. The mask is set before the text so
                // the links are found.
                messageOwnViewHolder.tvChatMessage.setAutoLinkMask(type.equals(SystemMessageType.ATTACHMENT_ADDED)
                        ? 0 : Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                messageOwnViewHolder.tvChatMessage.setText(StringHelper.replaceEmojis(cursor.getString(cursor
                        .getColumnIndex("text"))));
                String msgId = cursor.getString(cursor.getColumnIndex("messageid"));
                // Visibility is set each time, since the icon always shows on own rows, pending or
                // sent.
                messageOwnViewHolder.ivChatMessageStatus.setVisibility(View.VISIBLE);
                // a message without server id has not been sent yet
                if (TextUtils.isEmpty(msgId))
                    messageOwnViewHolder.ivChatMessageStatus.setImageResource(R.drawable.message_pending);
                else
                    messageOwnViewHolder.ivChatMessageStatus.setImageResource(R.drawable.message_sended);
                // Whitespace-only text hides the text view, as on partner rows.
                if (TextUtils.isEmpty(messageOwnViewHolder.tvChatMessage.getText().toString().trim()))
                    messageOwnViewHolder.tvChatMessage.setVisibility(View.GONE);
                else
                    messageOwnViewHolder.tvChatMessage.setVisibility(View.VISIBLE);
                break;
            case SYSTEM_MESSAGE:
                String message = null;
                SystemMessageViewHolder systemMessageViewHolder = (SystemMessageViewHolder) view.getTag();
                int msgType = cursor.getInt(cursor.getColumnIndex("systemmessage"));
                String _groupName = null;
                // Groups use their own name; other conversations use their multiple name. A null
                // conversation leaves the name null.
                if (m_conversation != null) {
                    if (m_conversation.isGroup())
                        _groupName = m_conversation.getName();
                    else
                        _groupName = m_conversation.getMultipleName();
                }
                // Every value inserted into the format strings is HTML-encoded, because the
                // finished text is parsed by Html.fromHtml; a name such as "<b>" is then shown
                // literally instead of being read as markup.
                if (_groupName != null)
                    _groupName = TextUtils.htmlEncode(_groupName);
                String _userId = null;
                if (m_user != null) {
                    _userId = m_user.getId();
                }
                // Owner name is used in the third-person texts, with the deleted-user text when
                // empty.
                String _ownerName = cursor.getString(cursor.getColumnIndex("ownername"));
                if (TextUtils.isEmpty(_ownerName))
                    _ownerName = getContext().getString(R.string.IDS_CHAT_USER_DELETED);
                _ownerName = TextUtils.htmlEncode(_ownerName);
                String _senderId = cursor.getString(cursor.getColumnIndex("sender"));
                // Name of the user the notice is about (added, left or removed), with the
                // deleted-user text when empty.
                String _name = cursor.getString(cursor
                        .getColumnIndex("systemmessageusername"));
                if (TextUtils.isEmpty(_name))
                    _name = getContext().getString(R.string.IDS_CHAT_USER_DELETED);
                _name = TextUtils.htmlEncode(_name);
                SystemMessageType t = SystemMessageType.UNKNOWN;
                // msgType is at least 2 here, because getItemViewType sends only values above 1 to
                // this branch; values past the enum's end become UNKNOWN.
                if (msgType < SystemMessageType.values().length)
                    t = SystemMessageType.values()[msgType];
                switch (t) {
                    case GROUP_CREATED:
                        // A null sender or user id never matches, so the third-person text with the
                        // owner's name is used.
                        if (_senderId != null && _senderId.equalsIgnoreCase(_userId)) {
                            message = String.format(getContext().getString(R.string.IDS_CHAT_GROUND_FOUND_SELF),
                                    _groupName);
                        } else
                            message = String.format(getContext().getString(R.string.IDS_CHAT_GROUND_FOUND), _ownerName,
                                    _groupName);
                        // append the names of all participants
                        if (m_conversation != null && m_conversation.getParticipants() != null
                                && m_conversation.getParticipants().size() > 0) {
                            for (int i = 0; i < m_conversation.getParticipants().size(); i++) {
                                // Each participant's name is looked up and appended in bold on its
                                // own line; participants with no stored name are skipped.
                                String userName = DBUserManager.getINSTANCE().getUserName(
                                        m_conversation.getParticipants().get(i));
                                if (userName != null)
                                    message += "<b>" + TextUtils.htmlEncode(userName) + "</b><br/>";
                            }
                        }
                        break;
                    case USER_ADDED:
                        // The first-person text is chosen when the current user sent the notice;
                        // otherwise the owner's name is used as the actor.
                        if (_senderId != null && _senderId.equalsIgnoreCase(_userId)) {
                            message = String.format(getContext().getString(R.string.IDS_CHAT_NEW_GROUP_MEMBER_SELF),
                                    _name);
                        } else
                            message = String.format(getContext().getString(R.string.IDS_CHAT_NEW_GROUP_MEMBER),
                                    _ownerName, _name);
                        break;
                    case USER_LEAVED:
                        message = String.format(getContext().getString(R.string.IDS_CHAT_GROUP_LEAVED), _name);
                        break;
                    case GROUP_USER_REMOVED:
                        message = String.format(getContext().getString(R.string.IDS_CHAT_USER_REMOVED), _name);
                        break;
                }

                // Types with no case above, UNKNOWN included, leave the message null, so the
                // content is hidden while the date header logic below still runs.
                if (message == null) {
                    systemMessageViewHolder.rlChatContent.setVisibility(View.GONE);
                } else {
                    systemMessageViewHolder.rlChatContent.setVisibility(View.VISIBLE);
                    systemMessageViewHolder.tvChatMessage.setText(Html.fromHtml(message));
                }
                break;
        }

        // show the date header only for the first message of a day
        BaseViewHolder viewHolder = (BaseViewHolder) view.getTag();
        // Whether the row is first is saved before the cursor moves, because moving to the
        // previous row changes what isFirst reports.
        boolean isFirst = cursor.isFirst();
        Calendar current = Calendar.getInstance();
        current.setTime(new Date(cursor.getLong(cursor.getColumnIndex("sendtime"))));
        // The cursor is stepped back one row to read the previous message's send time; on the
        // first row it stays put and the header is shown anyway.
        if (!cursor.isFirst())
            cursor.moveToPrevious();
        Calendar other = Calendar.getInstance();
        other.setTime(new Date(cursor.getLong(cursor.getColumnIndex("sendtime"))));
        // Days are compared by year and day of year. Example: 23:50 on one day and 00:10 on the
        // next differ in day of year, so the second row gets a header; two messages at 09:00 and
        // 18:00 on the same day do not.
        if (!isFirst && current.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && current.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)) {
            viewHolder.layoutDate.setVisibility(View.GONE);
        } else {
            viewHolder.layoutDate.setVisibility(View.VISIBLE);
            // Header shows the full date, such as day, month name and year, in the device time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd. MMMM yyyy");
            sdf.setTimeZone(timeZone);
            viewHolder.tvChatDateHead.setText(sdf.format(current.getTime()));
        }
    }

    /**
     * Measures each item with no height limit and adds the divider height between items. Example:
     * three items of 40 pixels with 2-pixel dividers give 120 + 2 × 2 = 124 pixels.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // resize the list view so that all items fit without scrolling
        ListAdapter adapter = listView.getAdapter();
        // A list with no adapter has no items to measure, so its size is left as it is.
        if (adapter == null)
            return;
        int totalHeight = 0;
        int adapterCount = adapter.getCount();
        for (int i = 0; i < adapterCount; i++) {
            // A new item view is built for each position with no view to recycle, so every item is
            // measured from scratch.
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight = totalHeight + listItem.getMeasuredHeight();
        }
        int actualHeight = listView.getMeasuredHeight();
        int totalHeightWithDivider = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
        // Layout parameters are changed only when the new height differs from the current measured
        // height, so no new layout pass is requested when nothing changes.
        if (totalHeightWithDivider != actualHeight) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeightWithDivider;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Date header views shared by every row type, read after the type-specific binding in
     * bindView.
     */
    private class BaseViewHolder {
        protected View layoutDate;
        protected TextView tvChatDateHead;
    }

    private class SystemMessageViewHolder extends BaseViewHolder {
        protected TextView tvChatMessage;
        protected View rlChatContent;
    }

    private class MessageOwnViewHolder extends BaseViewHolder {
        protected TextView tvChatDate;
        protected TextView tvChatMessage;
        protected ImageView ivChatMessageStatus;
        protected ListView lvAttachmentContainer;
        protected RelativeLayout rlAttachmentContainer;
    }

    /**
     * Extends the own-message holder, so partner rows share its date, text and attachment fields
     * and add the sender name and container.
     */
    private class MessagePartnerViewHolder extends MessageOwnViewHolder {
        protected View rlChatMessageContainer;
        protected TextView tvChatUserName;
    }
}
