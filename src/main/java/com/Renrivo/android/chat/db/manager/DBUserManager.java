/*
 * Stores chat users in the "users" table and reads them back through the DBBaseManager query and
 * write helpers. add and addAll upsert each row by id inside a transaction, then replace that
 * user's email rows through DBUserEmailManager. getOwnUser and getUserName close their own
 * cursors. getCursor returns an open, name-sorted cursor that the caller must close and can map
 * with fillCursor.
 */
package com.renrivo.android.chat.db.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.renrivo.android.chat.db.manager.base.DBBaseManager;
import com.renrivo.android.chat.db.model.User;

import java.util.ArrayList;

public class DBUserManager extends
		DBBaseManager<User> {

	// Database fields
	public static final String TABLE_NAME = "users";
	public static final String FIELD_ID = "_id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_IMAGE_KEY = "imagekey";
	public static final String FIELD_STATE = "state";
	public static final String FIELD_LOCATION = "location";
	public static final String FIELD_DELETED = "deleted";
	private static final String FIELD_ALLOWED = "allowed";
	private static final String FIELD_CREATION = "creationtime";
	private static final String FIELD_OWN_USER = "ownuser";

	/**
	 * _id itself has no constraint. Uniqueness comes from the index that onCreateTable adds after
	 * this statement, and insert depends on that index.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
	+ TABLE_NAME
	+ " (" + FIELD_ID + " text, " + FIELD_NAME + " text, "
	+ FIELD_IMAGE_KEY + " text, " + FIELD_STATE + " integer, "
	+ FIELD_ALLOWED + " integer, " + FIELD_LOCATION + " text, "
	+ FIELD_CREATION + " long, " + FIELD_DELETED + " integer, "
	+ FIELD_OWN_USER + " integer)";

	private static DBUserManager INSTANCE;

	/**
	 * get Singleton instance
	 */
	public static DBUserManager getINSTANCE()
	{

		if (INSTANCE == null)
			INSTANCE = new DBUserManager();

		return INSTANCE;
	}

	@Override
	public void clearInstance()
	{
		INSTANCE = null;
	}

	@Override
	public void onCreateTable(
							  SQLiteDatabase database)
	{
		database.execSQL(CREATE_TABLE);
		database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + TABLE_NAME + "_INDEX ON " + TABLE_NAME + "(" + FIELD_ID
				+ ")");
	}

	@Override
	public void onUpgradeTable(
							   SQLiteDatabase db,
							   int oldVersion)
	{
	}

	public User getOwnUser()
	{
		User user = null;
		Cursor c = null;

		try
		{
			// Limit 1 with no ordering, so if several rows have ownuser=1, whichever SQLite yields
			// first is returned. Null is returned when no row matches or the query fails.
			c = getDataset("*", FIELD_OWN_USER + "=1", null, false, 0, 1);

			if (c != null && c.moveToFirst())
				user = fillWithCursor(c);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return user;
	}
	
	public String getUserName(String userId)
	{
		String name = null;
		Cursor c = null;

		try
		{
			// Only the name column is selected, so fillWithCursor cannot map this cursor.
			// String.valueOf turns a null id into the text "null", which is then quoted like any
			// other id.
			c = getDataset("name", FIELD_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(userId)), null, false, 0, 1);

			if (c != null && c.moveToFirst())
				name = c.getString(c.getColumnIndex(FIELD_NAME));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return name;
	}

	@Override
	public Cursor getCursor()
	{
		Cursor c = null;

		try
		{
			// A limit of 0 makes getDataset omit the LIMIT clause, so every matching row is
			// returned. The cursor stays open for the caller, and is null if the database is
			// closed or the query throws.
			c = getDataset(
						"*",
						FIELD_DELETED + "=0 AND " + FIELD_OWN_USER + "=0",
						FIELD_NAME,
						true,
						0,
						0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return c;
	}

	public Cursor getCursor(
						CharSequence term)
	{
		Cursor c = null;

		try
		{
			// match names that start with the term or contain a word starting with it
			String selection = FIELD_DELETED + "=0 AND " + FIELD_OWN_USER + "=0 AND " + "(" + FIELD_NAME + " LIKE " + DatabaseUtils.sqlEscapeString("% " + term + "%") + " OR " + FIELD_NAME + " LIKE " + DatabaseUtils.sqlEscapeString(term + "%") + ")";
			// For term "an" the patterns are '% an%' and 'an%', so "Anna" and "Jo Ann" match
			// (SQLite LIKE ignores ASCII case) but "Dana" does not. Only quotes are escaped, so %
			// or _ in the term act as wildcards.
			c = getDataset("*", selection, FIELD_NAME, true, 0, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return c;

	}

	@Override
	public User get(
					int position)
	{
		return null;
	}

	@Override
	public User get(
					long id)
	{
		return null;
	}

	@Override
	public boolean deleteAll()
	{
		return false;
	}

	@Override
	public ArrayList<User> getAll()
	{
		return null;
	}

	@Override
	public boolean add(
					User item)
	{
		if (item != null)
		{
			try
			{
				// An exception skips setTransactionSuccessfull, so endTransaction in the finally
				// block rolls back the writes and false is returned.
				beginTransaction();

				ContentValues values = new ContentValues();
				values.put(FIELD_ID, item.getId());
				values.put(FIELD_NAME, item.getName());
				values.put(FIELD_IMAGE_KEY, item.getImage() != null ? item.getImage().getKey() : null);
				values.put(FIELD_STATE, item.getChatState());
				values.put(FIELD_ALLOWED, (item.isChatAllowed() ? 1 : 0));
				values.put(FIELD_LOCATION, item.getChatLocation());
				values.put(FIELD_CREATION, item.getCreationTime());
				values.put(FIELD_OWN_USER, (item.isOwnUser() ? 1 : 0));
				// Like addAll, storing a user clears its deleted flag, so deleted=0 in getCursor
				// matches a newly inserted row.
				values.put(FIELD_DELETED, 0);

				// insert updates the row with this id first, then inserts with conflicts ignored.
				// For an existing id, the update changes one row and the unique index makes the
				// insert a no-op. For a new id, the update changes nothing and the insert adds the
				// row.
				insert(values, FIELD_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(item.getId())));

				// write email entries
				DBUserEmailManager.getINSTANCE().deleteAll(item.getId());
				if (item.geteMail() != null && item.geteMail().size() > 0)
					DBUserEmailManager.getINSTANCE().addAll(item.getId(), item.geteMail());

				setTransactionSuccessfull();
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				endTransaction();
			}
		}

		return false;
	}

	@Override
	public boolean addAll(
					  ArrayList<User> items)
	{
		if (items != null && items.size() > 0)
		{
			try
			{
				beginTransaction();

				// All users share one transaction, so one failing item rolls back the whole batch.
				for (int i = 0; i < items.size(); i++)
				{
					User item = items.get(i);

					ContentValues values = new ContentValues();
					values.put(FIELD_ID, item.getId());
					values.put(FIELD_NAME, item.getName());
					values.put(FIELD_IMAGE_KEY, item.getImage() != null ? item.getImage().getKey() : null);
					values.put(FIELD_STATE, item.getChatState());
					values.put(FIELD_LOCATION, item.getChatLocation());
					values.put(FIELD_CREATION, item.getCreationTime());
					values.put(FIELD_OWN_USER, (item.isOwnUser() ? 1 : 0));
					values.put(FIELD_DELETED, 0);

					insert(values, FIELD_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(item.getId())));

					// write email entries
					DBUserEmailManager.getINSTANCE().deleteAll(item.getId());
					if (item.geteMail() != null && item.geteMail().size() > 0)
						DBUserEmailManager.getINSTANCE().addAll(item.getId(), item.geteMail());
				}


				setTransactionSuccessfull();
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				endTransaction();
			}
		}

		return false;
	}


	public boolean markUserDeleted(long creationTimestamp) {

		try
		{
				// Removes every row whose creation time differs from the given timestamp, so only
				// rows stored with exactly that value remain.
				delete(FIELD_CREATION + "!=" + creationTimestamp);
				return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

	}

	@Override
	public boolean deleteItem(
						  User item)
	{
		return false;
	}

	/**
	 * Public wrapper, so callers holding a cursor from getCursor can map its current row;
	 * fillWithCursor is protected.
	 */
	public User fillCursor(Cursor cursor) {

		return fillWithCursor(cursor);

	}

	/**
	 * Maps the cursor's current row, which must hold every column read here, as the "*" queries
	 * provide. The creation time, deleted and own-user columns are not copied into the User.
	 */
	@Override
	protected User fillWithCursor(
							  Cursor cursor)
	{
		User user = new User();
		user.setID(cursor.getString(cursor.getColumnIndex(FIELD_ID)));
		user.setChatState(cursor.getInt(cursor.getColumnIndex(FIELD_STATE)));
		user.setName(cursor.getString(cursor.getColumnIndex(FIELD_NAME)));
		user.setLocation(cursor.getString(cursor.getColumnIndex(FIELD_LOCATION)));
		user.setChatAllowed(cursor.getInt(cursor.getColumnIndex(FIELD_ALLOWED)) == 1 ? true : false);
		user.setImageKey(cursor.getString(cursor.getColumnIndex(FIELD_IMAGE_KEY)));
		return user;
	}

	@Override
	protected String getTableName()
	{
		return TABLE_NAME;
	}

}
