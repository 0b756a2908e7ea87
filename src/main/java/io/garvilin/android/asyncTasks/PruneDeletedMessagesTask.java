/*
 * Loads and destroys the messages in doInBackground, off the UI thread. The string arguments are
 * ignored, and onPostExecute only logs.
 */
package io.garvilin.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import io.garvilin.android.EVOMessage;
import io.garvilin.android.utility.DebugLog;

import java.util.List;

/**
 * This task loads the messages that have been marked as deleted and destroys
 * them locally.
 */
public class PruneDeletedMessagesTask extends AsyncTask<String, Void, Void> {
    private Context mContext;

    public PruneDeletedMessagesTask(Context context) {
        mContext = context;
    }
    
    @Override
    public Void doInBackground(String... response) {
        List<EVOMessage> deleted = EVOMessage.loadDeletedMessages(mContext);
        // An exception from destroy ends the loop and leaves the remaining messages in place.
        for (EVOMessage message : deleted) {
            message.destroy();
        }
        
        return null;
    }
    
    @Override
    public void onPostExecute(Void results) {
        DebugLog.v("Prune deleted messages task complete.");
    }
}
