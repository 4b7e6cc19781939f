/*
 * Keeps one shared writable SQLite database for the chat managers, opened in the private
 * constructor and held in a static field that getDatabase returns. getINSTANCE builds a new helper
 * whenever the instance or database is missing, so a failed open is retried on the next call. On
 * first open each manager creates its table; upgrades go only to the attachment manager.
 * clearInstance drops both static references.
 */
package com.renrivo.android.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renrivo.android.chat.db.manager.DBAttachmentManager;
import com.renrivo.android.chat.db.manager.DBConversationManager;
import com.renrivo.android.chat.db.manager.DBMessageManager;
import com.renrivo.android.chat.db.manager.DBParticipantsManager;
import com.renrivo.android.chat.db.manager.DBUserEmailManager;
import com.renrivo.android.chat.db.manager.DBUserManager;

public class SQLDatabase extends SQLiteOpenHelper {

	public static final String	DATABASE_NAME		= "davidChat.db";
	/**
	 * Raising this makes the next open call onUpgrade with the stored version as oldVersion.
	 */
	public static final int		DATABASE_VERSION	= 3;

	private static SQLDatabase				INSTANCE;
	private static SQLiteDatabase			m_database;

	private SQLDatabase(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		if (m_database == null) {

			try {

				// Runs onCreate or onUpgrade before returning when the file is new or older than
				// DATABASE_VERSION.
				m_database = getWritableDatabase();

			} catch (Exception exc) {

				exc.printStackTrace();

				// onCreate may have stored the database that the failed open has closed.
				m_database = null;

			}

		}

	}

	public static final synchronized SQLDatabase getINSTANCE(Context context) {

		if (INSTANCE == null || m_database == null) {

			INSTANCE = new SQLDatabase(context);

		}

		return INSTANCE;

	}

	public void clearInstance() {

		// Holds the same lock as the static getINSTANCE, which reads and sets these fields too.
		synchronized (SQLDatabase.class) {

			m_database = null;

			INSTANCE = null;

		}

	}

	/**
	 * Null after a failed open or clearInstance.
	 */
	public SQLiteDatabase getDatabase() {

		return m_database;

	}

	@Override
	public void onCreate(SQLiteDatabase database) {

		// Set here because onCreate runs inside getWritableDatabase, before the constructor's
		// assignment.
		m_database = database;

		DBUserManager.getINSTANCE().onCreateTable(m_database);
		DBConversationManager.getINSTANCE().onCreateTable(m_database);
		DBParticipantsManager.getINSTANCE().onCreateTable(m_database);
		DBMessageManager.getINSTANCE().onCreateTable(m_database);
		DBUserEmailManager.getINSTANCE().onCreateTable(m_database);
		DBAttachmentManager.getINSTANCE().onCreateTable(m_database);

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		DBAttachmentManager.getINSTANCE().onUpgradeTable(database, oldVersion);

	}

}
