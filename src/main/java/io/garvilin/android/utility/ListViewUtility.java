/*
 * Maps a raw screen touch to one of a ListView's visible rows.
 */
package io.garvilin.android.utility;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class ListViewUtility {

    /**
     * Returns the child of the list under the touch, or null
     */
    public static View findActiveViewByTouch(ListView listView, MotionEvent event) {
        int[] listViewCoords = new int[2];
        listView.getLocationOnScreen(listViewCoords);
        // Raw coordinates are screen-based, so the list's screen position is subtracted to reach
        // the space of getHitRect. For example, a list at y=100 and a raw y of 250 test y=150.
        int x = (int) event.getRawX() - listViewCoords[0];
        int y = (int) event.getRawY() - listViewCoords[1];
        Rect rect = new Rect();

        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }
}
