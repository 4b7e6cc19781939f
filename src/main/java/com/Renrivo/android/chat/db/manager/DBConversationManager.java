/*
 * Keeps chat conversations in a local SQLite table. It builds the conversation-list, search and
 * lookup queries that join this table with participants, users, messages and attachments. add and
 * addAll write a conversation together with its participants and message, through
 * DBParticipantsManager and DBMessageManager, inside one transaction. The delete methods clear
 * those related rows before removing conversation rows. Reads return open cursors, or Conversation
 * objects built by fillWithCursor, which reads the extra joined columns only when a query supplies
 * them. One shared instance comes from getINSTANCE and is dropped by clearInstance.
 */
package com.renrivo.android.chat.db.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.renrivo.android.chat.db.manager.base.DBBaseManager;
import com.renrivo.android.chat.db.model.Conversation;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;

public class DBConversationManager extends DBBaseManager<Conversation> {

    private static final String TAG = "DBConversationManager";

    private static final String TABLE_NAME = "conversations";

    /**
     * Created lazily by getINSTANCE and set back to null by clearInstance, so the next getINSTANCE
     * call builds a fresh manager.
     */
    private static DBConversationManager INSTANCE;

    private static final String FIELD_CLIENT_ID = "clientid";
    private static final String FIELD_CONVERSATION_ID = "_id";

    public static final String FIELD_GROUP = "isgroup";
    public static final String FIELD_GROUP_NAME = "groupname";
    public static final String FIELD_OWNER = "owner";
    public static final String FIELD_UNREAD = "unread";

    /**
     * These names are aliases produced only by the joined queries below; they are not stored
     * columns of the table, so fillWithCursor treats them as optional.
     */
    public static final String FIELD_QUERY_USER_ID = "userid";
    public static final String FIELD_QUERY_NAMES = "names";
    public static final String FIELD_QUERY_SENDER_NAME = "sendername";
    public static final String FIELD_QUERY_ATTACHMENTS = "attachments";

    /**
     * Paging markers stored as text; getTimeStamp and updateTimeStamp choose one of the pair with
     * a boolean, true meaning the new one.
     */
    private static final String FIELD_TIMESTAMP_OLD = "oldtimestamp";
    private static final String FIELD_TIMESTAMP_NEW = "newtimestamp";

    private static final String FIELD_MORE_AVAILABLE = "moreavailable";

    /**
     * Written only by addAll; deleteOldConversation compares it against the latest sync time to
     * find stale rows.
     */
    private static final String FIELD_CREATION_TIME = "creationtime";

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME +" ("
            + FIELD_CLIENT_ID+" text, "
            + FIELD_CONVERSATION_ID+" text, "
            + FIELD_GROUP+" integer, "
            + FIELD_GROUP_NAME+" text, "
            + FIELD_OWNER+" text, "
            + FIELD_UNREAD+" integer, "
            + FIELD_TIMESTAMP_OLD+" text, "
            + FIELD_TIMESTAMP_NEW+" text, "
            + FIELD_MORE_AVAILABLE+" integer, "
            + FIELD_CREATION_TIME+" integer)";

    /**
     * @return whether conversation has any unread messages
     */
    public boolean hasUnreadMessages(String conversationID) {
        Cursor cursor = null;
        try {
            // A row comes back only when the conversation's unread count is above zero, so a zero
            // or NULL count, or an unknown id, yields false; any exception also yields false.
            cursor = getDataset(FIELD_UNREAD, FIELD_CONVERSATION_ID + "=" + sqlLiteral(conversationID) + " AND " + FIELD_UNREAD + ">0", null, true, 0, 1);
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static DBConversationManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new DBConversationManager();
        }
        return INSTANCE;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onCreateTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        Log.i(TAG, "Create Table");
        // The unique index on clientid means each conversation must have a distinct client id,
        // which is why add and addAll fall back to the server id when the client id is empty.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "+TABLE_NAME+"_INDEX ON "+TABLE_NAME+"("+FIELD_CLIENT_ID+")");
    }

    @Override
    public void onUpgradeTable(SQLiteDatabase db, int oldVersion) {

    }

    @Override
    public void clearInstance() {
        INSTANCE = null;
    }

    @Override
    public int getCount() {
        // An empty table still returns one row holding 0; the else branch and the exception path
        // also report 0.
        Cursor cursor = rawQuery("SELECT Count(*) FROM " + TABLE_NAME);
        try {
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        } catch (Exception exc) {
            return 0;
        } finally {
            closeCursor(cursor);
        }
    }

    @Override
    protected Conversation fillWithCursor(Cursor c) {
        Conversation conversation = new Conversation();
        conversation.setId(c.getString(c.getColumnIndex(FIELD_CONVERSATION_ID)));
        conversation.setClientID(c.getString(c.getColumnIndex(FIELD_CLIENT_ID)));
        conversation.setGroup((c.getInt(c.getColumnIndex(FIELD_GROUP)) == 1));
        conversation.setName(c.getString(c.getColumnIndex(FIELD_GROUP_NAME)));
        conversation.setOwner(c.getString(c.getColumnIndex(FIELD_OWNER)));
        int userIdIndex = c.getColumnIndex(FIELD_QUERY_USER_ID);
        if (userIdIndex != -1) {
            conversation.setQueryUserID(c.getString(userIdIndex));
        }

        int imageKeyIndex = c.getColumnIndex("imagekey");
        if (imageKeyIndex != -1) {
            conversation.setImageKey(c.getString(imageKeyIndex));
        }

        int namesIndex = c.getColumnIndex(FIELD_QUERY_NAMES);
        if (namesIndex != -1) {
            conversation.setMultipleName(c.getString(namesIndex));
        }

        conversation.setIsMoreAvailable(c.getInt(c.getColumnIndex(FIELD_MORE_AVAILABLE)) == 1);
        // Group conversations load their participants with one extra query per row. One-to-one
        // conversations keep whatever participant list Conversation starts with.
        if (conversation.isGroup()) {
            conversation.setParticipants(DBParticipantsManager.getINSTANCE().getAll(conversation.getId()));
        }
        return conversation;
    }

    @Override
    public ArrayList<Conversation> getAll() {
        ArrayList<Conversation> conversations = new ArrayList<Conversation>();
        // Reads only the plain table through getCursor(), so the joined optional columns are never
        // present here. A null cursor gives an empty list.
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                conversations.add(fillCursor(cursor));
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return conversations;
    }

    @Override
    public Conversation get(int id) {
        return null;
    }

    @Override
    public Conversation get(long id) {
        return null;
    }

    /**
     * Each row carries the stored columns plus names (the other participants' distinct names
     * joined with ", "), imagekey, userid, the preview message fields, attachments, sendername,
     * systemmessageusername and ownername. The caller owns the returned cursor and must close it;
     * null means the query threw.
     */
    public Cursor getCursor(String ownUserID) {
        Cursor cursor = null;
        try {
            // Returns one row per conversation, ordered by newest message first. The subquery
            // finds each conversation's latest sendtime, and its own message at that time supplies
            // the preview columns. The != test on participantid also drops conversations whose only
            // participant is ownUserID, and those with no participants, since a NULL participantid
            // never passes it.
            cursor = rawQuery("SELECT c.*, replace(group_concat(DISTINCT u.name), ',', ', ') as "+ FIELD_QUERY_NAMES +", u.imagekey, u._id as " +FIELD_QUERY_USER_ID + ", substr(m.text, 0, 750) as text, m.sendtime, m.read, m.sender, m.messageid, m.systemmessage, replace(group_concat(DISTINCT a.name), ',', ', ') as "+ FIELD_QUERY_ATTACHMENTS +", (SELECT name FROM users WHERE m.text=_id) AS systemmessageusername, (SELECT name FROM users WHERE m.sender=_id) AS " + FIELD_QUERY_SENDER_NAME + ", (SELECT name FROM users WHERE c.owner=_id) AS ownername    FROM (SELECT c._id, MAX(m.sendtime) as msgid    FROM "+ TABLE_NAME +" c    LEFT JOIN messages m ON m.conversationid=c._id    GROUP BY c._id) temp    LEFT JOIN "+ TABLE_NAME +" c ON c._id = temp._id    LEFT JOIN participants p ON p._conversationid=c._id    LEFT JOIN users u ON p.participantid=u._id    LEFT JOIN messages m ON m.sendtime=temp.msgid AND m.conversationid=c._id    LEFT JOIN attachments a ON a.messageid=m.messageid    WHERE p.participantid!=" + sqlLiteral(ownUserID) + "    GROUP BY c._id    ORDER BY m.sendtime DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor getCursor(String ownUserId, CharSequence filter, String ownUserName) {
        Cursor cursor = null;
        // escape single quotes so search input can't break the statement
        String safeFilter = String.valueOf(filter).replace("'", "''");
        String safeUserName = String.valueOf(ownUserName).replace("'", "''");
        String query = "SELECT c.*, replace(group_concat(DISTINCT u.name), ',', ', ') as "+ FIELD_QUERY_NAMES +", u.imagekey, u._id as " + FIELD_QUERY_USER_ID + ", m.text, m.sendtime, m.read, m.sender, m.messageid, m.systemmessage, replace(group_concat(DISTINCT a.name), ',', ', ') as "+ FIELD_QUERY_ATTACHMENTS +", (SELECT name FROM users WHERE m.text=_id) AS systemmessageusername, (SELECT name FROM users WHERE m.sender=_id) AS " + FIELD_QUERY_SENDER_NAME + ", (SELECT name FROM users WHERE c.owner=_id) AS ownername    FROM (SELECT c._id, MAX(m.sendtime) as msgid    FROM "+ TABLE_NAME +" c    LEFT JOIN messages m ON m.conversationid=c._id    GROUP BY c._id) temp    LEFT JOIN "+ TABLE_NAME +" c ON c._id = temp._id    LEFT JOIN participants p ON p._conversationid=c._id    LEFT JOIN users u ON p.participantid=u._id    LEFT JOIN messages m ON m.sendtime=temp.msgid AND m.conversationid=c._id    LEFT JOIN attachments a ON a.messageid=m.messageid    WHERE p.participantid!=" + sqlLiteral(ownUserId) + "    GROUP BY c._id    HAVING ";

        // The CASE picks what a row is matched against. A named group matches on its group name.
        // An unnamed group or a one-to-one chat matches on the joined participant names. When the
        // names are empty, the own user name is matched instead. For example, filter "Al" keeps a
        // group named "Team Alpha" through '% Al%', because matches may start at any
        // space-separated word, and through 'Al%' as a prefix. SQLite LIKE ignores ASCII case.
        // Unlike the single-argument form, m.text is returned untruncated.
        query += "CASE " +
                "WHEN c." + FIELD_GROUP + "=1 AND NOT (ifnull(c.groupname, '') = '') " +
                "THEN c.groupname LIKE '% " + safeFilter + "%' OR groupname LIKE '" + safeFilter + "%' " +
                "WHEN c." + FIELD_GROUP + "=1 AND (ifnull(c.groupname, '') = '') AND NOT (ifnull(names, '') = '') " +
                "THEN (names LIKE '% " + safeFilter + "%' OR names LIKE '" + safeFilter + "%' OR names LIKE ', " + safeFilter + "%') " +
                "WHEN c." + FIELD_GROUP + "=1 AND (ifnull(c.groupname, '') = '') AND (ifnull(names, '') = '') " +
                "THEN '" + safeUserName + "' LIKE '" + safeFilter + "%' " +
                "WHEN c." + FIELD_GROUP + "=0 AND NOT (ifnull(names, '') = '') " +
                "THEN (names LIKE '% " + safeFilter + "%' OR names LIKE '" + safeFilter + "%' OR names LIKE ', " + safeFilter + "%') " +
                "ELSE '" + safeUserName + "' LIKE '" + safeFilter + "%' " +
                "END " +
                "ORDER BY m.sendtime DESC";

        try {
            cursor = rawQuery(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    @Override
    public Cursor getCursor() {
        Cursor cursor = null;
        try {
            // Selects only the table's own columns, which is enough for fillWithCursor's required
            // fields.
            cursor = rawQuery("SELECT c.* FROM " + TABLE_NAME + " c");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Conversation getConversation(String userId) {
        Conversation conversation = null;

        Cursor cursor = null;
        try {
            // Finds the first one-to-one conversation (isgroup=0) that lists userId as a
            // participant. The users count column is not read by fillWithCursor. The result is
            // null when there is no match or on error.
            cursor = rawQuery("SELECT c.*, count(p.participantid) as users           FROM " + TABLE_NAME + " AS c           LEFT JOIN participants p ON p._conversationid=c._id           WHERE isgroup=0 AND p.participantid=" + sqlLiteral(userId) + "           GROUP BY c._id           LIMIT 1");
            if (cursor != null && cursor.moveToFirst()) {
                conversation = fillWithCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return conversation;
    }

    public Conversation getConversationByID(String conversationID, String ownUserID) {
        Conversation conversation = null;

        Cursor cursor = null;
        try {
            // names joins the names of the other participants. imagekey and userid are filled only
            // when exactly one other participant exists; with two or more, COUNT(u._id) > 1 makes
            // both NULL. Grouping comes before the HAVING filter on c._id, so a conversation whose
            // only participant is ownUserID yields no row and a null result.
            cursor = rawQuery("SELECT c.*, group_concat(u.name, \", \") as "+ FIELD_QUERY_NAMES +",            CASE WHEN COUNT(u._id) > 1 THEN NULL ELSE u.imagekey END as imagekey,            CASE WHEN COUNT(u._id) > 1 THEN NULL ELSE u._id END as " + FIELD_QUERY_USER_ID + "           FROM " + TABLE_NAME + " AS c           LEFT JOIN participants p ON p._conversationid=c._id           LEFT JOIN users u ON p.participantid=u._id           WHERE p.participantid!=" + sqlLiteral(ownUserID) + "           GROUP BY c._id           HAVING c._id=" + sqlLiteral(conversationID) + "           LIMIT 1");
            if (cursor != null && cursor.moveToFirst()) {
                conversation = fillWithCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversation;
    }

    public String getTimeStamp(String conversationID, boolean newTimestamp) {
        String foundTimestamp = null;
        String field;
        if (newTimestamp) {
            field = FIELD_TIMESTAMP_NEW;
        } else {
            field = FIELD_TIMESTAMP_OLD;
        }
        Cursor cursor = null;
        try {
            cursor = rawQuery("SELECT "+ field +" FROM "+ TABLE_NAME +" WHERE " + FIELD_CONVERSATION_ID + "=" + sqlLiteral(conversationID));
            if (cursor != null && cursor.moveToFirst()) {
                // Returns null when no row matches or when the chosen column is NULL.
                foundTimestamp = cursor.getString(cursor.getColumnIndex(field));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return foundTimestamp;
    }

    @Override
    public boolean add(Conversation conversation) {
        if (conversation != null) {
            try {
                beginTransaction();
                ContentValues values = new ContentValues();
                // When the client id is empty, the server id fills clientid so the unique index
                // key is never blank.
                values.put(FIELD_CLIENT_ID, TextUtils.isEmpty(conversation.getClientID()) ? conversation.getId() : conversation.getClientID());
                values.put(FIELD_CONVERSATION_ID, conversation.getId());
                // A conversation with more than two participants, for example the own user plus
                // two others, is forced to be a group. This also changes the passed-in object.
                if (!conversation.isGroup() && conversation.getParticipants() != null && conversation.getParticipants().size() > 2) {
                    conversation.setGroup(true);
                }
                values.put(FIELD_GROUP, conversation.isGroup() ? 1 : 0);
                values.put(FIELD_GROUP_NAME, conversation.getName());
                values.put(FIELD_OWNER, conversation.getOwner());
                // No creation time is written here, so rows added through add are never matched by
                // deleteOldConversation, which skips NULL creation times.
                values.put(FIELD_UNREAD, conversation.getUnread());
                insert(values, FIELD_CONVERSATION_ID + "=" + sqlLiteral(conversation.getId()));
                if (conversation.getParticipants() != null && conversation.getParticipants().size() > 0) {
                    DBParticipantsManager.getINSTANCE().addAll(conversation.getId(), conversation.getParticipants());
                }
                if (conversation.getMessage() != null) {
                    DBMessageManager.getINSTANCE().add(conversation.getDBMessage());
                }
                // Participants and the message are written in the same transaction. An exception
                // skips this call, and the method returns false.
                setTransactionSuccessfull();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                endTransaction();
            }
            return true;
        }
        return false;
    }

    public boolean updateTimeStamp(String conversationID, String timeStamp, boolean newTimestamp) {
        if (conversationID != null) {
            try {
                String valueField;
                if (newTimestamp) {
                    valueField = FIELD_TIMESTAMP_NEW;
                } else {
                    valueField = FIELD_TIMESTAMP_OLD;
                }
                LogData logData = new LogData();
                logData.add("Field", valueField);
                logData.add("ConversationId", conversationID);
                android.util.Log.i(TAG, "Update Timestamp Conversation" + logData);
                ContentValues values = new ContentValues();
                values.put(valueField, timeStamp);
                // Returns true even when no row has this id, because update's result is not
                // checked.
                update(values, FIELD_CONVERSATION_ID + "=" + sqlLiteral(conversationID));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean updateMoreAvailable(String conversationID, boolean moreAvailable) {
        try {
            ContentValues values = new ContentValues();
            values.put(FIELD_MORE_AVAILABLE, moreAvailable ? 1 : 0);
            // A null conversationID becomes the text literal 'null' through sqlLiteral, so it
            // matches no real conversation.
            update(values, FIELD_CONVERSATION_ID + "=" + sqlLiteral(conversationID));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean updateConversationID(String clientID, String newConversationID) {
        try {
            ContentValues values = new ContentValues();
            values.put(FIELD_CONVERSATION_ID, newConversationID);
            // Rows are located by clientid, so this moves a locally created conversation onto its
            // server id. The participant rows are moved the same way.
            update(values, FIELD_CLIENT_ID + "=" + sqlLiteral(clientID));
            DBParticipantsManager.getINSTANCE().updateConversationID(clientID, newConversationID);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean deleteItem(Conversation conversation) {
        return false;
    }

    @Override
    public boolean deleteAll() {
        return false;
    }

    @Override
    public boolean addAll(ArrayList<Conversation> conversations) {
        // A null or empty list is logged and returns false without opening a transaction.
        if (conversations != null && conversations.size() > 0) {
            try {
                beginTransaction();
                for (int i = 0; i < conversations.size(); i++) {
                    Conversation conversation = conversations.get(i);
                    ContentValues values = new ContentValues();
                    values.put(FIELD_CLIENT_ID, TextUtils.isEmpty(conversation.getClientID()) ? conversation.getId() : conversation.getClientID());
                    values.put(FIELD_CONVERSATION_ID, conversation.getId());
                    if (!conversation.isGroup() && conversation.getParticipants() != null && conversation.getParticipants().size() > 2) {
                        conversation.setGroup(true);
                    }
                    values.put(FIELD_GROUP, conversation.isGroup() ? 1 : 0);
                    values.put(FIELD_GROUP_NAME, conversation.getName());
                    values.put(FIELD_OWNER, conversation.getOwner());
                    values.put(FIELD_UNREAD, conversation.getUnread());
                    // Every conversation written in one batch shares the sync time the caller set,
                    // which deleteOldConversation later compares against.
                    values.put(FIELD_CREATION_TIME, conversation.getCreationTime());
                    // All conversations, their participants and their messages share one
                    // transaction, so one failure leaves the whole batch unmarked as successful
                    // and returns false.
                    insert(values, FIELD_CONVERSATION_ID + "=" + sqlLiteral(conversation.getId()));
                    if (conversation.getParticipants() != null && conversation.getParticipants().size() > 0) {
                        DBParticipantsManager.getINSTANCE().addAll(conversation.getId(), conversation.getParticipants());
                    }
                    if (conversation.getMessage() != null) {
                        DBMessageManager.getINSTANCE().add(conversation.getDBMessage());
                    }
                }
                setTransactionSuccessfull();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                endTransaction();
            }
            return true;
        } else {
            LogData logData = new LogData();
            logData.add("items", conversations);
            android.util.Log.i(TAG, "addAll - invalid items" + logData);
            return false;
        }
    }

    public boolean deleteOldConversation(long newTime) {
        boolean deleted = false;

        try {
            ArrayList<String> conversationIds = new ArrayList<String>();
            // Stale rows are those whose creation time differs from newTime and is not NULL. For
            // example, with newTime 500, rows stamped 400 and 500 and one NULL row, only the 400
            // row is selected.
            Cursor cursor = getDataset(FIELD_CONVERSATION_ID, FIELD_CREATION_TIME + "!=" + newTime+" AND "+FIELD_CREATION_TIME+" IS NOT NULL", null, false, 0, 0);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    conversationIds.add(cursor.getString(cursor.getColumnIndex(FIELD_CONVERSATION_ID)));
                } while (cursor.moveToNext());
            }
            closeCursor(cursor);
            if (conversationIds.size() > 0) {
                LogData logData = new LogData();
                logData.add("creationTime", newTime);
                logData.add("conversationIds", conversationIds);
                android.util.Log.i(TAG, "Delete old Conversations" + logData);
                for (int i = 0; i < conversationIds.size(); i++) {
                    // Participants and messages are removed for each stale id before the
                    // conversation rows, using the same condition as the query above.
                    DBParticipantsManager.getINSTANCE().deleteAll(conversationIds.get(i));
                    DBMessageManager.getINSTANCE().deleteAll(conversationIds.get(i));
                }
            }
            // The return value reflects only this delete, not the participant or message
            // deletions.
            deleted = delete(FIELD_CREATION_TIME + "!=" + newTime+" AND "+FIELD_CREATION_TIME+" IS NOT NULL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deleted;
    }

    public boolean deleteOldConversationsById(ArrayList<String> conversationIds) {
        boolean deleted = false;

        try {
            if (conversationIds != null && conversationIds.size() > 0) {
                for (int i = 0; i < conversationIds.size(); i++) {
                    DBParticipantsManager.getINSTANCE().deleteAll(conversationIds.get(i));
                    DBMessageManager.getINSTANCE().deleteAll(conversationIds.get(i));
                    // Each id clears its participants, messages and conversation row in turn. The
                    // method reports true once the loop finishes, even if no rows matched.
                    delete(FIELD_CONVERSATION_ID + "=" + sqlLiteral(conversationIds.get(i)));
                }
                deleted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deleted;
    }

    /**
     * Exposes the protected fillWithCursor so callers holding a cursor from getCursor can build
     * Conversation objects.
     */
    public Conversation fillCursor(Cursor cursor) {
        return fillWithCursor(cursor);
    }

    private static String sqlLiteral(String value) {
        // sqlEscapeString wraps the value in single quotes and doubles any inside it, so O'Neil
        // becomes 'O''Neil'. A null value becomes the quoted text 'null', not SQL NULL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

}
