/*
 * Lists users from DBUserManager in a cursor adapter, with a coloured initial as a fallback
 * picture. The constructor registers the adapter as its own FilterQueryProvider, so a search text
 * reaches runQuery, which stores it in m_constraint and returns getDataCursor(). getDataCursor()
 * runs the filtered query when m_constraint is set and the full one otherwise, so later reloads
 * keep the last search. newView inflates a row once and caches its child views in a ViewHolder
 * kept in the view's tag. bindView reads that holder back and fills it from the row, converted to
 * a database User.
 */
package com.renrivo.android.chatapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrivo.android.chat.db.manager.DBUserManager;
import com.renrivo.android.chat.db.model.User;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.data.ImageLoader;
import com.renrivo.android.chatapp.manager.UserColorManager;

/**
 * Lists the other users sorted by name, each with picture or coloured initial, status and
 * location. A search text set through getFilter() stays active for later swapCursor() calls.
 */
public class UserOverviewAdapter extends ChatBaseCursorAdapter implements FilterQueryProvider {

    /**
     * Created once from the adapter's context and reused for every inflated row.
     */
    private LayoutInflater m_inflater;
    /**
     * Shared by runQuery and getDataCursor; runQuery stores an empty search as null, so an empty
     * search lists every user.
     */
    private CharSequence m_constraint; // search filter set from runQuery, null without one

    public UserOverviewAdapter(Context context) {
        super(context);
        // Lets the adapter's filter call runQuery with the search text.
        setFilterQueryProvider(this);
        m_inflater = LayoutInflater.from(getContext());
        // The stored users show at once; onUsersChanged reloads them after the server answered.
        swapCursor();
    }

    /**
     * Caches each row's child views so bindView does not call findViewById on every bind; it is
     * attached with setTag in newView.
     */
    private class ViewHolder {
        protected ImageView ivProfilePicture;
        protected View rlConversationProfilePicturePlaceholderContainer;
        protected View vProfilePlaceholder;
        protected TextView tvProfilePlaceHolderText;
        protected TextView tvUserName;
        protected TextView tvUserStatus;
        protected TextView tvUserLocation;
        // Own background per row, so tinting one row's circle leaves the others alone.
        protected GradientDrawable placeholderBackground;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        // attachToRoot is false: the parent supplies layout params, and the list attaches the row
        // itself.
        View view = m_inflater.inflate(R.layout.item_user, parent, false);
        viewHolder.ivProfilePicture = view.findViewById(R.id.ivProfilePicture);
        viewHolder.rlConversationProfilePicturePlaceholderContainer = view.findViewById(R.id.rlConversationProfilePicturePlaceholderContainer);
        viewHolder.vProfilePlaceholder = view.findViewById(R.id.vProfilePlaceholder);
        viewHolder.tvProfilePlaceHolderText = view.findViewById(R.id.tvProfilePlaceHolderText);
        viewHolder.tvUserName = view.findViewById(R.id.tvUserName);
        viewHolder.tvUserStatus = view.findViewById(R.id.tvUserStatus);
        viewHolder.tvUserLocation = view.findViewById(R.id.tvUserLocation);

        viewHolder.placeholderBackground = new GradientDrawable();
        viewHolder.placeholderBackground.setShape(GradientDrawable.OVAL);
        viewHolder.vProfilePlaceholder.setBackground(viewHolder.placeholderBackground);

        // bindView casts the tag back to ViewHolder, so it can only bind views created by newView.
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Reads the cursor's current row, which the adapter has already positioned, into a
        // database User.
        User user = DBUserManager.getINSTANCE().fillCursor(cursor);

        String name = user.getName();
        // An empty name is shown as the deleted-user text.
        if (TextUtils.isEmpty(name))
            name = context.getString(R.string.IDS_CHAT_USER_DELETED);
        viewHolder.tvUserName.setText(name);

        // Picture choice as on the own profile: the server image, else the contact image, else the
        // coloured initial.
        String userID = user.getId();
        // A user without an Image object is treated like one with an empty key and falls through
        // to the contact image.
        String imageKey = user.getImage() != null ? user.getImage().getKey() : null;
        if (!TextUtils.isEmpty(imageKey)) {
            viewHolder.rlConversationProfilePicturePlaceholderContainer.setVisibility(View.GONE);
            viewHolder.ivProfilePicture.setVisibility(View.VISIBLE);
            // The tag names the requested image before loading starts, for example "bob_k7" for
            // user "bob" with key "k7".
            viewHolder.ivProfilePicture.setTag(userID + "_" + imageKey);
            ImageLoader.getInstance().loadUserImage(userID, imageKey, viewHolder.ivProfilePicture);
        } else if (ImageLoader.getInstance().hasContactImage(userID)) {
            viewHolder.rlConversationProfilePicturePlaceholderContainer.setVisibility(View.GONE);
            viewHolder.ivProfilePicture.setVisibility(View.VISIBLE);
            viewHolder.ivProfilePicture.setTag(userID + "_contact");
            ImageLoader.getInstance().loadUserImage(userID, "contact", viewHolder.ivProfilePicture);
        } else {
            // Visibility and tag are reset in every branch because rows are recycled and may still
            // show a picture from an earlier user.
            viewHolder.ivProfilePicture.setVisibility(View.GONE);
            viewHolder.ivProfilePicture.setTag(null);
            // An empty name has already been replaced by the deleted-user text, so the initial is
            // taken from the shown name.
            viewHolder.rlConversationProfilePicturePlaceholderContainer.setVisibility(View.VISIBLE);
            // "anna" gives 'A'; the colour depends only on this character.
            char initial = name.toUpperCase().charAt(0);
            viewHolder.placeholderBackground.setColor(UserColorManager.getUserColor(context, initial));
            viewHolder.tvProfilePlaceHolderText.setText(initial + "");
        }

        // Both the status text and its colour come from the same chat state, through static
        // helpers of the app-model User (not the database User used above).
        viewHolder.tvUserStatus.setText(com.renrivo.android.chatapp.model.User.getStateString(context, user.getChatState()));
        viewHolder.tvUserStatus.setTextColor(com.renrivo.android.chatapp.model.User.getStateColor(context, user.getChatState()));

        // An empty location text hides the line; the else branch makes it visible again because a
        // recycled row may have it hidden.
        String location = com.renrivo.android.chatapp.model.User.getChatLocation(context, user.getChatLocation());
        if (TextUtils.isEmpty(location)) {
            viewHolder.tvUserLocation.setVisibility(View.GONE);
        } else {
            viewHolder.tvUserLocation.setVisibility(View.VISIBLE);
            viewHolder.tvUserLocation.setText(location);
        }
    }

    @Override
    protected Cursor getDataCursor() {
        // TextUtils.isEmpty also treats null as empty, so having no filter selects the unfiltered
        // query.
        if (!TextUtils.isEmpty(m_constraint))
            return DBUserManager.getINSTANCE().getCursor(m_constraint);
        return DBUserManager.getINSTANCE().getCursor();
    }

    /**
     * The row as a database user.
     */
    @Override
    public Object getItem(int position) {
        // CursorAdapter.getItem returns the cursor moved to this position, or null when the
        // adapter has no cursor.
        Cursor cursor = (Cursor) super.getItem(position);
        if (cursor == null)
            return null;
        // The caller gets a new database User built from the row, not the cursor itself.
        return DBUserManager.getINSTANCE().fillCursor(cursor);
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        // Both null and "" become null; for example, clearing the search field brings back the
        // full user list.
        m_constraint = (constraint != null && constraint.length() > 0) ? constraint : null;
        return getDataCursor();
    }
}
