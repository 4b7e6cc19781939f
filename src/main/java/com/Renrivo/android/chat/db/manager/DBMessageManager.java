/*
 * Stores chat messages in the SQLite table messages and reads them back per conversation. Writes
 * go through add or addAll, which key each row by the client id, falling back to the server id
 * when the client id is empty, so deleteItem and the unique index on that column see the same key.
 * Reads come either as a raw Cursor from getCursor, joined with the users table for display names,
 * or as Message objects built by fillWithCursor for rows that have no server id yet. Every SQL
 * value is quoted through escapeSql, and the class is used as a lazily created singleton that
 * clearInstance resets.
 */
package com.renrivo.android.chat.db.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renrivo.android.chat.db.manager.base.DBBaseManager;
import com.renrivo.android.chat.db.model.Message;

import java.util.ArrayList;

/**
 * Database manager for messages
 * 
 */
public class DBMessageManager extends DBBaseManager<Message> {

	public static final String TABLE_NAME = "messages";

	public static final String FIELD_ID = "messageid";
	public static final String FIELD_CLIENT_ID = "_id";
	public static final String FIELD_ATTACHMENTS = "attachments";
	public static final String FIELD_CONVERSATIONID = "conversationid";
	private static final String FIELD_FROM_MOBILE = "frommobile";
	public static final String FIELD_READ = "read";
	public static final String FIELD_SENDTIME = "sendtime";
	public static final String FIELD_SENDER = "sender";
	public static final String FIELD_SYSTEMMESSAGE = "systemmessage";
	public static final String FIELD_TEXT = "text";
	/**
	 * The timestamp is kept as text next to the integer sendtime; queries sort by sendtime, and
	 * getLastMesageTimeStamp returns this text column.
	 */
	private static final String FIELD_TIMESTAMP = "timestamp";

	/**
	 * Aliases of extra columns produced only by getCursor(conversation, owner): the user name
	 * matched to a system message's text, and the owner's user name.
	 */
	public static final String FIELD_QUERY_SYSTEM_MESSAGE_NAME = "systemmessageusername";
	public static final String FIELD_QUERY_OWNER_NAME = "ownername";

	private static DBMessageManager INSTANCE;

	/**
	 * Lazily creates the shared instance on the first call; after clearInstance the next call
	 * builds a fresh one.
	 */
	public static DBMessageManager getINSTANCE() {
		if (INSTANCE == null) {
			INSTANCE = new DBMessageManager();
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
	protected Message fillWithCursor(Cursor c) {
		// Only text, client id, conversation id and attachments are read from the row; sender,
		// read state, send time and the server id are not filled in.
		Message message = new Message();
		message.setText(c.getString(c.getColumnIndex(FIELD_TEXT)));
		message.setClientID(c.getString(c.getColumnIndex(FIELD_CLIENT_ID)));
		message.setConversationID(c.getString(c.getColumnIndex(FIELD_CONVERSATIONID)));
		message.setAttachments(c.getInt(c.getColumnIndex(FIELD_ATTACHMENTS)));
		return message;
	}

	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + FIELD_ID
			+ " text, " + FIELD_CLIENT_ID + " text, " + FIELD_ATTACHMENTS + " integer, " + FIELD_CONVERSATIONID
			+ " text, " + FIELD_FROM_MOBILE + " integer, " + FIELD_READ + " integer default 0, " + FIELD_SENDTIME
			+ " integer, " + FIELD_SENDER + " text, " + FIELD_SYSTEMMESSAGE
			+ " integer, " + FIELD_TEXT
			+ " text, " + FIELD_TIMESTAMP + " text)";

	@Override
	public void onCreateTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
		// The unique index allows at most one row per client id (_id), which is the key that add,
		// addAll and deleteItem all use.
		String INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS " + TABLE_NAME + "_INDEX ON " + TABLE_NAME + "("
				+ FIELD_CLIENT_ID + ")";

		db.execSQL(INDEX);
	}

	@Override
	public void onUpgradeTable(SQLiteDatabase db, int oldVersion) {

	}

	@Override
	public boolean add(Message message) {
		// A null message returns false without touching the database.
		if (message != null) {
			boolean success = true;
			try {
				// The insert runs inside a transaction; success stays true only if nothing throws
				// before setTransactionSuccessfull, and endTransaction runs in every case.
				beginTransaction();
				ContentValues values = new ContentValues();
				String clientID = message.getClientID();
				// Messages without a client id are keyed by their server id, e.g. client id ""
				// with id "42" is stored under _id "42".
				if (TextUtils.isEmpty(clientID)) {
					clientID = message.getId();
				}
				values.put(FIELD_ID, message.getId());
				values.put(FIELD_CLIENT_ID, clientID);
				values.put(FIELD_ATTACHMENTS, message.getAttachments());
				values.put(FIELD_CONVERSATIONID, message.getConversation());
				values.put(FIELD_FROM_MOBILE, message.isFromMobile() ? 1 : 0);
				// A false read state is not written, so a newly inserted row gets the column
				// default 0.
				if (message.isRead()) {
					values.put(FIELD_READ, message.isRead() ? 1 : 0);
				}
				// Send time prefers the generated time when it is above -1; a generated time of -1
				// falls back to the message date as a long.
				values.put(FIELD_SENDTIME,
						message.getGeneratedTime() > -1 ? message.getGeneratedTime() : message.getDateAsLong());
				values.put(FIELD_SENDER, message.getSender());
				values.put(FIELD_SYSTEMMESSAGE, message.getSystemMessage());
				values.put(FIELD_TEXT, message.getText());
				values.put(FIELD_TIMESTAMP, message.getTimeStamp());
				// Besides the values, insert is handed a where clause matching this row's client
				// id.
				insert(values, FIELD_CLIENT_ID + "='" + escapeSql(clientID) + "'");
				setTransactionSuccessfull();
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			} finally {
				endTransaction();
			}
			return success;
		}
		return false;
	}

	/**
	 * Moves every message from oldID to newID; returns false only for a null newID or an
	 * exception, and true even when no row matched.
	 */
	public boolean updateConversationID(String oldID, String newID) {
		if (newID != null) {
			try {
				ContentValues values = new ContentValues();
				values.put(FIELD_CONVERSATIONID, newID);
				update(values, FIELD_CONVERSATIONID + "='" + escapeSql(oldID) + "'");
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean addAll(ArrayList<Message> list) {
		// A null or empty list returns false. All messages go in one transaction, so an exception
		// on any row leaves success false and the batch is never marked successful.
		if (list != null && list.size() > 0) {
			boolean success = true;
			try {
				beginTransaction();
				for (int i = 0; i < list.size(); i++) {
					Message message = list.get(i);
					ContentValues values = new ContentValues();
					String clientID = message.getClientID();
					if (TextUtils.isEmpty(clientID)) {
						clientID = message.getId();
					}
					values.put(FIELD_ID, message.getId());
					values.put(FIELD_CLIENT_ID, clientID);
					values.put(FIELD_ATTACHMENTS, message.getAttachments());
					values.put(FIELD_CONVERSATIONID, message.getConversation());
					values.put(FIELD_FROM_MOBILE, message.isFromMobile() ? 1 : 0);
					// Unlike add, read is always written here and send time always comes from the
					// message date, ignoring the generated time.
					values.put(FIELD_READ, message.isRead() ? 1 : 0);
					values.put(FIELD_SENDTIME, message.getDateAsLong());
					values.put(FIELD_SENDER, message.getSender());
					values.put(FIELD_SYSTEMMESSAGE, message.getSystemMessage());
					values.put(FIELD_TEXT, message.getText());
					values.put(FIELD_TIMESTAMP, message.getTimeStamp());
					insert(values, FIELD_CLIENT_ID + "='" + escapeSql(clientID) + "'");
				}
				setTransactionSuccessfull();
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			} finally {
				endTransaction();
			}
			return success;
		}
		return false;
	}

	@Override
	public boolean deleteItem(Message message) {
		if (message != null) {
			try {
				// Matches the key add stored: the client id, or the server id when that is empty.
				return delete(FIELD_CLIENT_ID + "='" + escapeSql(TextUtils.isEmpty(message.getClientID()) ? message.getId() : message.getClientID()) + "'");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Deletes every message of the conversation and returns the base delete's result, or false on
	 * an exception.
	 */
	public boolean deleteAll(String conversationID) {
		try {
			return delete(FIELD_CONVERSATIONID + "='" + escapeSql(conversationID) + "'");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sets read to 1 on all messages of the conversation; returns true whenever no exception is
	 * thrown, whether or not rows matched.
	 */
	public boolean markViewed(String conversationID) {
		try {
			ContentValues values = new ContentValues();
			values.put(FIELD_READ, 1);
			update(values, FIELD_CONVERSATIONID + "='" + escapeSql(conversationID) + "'");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns an open cursor that the caller must close, or null on an exception. Rows come in
	 * ascending send time, and the left join keeps messages whose sender has no users row, with a
	 * null name.
	 */
	public Cursor getCursor(String conversation, String owner) {
		try {
			// system messages carry a user id as text; its name is resolved from the users table
			return rawQuery("SELECT m.*, u.name, " + "(SELECT name FROM users WHERE m." + FIELD_TEXT + "=_id) AS "
					+ FIELD_QUERY_SYSTEM_MESSAGE_NAME + ", " + "(SELECT name FROM users WHERE '" + escapeSql(owner)
					+ "'=_id) AS "
					+ FIELD_QUERY_OWNER_NAME
					+ "    FROM " + TABLE_NAME + " m" + "    LEFT JOIN users u ON "
					+ "m." + FIELD_SENDER + "=u._id"
					+ "    WHERE m." + FIELD_CONVERSATIONID + "='" + escapeSql(conversation) + "'" + "    ORDER BY m."
					+ FIELD_SENDTIME);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True when the conversation query yields at least one row; the cursor is closed on every
	 * path, and an exception gives false.
	 */
	public boolean hasMessages(String conversation) {
		Cursor cursor = null;
		try {
			cursor = getDataset(FIELD_ID, FIELD_CONVERSATIONID + "='" + escapeSql(conversation) + "'", null, true, 1, 1);
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Returns the timestamp text of the first row the send-time ordered query yields, or null when
	 * the conversation has no rows or the query fails.
	 */
	public String getLastMesageTimeStamp(String conversation) {
		String timeStamp = null;
		Cursor cursor = null;
		try {
			cursor = getDataset(FIELD_TIMESTAMP, FIELD_CONVERSATIONID + "='" + escapeSql(conversation) + "'", FIELD_SENDTIME,
					true, 0, 1);
			if (cursor != null && cursor.moveToFirst()) {
				timeStamp = cursor.getString(cursor.getColumnIndex(FIELD_TIMESTAMP));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return timeStamp;
	}

	/**
	 * Collects messages that have no server id (messageid IS NULL), returning null rather than an
	 * empty list when there are none; each entry carries only the fields fillWithCursor reads.
	 */
	public ArrayList<Message> getAllUnsended() {
		Cursor cursor = null;
		ArrayList<Message> list = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT *");
			sb.append("      FROM " + TABLE_NAME);
			sb.append("     WHERE " + FIELD_ID + " IS NULL");
			cursor = rawQuery(sb.toString());
			if (cursor != null && cursor.moveToFirst()) {
				list = new ArrayList<Message>();
				do {
					list.add(fillWithCursor(cursor));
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
	public Message get(int num) {
		return null;
	}

	@Override
	public Message get(long id) {
		return null;
	}

	@Override
	public ArrayList<Message> getAll() {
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
		// String.valueOf turns a null argument into the text null, so it is matched as the literal
		// 'null'; e.g. it's becomes it''s.
		return String.valueOf(value).replace("'", "''");
	}
}
