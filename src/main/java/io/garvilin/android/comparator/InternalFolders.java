package io.garvilin.android.comparator;

import io.garvilin.android.EVOFolder;

import java.util.Comparator;

import org.apache.commons.lang3.ArrayUtils;

public class InternalFolders implements Comparator<EVOFolder> {
    
    private static String[] listOrder = {
            "inbox",
            "starred",
            "important",
            "snoozed",
            "flagged",
            "sent",
            "sent mail",
            "drafts",
            "draft",

            "junk",
            "spam",
            "bulk mail",
            "trash",
            "all",
            "all mail",
            "archive"
    };
    
    @Override
    public int compare(EVOFolder lhs, EVOFolder rhs) {
        // Default to -1 so that Non-internal folders go at the bottom of the list
        int sort = -1;
    
        String folderL = lhs.getName().toLowerCase();
        String folderR = rhs.getName().toLowerCase();
    
        int position1 = ArrayUtils.indexOf(listOrder, folderL);
        int position2 = ArrayUtils.indexOf(listOrder, folderR);
    
        // Unlisted folders sort after listed ones; two unlisted folders keep their order
        if ( position1 == -1 || position2 == -1 ) {
            if ( position1 == -1 ) {
                sort = position2 == -1 ? 0 : 1;
            }
        } else {
            if ( position1 < position2 ) {
                sort = -1;
            } else if ( position1 > position2 ) {
                sort = 1;
            } else { // If they're equal, return 0.
                sort = 0;
            }
        }
        
        return sort;
    }
}
