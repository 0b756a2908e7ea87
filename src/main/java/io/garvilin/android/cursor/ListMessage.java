/*
 * Builds one SQL query when the class loads. The query joins each message row to its sender's
 * address row and selects twelve message columns, then two address columns. A caller runs the text
 * from getSelectQuery and passes the cursor, positioned on a row, to the constructor. The
 * constructor copies every column into fields that the getters return. It reads by fixed position,
 * so it depends on the query's column order, not on column names.
 */
package io.garvilin.android.cursor;

import android.database.Cursor;

import io.garvilin.android.EVOAddressDao;
import io.garvilin.android.EVOMessageDao;

import java.util.Date;

public class ListMessage extends CursorObject {

    /**
     * Table aliases used in the FROM and JOIN clauses, and passed to selectMember with each column
     * name.
     */
    public static final String SELECT_MESSAGE_AS = "message";
    public static final String SELECT_ADDRESS_AS = "address";

    private Long mId;
    private String mBodyPreview;
    private String mSubject;
    private String mGmailConversationId;
    private String mFromDisplayNames;
    private String mAvatarLocalPath;
    private String mEmail;
    private int mConversationItemCount;
    private Date mDate;
    private Boolean mIsRead;
    private Boolean mIsStarred;
    private Boolean mHasAttachments;
    private Boolean mHasForwarded;
    private Boolean mHasReplied;

    /**
     * Positions in the result row. 0 to 11 follow mMessageSelectionArgs in order, and 12 and 13
     * follow mAddressSelectionArgs, because the query lists message columns first. Reordering
     * either array or adding a column means renumbering these: inserting a column after Subject,
     * for example, would shift BodyPreview from 2 to 3.
     */
    private static final int mIdColumnIndex = 0;
    private static final int mSubjectColumnIndex = 1;
    private static final int mBodyPreviewColumnIndex = 2;
    private static final int mIsReadColumnIndex = 3;
    private static final int mDateColumnIndex = 4;
    private static final int mFromDisplayNamesColumnIndex = 5;
    private static final int mConversationItemCountColumnIndex = 6;
    private static final int mIsStarredColumnIndex = 7;
    private static final int mHasAttachmentsColumnIndex = 8;
    private static final int mGmailConversationIdColumnIndex = 9;
    private static final int mHasRepliedColumnIndex = 10;
    private static final int mHasForwardedColumnIndex = 11;
    private static final int mAvatarLocalPathColumnIndex = 12;
    private static final int mEmailColumnIndex = 13;

    /**
     * Message columns in select order; each entry's array index must equal its ColumnIndex
     * constant above.
     */
    private static final String[] mMessageSelectionArgs = new String[] {
            EVOMessageDao.Properties.Id.columnName,
            EVOMessageDao.Properties.Subject.columnName,
            EVOMessageDao.Properties.BodyPreview.columnName,
            EVOMessageDao.Properties.IsRead.columnName,
            EVOMessageDao.Properties.Date.columnName,
            EVOMessageDao.Properties.FromDisplayNames.columnName,
            EVOMessageDao.Properties.ConversationItemCount.columnName,
            EVOMessageDao.Properties.IsStarred.columnName,
            EVOMessageDao.Properties.HasAttachments.columnName,
            EVOMessageDao.Properties.GmailConversationId.columnName,
            EVOMessageDao.Properties.HasReplied.columnName,
            EVOMessageDao.Properties.HasForwarded.columnName
    };

    /**
     * Address columns, appended after the twelve message columns, so they land at positions 12 and
     * 13.
     */
    private static final String[] mAddressSelectionArgs = new String[] {
            EVOAddressDao.Properties.AvatarLocalPath.columnName,
            EVOAddressDao.Properties.Email.columnName
    };

    /**
     * Query text, built once by the static block and returned unchanged to every caller of
     * getSelectQuery.
     */
    private static final String mSelectionString;

    static {
        StringBuilder builder = new StringBuilder("SELECT ");

        // Add the column name.
        for (int i = 0; i < mMessageSelectionArgs.length; ++i) {
            // The separator goes before every column but the first, giving a comma-separated list
            // with no trailing comma.
            if (i != 0) {
                builder.append(", ");
            }
            selectMember(builder, SELECT_MESSAGE_AS, mMessageSelectionArgs[i]);
        }

        for (int i = 0; i < mAddressSelectionArgs.length; ++i) {
            // The comma is unconditional here because at least one message column always precedes
            // the address columns.
            builder.append(", ");
            selectMember(builder, SELECT_ADDRESS_AS, mAddressSelectionArgs[i]);
        }

        builder.append(" FROM EVOMESSAGE as ").append(SELECT_MESSAGE_AS);
        // Pairs each message with the address row whose _id equals the message's from-address id.
        // As an inner join, a message with no matching address row produces no result row.
        builder.append(" JOIN EVOADDRESS as " + SELECT_ADDRESS_AS +
                " ON " + SELECT_ADDRESS_AS + "._id = " +
                EVOMessageDao.Properties.EVOFromAddressId.columnName);

        mSelectionString = builder.toString();
    }

    /**
     * Expects the cursor to be positioned on a row of getSelectQuery's result already; it does not
     * move the cursor. Dates and flags go through the inherited getDate and getBoolean helpers,
     * while ids, counts and text are read directly.
     */
    public ListMessage(Cursor cursor) {
        mId = cursor.getLong(mIdColumnIndex);
        mBodyPreview = cursor.getString(mBodyPreviewColumnIndex);
        mSubject = cursor.getString(mSubjectColumnIndex);
        mGmailConversationId = cursor.getString(mGmailConversationIdColumnIndex);
        mFromDisplayNames = cursor.getString(mFromDisplayNamesColumnIndex);
        mAvatarLocalPath = cursor.getString(mAvatarLocalPathColumnIndex);
        mEmail = cursor.getString(mEmailColumnIndex);
        // Held as a primitive int, unlike the Boolean flag fields.
        mConversationItemCount = cursor.getInt(mConversationItemCountColumnIndex);
        mDate = getDate(cursor, mDateColumnIndex);
        mIsRead = getBoolean(cursor, mIsReadColumnIndex);
        mIsStarred = getBoolean(cursor, mIsStarredColumnIndex);
        mHasAttachments = getBoolean(cursor, mHasAttachmentsColumnIndex);
        mHasForwarded = getBoolean(cursor, mHasForwardedColumnIndex);
        mHasReplied = getBoolean(cursor, mHasRepliedColumnIndex);
    }

    public static String getSelectQuery() {
        return mSelectionString;
    }

    public Long getId() {
        return mId;
    }

    public String getBodyPreview() {
        return mBodyPreview;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getGmailConversationId() {
        return mGmailConversationId;
    }

    public String getFromDisplayNames() {
        return mFromDisplayNames;
    }

    public String getAvatarLocalPath() {
        return mAvatarLocalPath;
    }

    public String getEmail() {
        return mEmail;
    }

    public int getConversationItemCount() {
        return mConversationItemCount;
    }

    public Date getDate() {
        return mDate;
    }

    public Boolean isRead() {
        return mIsRead;
    }

    public Boolean isStarred() {
        return mIsStarred;
    }

    public Boolean hasAttachments() {
        return mHasAttachments;
    }

    public Boolean hasForwarded() {
        return mHasForwarded;
    }

    public Boolean hasReplied() {
        return mHasReplied;
    }
}
