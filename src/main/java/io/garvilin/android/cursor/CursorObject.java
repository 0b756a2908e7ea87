/*
 * Helpers that subclasses use to turn cursor columns into Java values.
 */
package io.garvilin.android.cursor;

import android.database.Cursor;

import java.util.Date;

public class CursorObject {

    /**
     * Reads the stored long as epoch milliseconds.
     */
    protected Date getDate(Cursor c, int index) {
        return new Date(c.getLong(index));
    }

    protected boolean getBoolean(Cursor c, int index) {
        return c.getInt(index) == 1;
    }

    /**
     * Appends member.select, so c and name give c.name.
     */
    protected static void selectMember(StringBuilder builder, String member, String select) {
        builder.append(member);
        builder.append(".");
        builder.append(select);
    }
}
