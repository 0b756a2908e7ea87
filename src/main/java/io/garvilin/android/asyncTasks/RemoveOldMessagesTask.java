/*
 * Parses response[0] as an object holding recent_uids, an array of objects that each carry an
 * integer uid. It gathers the uids into a list and passes the list with the folder id to
 * EVOMessage.deleteMessagesNotInUids. A JSONException is printed and ends the task.
 */
package io.garvilin.android.asyncTasks;

import android.os.AsyncTask;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task reads the recent uids of a folder and destroys local messages of that
 * folder whose uid has fallen off the list.
 */
public class RemoveOldMessagesTask extends AsyncTask<String, Void, Void> {
    private EVOAccount mActiveAccount;
    private Long mFolderId;
    private EVOActivity mActivity;
    
    public RemoveOldMessagesTask(EVOActivity activity, EVOAccount activeAccount, Long folderId) {
        mActiveAccount = activeAccount;
        mFolderId = folderId;
        mActivity = activity;
    }
    
    @Override
    public Void doInBackground(String... response) {
        try {
            JSONObject object = new JSONObject(response[0]);
            JSONArray recentUids = object.getJSONArray("recent_uids");
            List<Integer> uidIntegers = new ArrayList<Integer>();
            
            for (int i = 0; i < recentUids.length(); i++) {
                JSONObject jObj = recentUids.getJSONObject(i);
                // getInt throws if uid is missing or not numeric. One bad entry therefore aborts
                // the task before anything is deleted.
                Integer uid = jObj.getInt("uid");
                uidIntegers.add(uid);
            }
            
            // Runs only after every uid has parsed, so a partial list never decides what gets
            // removed.
            EVOMessage.deleteMessagesNotInUids(mActivity, uidIntegers, mFolderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    @Override
    public void onPostExecute(Void results) {
        DebugLog.v("Remove old messages task complete.");
    }
}
