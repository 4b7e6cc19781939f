/*
 * Receives cloud messages and filters them by the push setting, the account site and whether the
 * app is in the foreground. Accepted pushes are stored through FCMMessageManager, their
 * conversation is synced, and one notification per conversation is shown under a group summary. A
 * message goes from onMessageReceived to handlePayload, then updatePushMessage, syncConversation
 * and notifyNewPush. The token callbacks and the static registerPush keep the token saved under
 * PREF_REGISTRATION_ID and request a registration update when it changes. Notification IDs are the
 * conversation IDs parsed to int, and NOTIFICATION_ID is used for the group summary.
 */
package com.renrivo.android.chatapp.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chat.db.manager.DBUserManager;
import com.renrivo.android.chat.db.model.Conversation;
import com.renrivo.android.chat.shared.helper.StringHelper;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.activity.StartActivity;
import com.renrivo.android.chatapp.model.firebase.Push;
import com.renrivo.android.chatapp.model.firebase.PushNotification;
import com.renrivo.android.chatapp.receiver.NotificationReceiver;
import com.renrivo.android.chatapp.util.Preferences;
import com.renrivo.android.davidlibs.base.network.models.Server;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FirebaseManager extends FirebaseMessagingService {

	private static final String TAG = "Firebase";

	public static final String PREF_REGISTRATION_ID = "RegistrationID";
	private static FirebaseManager INSTANCE;

	/**
	 * Lazily creates a shared instance with new, separate from whatever instance the platform
	 * starts for message delivery; it holds only a Gson, so its notification and clear methods can
	 * be called from elsewhere.
	 */
	public static FirebaseManager getINSTANCE() {
		if (INSTANCE == null) {
			INSTANCE = new FirebaseManager();
		}

		return INSTANCE;
	}

	private Gson m_gson;


	public FirebaseManager() {
		super();
		m_gson = new Gson();
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "onMessage");
		// check if the push message contains a notification payload
		if (remoteMessage.getData().size() > 0) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Log.d(TAG, "Message Payload: " + remoteMessage.getData());

			// Only the "payload" entry of the data map is handled; any other data keys are only
			// logged.
			if (remoteMessage.getData().containsKey("payload")) {
				handlePayload(getApplicationContext(), remoteMessage.getData().get("payload"));
			} else {
				Log.d(TAG, "remoteMessage does not contain payload");
			}

		} else {
			Log.d(TAG, "remoteMessage.getData() <= 0");
		}
	}

	/**
	 * An empty token falls back to FirebaseInstanceId's current token; if that is null, nothing is
	 * stored and no registration update is made.
	 */
	@Override
	public void onNewToken(String newToken) {
		Log.d(TAG, "New token: " + newToken);
		if (TextUtils.isEmpty(newToken)) {
			Log.d(TAG, "newToken is empty!");

			newToken = FirebaseInstanceId.getInstance().getToken();

			if (newToken == null) {
				Log.d(TAG, "FirebaseInstanceId.getInstance().getToken() is empty! Could not set registration!");
				return;
			}
		}

		onRegistered(newToken);
	}


	/**
	 * Nothing is shown unless push is enabled (default true), an account server exists, and both
	 * the site ID and push.getA() are non-empty and equal; if either is empty, the push is dropped
	 * as well.
	 */
	private void handlePayload(Context context, String payload) {
		Log.d(TAG, "Payload: " + payload);

		boolean isPushActiv = Preferences.getPreference(ChatApp.getContext(), "PREF_SETTINGS_PUSH", true);

		if (isPushActiv) {
			Push push = m_gson.fromJson(payload, Push.class);
			Server accountServer = ChatManager.getINSTANCE().getAccountServer();

			if(accountServer == null){
				return;
			}

			String siteID = accountServer.getSiteID();

			if (!TextUtils.isEmpty(siteID) && !TextUtils.isEmpty(push.getA())) {
				if (!siteID.equals(push.getA())) {
					return;
				}

				// Emojis in the alert text are replaced before the push is stored, so the stored
				// list and the notification lines carry the replaced text.
				if(push.getAps() != null && push.getAps().getAlert() != null) {
					push.getAps().setAlert(StringHelper.replaceEmojis(push.getAps().getAlert()));
				}

				updatePushMessage(context, push, true);

			}
		}

	}

	/**
	 * Uses the first account of the given type only; with no account it logs a warning and skips
	 * the sync. Any exception during the sync is logged with its stack trace instead of stopping
	 * the notification.
	 */
	private void syncConversation(String conversationID){
		AccountManager accountManager = AccountManager.get(getBaseContext());
		Account[] tobitDavidAccounts = accountManager.getAccountsByType("com.renrivo.android.david");

		if (tobitDavidAccounts.length > 0) {
			Account account = tobitDavidAccounts[0];

			try {
				String account_user_id = accountManager.getUserData(account, "ARG_ACCOUNT_USER_ID");

				ArrayList<String> conversationList = new ArrayList<>();
				conversationList.add(conversationID);

				// Order matters: the account check, the overview fetch for this one conversation
				// and the init with its ID run before chatSync, which works on the conversation
				// set by init.
				ChatManager.getINSTANCE().checkIfAccountExists(account_user_id);
				ConversationOverviewManager.getINSTANCE().getConversations(conversationList, true, false);

				ConversationManager.getINSTANCE().init(conversationID, null, null);
				ConversationManager.getINSTANCE().chatSync(true, false, true, true);
			} catch(Exception e) {
				LogData logData = new LogData();
				logData.add("stacktrace", Arrays.toString(e.getStackTrace()));

				Log.e(TAG, e.getMessage(), logData);
			}

		} else {
			Log.w(TAG, "No account found to sync in Push");
		}
	}

	/**
	 * The push is stored first, so the list read below already contains it. If there is no own
	 * user, it stays stored but no notification is built.
	 */
	private void notifyNewPush(Context context, Push push){
		if(push == null){
			return;
		}

		FCMMessageManager.getINSTANCE().addPushMessage(push);

		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

		Conversation currentConversation = null;

		String activeUserID = null;
		if(DBUserManager.getINSTANCE().getOwnUser() != null) {
			activeUserID = DBUserManager.getINSTANCE().getOwnUser().getId();
		} else {
			return;
		}

			ArrayList<Push> pushs = FCMMessageManager.getINSTANCE().getAllPushs();
			PushNotification pushNotification = new PushNotification(push.getD());
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			createNotificationChannel(context);

			if (activeUserID != null) {
				currentConversation = DBConversationManager.getINSTANCE().getConversationByID(push.getD(), activeUserID);
			}

			// getAllPushs returns newest first, so the inbox lines for this conversation run from
			// newest to oldest.
			for (int i = 0; i < pushs.size(); i++) {
				Push pushTemp = pushs.get(i);

				if (pushTemp.getD().equals((push.getD()))) {
					pushNotification.getMessages().add(pushTemp);
				}
			}

			String name = getApplicationContext().getString(R.string.NOTIFICATION_PUSH_NEW_CHAT);

			// Name choice: a group uses its name, a non-group or a group with an empty name uses
			// getMultipleName, and if that is still empty the deleted-user string is used. Without
			// a local conversation, the generic new-chat string stays.
			if (currentConversation != null) {
				name = currentConversation.getName();

				if(!currentConversation.isGroup() || TextUtils.isEmpty(name)) {
					name = currentConversation.getMultipleName();
				}

				//for deleted user chats, the name is empty, set a fixed string
				if(TextUtils.isEmpty(name)) {
					name = getApplicationContext().getString(R.string.IDS_CHAT_USER_DELETED);
				}
			}

			// Group alerts turn the first newline into ": ", e.g. "Anna\nHi" becomes "Anna: Hi".
			// Other alerts drop a leading "name\n", so with name "Bob", "Bob\nHi" becomes "Hi".
			// The name is quoted, so regex characters in it are matched literally.
			for (int i = 0; i < pushNotification.getMessages().size(); i++) {
				String message = pushNotification.getMessages().get(i).getAps().getAlert();
				if (currentConversation != null && currentConversation.isGroup()) {
					inboxStyle.addLine(message.replaceFirst(Pattern.quote("\n"), ": "));
				} else {
					inboxStyle.addLine(message.replaceFirst(Pattern.quote(name + "\n"), ""));
				}
			}

			final int numMessages = pushNotification.getMessages().size();

			// The summary counts every stored push across all conversations, not just this one: 1
			// gives the singular string, 4 gives "4 " plus the plural string.
			final String multipleNotidication = pushs.size() == 1 ? getApplicationContext().getString(R.string.NOTIFICATION_PUSH_NEW_MESSAGE) : pushs.size() + " " + getApplicationContext().getString(R.string.NOTIFICATION_PUSH_NEW_MESSAGES);

			Notification notificationMultiple = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.push_icon_small)
					.setStyle(new NotificationCompat.InboxStyle().setSummaryText(multipleNotidication))
					.setPriority(Notification.PRIORITY_LOW)
					.setGroup("GROUP_ID")
					.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
					.setGroupSummary(true)
					.build();

			String message = push.getAps().getAlert();
			String singleText = (currentConversation != null && currentConversation.isGroup() ? message.replaceFirst(Pattern.quote("\n"), ": ") : message.replaceFirst(Pattern.quote(name + "\n"), ""));

			// The count is only added to the title when this conversation has more than one
			// message, e.g. 3 gives "Name (3 <messages string>)".
			String singleTitle = numMessages > 1 ? name + " " + "(" + numMessages + " " + getApplicationContext().getString(R.string.NOTIFICATION_PUSH__MESSAGES) + ")" : name;


			Intent startIntent = new Intent(context, StartActivity.class);
			startIntent.setAction("INTENT_ACTION_NOTI");
			startIntent.putExtra("INTENT_EXTRA_CONVERSATION_ID", push.getD());


			int flag = 0;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flag = PendingIntent.FLAG_IMMUTABLE;
			}

			// Using the current time as request code gives each notification its own
			// PendingIntent, so earlier ones keep their own conversation ID extra.
			PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), startIntent, flag);


			Intent intent = new Intent(context, NotificationReceiver.class);

			// Integer.parseInt throws NumberFormatException on a conversation ID that is not a
			// decimal int, which ends notifyNewPush before anything is posted.
			intent.putExtra("delete_notificationId", Integer.parseInt(push.getD()));

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, flag | PendingIntent.FLAG_UPDATE_CURRENT);


			String replyLabel = "Antworten";
			RemoteInput remoteInput = new RemoteInput.Builder("ReplayMessageChat")
					.setLabel(replyLabel)
					.build();

			// Create the reply action and add the remote input.
			NotificationCompat.Action action =
					new NotificationCompat.Action.Builder(R.drawable.push_icon_small,
							replyLabel, pendingIntent)
							.addRemoteInput(remoteInput)
							.build();


			Notification singleNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.push_icon_small)
					.setContentTitle(singleTitle)
					.setContentText(singleText)
					.setContentIntent(contentIntent)
					.setPriority(Notification.PRIORITY_LOW)
					.setStyle(inboxStyle)
					.setGroup("GROUP_ID")
					.setDeleteIntent(createOnDismissedIntent(context, Integer.parseInt(push.getD())))
					.build();

			// Posting under the conversation's own ID replaces that conversation's earlier
			// notification instead of adding a new one.
			notificationManagerCompat.notify(Integer.parseInt(push.getD()), singleNotification);

			// the group summary is only shown on API 24+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				notificationManagerCompat.notify(NOTIFICATION_ID, notificationMultiple);
			}
	}

	/**
	 * Skips any push for which ChatManager.showPush is false, and skips a new push while the app
	 * is in the foreground. With a null push and addPush false, neither check applies and nothing
	 * further runs.
	 */
	private void updatePushMessage(Context context, Push push, boolean addPush){
		if (push != null && !ChatManager.getINSTANCE().showPush(push.getD())) {
			return;
		}

		if(!shouldCreateNotification(context) && addPush){
			return;
		}

		if(addPush){

			String pushConversationId = null;

			if(push != null){
				pushConversationId = push.getD();
			}

			// sync the conversation of the push before notifying
			if(pushConversationId != null){
				syncConversation(pushConversationId);
			}
			notifyNewPush(context, push);
		}
	}

	private static final String CHANNEL_ID = "com.renrivo.android.chatapp.nc";
	public static final int NOTIFICATION_ID = 0;

	/**
	 * Cancels each push's notification by its parsed conversation ID and then cancels the summary;
	 * duplicate IDs are cancelled more than once.
	 */
	public void clearAllPushNotifications(Context context, List<Push> items) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

		for (Push push : items) {
			int notificationId = Integer.parseInt(push.getD());
			notificationManager.cancel(notificationId);
		}

		notificationManager.cancel(NOTIFICATION_ID);

	}
	/**
	 * If the application object is not a ChatApp, the app counts as in the foreground, so this
	 * returns false and no notification is created.
	 */
	private boolean shouldCreateNotification(Context context){

		boolean isInForegroud = true;

		if(context.getApplicationContext() instanceof ChatApp){
			isInForegroud = ((ChatApp) context.getApplicationContext()).isAppInForeground();
		}

		return !isInForegroud;
	}


	//notification on dismissed listener
	private PendingIntent createOnDismissedIntent(Context context, int notificationId) {
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.putExtra("delete_notificationId", notificationId);

		int flag = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flag = PendingIntent.FLAG_IMMUTABLE;
		}

		// The notification ID is used as the request code, so each conversation gets its own
		// dismiss PendingIntent with the matching "delete_notificationId" extra.
		return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, flag);
	}

	/**
	 * Called before every notification; below API 26 channels don't exist, so it returns early.
	 */
	private static void createNotificationChannel(Context context) {
		// Create the NotificationChannel, but only on API 26+
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		String groupNamePush = context.getString(R.string.NOTIFICATION_GROUP_NAME);
		String groupDescriptionPush = context.getString(R.string.NOTIFICATION_GROUP_DESCRIPTION);

		NotificationChannel channel = new NotificationChannel(CHANNEL_ID, groupNamePush, NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(groupDescriptionPush);
		// Register the channel with the system
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Passes a null push and addPush false, so the showPush and foreground checks are skipped and
	 * no notification is built.
	 */
	public void updatePushMessage(Context context){
		updatePushMessage(context, null, false);
	}

	/**
	 * The first token always counts as changed, because the stored default "" never equals a token
	 * that reached this point.
	 */
	private void onRegistered(String newToken) {
		String previousToken = Preferences.getPreference(getApplicationContext(), PREF_REGISTRATION_ID, "");

		Preferences.setPreference(getApplicationContext(), PREF_REGISTRATION_ID, newToken);

		// a changed token needs a registration update
		if (!previousToken.equals(newToken)) {
			new VersionCheckManager(null).versionCheckUpdatePushRegistrationID();
		}
	}


	public static void registerPush(Context context) {
		String previousToken = Preferences.getPreference(context, PREF_REGISTRATION_ID, "");
		String newToken = FirebaseInstanceId.getInstance().getToken();

		if (TextUtils.isEmpty(newToken)) {
			Log.d(TAG, "onRegister failed duo to empty registration token");
			return;
		} else {

			// a missing or changed token needs a registration update
			boolean needRegistrationUpdate = TextUtils.isEmpty(previousToken) || !previousToken.equals(newToken);

			// A missing or different stored token is replaced and a registration update is
			// requested; an unchanged token skips both.
			if (needRegistrationUpdate) {
				Log.d(TAG, "onRegister newToken!");

				Preferences.setPreference(context, PREF_REGISTRATION_ID, newToken);
				// Update Registration ID
				new VersionCheckManager(null).versionCheckUpdatePushRegistrationID();

			}

			// Push settings are sent on every call that has a non-empty token, whether or not the
			// token changed.
			boolean isPushActiv = Preferences.getPreference(ChatApp.getContext(), "PREF_SETTINGS_PUSH", true);
			UsersManager.getINSTANCE().sendPushInfos(isPushActiv, null);
		}
	}
}
