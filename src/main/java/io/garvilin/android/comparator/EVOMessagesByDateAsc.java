/*
 * Orders messages by date, earliest first, for use with sorting; two messages compare equal when
 * either message or its date is missing.
 */
package io.garvilin.android.comparator;

import io.garvilin.android.EVOMessage;

import java.util.Comparator;

public class EVOMessagesByDateAsc implements Comparator<EVOMessage> {
    @Override
    public int compare(EVOMessage lhs, EVOMessage rhs) {
        int compare = 0;

        // A null message or date returns 0, so that pair counts as equal.
        if ( lhs == null || rhs == null || lhs.getDate() == null || rhs.getDate() == null) {
            return compare;
        }

        if ( lhs.getDate().after(rhs.getDate()) ) {
            compare = 1;
        } else if ( !lhs.getDate().equals(rhs.getDate()) ) {
            // Reaching here means the dates are neither after nor equal, so lhs is earlier and
            // sorts first.
            compare = -1;
        }
        
        return compare;
    }
}
