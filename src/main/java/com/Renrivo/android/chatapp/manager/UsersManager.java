/*
 * Keeps the signed-in user and the user list in step with the server and tells listeners when
 * either changes. Once the base class reports a usable connection, readyForConnection loads the
 * own user and then the full list. A GetUsersEvent on the bus reloads only the users it names.
 * Fetched users are stamped with one shared time and stored through DBUserManager. A full load can
 * then flag stored users by that time. The first successful list load fires the start callback
 * once. State and push updates run on an AsyncTask.
 */
package com.renrivo.android.chatapp.manager;

import android.os.AsyncTask;
import android.os.Build;

import com.Renrivo.android.deviceidentifier.DeviceIdentifier;
import com.squareup.otto.Subscribe;
import com.renrivo.android.chat.db.manager.DBUserManager;
import com.renrivo.android.chat.db.model.User;
import com.renrivo.android.chatapp.ChatApp;
import com.renrivo.android.chatapp.EventBus;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.data.ImageLoader;
import com.renrivo.android.chatapp.events.GetUsersEvent;
import com.renrivo.android.chatapp.interfaces.IGeneralCallback;
import com.renrivo.android.chatapp.interfaces.IUserCallback;
import com.renrivo.android.chatapp.interfaces.IUsersCallback;
import com.renrivo.android.davidlibs.base.network.models.response.BaseResponseCode;
import com.renrivo.android.davidlibs.base.network.models.response.ServerPushResponse;
import com.renrivo.android.davidlibs.chat.network.UsersConnector;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatSelfResponse;
import com.renrivo.android.davidlibs.chat.network.models.response.ChatUsersResponse;
import com.renrivo.utilities.logger.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class UsersManager extends BaseChatManager<UsersConnector>
{
	/**
	 * Created lazily by getINSTANCE. clearINSTANCE sets it back to null, so the next getINSTANCE
	 * call builds a new manager.
	 */
	private static UsersManager							INSTANCE;

	public static UsersManager getINSTANCE()
	{
		if (null == INSTANCE)
		{
			INSTANCE = new UsersManager();
		}
		return INSTANCE;

	}

	// -------------------------------------------------------------------
	// #MEMBERS
	// -------------------------------------------------------------------

	private IGeneralCallback							m_firstStartCallback;
	/**
	 * Each kind of callback holds one listener, and a later init call replaces the earlier one; a
	 * null field just skips that notification.
	 */
	private IUserCallback								m_userCallback;
	private IUsersCallback								m_usersCallback;

	// -------------------------------------------------------------------
	// #CONSTRUCTOR
	// -------------------------------------------------------------------

	private UsersManager()
	{
	}

	/**
	 * The start callback is kept until the first successful getUsers. Registering on the bus is
	 * what makes getUsersEvent receive events. Any exception from register is printed and
	 * swallowed, and the callback stays set.
	 */
	public void init(IGeneralCallback _callback)
	{
		m_firstStartCallback = _callback;
		try
		{
			EventBus.getINSTANCE().register(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------
	// #GETTER/SETTER
	// -------------------------------------------------------------------

	@Override
	protected UsersConnector getConnectorInstance()
	{
		// Every call builds a new UsersConnector bound to the application context and to this
		// manager.
		return new UsersConnector(ChatApp.getContext(), this);
	}

	@Override
	protected void readyForConnection()
	{
		// The own user is fetched first, then every user with _markDeleted true, so stored users
		// can be flagged against this load's timestamp.
		getUser();
		getUsers(null, true);
	}

	// -------------------------------------------------------------------
	// #CALLBACK
	// -------------------------------------------------------------------

	@Override
	public void clearINSTANCE()
	{
		// Besides dropping the singleton, this detaches the instance from the bus and the
		// connector listener so it stops reacting to events.
		INSTANCE = null;
		EventBus.getINSTANCE().unregister(this);
		unregisterListener();
	}

	public void init(IUserCallback _callback)
	{
		m_userCallback = _callback;
	}

	public void init(IUsersCallback _callback)
	{
		m_usersCallback = _callback;
	}

	// -------------------------------------------------------------------
	// #METHODS
	// -------------------------------------------------------------------

	// GET OWN USER
	private User getOWNUser()
	{
		return DBUserManager.getINSTANCE().getOwnUser();
	}

	// -------------------------------------------------------------------
	// #CONNECTIONS
	// -------------------------------------------------------------------

	// GET USERS EVENT
	@SuppressWarnings("unused")
	@Subscribe
	public void getUsersEvent(GetUsersEvent _event)
	{
		if (null != _event)
		{
			// A partial reload passes false, because users left out of a short ID list must not be
			// flagged as deleted.
			getUsers(_event.getUserIds(), false);
		}
	}

	// GET USER IMAGE
	public InputStream getUserImage(String _userID, int _size)
	{
		// Returns null without a network call when there is no API token or no user ID.
		if (null != ChatApp.getApiToken() && null != _userID)
		{
			return getConnector().getUserImage(ChatApp.getApiToken(), _userID, _size);
		}

		return null;
	}

	// UPDATE USER STATE
	public void updateUserState(final int _state, final String _location)
	{
		if (null != ChatApp.getApiToken())
		{
			// doInBackground runs on a worker thread, so the getUser refresh below also notifies
			// m_userCallback on that thread.
			new AsyncTask<Void, Void, String>()
			{

				@Override
				protected String doInBackground(Void... params)
				{
					com.renrivo.android.davidlibs.base.network.models.User user = new com.renrivo.android.davidlibs.base.network.models.User();
					user.setChatState(_state);
					user.setChatLocation(_location);

					// The result of checkResponse is ignored, so the own user is re-fetched even
					// when the update failed.
					checkResponse(getConnector().updateState(ChatApp.getApiToken(), user));

					getUser();
					return null;
				}

			}.execute();
		}
	}

	// SEND PUSH INFOS
	public void sendPushInfos(final boolean _allowed, final IGeneralCallback _callback)
	{
		if (null != ChatApp.getApiToken())
		{
			new AsyncTask<Void, Void, Boolean>()
			{

				@Override
				protected Boolean doInBackground(Void... params)
				{
					String deviceID = DeviceIdentifier.getDeviceIdentifier(ChatApp.getContext());
					ServerPushResponse response = getConnector().serverPush(ChatApp.getApiToken(), _allowed,
							Build.MODEL + " " + ChatApp.getContext().getString(R.string.app_name), deviceID);
					checkResponse(response);

					// A null response, a response without an error, or any error code other than
					// NO_INTERNET_AVAILABLE gives true. Only a missing connection gives false.
					return response == null || response.getError() == null
							|| response.getError().getCode() != BaseResponseCode.NO_INTERNET_AVAILABLE;
				}

				@Override
				protected void onPostExecute(Boolean _result)
				{
					// Runs on the UI thread. With no API token no task starts, so _callback is
					// never called.
					if (null != _callback)
					{
						_callback.onCallback(_result);
					}
				}

			}.execute();
		}
	}

	// GET USER
	private void getUser()
	{
		if (ChatApp.getApiToken() != null)
		{
			// A blocking network call on whatever thread calls getUser.
			ChatSelfResponse response = getConnector().getUser(ChatApp.getApiToken());

			if (checkResponse(response))
			{
				User user = new User(response.getUser());
				user.setOwnUser(true);
				DBUserManager.getINSTANCE().add(user);

				if (null != m_userCallback)
				{
					m_userCallback.onUserChanged(user);
				}

			}
			else
			{
				// A failed fetch reports null, so listeners can tell the own user could not be
				// loaded.
				if (null != m_userCallback)
				{
					m_userCallback.onUserChanged(null);
				}
			}
		}
	}

	// GET USERS
	private void getUsers(ArrayList<String> _userIDs, boolean _markDeleted)
	{
		if (ChatApp.getApiToken() != null)
		{
			ChatUsersResponse response = getConnector().getUsers(ChatApp.getApiToken(), _userIDs);

			if (checkResponse(response))
			{
				// A null or empty list skips addUser, so no users are flagged deleted. The
				// listeners below are still notified.
				if (null != response.getUsers() && response.getUsers().size() > 0)
				{
					addUser(response.getUsers(), _markDeleted);
				}

				if (null != m_usersCallback)
				{
					m_usersCallback.onUsersChanged();
				}
				if (null != m_userCallback)
				{
					m_userCallback.onUserChanged(getOWNUser());
				}

				// Cleared after its first use, so the start callback fires only once. A failed
				// response leaves it set for a later load.
				if (null != m_firstStartCallback)
				{
					m_firstStartCallback.onCallback(true);
					m_firstStartCallback = null;
				}
			}
		}
	}

	// ADD USER
	@SuppressWarnings("deprecation")
	private void addUser(ArrayList<com.renrivo.android.davidlibs.base.network.models.User> _users, boolean _markDeleted)
	{
		ArrayList<User> users = new ArrayList<User>();

		// One timestamp for the whole batch. Every stored user gets the same creation time T, and
		// markUserDeleted receives that same T.
		long timeStamp = new Date().getTime();

		User ownUser = getOWNUser();
		User newUSerOwnUser = null;
		for (int i = 0; i < _users.size(); i++)
		{
			User user = new User(_users.get(i));
			// The stored record gets the own-user flag. The copy sent to m_userCallback takes its
			// chat-allowed flag from the own user already in the database, not from the server
			// value.
			if (null != user.getId() && null != ownUser && user.getId().equals(ownUser.getId()))
			{
				user.setOwnUser(true);
				newUSerOwnUser = new User(user);
				newUSerOwnUser.setChatAllowed(ownUser.isChatAllowed());
				Log.d("OwnUser", newUSerOwnUser.getChatState() + " " + newUSerOwnUser.getChatLocation());
			}

			user.setCreationTime(timeStamp);
			users.add(user);

		}

		DBUserManager.getINSTANCE().addAll(users);

		if (_markDeleted)
		{
			DBUserManager.getINSTANCE().markUserDeleted(timeStamp);
		}
		ImageLoader.getInstance().loadImageURIsFromContacts();

		if (null != m_usersCallback)
		{
			m_usersCallback.onUsersChanged();
		}

		// Together with getUsers, a non-empty load notifies onUsersChanged twice, once here and
		// once after returning.
		if (null != newUSerOwnUser && null != m_userCallback)
		{
			m_userCallback.onUserChanged(newUSerOwnUser);
		}
	}
}
