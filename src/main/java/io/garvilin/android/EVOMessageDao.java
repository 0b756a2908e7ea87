/*
 * Maps EVOMessage entities to and from the EVOMESSAGE SQLite table through the greenDAO
 * AbstractDao base class. Writes go from entity to bindValues, where each field binds at its
 * property ordinal plus one. Reads go from cursor to readEntity, where each field is read at
 * offset plus the same ordinal. The Properties ordinals, the CREATE TABLE column order and both
 * the read and bind orders must therefore stay in step. Four lazily built, cached queries return
 * the messages of a folder, a from-address, an account or a parent message, newest first. The
 * deep-load methods join the folder, address, account and parent rows into one SELECT and split
 * each row back into the message and its four related entities, reaching the other DAOs through
 * the shared DaoSession.
 */
package io.garvilin.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAO for table "EVOMESSAGE".
 */
public class EVOMessageDao extends AbstractDao<EVOMessage, Long> {

    /**
     * Table name for this entity; createTable, dropTable and the deep SELECT and joins also spell
     * EVOMESSAGE literally, so a rename must touch those strings too.
     */
    public static final String TABLENAME = "EVOMESSAGE";

    /**
     * Properties of entity EVOMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name. The
         * ordinal is the column's position in each cursor block read by readEntity and, plus one,
         * its bind index in bindValues. Id is the only key and maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BodyHtml = new Property(1, String.class, "bodyHtml", false, "BODY_HTML");
        public final static Property BodyPlain = new Property(2, String.class, "bodyPlain", false, "BODY_PLAIN");
        public final static Property BodyPreview = new Property(3, String.class, "bodyPreview", false, "BODY_PREVIEW");
        /**
         * Exposed as a java.util.Date but kept in an INTEGER column holding epoch milliseconds.
         */
        public final static Property Date = new Property(4, java.util.Date.class, "date", false, "DATE");
        /**
         * Boolean properties such as this one are kept as INTEGER 1 or 0, or as NULL when unset.
         */
        public final static Property IsFectchedByConversation = new Property(5, Boolean.class, "isFectchedByConversation", false, "IS_FECTCHED_BY_CONVERSATION");
        public final static Property GmailConversationId = new Property(6, String.class, "gmailConversationId", false, "GMAIL_CONVERSATION_ID");
        public final static Property GmailMessageId = new Property(7, String.class, "gmailMessageId", false, "GMAIL_MESSAGE_ID");
        public final static Property HasAttachments = new Property(8, Boolean.class, "hasAttachments", false, "HAS_ATTACHMENTS");
        public final static Property HasForwarded = new Property(9, Boolean.class, "hasForwarded", false, "HAS_FORWARDED");
        public final static Property HasReplied = new Property(10, Boolean.class, "hasReplied", false, "HAS_REPLIED");
        public final static Property InReplyTo = new Property(11, String.class, "inReplyTo", false, "IN_REPLY_TO");
        public final static Property IsChild = new Property(12, Boolean.class, "isChild", false, "IS_CHILD");
        public final static Property IsDeleted = new Property(13, Boolean.class, "isDeleted", false, "IS_DELETED");
        public final static Property IsDraft = new Property(14, Boolean.class, "isDraft", false, "IS_DRAFT");
        public final static Property IsSnoozed = new Property(15, Boolean.class, "isSnoozed", false, "IS_SNOOZED");
        public final static Property DraftType = new Property(16, Integer.class, "draftType", false, "DRAFT_TYPE");
        public final static Property ConversationItemCount = new Property(17, Integer.class, "conversationItemCount", false, "CONVERSATION_ITEM_COUNT");
        public final static Property IsHidden = new Property(18, Boolean.class, "isHidden", false, "IS_HIDDEN");
        public final static Property IsLatestMessage = new Property(19, Boolean.class, "isLatestMessage", false, "IS_LATEST_MESSAGE");
        public final static Property IsRead = new Property(20, Boolean.class, "isRead", false, "IS_READ");
        public final static Property IsStarred = new Property(21, Boolean.class, "isStarred", false, "IS_STARRED");
        public final static Property MessageId = new Property(22, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property Subject = new Property(23, String.class, "subject", false, "SUBJECT");
        public final static Property FromDisplayNames = new Property(24, String.class, "fromDisplayNames", false, "FROM_DISPLAY_NAMES");
        public final static Property Uid = new Property(25, Integer.class, "uid", false, "UID");
        public final static Property SnoozeUntil = new Property(26, Integer.class, "snoozeUntil", false, "SNOOZE_UNTIL");
        public final static Property FolderName = new Property(27, String.class, "folderName", false, "FOLDER_NAME");
        /**
         * This and the next two Long columns, with ParentId, hold _id values of the related
         * folder, address, account and parent rows; getSelectDeep joins on them and the _query
         * methods filter by them.
         */
        public final static Property EVOFolderId = new Property(28, Long.class, "EVOFolderId", false, "EVOFOLDER_ID");
        public final static Property EVOFromAddressId = new Property(29, Long.class, "EVOFromAddressId", false, "EVOFROM_ADDRESS_ID");
        public final static Property EVOAccountId = new Property(30, Long.class, "EVOAccountId", false, "EVOACCOUNT_ID");
        /**
         * Points back into EVOMESSAGE itself, so messages form a parent and children tree within
         * one table.
         */
        public final static Property ParentId = new Property(31, Long.class, "parentId", false, "PARENT_ID");
    }

    /**
     * Handed to each attached entity and used to reach the other DAOs during deep loads; it stays
     * null when the one-argument constructor is used, so deep loading needs the two-argument one.
     */
    private DaoSession daoSession;

    /**
     * Each of these four queries is built on first use and then reused with a new parameter on
     * every call; creating one is guarded by synchronized(this) because the DAO is shared across
     * threads.
     */
    private Query<EVOMessage> eVOFolder_EvoMessagesQuery;
    private Query<EVOMessage> eVOAddress_SentEvoMessagesQuery;
    private Query<EVOMessage> eVOAccount_EvoMessagesQuery;
    private Query<EVOMessage> eVOMessage_ChildrenQuery;
    /**
     * Cached text of the joined SELECT built by getSelectDeep, ending in a space so a WHERE clause
     * can follow it directly.
     */
    private String selectDeep;

    public EVOMessageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Only this constructor stores the session, which attachEntity and the deep-load methods rely
     * on.
     */
    public EVOMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is reused for the table and every index, so with ifNotExists true a
        // repeated call skips existing objects instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are listed in Properties ordinal order. _id is INTEGER PRIMARY KEY, so it
        // aliases the SQLite rowid, and a NULL id on insert lets SQLite choose one.
        db.execSQL("CREATE TABLE " + constraint + "'EVOMESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'BODY_HTML' TEXT," + // 1: bodyHtml
                "'BODY_PLAIN' TEXT," + // 2: bodyPlain
                "'BODY_PREVIEW' TEXT," + // 3: bodyPreview
                "'DATE' INTEGER," + // 4: date
                "'IS_FECTCHED_BY_CONVERSATION' INTEGER," + // 5: isFectchedByConversation
                "'GMAIL_CONVERSATION_ID' TEXT," + // 6: gmailConversationId
                "'GMAIL_MESSAGE_ID' TEXT," + // 7: gmailMessageId
                "'HAS_ATTACHMENTS' INTEGER," + // 8: hasAttachments
                "'HAS_FORWARDED' INTEGER," + // 9: hasForwarded
                "'HAS_REPLIED' INTEGER," + // 10: hasReplied
                "'IN_REPLY_TO' TEXT," + // 11: inReplyTo
                "'IS_CHILD' INTEGER," + // 12: isChild
                "'IS_DELETED' INTEGER," + // 13: isDeleted
                "'IS_DRAFT' INTEGER," + // 14: isDraft
                "'IS_SNOOZED' INTEGER," + // 15: isSnoozed
                "'DRAFT_TYPE' INTEGER," + // 16: draftType
                "'CONVERSATION_ITEM_COUNT' INTEGER," + // 17: conversationItemCount
                "'IS_HIDDEN' INTEGER," + // 18: isHidden
                "'IS_LATEST_MESSAGE' INTEGER," + // 19: isLatestMessage
                "'IS_READ' INTEGER," + // 20: isRead
                "'IS_STARRED' INTEGER," + // 21: isStarred
                "'MESSAGE_ID' TEXT," + // 22: messageId
                "'SUBJECT' TEXT," + // 23: subject
                "'FROM_DISPLAY_NAMES' TEXT," + // 24: fromDisplayNames
                "'UID' INTEGER," + // 25: uid
                "'SNOOZE_UNTIL' INTEGER," + // 26: snoozeUntil
                "'FOLDER_NAME' TEXT," + // 27: folderName
                "'EVOFOLDER_ID' INTEGER," + // 28: EVOFolderId
                "'EVOFROM_ADDRESS_ID' INTEGER," + // 29: EVOFromAddressId
                "'EVOACCOUNT_ID' INTEGER," + // 30: EVOAccountId
                "'PARENT_ID' INTEGER);"); // 31: parentId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_EVOMESSAGE_GMAIL_CONVERSATION_ID ON EVOMESSAGE" +
                " (GMAIL_CONVERSATION_ID);");
        // The UID index and the three foreign-key indexes that follow serve lookups by UID and the
        // folder, address and account relationship queries.
        db.execSQL("CREATE INDEX " + constraint + "IDX_EVOMESSAGE_UID ON EVOMESSAGE" +
                " (UID);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_EVOMESSAGE_EVOFOLDER_ID ON EVOMESSAGE" +
                " (EVOFOLDER_ID);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_EVOMESSAGE_EVOFROM_ADDRESS_ID ON EVOMESSAGE" +
                " (EVOFROM_ADDRESS_ID);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_EVOMESSAGE_EVOACCOUNT_ID ON EVOMESSAGE" +
                " (EVOACCOUNT_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping the table also removes its indexes in SQLite, so no separate DROP INDEX
        // statements are needed.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EVOMESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, EVOMessage entity) {
        // Clearing first means any field skipped below because it is null is bound as NULL, rather
        // than keeping a value bound earlier on this statement.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 as NULL, so on insert SQLite assigns the rowid, which
        // updateKeyAfterInsert then copies into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Bind indices are 1-based, so each field goes to its Properties ordinal plus one;
        // bodyHtml, ordinal 1, binds at 2.
        String bodyHtml = entity.getBodyHtml();
        if (bodyHtml != null) {
            stmt.bindString(2, bodyHtml);
        }
 
        String bodyPlain = entity.getBodyPlain();
        if (bodyPlain != null) {
            stmt.bindString(3, bodyPlain);
        }
 
        String bodyPreview = entity.getBodyPreview();
        if (bodyPreview != null) {
            stmt.bindString(4, bodyPreview);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds the Date from the same
            // long.
            stmt.bindLong(5, date.getTime());
        }
 
        Boolean isFectchedByConversation = entity.getIsFectchedByConversation();
        if (isFectchedByConversation != null) {
            // Booleans become 1 or 0. A null Boolean stays NULL, which readEntity turns back into
            // null rather than false.
            stmt.bindLong(6, isFectchedByConversation ? 1L: 0L);
        }
 
        String gmailConversationId = entity.getGmailConversationId();
        if (gmailConversationId != null) {
            stmt.bindString(7, gmailConversationId);
        }
 
        String gmailMessageId = entity.getGmailMessageId();
        if (gmailMessageId != null) {
            stmt.bindString(8, gmailMessageId);
        }
 
        Boolean hasAttachments = entity.getHasAttachments();
        if (hasAttachments != null) {
            stmt.bindLong(9, hasAttachments ? 1L: 0L);
        }
 
        Boolean hasForwarded = entity.getHasForwarded();
        if (hasForwarded != null) {
            stmt.bindLong(10, hasForwarded ? 1L: 0L);
        }
 
        Boolean hasReplied = entity.getHasReplied();
        if (hasReplied != null) {
            stmt.bindLong(11, hasReplied ? 1L: 0L);
        }
 
        String inReplyTo = entity.getInReplyTo();
        if (inReplyTo != null) {
            stmt.bindString(12, inReplyTo);
        }
 
        Boolean isChild = entity.getIsChild();
        if (isChild != null) {
            stmt.bindLong(13, isChild ? 1L: 0L);
        }
 
        Boolean isDeleted = entity.getIsDeleted();
        if (isDeleted != null) {
            stmt.bindLong(14, isDeleted ? 1L: 0L);
        }
 
        Boolean isDraft = entity.getIsDraft();
        if (isDraft != null) {
            stmt.bindLong(15, isDraft ? 1L: 0L);
        }
 
        Boolean isSnoozed = entity.getIsSnoozed();
        if (isSnoozed != null) {
            stmt.bindLong(16, isSnoozed ? 1L: 0L);
        }
 
        Integer draftType = entity.getDraftType();
        if (draftType != null) {
            // Integer fields widen to long for binding; readEntity narrows them back with getInt.
            stmt.bindLong(17, draftType);
        }
 
        Integer conversationItemCount = entity.getConversationItemCount();
        if (conversationItemCount != null) {
            stmt.bindLong(18, conversationItemCount);
        }
 
        Boolean isHidden = entity.getIsHidden();
        if (isHidden != null) {
            stmt.bindLong(19, isHidden ? 1L: 0L);
        }
 
        Boolean isLatestMessage = entity.getIsLatestMessage();
        if (isLatestMessage != null) {
            stmt.bindLong(20, isLatestMessage ? 1L: 0L);
        }
 
        Boolean isRead = entity.getIsRead();
        if (isRead != null) {
            stmt.bindLong(21, isRead ? 1L: 0L);
        }
 
        Boolean isStarred = entity.getIsStarred();
        if (isStarred != null) {
            stmt.bindLong(22, isStarred ? 1L: 0L);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(23, messageId);
        }
 
        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(24, subject);
        }
 
        String fromDisplayNames = entity.getFromDisplayNames();
        if (fromDisplayNames != null) {
            stmt.bindString(25, fromDisplayNames);
        }
 
        Integer uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(26, uid);
        }
 
        Integer snoozeUntil = entity.getSnoozeUntil();
        if (snoozeUntil != null) {
            stmt.bindLong(27, snoozeUntil);
        }
 
        String folderName = entity.getFolderName();
        if (folderName != null) {
            stmt.bindString(28, folderName);
        }
 
        Long EVOFolderId = entity.getEVOFolderId();
        if (EVOFolderId != null) {
            stmt.bindLong(29, EVOFolderId);
        }
 
        Long EVOFromAddressId = entity.getEVOFromAddressId();
        if (EVOFromAddressId != null) {
            stmt.bindLong(30, EVOFromAddressId);
        }
 
        Long EVOAccountId = entity.getEVOAccountId();
        if (EVOAccountId != null) {
            stmt.bindLong(31, EVOAccountId);
        }
 
        Long parentId = entity.getParentId();
        if (parentId != null) {
            // parentId, ordinal 31, is the last parameter at index 32, matching the 32 columns of
            // the table.
            stmt.bindLong(32, parentId);
        }
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(EVOMessage entity) {
        // After the base class registers the entity, it receives this DAO's session, which is null
        // if the one-argument constructor built this DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, so offset selects where this entity
        // begins inside a wider, joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public EVOMessage readEntity(Cursor cursor, int offset) {
        // Each column is null-checked before reading because getLong, getInt and getShort cannot
        // return null, so without the check an unset column would become a number. Booleans are
        // read as getShort != 0, so any nonzero stored value, for example 2, reads as true.
        EVOMessage entity = new EVOMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // bodyHtml
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // bodyPlain
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // bodyPreview
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // date
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // isFectchedByConversation
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // gmailConversationId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // gmailMessageId
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // hasAttachments
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // hasForwarded
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // hasReplied
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // inReplyTo
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // isChild
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // isDeleted
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // isDraft
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // isSnoozed
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // draftType
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // conversationItemCount
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // isHidden
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // isLatestMessage
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // isRead
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // isStarred
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // messageId
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // subject
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // fromDisplayNames
            cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25), // uid
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // snoozeUntil
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // folderName
            cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28), // EVOFolderId
            cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29), // EVOFromAddressId
            cursor.isNull(offset + 30) ? null : cursor.getLong(offset + 30), // EVOAccountId
            cursor.isNull(offset + 31) ? null : cursor.getLong(offset + 31) // parentId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, EVOMessage entity, int offset) {
        // Refreshes an existing instance in place from the row. It uses the same offsets and
        // conversions as the constructor-based readEntity, so the two must be edited together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBodyHtml(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBodyPlain(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBodyPreview(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setIsFectchedByConversation(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setGmailConversationId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setGmailMessageId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setHasAttachments(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setHasForwarded(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setHasReplied(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setInReplyTo(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setIsChild(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setIsDeleted(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setIsDraft(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setIsSnoozed(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setDraftType(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setConversationItemCount(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setIsHidden(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setIsLatestMessage(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setIsRead(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setIsStarred(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setMessageId(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setSubject(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setFromDisplayNames(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setUid(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
        entity.setSnoozeUntil(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        entity.setFolderName(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setEVOFolderId(cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28));
        entity.setEVOFromAddressId(cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29));
        entity.setEVOAccountId(cursor.isNull(offset + 30) ? null : cursor.getLong(offset + 30));
        entity.setParentId(cursor.isNull(offset + 31) ? null : cursor.getLong(offset + 31));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(EVOMessage entity, long rowId) {
        // rowId equals _id because _id is INTEGER PRIMARY KEY; storing it on the entity gives
        // later updates and deletes the key of the new row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(EVOMessage entity) {
        // A null entity, or one whose id was never set, yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "evoMessages" to-many relationship of EVOFolder. */
    public List<EVOMessage> _queryEVOFolder_EvoMessages(Long EVOFolderId) {
        // The query is compiled once, with eq(null) as a placeholder for parameter 0;
        // synchronized(this) keeps two threads from building it at the same time.
        synchronized (this) {
            if (eVOFolder_EvoMessagesQuery == null) {
                QueryBuilder<EVOMessage> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.EVOFolderId.eq(null));
                // DATE holds epoch milliseconds, so descending order lists the newest message
                // first.
                queryBuilder.orderRaw("DATE DESC");
                eVOFolder_EvoMessagesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a per-thread copy, so setting parameter 0 here cannot change
        // the value another thread is using with the same cached query.
        Query<EVOMessage> query = eVOFolder_EvoMessagesQuery.forCurrentThread();
        // Replaces the placeholder with the folder's id; for a folder with _id 5 this lists rows
        // whose EVOFOLDER_ID is 5.
        query.setParameter(0, EVOFolderId);
        return query.list();
    }

    /** Internal query to resolve the "sentEvoMessages" to-many relationship of EVOAddress. */
    public List<EVOMessage> _queryEVOAddress_SentEvoMessages(Long EVOFromAddressId) {
        // Same lazy build and per-thread parameter pattern as the folder query, filtering on
        // EVOFROM_ADDRESS_ID instead.
        synchronized (this) {
            if (eVOAddress_SentEvoMessagesQuery == null) {
                QueryBuilder<EVOMessage> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.EVOFromAddressId.eq(null));
                queryBuilder.orderRaw("DATE DESC");
                eVOAddress_SentEvoMessagesQuery = queryBuilder.build();
            }
        }
        Query<EVOMessage> query = eVOAddress_SentEvoMessagesQuery.forCurrentThread();
        query.setParameter(0, EVOFromAddressId);
        return query.list();
    }

    /** Internal query to resolve the "evoMessages" to-many relationship of EVOAccount. */
    public List<EVOMessage> _queryEVOAccount_EvoMessages(Long EVOAccountId) {
        // Same pattern again, filtering on EVOACCOUNT_ID.
        synchronized (this) {
            if (eVOAccount_EvoMessagesQuery == null) {
                QueryBuilder<EVOMessage> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.EVOAccountId.eq(null));
                queryBuilder.orderRaw("DATE DESC");
                eVOAccount_EvoMessagesQuery = queryBuilder.build();
            }
        }
        Query<EVOMessage> query = eVOAccount_EvoMessagesQuery.forCurrentThread();
        query.setParameter(0, EVOAccountId);
        return query.list();
    }

    /** Internal query to resolve the "children" to-many relationship of EVOMessage. */
    public List<EVOMessage> _queryEVOMessage_Children(Long parentId) {
        // Children are the messages whose PARENT_ID equals the given id. The lookup covers one
        // level only, so grandchildren need a further call for each child.
        synchronized (this) {
            if (eVOMessage_ChildrenQuery == null) {
                QueryBuilder<EVOMessage> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ParentId.eq(null));
                queryBuilder.orderRaw("DATE DESC");
                eVOMessage_ChildrenQuery = queryBuilder.build();
            }
        }
        Query<EVOMessage> query = eVOMessage_ChildrenQuery.forCurrentThread();
        query.setParameter(0, parentId);
        return query.list();
    }

    /**
     * Builds the joined SELECT on the first call and caches it in selectDeep; later calls return
     * the cached text.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            // Column lists are written in a fixed order, message then folder, address, account and
            // parent, and loadCurrentDeep must follow that same order when it splits a row.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getEVOFolderDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getEVOAddressDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getEVOAccountDao().getAllColumns());
            builder.append(',');
            // The parent comes from this same table under alias T3, so its block has the same
            // column count as the message's own block.
            SqlUtils.appendColumns(builder, "T3", daoSession.getEVOMessageDao().getAllColumns());
            builder.append(" FROM EVOMESSAGE T");
            // LEFT JOINs keep a message row even when a foreign key is NULL or matches no row; the
            // joined block then comes back as all-NULL columns.
            builder.append(" LEFT JOIN EVOFOLDER T0 ON T.'EVOFOLDER_ID'=T0.'_id'");
            builder.append(" LEFT JOIN EVOADDRESS T1 ON T.'EVOFROM_ADDRESS_ID'=T1.'_id'");
            builder.append(" LEFT JOIN EVOACCOUNT T2 ON T.'EVOACCOUNT_ID'=T2.'_id'");
            builder.append(" LEFT JOIN EVOMESSAGE T3 ON T.'PARENT_ID'=T3.'_id'");
            // The trailing space lets callers append "WHERE ..." directly, as loadDeep and
            // queryDeep do.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    /**
     * Splits the current cursor row, laid out by getSelectDeep, into the message and its four
     * related entities; lock is passed on to the base class's loadCurrent for the message itself.
     */
    protected EVOMessage loadCurrentDeep(Cursor cursor, boolean lock) {
        EVOMessage entity = loadCurrent(cursor, 0, lock);
        // The message's own block is its 32 columns, so the folder block starts at offset 32. Each
        // later block starts after the previous DAO's column count; with a folder of F columns,
        // the address block starts at 32 + F.
        int offset = getAllColumns().length;

        // loadCurrentOther reads the related entity with that DAO, starting at the given offset.
        EVOFolder evoFolder = loadCurrentOther(daoSession.getEVOFolderDao(), cursor, offset);
        entity.setEvoFolder(evoFolder);
        offset += daoSession.getEVOFolderDao().getAllColumns().length;

        EVOAddress evoFromAddress = loadCurrentOther(daoSession.getEVOAddressDao(), cursor, offset);
        entity.setEvoFromAddress(evoFromAddress);
        offset += daoSession.getEVOAddressDao().getAllColumns().length;

        EVOAccount evoAccount = loadCurrentOther(daoSession.getEVOAccountDao(), cursor, offset);
        entity.setEvoAccount(evoAccount);
        offset += daoSession.getEVOAccountDao().getAllColumns().length;

        // The parent block is read with this same DAO type, and its offset must land past all
        // three earlier blocks.
        EVOMessage parent = loadCurrentOther(daoSession.getEVOMessageDao(), cursor, offset);
        entity.setParent(parent);

        return entity;    
    }

    /**
     * Loads one message by key, together with its folder, from-address, account and parent, in a
     * single joined query.
     */
    public EVOMessage loadDeep(Long key) {
        // The WHERE clause built below compares a single primary-key column, so a one-column key
        // is required.
        assertSinglePk();
        // A null key returns null without running any query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test on the message's key column under alias T, with a ? placeholder
        // for the key.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // rawQuery takes only String arguments, so the key is bound as its decimal text.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // An empty result returns null. More than one row raises an error, since a key should
            // match at most one row.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock true is passed because no outer identity-scope lock is held here, unlike in
            // loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor closes on every path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new EVOMessage objects. */
    public List<EVOMessage> loadAllDeepFromCursor(Cursor cursor) {
        // Presizing the list and the identity scope with the row count avoids regrowth during the
        // loop.
        int count = cursor.getCount();
        List<EVOMessage> list = new ArrayList<EVOMessage>(count);
        
        // An empty cursor skips both the loop and the locking, and yields an empty list.
        if (cursor.moveToFirst()) {
            // The scope is locked once for all rows, which is why loadCurrentDeep receives lock
            // false below.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally releases the scope even if reading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // The cursor is left open for the caller to close; loadDeepAllAndCloseCursor is the
        // variant that closes it.
        return list;
    }
    
    protected List<EVOMessage> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // Closing in finally frees the cursor whether loading succeeds or throws.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<EVOMessage> queryDeep(String where, String... selectionArg) {
        // where is appended right after the joined FROM clause, so it must begin with WHERE or
        // another clause and refer to message columns through alias T, for example "WHERE
        // T.IS_READ=?" with the argument "0".
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
