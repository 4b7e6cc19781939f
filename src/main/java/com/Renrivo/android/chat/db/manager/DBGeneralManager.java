/*
 * Provides a table-less manager used for database-wide actions. Its getTableName returns null, and
 * the table hooks and item methods do no work. clearInstance also clears the shared database
 * instance held by the base class. deleteDatabase removes the whole database file through the
 * Context.
 */
package com.renrivo.android.chat.db.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrivo.android.chat.db.manager.base.DBBaseManager;

import java.util.ArrayList;

public class DBGeneralManager extends DBBaseManager<Object>{

	private static DBGeneralManager INSTANCE;
	
	public static DBGeneralManager getINSTANCE() {
		if (INSTANCE == null) {
			INSTANCE = new DBGeneralManager();
		}
		return INSTANCE;
	}

	@Override
	protected String getTableName() {
		return null;
	}

	@Override
	public void onCreateTable(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgradeTable(SQLiteDatabase db, int oldVersion) {
		
	}

	@Override
	public void clearInstance() {
        // Resets the base class's database instance before dropping this manager, so the next
        // getINSTANCE starts without a cached database.
        clearDBInstance();
		INSTANCE = null;
	}

    public void deleteDatabase(Context context) {
        try {
            // A failure while deleting is printed and swallowed, so callers get no signal that the
            // file remains.
            context.deleteDatabase("davidChat.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	protected Object fillWithCursor(Cursor c) {
		return null;
	}

	@Override
	public Cursor getCursor() {
		return null;
	}

	@Override
	public Object get(int id) {
		return null;
	}

	@Override
	public Object get(long id) {
		return null;
	}

	@Override
	public ArrayList<Object> getAll() {
		return null;
	}

	@Override
	public boolean deleteItem(Object item) {
		return false;
	}

	@Override
	public boolean add(Object item) {
		return false;
	}

	@Override
	public boolean addAll(ArrayList<Object> items) {
		return false;
	}

	@Override
	public boolean deleteAll() {
		return false;
	}

}
