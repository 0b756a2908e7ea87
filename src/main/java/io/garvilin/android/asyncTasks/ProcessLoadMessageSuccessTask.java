package io.garvilin.android.asyncTasks;

import android.os.AsyncTask;

import io.garvilin.android.EVOFolder;
import io.garvilin.android.utility.DebugLog;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task stores the total and unread counts of a loaded folder page, and
 * reports whether the unread count has changed.
 */
public class ProcessLoadMessageSuccessTask extends AsyncTask<Void, Void, Boolean> {
    private EVOFolder mEvoFolder;
    private String mResponse;
    private int mPageNumber;

    public ProcessLoadMessageSuccessTask(EVOFolder evoFolder, String response, int pageNumber) {
        mEvoFolder = evoFolder;
        mResponse = response;
        mPageNumber = pageNumber;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean unreadChanged = false;

        try {
            JSONObject obj = new JSONObject(mResponse);

            // determine whether the unread count messages has been changed from the
            // last time we checked.
            int newUnreadCount = obj.getInt("unread_count");
            unreadChanged = ((mEvoFolder.getUnreadCount() == null) || (mEvoFolder.getUnreadCount() != newUnreadCount));
            mEvoFolder.setNumberOnLastPage(obj.getInt("total_count"));
            mEvoFolder.setUnreadCount(obj.getInt("unread_count"));
            if (mPageNumber == 1) {
                Date newDate = new Date();
                mEvoFolder.setRefreshDate(newDate);
            }
            mEvoFolder.update();
        } catch (JSONException e) {
            DebugLog.e(e.toString());
            unreadChanged = false;
        }

        return unreadChanged;
    }
}
