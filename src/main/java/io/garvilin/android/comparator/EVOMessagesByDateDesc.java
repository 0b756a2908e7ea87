/*
 * Orders messages by date, latest first: the reverse of the ascending comparator, with the same
 * handling of missing values.
 */
package io.garvilin.android.comparator;

import io.garvilin.android.EVOMessage;

import java.util.Comparator;

public class EVOMessagesByDateDesc implements Comparator<EVOMessage> {
    @Override
    public int compare(EVOMessage lhs, EVOMessage rhs) {
        int compare = 0;

        // Null checks
        if ( lhs == null || rhs == null || lhs.getDate() == null || rhs.getDate() == null) {
            // A null message or date returns 0, so that pair counts as equal.
            return compare;
        }
        
        // An earlier lhs date returns 1, placing it after the later message.
        if ( lhs.getDate().before(rhs.getDate()) ) {
            compare = 1;
        } else if ( !lhs.getDate().equals(rhs.getDate()) ) {
            compare = -1;
        }
        
        return compare;
    }
}
