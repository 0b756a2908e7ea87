/*
 * Stores the folder list from a JSON response for one account in two passes. System folders are
 * saved first, and the one with internal name INBOX becomes the active folder if none is set. If
 * there is still no active folder, the account's inbox is loaded. User folders follow, and any
 * saved without a colour gets a random one and is updated. A JSONException stops processing at
 * that point and is only printed.
 */
package io.garvilin.android.asyncTasks;

import android.os.AsyncTask;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.utility.DebugLog;
import io.garvilin.android.utility.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessNewFoldersTask extends AsyncTask<String, Void, Void> {
    private EVOAccount mAccount;
    private EVOActivity mActivity;

    public ProcessNewFoldersTask(EVOActivity activity, EVOAccount account) {
        mAccount = account;
        mActivity = activity;
    }

    @Override
    public Void doInBackground(String... response) {
        try {
            JSONObject obj = new JSONObject(response[0]);
            JSONArray systemFolders = obj.getJSONArray("system_folders");

            for (int i = 0; i < systemFolders.length(); i++) {
                EVOFolder folder = EVOFolder.createOrUpdate(systemFolders.getJSONObject(i), mAccount, true);
                // Make the inbox the active folder if none is active yet.
                if (folder.getInternalName().equals("INBOX") && (EVOActivity.getActivity().getActiveFolder() == null)) {
                    EVOActivity.getActivity().setActiveFolder(folder);
                }
            }
            
            // Fallback for a response whose system folders include no INBOX entry.
            if (mActivity.getActiveFolder() == null) {
                mActivity.setActiveFolder(EVOFolder.loadInbox(mAccount));
            }

            // getJSONArray throws when the key is missing, so a response without folders stops
            // after the system folders.
            JSONArray folders = obj.getJSONArray("folders");

            for (int i = 0; i < folders.length(); i++) {
                EVOFolder folder = EVOFolder.createOrUpdate(folders.getJSONObject(i), mAccount, false);
                
                // Only folders with no colour get one, so colours already stored survive later
                // syncs.
                if ((folder.getColor() == null)) {
                    folder.setColor(ViewUtil.generateRandomColor());
                    folder.update();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void results) {
        DebugLog.v("Process new folders task complete.");
    }
}
