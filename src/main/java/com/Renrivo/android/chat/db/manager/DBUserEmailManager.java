/*
 * Keeps the email addresses known for each user id in the emailaddresses table, one row per user
 * and address pair, enforced by a unique index. addAll writes a user's addresses in one
 * transaction, getAllAsHashMap reads the whole table into a lookup from address to user id, and
 * deleteAll(id) removes one user's rows. The generic overrides return null or false, so only these
 * three methods read or change the table. A single lazily created instance is shared until
 * clearInstance resets it.
 */
package com.renrivo.android.chat.db.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrivo.android.chat.db.manager.base.DBBaseManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DBUserEmailManager extends DBBaseManager<String> {

	public static final String TABLE_NAME = "emailaddresses";

	public static final String FIELD_USER_ID = "_userid";
	public static final String FIELD_EMAIL_ADDRESS = "emailaddress";

	private static DBUserEmailManager INSTANCE;

	public static DBUserEmailManager getINSTANCE() {
		if (INSTANCE == null) {
			INSTANCE = new DBUserEmailManager();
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

	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ FIELD_USER_ID + " text, " + FIELD_EMAIL_ADDRESS + " text)";

	@Override
	public void onCreateTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
		String INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS " + TABLE_NAME + "_INDEX ON " + TABLE_NAME + "("
				+ FIELD_USER_ID + ", " + FIELD_EMAIL_ADDRESS + ")";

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

	/**
	 * Maps each address to its user id across the whole table; if one address is stored for two
	 * users, the row read later overwrites the earlier entry. Returns null when the table is empty
	 * or the query fails.
	 */
	public HashMap<String, String> getAllAsHashMap() {
		Cursor cursor = null;
		HashMap<String, String> list = null;
		try {
			cursor = getDataset("*", null, null, false, 0, 0);
			if (cursor != null && cursor.moveToFirst()) {
				list = new HashMap<String, String>();
				do {
					list.put(cursor.getString(cursor.getColumnIndex(FIELD_EMAIL_ADDRESS)),
							cursor.getString(cursor.getColumnIndex(FIELD_USER_ID)));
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
	public boolean addAll(ArrayList<String> list) {
		return false;
	}

	/**
	 * A null or empty list returns false. All addresses of id are inserted in one transaction, and
	 * success turns true only after setTransactionSuccessfull, so an exception on any address
	 * returns false.
	 */
	public boolean addAll(String id, ArrayList<String> list) {
		if (list != null && list.size() > 0) {
			boolean success = false;
			try {
				beginTransaction();
				for (int i = 0; i < list.size(); i++) {
					ContentValues values = new ContentValues();
					values.put(FIELD_USER_ID, id);
					values.put(FIELD_EMAIL_ADDRESS, list.get(i));
					insert(values, FIELD_USER_ID + "='" + escapeSql(id) + "' AND " + FIELD_EMAIL_ADDRESS
							+ "='" + escapeSql(list.get(i)) + "'");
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

	@Override
	public Cursor getCursor() {
		return null;
	}

	@Override
	public boolean deleteItem(String object) {
		return false;
	}

	/**
	 * Removes every address of the user id; the result is that of the base delete, or false on an
	 * exception.
	 */
	public boolean deleteAll(String id) {
		try {
			return super.delete(FIELD_USER_ID + "='" + escapeSql(id) + "'");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected String fillWithCursor(Cursor c) {
		return null;
	}

	@Override
	public boolean deleteAll() {
		return false;
	}

	// doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String value) {
		// A null value becomes the text null, so deleteAll(null) matches rows whose user id is the
		// string null.
		return String.valueOf(value).replace("'", "''");
	}

}
