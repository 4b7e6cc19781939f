/*
 * Hosts the conversation list as the main screen. onCreate adds a ConversationsFragment and wires
 * in a wait-cursor callback that the fragment triggers. It also sets a custom action bar, runs the
 * App Center setup and a version check, and starts SendMessageService. While the screen is in
 * front, a connectivity receiver registered in onResume and removed in onPause switches an offline
 * banner against the action bar. onResume opens a chat when the current intent carries a
 * conversation id; onNewIntent refreshes that intent, and onResume then clears it so each id opens
 * the chat once.
 */
package com.renrivo.android.chatapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chat.db.model.Conversation;
import com.renrivo.android.chat.db.model.User;
import com.renrivo.android.chat.shared.App;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.events.OnWaitCursorEvent;
import com.renrivo.android.chatapp.fragment.ConversationsFragment;
import com.renrivo.android.chatapp.helper.AppCenterSDKHelper;
import com.renrivo.android.chatapp.manager.ChatManager;
import com.renrivo.android.chatapp.manager.FCMMessageManager;
import com.renrivo.android.chatapp.manager.VersionCheckManager;
import com.renrivo.android.chatapp.service.SendMessageService;
import com.renrivo.utilities.logger.Log;

/**
 * The Android activity that displays the overview of the app.
 */
public class OverviewActivity extends BaseFragmentActivity implements View.OnTouchListener {

    /**
     * Extra key holding the id of a conversation to open on resume; StartActivity copies it from a
     * notification intent into the intent that starts this screen.
     */
    public static final String INTENT_EXTRA_CONVERSATION_ID = "INTENT_EXTRA_CONVERSATION_ID";
    /**
     * One receiver instance is kept for the activity's life, so the object registered in onResume
     * is the same one unregistered in onPause.
     */
    private final CheckOnlineReceiver checkOnlineReceiver = new CheckOnlineReceiver();
    /**
     * Offline banner; the receiver and the banner's own touch listener always set its visibility
     * opposite to the action bar.
     */
    public RelativeLayout m_offline;
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Rotation for the wait cursor, run only on the inner image.
     */
    private Animation animWc;
    private ImageView iv_outer_wc;
    private ImageView iv_inner_wc;
    private ConversationsFragment m_fragment;
    private ActionBar actionBar;
    private Animation fadeOut;
    private Animation fadeIn;

    // ---------------------------------------------------------------------------------------------
    // # Interfaces/Abstract-Classes impl. (Activity)
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_overview);

        // wait cursor callback
        OnWaitCursorEvent waitCursorEvent = new OnWaitCursorEvent() {

            @Override
            public void onStart() {
                showWaitCursor();
            }

            @Override
            public void onStop() {
                hideWaitCursor();
            }
        };

        // animations
        animWc = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.android_rotate_animation);
        animWc.setInterpolator(new LinearInterpolator());
        iv_outer_wc = findViewById(R.id.iv_outer_wc);
        iv_inner_wc = findViewById(R.id.iv_inner_wc);

        // init fragment; a recreated screen keeps the one it restored
        m_fragment = savedInstanceState == null ? new ConversationsFragment()
                : (ConversationsFragment) getSupportFragmentManager().findFragmentById(R.id.rlFragmentContainer);
        // The callback is set in both branches because the anonymous event captures this activity
        // instance, so the fragment always reports to the current instance, including after
        // recreation.
        m_fragment.setWcEvent(waitCursorEvent);
        // Only a fresh start adds the fragment; after recreation the fragment manager has already
        // restored it, and a second add would put another copy in the container.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().
                    add(R.id.rlFragmentContainer, m_fragment).
                    commit();


        // Hides the default title and home icon and shows layout_action_bar in their place.
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        this.getSupportActionBar().setCustomView(R.layout.layout_action_bar);

        AppCenterSDKHelper.setUpAppCenterSdk(this);
        VersionCheckManager versionCheckManager = new VersionCheckManager(this);
        versionCheckManager.versionCheck();

        m_offline = findViewById(R.id.offline_notification);

        this.fadeOut = AnimationUtils.loadAnimation(App.getContext(), R.anim.fragment_fade_out);
        this.fadeIn = AnimationUtils.loadAnimation(App.getContext(), R.anim.fragment_fade_in);
        // Cached for the receiver and the banner listener, which show or hide the bar outside
        // onCreate.
        this.actionBar = this.getSupportActionBar();

        // start message sending service
        startService(new Intent(this, SendMessageService.class));

        // Tapping the banner dismisses it and restores the action bar until the next disconnect
        // broadcast shows it again; returning true consumes the touch.
        m_offline.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                layoutParams.setMargins(0, 0, 0, 0);
                m_offline.setVisibility(View.INVISIBLE);
                actionBar.show();
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Paired with the registration in onResume. The catch absorbs the exception the
            // platform throws when the receiver is not registered, so a pause without a matching
            // registration does not crash.
            App.getContext().unregisterReceiver(checkOnlineReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // registering online check receiver
        App.getContext().registerReceiver(checkOnlineReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // incoming notification
        if (this.getIntent() != null && this.getIntent().hasExtra(INTENT_EXTRA_CONVERSATION_ID)) {
            String conversationId = this.getIntent().getStringExtra(INTENT_EXTRA_CONVERSATION_ID);

            // retrieve conversation
            User loginUser = ChatManager.getINSTANCE().getOWNUser();
            // Without a logged-in user the lookup gets a null user id; if no conversation comes
            // back, the chat is simply not opened.
            String loginUserId = loginUser != null ? loginUser.getId() : null;
            Conversation conversation = DBConversationManager.getINSTANCE().getConversationByID(conversationId, loginUserId);
            // An id with no stored conversation is ignored silently, and the intent is still
            // cleared below.
            if (conversation != null) {
                // open chat window
                Intent intent = new Intent(OverviewActivity.this, ChatMessagesActivity.class);
                // The database model is wrapped in the app-level Conversation model before it goes
                // into the extra.
                intent.putExtra("INTENT_EXTRA_CONVERSATION", new com.renrivo.android.chatapp.model.Conversation(conversation));

                startActivity(intent);
            }

            // clear data to prevent an additional call
            this.setIntent(null);
        }


        // clear all Push messages when this activity is opened
        FCMMessageManager.getINSTANCE().clearAllPushMessages();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the next onResume sees the new notification's conversation
        // id rather than the cleared or older one.
        this.setIntent(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (item.getItemId() == R.id.menu_item_new_message) {
            startActivity(new Intent(this, UserOverviewActivity.class));
        } else if (item.getItemId() == R.id.menu_item_account) {
            startActivity(new Intent(this, SelfUserActivity.class));
        }

        // The settings, new-message and account items each start their screen; every item, matched
        // or not, then passes to the base class, whose return value is used.
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------------------------------------
    // # Interfaces/Abstract-Classes impl. (View.OnTouchListener)
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        System.out.println("Works");
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // # Public, Protected and Private Methods
    // ---------------------------------------------------------------------------------------------

    private void showWaitCursor() {
        // The event can fire before onCreate finds the views or loads the animation; the guard
        // turns such calls into no-ops.
        if (iv_outer_wc == null || iv_inner_wc == null || animWc == null) {
            return;
        }

        // Both rings become visible, but only the inner one spins.
        iv_outer_wc.setVisibility(View.VISIBLE);
        iv_inner_wc.setVisibility(View.VISIBLE);

        iv_inner_wc.startAnimation(animWc);
    }

    private void hideWaitCursor() {
        if (iv_outer_wc == null || iv_inner_wc == null || animWc == null) {
            return;
        }

        iv_outer_wc.setVisibility(View.INVISIBLE);
        iv_inner_wc.setVisibility(View.INVISIBLE);
        // Stops the rotation started in showWaitCursor so it does not keep running while hidden.
        iv_inner_wc.clearAnimation();
    }

    // ---------------------------------------------------------------------------------------------
    // # Inner Classes (Inner, Nested, Anonymous or Local)
    // ---------------------------------------------------------------------------------------------

    private class CheckOnlineReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("TAG", "onReceive action: " + intent.getAction());
            Log.d("TAG", "onReceive component: " + intent.getComponent());

            // A missing extra gives a null NetworkInfo, which counts as offline. Connecting
            // already counts as online, so the banner hides as soon as a connection attempt
            // begins.
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            boolean isOnline = networkInfo != null && networkInfo.isConnectedOrConnecting();

            // Drops broadcasts that arrive before the banner view has been found.
            if (m_offline == null) {
                return;
            }

            if (isOnline) {
                layoutParams.setMargins(0, 0, 0, 0);
                m_offline.setVisibility(View.INVISIBLE);
                actionBar.show();
            } else {
                // When offline, the banner shows and the action bar hides; the branch above
                // reverses both.
                m_offline.setVisibility(View.VISIBLE);
                actionBar.hide();
            }
        }
    }
}
