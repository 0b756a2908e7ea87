/*
 * Maps one contact row of a cursor into read-only fields. getProjection gives the column list, and
 * the fixed indices below assume those column positions. A query must use that projection for the
 * constructor to read each column correctly by position.
 */
package io.garvilin.android.cursor;

import android.database.Cursor;

public class ContactListItem extends CursorObject {

    private Long mId;
    private Long mContactId;
    private String mDisplayName;
    private String mEmailAddress;
    private boolean mIsStarred;
    /**
     * The order must match the index fields below, because moving an entry changes which column
     * each getter returns.
     */
    private static String[] mProjection = new String[] {
            "_id",
            "contact_id",
            "display_name",
            "data1",
            "starred"
    };
    private static int mIdColumnIndex = 0;
    private static int mContactIdColumnIndex = 1;
    private static int mDisplayNameColumnIndex = 2;
    private static int mEmailAddressColumnIndex = 3;
    private static int mIsStarredColumnIndex = 4;

    /**
     * Reads the cursor's current row, so the cursor must already be moved onto a row.
     */
    public ContactListItem(Cursor cursor) {
        mId = cursor.getLong(mIdColumnIndex);
        mContactId = cursor.getLong(mContactIdColumnIndex);
        mDisplayName = cursor.getString(mDisplayNameColumnIndex);
        mEmailAddress= cursor.getString(mEmailAddressColumnIndex);
        // Starred is true only when the stored integer is exactly 1.
        mIsStarred = getBoolean(cursor, mIsStarredColumnIndex);
    }

    public static String[] getProjection() {
        return mProjection;
    }

    public Long getId() {
        return mId;
    }

    public Long getContactId() {
        return mContactId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public boolean isIsStarred() {
        return mIsStarred;
    }
}
