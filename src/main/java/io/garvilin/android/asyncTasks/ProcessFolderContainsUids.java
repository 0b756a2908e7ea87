package io.garvilin.android.asyncTasks;

import android.os.AsyncTask;
import android.util.Log;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectReader;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.json.JFolderContainsUids;
import io.garvilin.android.json.JUid;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This task reads the uids a folder contains on the server, and deletes messages
 * of that folder that are local but whose uid is not among them.
 */
public class ProcessFolderContainsUids extends AsyncTask<JsonParser, Void, EVOFolder> {
    private EVOAccount mAccount;

    public ProcessFolderContainsUids(EVOAccount account) {
        mAccount = account;
    }

    @Override
    public EVOFolder doInBackground(JsonParser... response) {
        EVOFolder folder = null;

        if (response[0] == null) {
            return null;
        }

        folder = this.process(mAccount, response[0], false);

        return folder;
    }

    public static EVOFolder process(EVOAccount account, JsonParser jp, boolean isBackgroundThread) {
        EVOFolder result = null;
        EVOActivity activity = EVOActivity.getActivity();

        if (activity == null) {
            result = null;
        }
        else {
            try {
                ObjectReader reader = EVOActivity.getObjectMapper().reader(JFolderContainsUids.class);
                JFolderContainsUids jFolderContainsUids = reader.readValue(jp);
                ArrayList<Integer> uids = new ArrayList<Integer>();
                String folderName = null;
                for (JUid uid : jFolderContainsUids) {
                    if (folderName == null) {
                        folderName = uid.getFolder();
                    }
                    if (uid.getUid() != null) {
                        uids.add(uid.getUid());
                    }
                }
                
                result = folderName == null ? null : EVOFolder.loadByInternalName(folderName, account.getAccountId());
                
                if (result != null && isBackgroundThread) {
                    EVOMessage.deleteMessageNotInUidsOnBackground(activity, uids, result.getId());
                }
                else if (result != null) {
                    EVOMessage.deleteMessagesNotInUids(activity, uids, result.getId());
                }
            }
            catch (IOException e) {
                Log.e("io.garvilin.android.mylogs", e.toString());
                result = null;
            }
        }

        return result;
    }
}
