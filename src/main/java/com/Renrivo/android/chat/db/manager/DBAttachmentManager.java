/*
 * Stores chat attachments in an SQLite "attachments" table and reads them back as Attachment
 * objects with their Thumbnail. Writes go through add or addAll, which flatten each Attachment
 * into ContentValues inside a transaction and pass insert a condition on the client-id column.
 * Reads go through the getCursor overloads, which join each row to the users table for a sender
 * name; fillWithCursor turns one cursor row back into an Attachment, and get and getAll close the
 * cursor when done. One shared instance is handed out by getINSTANCE until clearInstance drops it.
 */
package com.renrivo.android.chat.db.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renrivo.android.chat.db.manager.base.DBBaseManager;
import com.renrivo.android.chat.db.model.Attachment;
import com.renrivo.android.davidlibs.chat.network.models.Thumbnail;
import com.renrivo.utilities.logger.Log;

import java.util.ArrayList;

public class DBAttachmentManager extends DBBaseManager<Attachment> {

    /**
     * Built lazily by getINSTANCE and reset to null by clearInstance, so the next getINSTANCE call
     * builds a new manager.
     */
    private static DBAttachmentManager INSTANCE;


    // Logging
    private static final String TAG = "DBAttachmentManager";

    // Info
    public static final String TABLE_NAME = "attachments";

    // Fields
    public static final String FIELD_ID = "attachmentid";
    /**
     * The client id is stored in the "_id" column; add and addAll fill it with the attachment id
     * when the client id is empty.
     */
    public static final String FIELD_CLIENT_ID = "_id";
    private static final String FIELD_CONTENT_TYPE = "contenttype";
    private static final String FIELD_CONVERSATION_ID = "conversationid";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_MESSAGE_ID = "messageid";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_SENDER = "sender";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_FILE_TIME = "filetime";
    public static final String FIELD_SEND_TIME = "sendtime";
    private static final String FIELD_CRC = "crc";
    public static final String FIELD_LOCAL_PATH = "localpath";
    public static final String FIELD_THUMBNAIL_DATA = "thumbnaildata";
    private static final String FIELD_THUMBNAIL_HEIGHT = "thumbnailheight";
    private static final String FIELD_THUMBNAIL_WIDTH = "thumbnailwidth";
    private static final String FIELD_THUMBNAIL_ORIG_HEIGHT = "thumbnailorigheight";
    private static final String FIELD_THUMBNAIL_ORIG_WIDTH = "thumbnailorigwidth";


    /**
     * Alias for the users.name column that every getCursor query adds next to the attachment
     * columns; it is null when no user row matches the sender.
     */
    public static final String FIELD_QUERY_SENDER_NAME = "sendername";
    public static final String FIELD_QUERY_SEND_TIME = "sendtime";

    private static final int MAX_LENGTH = 20;

    // Table Create Statements
    // Attachment table create statement
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            FIELD_ID + " text, " +
            FIELD_CLIENT_ID + " text, " +
            FIELD_CONTENT_TYPE + " text, " +
            FIELD_CONVERSATION_ID + " text, " +
            FIELD_DESCRIPTION + " text, " +
            FIELD_MESSAGE_ID + " text, " +
            FIELD_NAME + " text, " +
            FIELD_SENDER + " text, " +
            FIELD_SIZE + " integer, " +
            FIELD_FILE_TIME + " integer, " +
            FIELD_SEND_TIME + " integer, " +
            FIELD_CRC + " real, " +
            FIELD_LOCAL_PATH + " text, " +
            FIELD_THUMBNAIL_DATA + " text, " +
            FIELD_THUMBNAIL_HEIGHT + " integer, " +
            FIELD_THUMBNAIL_WIDTH + " integer, " +
            FIELD_THUMBNAIL_ORIG_HEIGHT + " integer, " +
            FIELD_THUMBNAIL_ORIG_WIDTH + " integer)";


    /**
     * Get the Instance of this class.
     *
     * @return Instance of this class.
     */
    public static DBAttachmentManager getINSTANCE() {
        // Checks and assignment are not synchronized, so the single instance is created on the
        // first call.
        if (INSTANCE == null) {
            INSTANCE = new DBAttachmentManager();
        }

        return INSTANCE;
    }

    @Override
    public void clearInstance() {
        INSTANCE = null;
    }

    @Override
    public void onCreateTable(SQLiteDatabase db) {
        Log.i(TAG, "onCreateTable");
        db.execSQL(CREATE_TABLE);
        // The unique index on attachmentid means a second row with an attachment id already in the
        // table cannot be inserted.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + TABLE_NAME + "_INDEX ON " + TABLE_NAME + "(" + FIELD_ID + ")");
    }

    @Override
    public void onUpgradeTable(SQLiteDatabase db, int oldVersion) {
        // Tables older than schema 3 lack this table, so it is created here. For example,
        // oldVersion 2 runs onCreateTable and oldVersion 3 skips it. Because both statements use
        // IF NOT EXISTS, running them on an existing table changes nothing.
        if (oldVersion < 3) {
            onCreateTable(db);
        }
    }


    @Override
    public Attachment get(int id) {
        // Widens the int to long so both lookups share one query.
        return get((long) id);
    }

    @Override
    public Attachment get(long id) {
        Cursor cursor = getCursor(id);

        // An empty result closes the cursor here, because the finally block below is only reached
        // on the path that reads a row.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        try {
            // Only the first row is read. Any exception while mapping it gives null, and the
            // finally block still closes the cursor.
            return fillWithCursor(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public ArrayList<Attachment> getAll() {
        return null;
    }

    /**
     * Returns null, not an empty list, when the query fails or finds no rows. If mapping throws
     * part way, the rows already added are returned.
     */
    public ArrayList<Attachment> getAll(String conversationID, String messageID) {
        ArrayList<Attachment> returnContent = null;
        Cursor cursor = null;
        try {
            cursor = getCursor(conversationID, messageID);

            if (cursor == null) {
                return null;
            }

            // Rows come in ascending size order, as set by getCursor(String, String).
            if (cursor.moveToFirst()) {
                returnContent = new ArrayList<>();
                do {
                    returnContent.add(fillCursor(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return returnContent;
    }

    @Override
    public boolean add(Attachment attachment) {
        if (attachment == null) {
            return false;
        }

        try {
            // The insert runs in a transaction, and endTransaction in the finally block closes it
            // on both the success and the failure path.
            beginTransaction();

            ContentValues values = new ContentValues();
            String clientID = attachment.getClientID();
            // A missing client id falls back to the server id. For example, clientID "" with ID
            // "abc" stores "abc" in _id and uses it in the insert condition.
            if (TextUtils.isEmpty(clientID)) {
                clientID = attachment.getID();
            }

            values.put(FIELD_ID, attachment.getID());
            values.put(FIELD_CLIENT_ID, clientID);
            values.put(FIELD_CONTENT_TYPE, attachment.getContentType());
            values.put(FIELD_CONVERSATION_ID, attachment.getConversationID());
            values.put(FIELD_DESCRIPTION, attachment.getDescription());
            values.put(FIELD_MESSAGE_ID, attachment.getMessageID());
            values.put(FIELD_NAME, attachment.getName());
            values.put(FIELD_SENDER, attachment.getSender());
            values.put(FIELD_SIZE, attachment.getSize());
            values.put(FIELD_FILE_TIME, attachment.getDateAsLong());

            // The send time is written only when its string is non-empty; otherwise the column is
            // left out of the values.
            if (attachment.getSendTime() != null && attachment.getSendTime().length() > 0) {
                values.put(FIELD_SEND_TIME, attachment.getSendDateAsLong());
            }

            values.put(FIELD_CRC, attachment.getCRC());
            values.put(FIELD_LOCAL_PATH, attachment.getLocalPath());

            // Without a thumbnail, the thumbnail columns are left out of the values entirely.
            // addAll instead writes empty or zero values for them.
            if (attachment.getThumbnail() != null) {
                values.put(FIELD_THUMBNAIL_DATA, attachment.getThumbnail().getData());
                values.put(FIELD_THUMBNAIL_HEIGHT, attachment.getThumbnail().getHeight());
                values.put(FIELD_THUMBNAIL_WIDTH, attachment.getThumbnail().getWidth());
                values.put(FIELD_THUMBNAIL_ORIG_HEIGHT, attachment.getThumbnail().getOrigHeight());
                values.put(FIELD_THUMBNAIL_ORIG_WIDTH, attachment.getThumbnail().getOrigWidth());
            }

            // The condition matches rows by client id. escapeSql doubles quotes so an id
            // containing an apostrophe stays inside the literal.
            insert(values, FIELD_CLIENT_ID + " = '" + escapeSql(clientID) + "'");

            setTransactionSuccessfull();

            // The transaction is marked successful only after insert returns, so an exception from
            // insert skips this and add returns false.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            endTransaction();
        }

        return false;
    }

    @Override
    public boolean addAll(ArrayList<Attachment> attachments) {
        // An empty or null list returns false without opening a transaction.
        if (attachments == null || attachments.size() <= 0) {
            return false;
        }

        // All attachments share one transaction. An exception on any item leaves the loop before
        // setTransactionSuccessfull, so the whole batch ends unmarked and false is returned.
        try {
            beginTransaction();

            for (Attachment data : attachments) {
                // Null entries are skipped and do not count as a failure.
                if (data == null) {
                    continue;
                }

                ContentValues values = new ContentValues();
                String clientID = data.getClientID();
                if (TextUtils.isEmpty(clientID)) {
                    clientID = data.getID();
                }
                values.put(FIELD_ID, data.getID());
                values.put(FIELD_CLIENT_ID, clientID);
                values.put(FIELD_CONTENT_TYPE, data.getContentType());
                values.put(FIELD_CONVERSATION_ID, data.getConversationID());
                values.put(FIELD_DESCRIPTION, data.getDescription());
                values.put(FIELD_MESSAGE_ID, data.getMessageID());
                values.put(FIELD_NAME, data.getName());
                values.put(FIELD_SENDER, data.getSender());
                values.put(FIELD_SIZE, data.getSize());
                values.put(FIELD_FILE_TIME, data.getDateAsLong());

                if (data.getSendTime() != null && data.getSendTime().length() > 0) {
                    values.put(FIELD_SEND_TIME, data.getSendDateAsLong());
                }

                values.put(FIELD_CRC, data.getCRC());

                // Without a local path the column is left out, so a row keeps the path of an
                // earlier download.
                if (data.getLocalPath() != null) {
                    values.put(FIELD_LOCAL_PATH, data.getLocalPath());
                }

                if (data.getThumbnail() != null) {
                    values.put(FIELD_THUMBNAIL_DATA, data.getThumbnail().getData());
                    values.put(FIELD_THUMBNAIL_HEIGHT, data.getThumbnail().getHeight());
                    values.put(FIELD_THUMBNAIL_WIDTH, data.getThumbnail().getWidth());
                    values.put(FIELD_THUMBNAIL_ORIG_HEIGHT, data.getThumbnail().getOrigHeight());
                    values.put(FIELD_THUMBNAIL_ORIG_WIDTH, data.getThumbnail().getOrigWidth());
                } else {
                    // Without a thumbnail, empty data and zero sizes are written, so these columns
                    // are always present in the values. fillWithCursor then reads them back as a
                    // thumbnail with empty data and zero sizes.
                    values.put(FIELD_THUMBNAIL_DATA, "");
                    values.put(FIELD_THUMBNAIL_HEIGHT, 0);
                    values.put(FIELD_THUMBNAIL_WIDTH, 0);
                    values.put(FIELD_THUMBNAIL_ORIG_HEIGHT, 0);
                    values.put(FIELD_THUMBNAIL_ORIG_WIDTH, 0);
                }

                insert(values, FIELD_CLIENT_ID + " = '" + escapeSql(clientID) + "'");
            }

            setTransactionSuccessfull();

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            endTransaction();
        }

        return false;
    }

    @Override
    public boolean deleteItem(Attachment attachment) {
        if (attachment == null) {
            return false;
        }

        try {
            // Rows are matched by attachmentid, not by client id, and the result of delete is
            // returned as-is.
            return delete(FIELD_ID + " = '" + escapeSql(attachment.getID()) + "'");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean deleteAll() {
        return false;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Cursor getCursor() {
        return null;
    }

    @Override
    protected Attachment fillWithCursor(Cursor cursor) {
        // A Thumbnail is always attached, even when the row holds no thumbnail data.
        Thumbnail thumbnail = new Thumbnail();
        // Columns are looked up by name, so this mapping works on the a.* results of every
        // getCursor query, with the extra sendername column ignored.
        thumbnail.setData(cursor.getString(cursor.getColumnIndex(FIELD_THUMBNAIL_DATA)));
        thumbnail.setHeight(cursor.getInt(cursor.getColumnIndex(FIELD_THUMBNAIL_HEIGHT)));
        thumbnail.setWidth(cursor.getInt(cursor.getColumnIndex(FIELD_THUMBNAIL_WIDTH)));
        thumbnail.setOrigHeight(cursor.getInt(cursor.getColumnIndex(FIELD_THUMBNAIL_ORIG_HEIGHT)));
        thumbnail.setOrigWidth(cursor.getInt(cursor.getColumnIndex(FIELD_THUMBNAIL_ORIG_WIDTH)));

        Attachment attachment = new Attachment();
        attachment.setID(cursor.getString(cursor.getColumnIndex(FIELD_ID)));
        attachment.setClientID(cursor.getString(cursor.getColumnIndex(FIELD_CLIENT_ID)));
        attachment.setContentType(cursor.getString(cursor.getColumnIndex(FIELD_CONTENT_TYPE)));
        attachment.setConversationID(cursor.getString(cursor.getColumnIndex(FIELD_CONVERSATION_ID)));
        attachment.setDescription(cursor.getString(cursor.getColumnIndex(FIELD_DESCRIPTION)));
        attachment.setMessageID(cursor.getString(cursor.getColumnIndex(FIELD_MESSAGE_ID)));
        attachment.setName(cursor.getString(cursor.getColumnIndex(FIELD_NAME)));
        attachment.setSender(cursor.getString(cursor.getColumnIndex(FIELD_SENDER)));
        attachment.setSize(cursor.getInt(cursor.getColumnIndex(FIELD_SIZE)));
        // Both time columns are stored as integers but read with getString, which SQLite returns
        // as their decimal text, for example 1700 becomes "1700".
        attachment.setFileTime(cursor.getString(cursor.getColumnIndex(FIELD_FILE_TIME)));
        attachment.setSendTime(cursor.getString(cursor.getColumnIndex(FIELD_SEND_TIME)));
        attachment.setCRC(cursor.getInt(cursor.getColumnIndex(FIELD_CRC)));
        attachment.setLocalPath(cursor.getString(cursor.getColumnIndex(FIELD_LOCAL_PATH)));
        attachment.setThumbnail(thumbnail);

        return attachment;
    }

    public Cursor getCursor(long attachmentID) {
        Cursor cursor = null;
        try {
            // The LEFT JOIN keeps attachments whose sender has no users row; for those rows
            // sendername is null. Any exception while querying is printed, and null is returned.
            cursor = rawQuery("SELECT a.*, u.name as " + FIELD_QUERY_SENDER_NAME +
                    "    FROM " + TABLE_NAME + " a" +
                    "    LEFT JOIN users u ON a." + FIELD_SENDER + "=u._id" +
                    "    WHERE a." + FIELD_ID + "='" + attachmentID + "'");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    /**
     * Matches one message's attachments in one conversation. Rows are sorted by size, smallest
     * first.
     */
    public Cursor getCursor(String conversationID, String messageID) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("SELECT a.*, u.name as " + FIELD_QUERY_SENDER_NAME +
                    "    FROM " + TABLE_NAME + " a" +
                    "    LEFT JOIN users u ON a." + FIELD_SENDER + "=u._id" +
                    "    WHERE a." + FIELD_CONVERSATION_ID + "='" + escapeSql(conversationID) + "' AND " +
                    "a." + FIELD_MESSAGE_ID + "='" + escapeSql(messageID) + "'" +
                    "    ORDER BY " + FIELD_SIZE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cursor;
    }


    /**
     * Matches attachments saved under either the message's server id or its client id, so rows
     * written before and after a message got its server id are both found.
     */
    public Cursor getCursor(String conversationID, String messageID, String messageClientID) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("SELECT a.*, u.name as " + FIELD_QUERY_SENDER_NAME +
                    "    FROM " + TABLE_NAME + " a" +
                    "    LEFT JOIN users u ON a." + FIELD_SENDER + "=u._id" +
                    "    WHERE a." + FIELD_CONVERSATION_ID + "='" + escapeSql(conversationID) + "' AND (" +
                    "a." + FIELD_MESSAGE_ID + "='" + escapeSql(messageID) + "' OR " +
                    "a." + FIELD_MESSAGE_ID + "='" + escapeSql(messageClientID) + "')" +
                    "    ORDER BY " + FIELD_SIZE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    /**
     * Returns all of a conversation's attachments, oldest send time first. In SQLite's ascending
     * sort, rows with no send time come first.
     */
    public Cursor getCursor(String conversationID) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("SELECT a.*, u.name as " + FIELD_QUERY_SENDER_NAME +
                    "    FROM " + TABLE_NAME + " a" +
                    "    LEFT JOIN users u ON a." + FIELD_SENDER + "=u._id" +
                    "    WHERE a." + FIELD_CONVERSATION_ID + "='" + escapeSql(conversationID) + "'" +
                    "    ORDER BY " + FIELD_SEND_TIME);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    /**
     * Only quotes are escaped, so % and _ in the search text still act as LIKE wildcards. SQLite's
     * LIKE ignores ASCII case by default, so "rep" matches "Report.pdf".
     */
    public Cursor getCursor(String conversationID, CharSequence searchQuery) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("SELECT a.*, u.name as " + FIELD_QUERY_SENDER_NAME +
                    "    FROM " + TABLE_NAME + " a" +
                    "    LEFT JOIN users u ON a." + FIELD_SENDER + "=u._id" +
                    "    WHERE a." + FIELD_CONVERSATION_ID + "='" + escapeSql(conversationID) + "'" +
                    "    AND a." + FIELD_NAME + " like '%" + escapeSql(searchQuery) + "%'" +
                    "    ORDER BY " + FIELD_SEND_TIME);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    /**
     * Public entry to the protected mapping, for callers that iterate a cursor from one of the
     * getCursor overloads themselves.
     */
    public Attachment fillCursor(Cursor cursor) {
        return fillWithCursor(cursor);
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSql(Object value) {
        // String.valueOf turns null into the text "null", so a null id becomes the literal 'null'.
        // Example: "O'Brien" becomes "O''Brien", which SQLite reads back as O'Brien inside the
        // quotes.
        return String.valueOf(value).replace("'", "''");
    }
}
