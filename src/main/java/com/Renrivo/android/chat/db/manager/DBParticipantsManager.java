/*
 * Stores which user ids take part in each conversation in the participants table, one row per
 * conversation and user pair. addAll writes a conversation's participants in one transaction,
 * getAll reads them back, updateConversationID renames a conversation in place and deleteAll
 * removes it. The unique index on the pair keeps each user at most once per conversation. Only
 * these conversation-keyed methods act on the table; the generic overrides return null or false,
 * and because delete(String) is overridden to return false, deleteAll calls super.delete directly.
 */
package com.renrivo.android.chat.db.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrivo.android.chat.db.manager.base.DBBaseManager;

import java.util.ArrayList;

/**
 * Database manager for participants
 * 
 */
public class DBParticipantsManager extends DBBaseManager<String> {

	public static final String TABLE_NAME = "participants";

	public static final String FIELD_PARTICIPANTS_ID = "_conversationid";
	public static final String FIELD_PARTICIPANTS_USER_ID = "participantid";

	private static DBParticipantsManager INSTANCE;

	public static DBParticipantsManager getINSTANCE() {
		if (INSTANCE == null) {
			INSTANCE = new DBParticipantsManager();
		}
		return INSTANCE;
	}

	@Override
	public void clearInstance() {
		INSTANCE = null;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String fillWithCursor(Cursor c) {
		return null;
	}

	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ FIELD_PARTICIPANTS_ID + " text, " + FIELD_PARTICIPANTS_USER_ID + " text)";

	@Override
	public void onCreateTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
		// Unique index on (conversation, participant) so one user cannot be listed twice for the
		// same conversation.
		String INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS " + TABLE_NAME + "_INDEX ON " + TABLE_NAME + "("
				+ FIELD_PARTICIPANTS_ID + ", " + FIELD_PARTICIPANTS_USER_ID + ")";

		db.execSQL(INDEX);
	}

	@Override
	public void onUpgradeTable(SQLiteDatabase db, int oldVersion) {

	}

	@Override
	public boolean add(String object) {
		return false;
	}

	@Override
	public boolean addAll(ArrayList<String> list) {
		return false;
	}

	/**
	 * A null or empty list returns false. success is set only after every insert and
	 * setTransactionSuccessfull, so any exception leaves it false; endTransaction always runs.
	 * Each insert also receives a where clause matching its conversation and user pair.
	 */
	public boolean addAll(String conversationID, ArrayList<String> list) {
		if (list != null && list.size() > 0) {
			boolean success = false;
			try {
				beginTransaction();
				for (int i = 0; i < list.size(); i++) {
					ContentValues values = new ContentValues();
					values.put(FIELD_PARTICIPANTS_ID, conversationID);
					values.put(FIELD_PARTICIPANTS_USER_ID, list.get(i));
					insert(values, FIELD_PARTICIPANTS_ID + "='" + escapeSql(conversationID) + "' AND "
							+ FIELD_PARTICIPANTS_USER_ID + "='" + escapeSql(list.get(i)) + "'");
				}
				setTransactionSuccessfull();
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				endTransaction();
			}
			return success;
		}
		return false;
	}

	/**
	 * Rewrites the conversation id on all participant rows of oldID inside a transaction; returns
	 * true after the update even when no row matched, and false on an exception.
	 */
	public boolean updateConversationID(String oldID, String newID) {
		try {
			beginTransaction();
			ContentValues values = new ContentValues();
			values.put(FIELD_PARTICIPANTS_ID, newID);
			update(values, FIELD_PARTICIPANTS_ID + "='" + escapeSql(oldID) + "'");
			setTransactionSuccessfull();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction();
		}
		return false;
	}

	@Override
	public boolean delete(String where) {
		return false;
	}

	@Override
	public boolean deleteItem(String object) {
		return false;
	}

	public boolean deleteAll(String id) {
		try {
			// super.delete is needed here because this class's own delete(String) always returns
			// false without deleting.
			return super.delete(FIELD_PARTICIPANTS_ID + "='" + escapeSql(id) + "'");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the participant ids of the conversation in the order the query yields them, or null
	 * when there are none or the query fails; the cursor is closed on every path.
	 */
	public ArrayList<String> getAll(String conversationID) {
		Cursor cursor = null;
		ArrayList<String> list = null;
		try {
			cursor = getDataset(FIELD_PARTICIPANTS_USER_ID, FIELD_PARTICIPANTS_ID + "='" + escapeSql(conversationID)
					+ "'", null, false, 0, 0);
			if (cursor != null && cursor.moveToFirst()) {
				list = new ArrayList<String>();
				do {
					list.add(cursor.getString(cursor.getColumnIndex(FIELD_PARTICIPANTS_USER_ID)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	@Override
	public String get(int index) {
		return null;
	}

	@Override
	public String get(long id) {
		return null;
	}

	@Override
	public ArrayList<String> getAll() {
		return null;
	}

	@Override
	public Cursor getCursor() {
		return null;
	}

	@Override
	public boolean deleteAll() {
		return false;
	}

	// doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String value) {
		// A null argument becomes the text null, e.g. getAll(null) matches rows whose conversation
		// column holds 'null'.
		return String.valueOf(value).replace("'", "''");
	}

}
