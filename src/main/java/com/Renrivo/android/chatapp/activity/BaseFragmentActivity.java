/*
 * Base screen for the chat activities, keeping the shared ChatManager tied to whichever screen is
 * in front. onResume registers this activity with ChatManager and UsersManager, so authentication,
 * user and API-version callbacks land on the front screen. Those callbacks may arrive off the main
 * thread, so each one that touches the UI hops to it with runOnUiThread. onStop checks on a worker
 * thread whether the app has left the foreground and, if so, stops the chat services.
 * onAccountRemoved tears down the services, the database and every database manager singleton,
 * then announces the removal on the EventBus.
 */
package com.renrivo.android.chatapp.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.renrivo.android.chat.db.manager.DBAttachmentManager;
import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chat.db.manager.DBGeneralManager;
import com.renrivo.android.chat.db.manager.DBMessageManager;
import com.renrivo.android.chat.db.manager.DBParticipantsManager;
import com.renrivo.android.chat.db.manager.DBUserEmailManager;
import com.renrivo.android.chat.db.manager.DBUserManager;
import com.renrivo.android.chat.db.model.User;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.EventBus;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.events.OnAccountRemovedEvent;
import com.renrivo.android.chatapp.events.OnAuthenticatedEvent;
import com.renrivo.android.chatapp.interfaces.IUserCallback;
import com.renrivo.android.chatapp.manager.ChatManager;
import com.renrivo.android.chatapp.manager.UsersManager;
import com.renrivo.android.chatapp.manager.DialogManager;
import com.renrivo.android.chatapp.manager.FirebaseManager;
import com.renrivo.android.chatapp.service.ChatPingService;
import com.renrivo.android.chatapp.service.ConversationPingService;
import com.renrivo.android.chatapp.service.SendMessageService;
import com.renrivo.android.david.auth.interaces.IAuthenticationCallback;
import com.renrivo.android.davidlibs.base.network.interfaces.IAPIVersionFailed;

import java.util.List;

public class BaseFragmentActivity extends AppCompatActivity implements IAuthenticationCallback,
        IUserCallback, IAPIVersionFailed
{

    /**
     * Kept so that a repeated callback does not stack a second dialog while the first is still
     * showing.
     */
    private AlertDialog m_chatNotAllowedDialog;

    private AlertDialog m_apiVersionDialog;

    @Override
    protected void onResume()
    {
        super.onResume();

        // On first use, ChatManager gets this activity as both leading arguments, since the
        // activity implements the authentication and user callback interfaces. Later resumes only
        // re-check that the own account still exists.
        if (!ChatManager.getINSTANCE().isInitilized())
            ChatManager.getINSTANCE().setActivity(this, this, ChatManager.getINSTANCE().getOWNAccountName());
        else
            ChatManager.getINSTANCE().checkIfAccountExists(ChatManager.getINSTANCE().getOWNAccountName());

        // Each resumed screen registers itself here, so the API version dialog opens on the screen
        // in front.
        ChatManager.getINSTANCE().setAPIVersionCallback(this);
        // Likewise the own user's changes; a fragment that registers in its own onResume (the
        // profile screen) takes over after this.
        UsersManager.getINSTANCE().init(this);

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Runs on every stop, including switching between the app's own screens; the foreground
        // check inside decides whether anything is stopped.
        onWentToBackground();

    }

    @Override
    public void onAuthenticated()
    {
        // After this block the running flag is true in every case: it is set unless it was already
        // true with a known own user.
        if (!ChatApp.isAppRunning() || ChatManager.getINSTANCE().getOWNUser() == null)
        {
            ChatApp.setAppIsRunning(true);
        }
        EventBus.getINSTANCE().post(new OnAuthenticatedEvent());
        FirebaseManager.registerPush(getApplicationContext());

    }

    @Override
    public void onAccountRemoved()
    {
        // Checked before anything is cleared, because ChatManager is only cleared when an own user
        // was loaded.
        boolean clearChatManager = false;

        if (ChatManager.getINSTANCE().getOWNUser() != null)
        {
            clearChatManager = true;
        }

        // Teardown order: the three services stop first, then the database is deleted, then the
        // manager singletons are cleared.
        ChatApp.getContext().stopService(new Intent(ChatApp.getContext(), SendMessageService.class));
        ChatApp.getContext().stopService(new Intent(ChatApp.getContext(), ConversationPingService.class));
        ChatApp.getContext().stopService(new Intent(ChatApp.getContext(), ChatPingService.class));

        DBGeneralManager.getINSTANCE().deleteDatabase(ChatApp.getContext());
        if (clearChatManager)
        {
            ChatManager.getINSTANCE().clearInstance();
        }
        DBConversationManager.getINSTANCE().clearInstance();
        DBMessageManager.getINSTANCE().clearInstance();
        DBParticipantsManager.getINSTANCE().clearInstance();
        DBUserManager.getINSTANCE().clearInstance();
        DBUserEmailManager.getINSTANCE().clearInstance();
        DBGeneralManager.getINSTANCE().clearInstance();
        DBAttachmentManager.getINSTANCE().clearInstance();

        // Posted last, so subscribers react only after all state has been cleared.
        EventBus.getINSTANCE().post(new OnAccountRemovedEvent());

    }

    @Override
    public void onCertificateUntrusted()
    {
        // The dialog cannot be cancelled, so the user must answer; yes passes true to
        // setCertificateUntrusted and no passes false.
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseFragmentActivity.this);
                builder.setMessage(getString(R.string.david_auth_certificate_untrusted)).setCancelable(false)
                        .setPositiveButton(getString(R.string.david_auth_dialog_yes), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id)
                            {
                                ChatManager.getINSTANCE().setCertificateUntrusted(true);
                            }
                        }).setNegativeButton(getString(R.string.david_auth_dialog_no), new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int id)
                            {
                                ChatManager.getINSTANCE().setCertificateUntrusted(false);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });

    }

    @Override
    public void onAuthorizationCanceled()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        });

    }

    @Override
    public void onUserChanged(final User user)
    {
        // A null user is ignored, and the dialog appears only when chatting is not allowed and no
        // earlier copy is still showing.
        if (user != null)
        {
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    if (!user.isChatAllowed())
                    {
                        if (m_chatNotAllowedDialog == null || !m_chatNotAllowedDialog.isShowing())
                        {
                            m_chatNotAllowedDialog = DialogManager.showOKDialog(BaseFragmentActivity.this,
                                    getString(R.string.IDS_CHAT_USER_CHAT_NOT_ALLOWED));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onServerAPIVersionIncompatible()
    {

    }

    /**
     * Runs off the main thread because it queries the running processes. If a process named like
     * the package has foreground importance, the app counts as still running. For example, opening
     * a second chat screen stops the first one, but the app stays in the foreground, so nothing is
     * stopped. Otherwise the ChatManager services stop and the flag drops to false. A null process
     * list returns without changing anything.
     */
    private void onWentToBackground()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {

                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                if (processes == null)
                    return null;
                final String packageName = getPackageName();
                for (ActivityManager.RunningAppProcessInfo process : processes)
                {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && process.processName.equals(packageName))
                    {
                        ChatApp.setAppIsRunning(true);
                        return null;
                    }
                }

                ChatManager.getINSTANCE().stopServices();

                ChatApp.setAppIsRunning(false);

                return null;
            }
        }.execute();

    }

    @Override
    public void onApiVersionFailed()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The showing check keeps repeated failures from stacking dialogs.
                if (m_apiVersionDialog == null || !m_apiVersionDialog.isShowing())
                    m_apiVersionDialog = DialogManager.showOKDialog(BaseFragmentActivity.this, getString(R.string.IDS_CHAT_API_VERSION_FAILED));
            }
        });
    }
}
