/*
 * Chat screen for one conversation. The conversation comes in as an intent extra. It builds a
 * custom action bar showing the title and either a picture or an initial placeholder. It also
 * binds ConversationManager to the conversation id and hosts a ChatMessagesFragment in the shared
 * container. The fragment's attachment reveal view is steered from here: touches outside it, the
 * back key and the attach menu item all toggle it. The fragment reports subtitle changes back
 * through OnSubTitleChanged, which writes into the action bar view reached through the view's tag.
 */
package com.renrivo.android.chatapp.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.data.ImageLoader;
import com.renrivo.android.chatapp.fragment.ChatMessagesFragment;
import com.renrivo.android.chatapp.manager.ChatManager;
import com.renrivo.android.chatapp.manager.ConversationManager;
import com.renrivo.android.chatapp.manager.UserColorManager;
import com.renrivo.android.chatapp.model.Conversation;
import com.renrivo.android.davidlibs.base.network.APIVersions;
import com.renrivo.android.davidlibs.base.network.WebboxVersions;

public class ChatMessagesActivity extends BaseFragmentActivity implements ChatMessagesFragment.OnSubTitleChanged
{

    public static final String INTENT_EXTRA_CONVERSATION = "INTENT_EXTRA_CONVERSATION";

    private Conversation m_conversation;

    /**
     * Only set when a conversation was passed; onPrepareOptionsMenu guards against null.
     */
    private ConversationManager m_manager;

    /**
     * Either the fragment created on first launch or, after recreation, the one the fragment
     * manager restored.
     */
    private ChatMessagesFragment m_fragment;

    /**
     * Stored as the tag of the action bar custom view, so onSubtitleChanged can reach the subtitle
     * text later.
     */
    private class ViewHolder
    {
        protected ImageView ivProfilePicture;

        protected View vProfilePlaceholder;

        protected View rlConversationProfilePicturePlaceholderContainer;

        protected TextView tvProfilePlaceHolderText;

        protected TextView tvChatActionBarTitle;

        protected TextView tvChatActionBarSubtitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        m_conversation = null;

        if (getIntent() != null && getIntent().hasExtra(INTENT_EXTRA_CONVERSATION))
        {
            m_conversation = getIntent().getParcelableExtra(INTENT_EXTRA_CONVERSATION);
        }

        if (m_conversation != null)
        {
            createActionBarCustomView(m_conversation);

            m_manager = ConversationManager.getINSTANCE();
            // A restored fragment has already bound the manager to itself.
            if (savedInstanceState == null)
            {
                // Done only on a fresh start; the manager starts without the other two values,
                // which are passed as null.
                m_manager.init(m_conversation != null ? m_conversation.getId() : null, null, null);
            }

        }

        // The fragment is added even without a conversation. Its argument is then null. A
        // recreated screen keeps the fragment it restored.
        if (savedInstanceState == null)
        {
            m_fragment = new ChatMessagesFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable(INTENT_EXTRA_CONVERSATION, m_conversation);
            m_fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().add(R.id.llFragmentContainer, m_fragment).commit();
        }
        else
        {
            // Looked up by container id so that touch, back and menu handling reach the restored
            // instance.
            m_fragment = (ChatMessagesFragment) getSupportFragmentManager().findFragmentById(R.id.llFragmentContainer);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.action_attach);

        // The attach item is hidden and disabled when the loaded user may not chat. It is also
        // hidden for a conversation with neither a name nor a multiple name.
        if (m_manager != null && m_manager.getUser() != null && !m_manager.getUser().isChatAllowed())
        {
            item.setVisible(false);
            item.setEnabled(false);
        }
        else if (m_conversation != null && TextUtils.isEmpty(m_conversation.getName())
                && TextUtils.isEmpty(m_conversation.getMultipleName()))
        {
            item.setVisible(false);
            item.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_chatmessages, menu);
        return true;
    }

    /**
     *
     * Methode um die Custom View der Actionbar zu setzen.
     *
     * @param conv
     * das ausgewählte Chat Objekt
     */
    private void createActionBarCustomView(Conversation conv)
    {
        // The home icon gets a 10 pixel left padding when such a view exists in this layout.
        View homeIcon = findViewById(R.id.homeAsUp);
        if (homeIcon != null)
        {
            homeIcon.setPadding(10, 0, 0, 0);
        }
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        getSupportActionBar().setCustomView(R.layout.layout_action_bar_chatmessages);

        View customView = getSupportActionBar().getCustomView();

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.ivProfilePicture = customView.findViewById(R.id.ivProfilePicture);
        viewHolder.rlConversationProfilePicturePlaceholderContainer = customView
                .findViewById(R.id.rlConversationProfilePicturePlaceholderContainer);
        viewHolder.vProfilePlaceholder = customView.findViewById(R.id.vProfilePlaceholder);
        viewHolder.tvProfilePlaceHolderText = customView.findViewById(R.id.tvProfilePlaceHolderText);
        viewHolder.tvChatActionBarTitle = customView.findViewById(R.id.tvChatActionBarTitel);
        viewHolder.tvChatActionBarSubtitle = customView.findViewById(R.id.tvChatActionBarSubtitle);

        // Without this tag onSubtitleChanged has no holder and leaves the subtitle untouched.
        customView.setTag(viewHolder);

        // The name wins over the multiple name; when both are empty the title text is left as the
        // layout sets it.
        if (!TextUtils.isEmpty(conv.getName()))
        {
            viewHolder.tvChatActionBarTitle.setText(conv.getName());
        }
        else if (!TextUtils.isEmpty(conv.getMultipleName()))
        {
            viewHolder.tvChatActionBarTitle.setText(conv.getMultipleName());
        }

        // Groups always show the fixed group icon; the tag "placeholder" marks the image view as
        // holding no user picture.
        if (conv.isGroup())
        {
            viewHolder.ivProfilePicture.setVisibility(View.VISIBLE);
            viewHolder.rlConversationProfilePicturePlaceholderContainer.setVisibility(View.GONE);

            viewHolder.ivProfilePicture.setTag("placeholder");

            ImageLoader.getInstance().loadImageResource(R.drawable.list_icon_group, viewHolder.ivProfilePicture);
        }
        else
        {

            String imageKey = conv.getImageKey();
            String queryUserID = conv.getQueryUserID();

            // Without an image key, a stored contact image is tried first, with the tag
            // "<userId>_contact". Failing that, the screen falls back to an initial placeholder
            // drawn from the multiple name, or shows no picture at all.
            if (TextUtils.isEmpty(imageKey))
            {
                if (ImageLoader.getInstance().hasContactImage(queryUserID))
                {
                    viewHolder.rlConversationProfilePicturePlaceholderContainer.setVisibility(View.GONE);
                    viewHolder.ivProfilePicture.setVisibility(View.VISIBLE);
                    viewHolder.ivProfilePicture.setTag(queryUserID + "_contact");

                    ImageLoader.getInstance().loadUserImage(queryUserID, "contact", viewHolder.ivProfilePicture);
                }
                else
                {
                    viewHolder.ivProfilePicture.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(conv.getMultipleName()))
                    {
                        viewHolder.rlConversationProfilePicturePlaceholderContainer.setVisibility(View.VISIBLE);

                        // For a multiple name "anna" the initial is 'A'. The placeholder
                        // background is tinted with the color UserColorManager gives 'A' (SRC_ATOP
                        // keeps the shape and replaces its color), and the text reads "A".
                        char initial = conv.getMultipleName().toUpperCase().charAt(0);
                        Drawable background = viewHolder.vProfilePlaceholder.getBackground();
                        background.setColorFilter(UserColorManager.getUserColor(this, initial), PorterDuff.Mode.SRC_ATOP);
                        viewHolder.vProfilePlaceholder.setBackground(background);
                        viewHolder.tvProfilePlaceHolderText.setText(initial + "");
                    }
                    else
                    {
                        viewHolder.rlConversationProfilePicturePlaceholderContainer.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                viewHolder.rlConversationProfilePicturePlaceholderContainer.setVisibility(View.GONE);
                viewHolder.ivProfilePicture.setVisibility(View.VISIBLE);
                // The tag joins user id and image key, for example "u1" and "k9" give "u1_k9".
                viewHolder.ivProfilePicture.setTag(queryUserID + "_" + imageKey);
                ImageLoader.getInstance().loadUserImage(queryUserID, imageKey, viewHolder.ivProfilePicture);
            }

        }

    }

    /**
     * While the reveal view is visible, a touch whose raw screen point lies outside its on-screen
     * rectangle toggles the panel. For a view at (0, 1200) sized 1080 by 400, the rectangle spans
     * x 0 to 1080 and y 1200 to 1600, so a touch at y 900 toggles it. The event is still
     * dispatched normally afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (m_fragment != null)
        {
            if (m_fragment.m_revealView != null && m_fragment.m_revealView.getVisibility() == View.VISIBLE)
            {

                float x = event.getRawX();
                float y = event.getRawY();
                int[] revealLocationOnScreen = new int[2];
                m_fragment.m_revealView.getLocationOnScreen(revealLocationOnScreen);
                Rect rect = new Rect(revealLocationOnScreen[0], revealLocationOnScreen[1],
                        revealLocationOnScreen[0] + m_fragment.m_revealView.getWidth(),
                        revealLocationOnScreen[1] + m_fragment.m_revealView.getHeight());

                if (!rect.contains((int) x, (int) y))
                {
                    m_fragment.toggleAttachmentDialog();
                }
            }

        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes a visible attachment panel and only leaves the screen when none is
        // open.
        if (m_fragment != null && m_fragment.m_revealView != null
                && m_fragment.m_revealView.getVisibility() == View.VISIBLE)
        {
            m_fragment.toggleAttachmentDialog();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_attach:
                // The panel toggles only when the server passes this version check; the item is
                // consumed either way.
                if (ChatManager.getINSTANCE().checkVIntern(WebboxVersions.VersionNames.V1071_14_04_2016))
                {
                    if (m_fragment != null && m_fragment.m_revealView != null)
                    {
                        m_fragment.toggleAttachmentDialog();
                    }
                }
                return true;
            case R.id.menu_item_attachments:
                // The overview opens only when the API version check passes; the case then falls
                // through to the superclass handler.
                if (ChatManager.getINSTANCE().checkAPIVersion(APIVersions.APRIL_15))
                {
                    Intent intent = new Intent(this, AttachmentsOverviewActivity.class);
                    intent.putExtra(INTENT_EXTRA_CONVERSATION, m_conversation);
                    startActivity(intent);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAccountRemoved()
    {
        // Replaces the base teardown entirely: this screen only closes, and the service stops and
        // database deletion in the base class do not run from here.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                finish();
            }
        });
    }

    @Override
    public void onSubtitleChanged(final String subtitle)
    {
        if (getSupportActionBar() != null)
        {
            View customView = getSupportActionBar().getCustomView();

            if (customView != null)
            {
                // A null tag means the custom view was never built here, as happens when no
                // conversation was passed.
                if (customView.getTag() != null)
                {
                    ViewHolder viewHolder = (ViewHolder) customView.getTag();
                    // An empty or null subtitle hides the line and clears its text instead of
                    // leaving an empty gap.
                    if (TextUtils.isEmpty(subtitle))
                    {
                        viewHolder.tvChatActionBarSubtitle.setVisibility(View.GONE);
                        viewHolder.tvChatActionBarSubtitle.setText("");
                    }
                    else
                    {
                        viewHolder.tvChatActionBarSubtitle.setVisibility(View.VISIBLE);
                        viewHolder.tvChatActionBarSubtitle.setText(subtitle);
                    }
                }
            }
        }
    }

}
