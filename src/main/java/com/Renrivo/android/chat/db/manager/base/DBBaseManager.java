package com.renrivo.android.chat.db.manager.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrivo.android.chat.db.SQLDatabase;
import com.renrivo.android.chat.shared.App;

import java.util.ArrayList;

public abstract class DBBaseManager<T>
{

	/**
	 * After clearDBInstance this is null, and every method below that uses it will throw.
	 */
	private SQLDatabase m_dbHelper = SQLDatabase.getINSTANCE(App.getContext());
	
	protected DBBaseManager()
	{
	}

	/**
	 * Call to clear the DB instance
	 */
	protected void clearDBInstance()
	{
		m_dbHelper.clearInstance();
		m_dbHelper = null;
	}

	/**
	 * Get Table name to open in by queries
	 */
	protected abstract String getTableName();

	/**
	 * called when sqlite database is created, use please execSQL with String of
	 * create table
	 * 
	 * @param database
	 */
	public abstract void onCreateTable(
										  SQLiteDatabase database);

	/**
	 * called when sqlite database is upgraded (usually only with app-update)
	 * 
	 * @param database
	 *            to upgrade
	 * @param oldVersion
	 *            current version of table
	 */
	public abstract void onUpgradeTable(
										   SQLiteDatabase database,
										   int oldVersion);

	protected int getCount()
	{
		// -1 means the database was unavailable or the query failed, as distinct from an empty
		// table.
		int count = -1;
		if (m_dbHelper.getDatabase() != null && m_dbHelper.getDatabase().isOpen())
		{
			Cursor cursor = null;
			try
			{
				cursor = getDataset("*", null, null, false, 0, 0);
				if (cursor != null)
					count = cursor.getCount();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeCursor(cursor);
			}
		}

		return count;
	}

	protected void close()
	{
		if (m_dbHelper.getDatabase() != null)
		{
			m_dbHelper.getDatabase().close();
		}
	}

	protected void closeCursor(
							   Cursor c)
	{
		if (c != null)
			c.close();
	}

	/**
	 * Returns cursor query to table
	 * 
	 * @param columns
	 *            in table, e.g. "*"
	 * @param whereClause
	 *            for querry, e.g. "served=1"
	 * @param orderBy
	 *            clause, e.g. "id"
	 * @param ascending
	 *            direction, true = ascending, false = descending
	 * @param offset
	 *            result
	 * @param limit
	 *            amount of results
	 * @return cursor object
	 */
	protected Cursor getDataset(
								String columns,
								String whereClause,
								String orderBy,
								boolean ascending,
								int offset,
								int limit)
	{
		Cursor cursor = null;
		String selection = "";

		if (m_dbHelper.getDatabase() != null && m_dbHelper.getDatabase().isOpen())
		{
			// All clauses are concatenated as raw SQL, so callers must escape any values they
			// include.
			if (whereClause != null)
				selection = " WHERE " + whereClause;

			if (orderBy != null)
				selection += " ORDER BY " + orderBy + (ascending ? " ASC" : " DESC");

			// With limit 0 or less, no LIMIT is added and offset is ignored. Example: limit 1,
			// offset 0 gives " LIMIT 1 offset 0".
			if (limit > 0)
				selection += " LIMIT " + limit + " offset " + offset;

			String select = "SELECT " + columns + " FROM " + getTableName() + selection;
			// The caller owns the returned cursor and must close it.
			cursor = m_dbHelper.getDatabase().rawQuery(select, null);
		}

		return cursor;
	}

	/**
	 * Updates the rows matching the where clause, then inserts the values
	 * unless that conflicts with an existing row
	 * 
	 * @param values
	 *            cotaining column to value mappings
	 * @param where
	 *            where clause of the update
	 */
	protected void insert(
						  ContentValues values,
						  String where)
	{
		// The update runs first, so the following insert, ignored on a unique-constraint conflict,
		// only adds rows that do not exist yet. Without a unique index on the key, the insert adds
		// a duplicate row.
		if (m_dbHelper.getDatabase() != null && m_dbHelper.getDatabase().isOpen())
			m_dbHelper.getDatabase().updateWithOnConflict(getTableName(), values, where, null, SQLiteDatabase.CONFLICT_IGNORE);

		if (m_dbHelper.getDatabase() != null && m_dbHelper.getDatabase().isOpen())
			m_dbHelper.getDatabase().insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	protected void update(
						  ContentValues values,
						  String where)
	{
		if (m_dbHelper.getDatabase() != null && m_dbHelper.getDatabase().isOpen())
			m_dbHelper.getDatabase().updateWithOnConflict(getTableName(), values, where, null, SQLiteDatabase.CONFLICT_IGNORE);
	}

	protected void beginTransaction()
	{
		// These calls are skipped silently when the database is closed. Begin and end must still
		// pair, because ending a transaction that was never begun throws.
		if (m_dbHelper.getDatabase() != null && m_dbHelper.getDatabase().isOpen())
			m_dbHelper.getDatabase().beginTransaction();
	}

	protected void setTransactionSuccessfull()
	{
		if (m_dbHelper.getDatabase() != null && m_dbHelper.getDatabase().isOpen())
			m_dbHelper.getDatabase().setTransactionSuccessful();
	}

	protected void endTransaction()
	{
		if (m_dbHelper.getDatabase() != null && m_dbHelper.getDatabase().isOpen())
			m_dbHelper.getDatabase().endTransaction();
	}

	protected Cursor rawQuery(
							  String select)
	{
		Cursor c = null;
		if (m_dbHelper.getDatabase() != null && m_dbHelper.getDatabase().isOpen())
			c = m_dbHelper.getDatabase().rawQuery(select, null);

		return c;
	}

	protected boolean delete(
							 String where)
	{
		if (m_dbHelper.getDatabase() != null && m_dbHelper.getDatabase().isOpen())
		{
			// delete returns the number of rows removed, so this is true whenever the database is
			// open, even if no row matched.
			return m_dbHelper.getDatabase().delete(getTableName(), where, null) != -1;
		}
		return false;
	}

	public abstract void clearInstance();

	public abstract T get(
						  int position);

	public abstract T get(
						  long id);


	public abstract Cursor getCursor();

	public abstract boolean deleteAll();

	public abstract ArrayList<T> getAll();

	public abstract boolean add(
								T item);

	public abstract boolean addAll(
								   ArrayList<T> items);

	public abstract boolean deleteItem(
									   T item);

	protected abstract T fillWithCursor(
										Cursor cursor);

}
