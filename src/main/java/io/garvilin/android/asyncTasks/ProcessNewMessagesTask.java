/*
 * Parses a page of messages from a JSON response and saves each one for the given account and
 * folder. A progress update follows each saved message so a caller-supplied refresh can redraw the
 * list. Before each message the task checks EVOActivity's deleted-account list and returns 0 if
 * the account is on it. The result is total_count from the response. It is 0 when the response or
 * account is null, when the account was deleted, or when parsing fails before total_count is read.
 */
package io.garvilin.android.asyncTasks;

import android.os.AsyncTask;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.utility.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessNewMessagesTask extends AsyncTask<String, Void, Integer> {
    private EVOAccount mActiveAccount;
    private Long mFolderId;
    private Runnable mRefresh;
    private EVOActivity mActivity;
    
    public ProcessNewMessagesTask(EVOActivity activity, EVOAccount activeAccount, Long folderId, Runnable refresh) {
        mActiveAccount = activeAccount;
        mFolderId = folderId;
        mRefresh = refresh;
        mActivity = activity;
    }
    
    @Override
    public Integer doInBackground(String... response) {
    	int total_count = 0;
    	
        try {
            if ((response[0] == null) || (mActiveAccount == null)) {
                return 0;
            }

            long accountId = mActiveAccount.getId();
            JSONObject object = new JSONObject(response[0]);
            JSONArray messages = object.getJSONArray("messages");

            for (int i = 0; i < messages.length(); i++) {
            	// Make sure the user hasn't deleted the account.
            	if (EVOActivity.getDeletedAccountIds().indexOf(accountId) != -1) {
            		return 0;
            	}
            	
                JSONObject jObj = messages.getJSONObject(i);
                EVOMessage message = EVOMessage.createOrUpdate(mActivity, jObj, accountId, mFolderId);
                if (message != null) {
                    message.setIsFectchedByConversation(false);
                    message.update();
	                if (mRefresh != null) {
	                    // Progress is published only when mRefresh is set, which is why
	                    // onProgressUpdate can run it without a null check.
	                    this.publishProgress();
	                }
                }
            }
            
            // Read after the loop, so a JSON error earlier leaves the result at 0. The value is
            // the response's total, not the number saved.
            total_count = object.getInt("total_count");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return total_count;
    }
    
   @Override
    public void onProgressUpdate(Void... result) {
        // Runs on the UI thread once for each publishProgress call from doInBackground.
        mRefresh.run();
   }

    
    @Override
    public void onPostExecute(Integer numOfResults) {
        DebugLog.v("Process new messages task complete.");
    }
}
