package com.renrivo.android.chatapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chat.db.model.User;
import com.renrivo.android.chat.shared.helper.StringHelper;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.data.ImageLoader;
import com.renrivo.android.chatapp.manager.ChatManager;
import com.renrivo.android.chatapp.manager.UserColorManager;
import com.renrivo.android.chatapp.model.Conversation;
import com.renrivo.android.chatapp.model.enums.SystemMessageType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversation list rows: title, avatar or coloured initial, last message, time and unread count.
 * The rows come newest first from DBConversationManager; a search text set through getFilter()
 * stays active for later swapCursor() calls.
 */
public class ConversationsAdapter extends ChatBaseCursorAdapter implements FilterQueryProvider {

    private LayoutInflater m_inflater;
    private String m_ownUserID;
    private CharSequence m_constraint; // search filter set from runQuery, null without one

    public ConversationsAdapter(Context context, String ownUserID) {
        super(context);
        // Lets the adapter's filter call runQuery with the search text.
        setFilterQueryProvider(this);
        m_inflater = LayoutInflater.from(getContext());
        m_ownUserID = ownUserID;
        swapCursor();
    }

    public String getOwnUserID() {
        return m_ownUserID;
    }

    /**
     * Only stores the id; the caller reloads the rows with swapCursor().
     */
    public void setOwnUserID(String ownUserID) {
        m_ownUserID = ownUserID;
    }

    private class ViewHolder {
        protected ImageView ivProfilePicture;
        protected View rlConversationProfilePicturePlaceholderContainer;
        protected View vProfilePlaceholder;
        protected TextView tvProfilePlaceHolderText;
        protected TextView tvConversationTitle;
        protected TextView tvConversationTime;
        protected TextView tvConversationLastMessage;
        protected TextView tvConversationUnread;
        // Own backgrounds per row, so tinting one row's circle leaves the others alone.
        protected GradientDrawable placeholderBackground;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        View view = m_inflater.inflate(R.layout.item_conversation, parent, false);
        viewHolder.ivProfilePicture = view.findViewById(R.id.ivProfilePicture);
        viewHolder.rlConversationProfilePicturePlaceholderContainer = view.findViewById(R.id.rlConversationProfilePicturePlaceholderContainer);
        viewHolder.vProfilePlaceholder = view.findViewById(R.id.vProfilePlaceholder);
        viewHolder.tvProfilePlaceHolderText = view.findViewById(R.id.tvProfilePlaceHolderText);
        viewHolder.tvConversationTitle = view.findViewById(R.id.tvConversationTitle);
        viewHolder.tvConversationTime = view.findViewById(R.id.tvConversationTime);
        viewHolder.tvConversationLastMessage = view.findViewById(R.id.tvConversationLastMessage);
        viewHolder.tvConversationUnread = view.findViewById(R.id.tvConversationUnread);

        viewHolder.placeholderBackground = new GradientDrawable();
        viewHolder.placeholderBackground.setShape(GradientDrawable.OVAL);
        viewHolder.vProfilePlaceholder.setBackground(viewHolder.placeholderBackground);

        // The unread badge is a rounded pill in the theme's accent colour.
        GradientDrawable unreadBackground = new GradientDrawable();
        unreadBackground.setCornerRadius(context.getResources().getDisplayMetrics().density * 12);
        unreadBackground.setColor(getAccentColor(context));
        viewHolder.tvConversationUnread.setBackground(unreadBackground);

        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        boolean isGroup = getInt(cursor, DBConversationManager.FIELD_GROUP) == 1;
        String title = getTitle(cursor, isGroup);
        viewHolder.tvConversationTitle.setText(title);

        bindAvatar(viewHolder, cursor, isGroup, title);

        // time of the last message: today only the time, older ones the date
        int sendTimeIndex = cursor.getColumnIndex("sendtime");
        if (sendTimeIndex != -1 && !cursor.isNull(sendTimeIndex)) {
            Calendar sendTime = Calendar.getInstance();
            sendTime.setTime(new Date(cursor.getLong(sendTimeIndex)));
            Calendar now = Calendar.getInstance();
            SimpleDateFormat format;
            if (sendTime.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && sendTime.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
                format = new SimpleDateFormat("HH:mm");
            else
                format = new SimpleDateFormat("dd.MM.yyyy");
            viewHolder.tvConversationTime.setText(format.format(sendTime.getTime()));
        } else {
            viewHolder.tvConversationTime.setText("");
        }

        viewHolder.tvConversationLastMessage.setText(getLastMessage(context, cursor, isGroup, title));

        // The unread count stays in the conversation row until the next server update, while
        // opening the chat marks its messages read at once. So a read last message hides the
        // badge early.
        int unread = getInt(cursor, DBConversationManager.FIELD_UNREAD);
        int readIndex = cursor.getColumnIndex("read");
        boolean lastMessageRead = readIndex != -1 && !cursor.isNull(readIndex) && cursor.getInt(readIndex) == 1;
        if (unread > 0 && !lastMessageRead) {
            viewHolder.tvConversationUnread.setVisibility(View.VISIBLE);
            viewHolder.tvConversationUnread.setText(String.valueOf(unread));
        } else {
            viewHolder.tvConversationUnread.setVisibility(View.GONE);
        }
    }

    /**
     * Group name, else the participants' names. Without any names the own user's name is shown,
     * the same fallback the search query matches against.
     */
    private String getTitle(Cursor cursor, boolean isGroup) {
        String groupName = getString(cursor, DBConversationManager.FIELD_GROUP_NAME);
        if (isGroup && !TextUtils.isEmpty(groupName))
            return groupName;

        String names = getString(cursor, DBConversationManager.FIELD_QUERY_NAMES);
        if (!TextUtils.isEmpty(names))
            return names;

        String ownUserName = getOwnUserName();
        return ownUserName != null ? ownUserName : "";
    }

    /**
     * Same order as the chat's action bar: group icon for groups; for one-to-one chats the server
     * image, else the contact image, else the coloured initial of the title.
     */
    private void bindAvatar(ViewHolder viewHolder, Cursor cursor, boolean isGroup, String title) {
        if (isGroup) {
            viewHolder.rlConversationProfilePicturePlaceholderContainer.setVisibility(View.GONE);
            viewHolder.ivProfilePicture.setVisibility(View.VISIBLE);
            viewHolder.ivProfilePicture.setTag("placeholder");
            ImageLoader.getInstance().loadImageResource(R.drawable.list_icon_group, viewHolder.ivProfilePicture);
            return;
        }

        String userID = getString(cursor, DBConversationManager.FIELD_QUERY_USER_ID);
        String imageKey = getString(cursor, "imagekey");

        if (!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(imageKey)) {
            viewHolder.rlConversationProfilePicturePlaceholderContainer.setVisibility(View.GONE);
            viewHolder.ivProfilePicture.setVisibility(View.VISIBLE);
            viewHolder.ivProfilePicture.setTag(userID + "_" + imageKey);
            ImageLoader.getInstance().loadUserImage(userID, imageKey, viewHolder.ivProfilePicture);
        } else if (!TextUtils.isEmpty(userID) && ImageLoader.getInstance().hasContactImage(userID)) {
            viewHolder.rlConversationProfilePicturePlaceholderContainer.setVisibility(View.GONE);
            viewHolder.ivProfilePicture.setVisibility(View.VISIBLE);
            viewHolder.ivProfilePicture.setTag(userID + "_contact");
            ImageLoader.getInstance().loadUserImage(userID, "contact", viewHolder.ivProfilePicture);
        } else {
            viewHolder.ivProfilePicture.setVisibility(View.GONE);
            viewHolder.ivProfilePicture.setTag(null);
            if (!TextUtils.isEmpty(title)) {
                viewHolder.rlConversationProfilePicturePlaceholderContainer.setVisibility(View.VISIBLE);
                // "anna" gives 'A'; the colour depends only on this character.
                char initial = title.toUpperCase().charAt(0);
                viewHolder.placeholderBackground.setColor(UserColorManager.getUserColor(getContext(), initial));
                viewHolder.tvProfilePlaceHolderText.setText(initial + "");
            } else {
                viewHolder.rlConversationProfilePicturePlaceholderContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Text of the last message. System rows get the same texts as in the chat, attachments without
     * text show their file names, and in groups other senders' names come first.
     */
    private CharSequence getLastMessage(Context context, Cursor cursor, boolean isGroup, String title) {
        int systemMessage = getInt(cursor, "systemmessage");
        String sender = getString(cursor, "sender");
        boolean ownMessage = sender != null && sender.equalsIgnoreCase(m_ownUserID);

        if (systemMessage > 1) {
            SystemMessageType type = SystemMessageType.UNKNOWN;
            if (systemMessage < SystemMessageType.values().length)
                type = SystemMessageType.values()[systemMessage];

            // Names are HTML-escaped because the text is parsed with Html.fromHtml.
            String groupName = TextUtils.htmlEncode(title);
            String ownerName = getNameOrDeleted(context, getString(cursor, "ownername"));
            String userName = getNameOrDeleted(context, getString(cursor, "systemmessageusername"));

            String message = null;
            switch (type) {
                case GROUP_CREATED:
                    if (ownMessage)
                        message = String.format(context.getString(R.string.IDS_CHAT_GROUND_FOUND_SELF), groupName);
                    else
                        message = String.format(context.getString(R.string.IDS_CHAT_GROUND_FOUND), ownerName, groupName);
                    break;
                case USER_ADDED:
                    if (ownMessage)
                        message = String.format(context.getString(R.string.IDS_CHAT_NEW_GROUP_MEMBER_SELF), userName);
                    else
                        message = String.format(context.getString(R.string.IDS_CHAT_NEW_GROUP_MEMBER), ownerName, userName);
                    break;
                case USER_LEAVED:
                    message = String.format(context.getString(R.string.IDS_CHAT_GROUP_LEAVED), userName);
                    break;
                case GROUP_USER_REMOVED:
                    message = String.format(context.getString(R.string.IDS_CHAT_USER_REMOVED), userName);
                    break;
            }

            if (message == null)
                return "";
            // The strings may end with a line break, which would take a second line in the row.
            return Html.fromHtml(message).toString().trim();
        }

        String text = StringHelper.replaceEmojis(getString(cursor, "text"));
        if (TextUtils.isEmpty(text) || text.trim().length() == 0)
            text = getString(cursor, DBConversationManager.FIELD_QUERY_ATTACHMENTS);
        if (TextUtils.isEmpty(text))
            return "";

        // one line in the list, so line breaks become spaces
        text = text.replace('\n', ' ').trim();

        String senderName = getString(cursor, DBConversationManager.FIELD_QUERY_SENDER_NAME);
        if (isGroup && !ownMessage && !TextUtils.isEmpty(senderName))
            text = senderName + ": " + text;

        return text;
    }

    private static String getNameOrDeleted(Context context, String name) {
        if (TextUtils.isEmpty(name))
            name = context.getString(R.string.IDS_CHAT_USER_DELETED);
        return TextUtils.htmlEncode(name);
    }

    /**
     * null when the column is missing or NULL.
     */
    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index == -1 || cursor.isNull(index))
            return null;
        return cursor.getString(index);
    }

    /**
     * 0 when the column is missing or NULL.
     */
    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index == -1 || cursor.isNull(index))
            return 0;
        return cursor.getInt(index);
    }

    private static int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true))
            return typedValue.data;
        return context.getResources().getColor(R.color.user_state_available);
    }

    private String getOwnUserName() {
        User ownUser = ChatManager.getINSTANCE().getOWNUser();
        return ownUser != null ? ownUser.getName() : null;
    }

    @Override
    protected Cursor getDataCursor() {
        if (!TextUtils.isEmpty(m_constraint))
            return DBConversationManager.getINSTANCE().getCursor(m_ownUserID, m_constraint, getOwnUserName());
        return DBConversationManager.getINSTANCE().getCursor(m_ownUserID);
    }

    /**
     * The row as a Parcelable conversation, ready to be passed to ChatMessagesActivity.
     */
    @Override
    public Object getItem(int position) {
        Cursor cursor = (Cursor) super.getItem(position);
        if (cursor == null)
            return null;
        return new Conversation(DBConversationManager.getINSTANCE().fillCursor(cursor));
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        m_constraint = (constraint != null && constraint.length() > 0) ? constraint : null;
        return getDataCursor();
    }
}
