/*
 * Refreshes one mail folder from the server and mirrors the result into local storage. After
 * init() supplies the folder, and through it the account credentials, pushRefresh() requests page
 * 1 of the folder listing. The response text goes to processMessageListResponse, which runs as a
 * background task: it parses a JMessageList, updates the folder counts, prunes local messages
 * against the recent-uid list, and creates or updates the listed messages. The outcome goes
 * through success() or failed(), which run on the UI thread and forward to whichever optional
 * listener is set.
 */
package io.garvilin.android.serviceLayers;

import org.codehaus.jackson.map.ObjectReader;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.api.ApiBase;
import io.garvilin.android.api.ApiFactory;
import io.garvilin.android.api.ApiFolder;
import io.garvilin.android.json.JMessage;
import io.garvilin.android.json.JMessageList;
import io.garvilin.android.json.JMessages;
import io.garvilin.android.json.JRecentUid;
import io.garvilin.android.json.JRecentUids;
import io.garvilin.android.utility.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@EBean
public class FolderServiceLayer {

    private EVOFolder mEvoFolder;
    private EVOAccount mEvoAccount;
    private OnSuccessListener mOnSuccessListener;
    private OnFailureListener mOnFailureListener;

    /**
     * Must be called before pushRefresh(), which reads both fields.
     */
    public void init(EVOFolder folder) {
        mEvoFolder = folder;
        mEvoAccount = mEvoFolder.getEvoAccount();
    }

    public void pushRefresh() {
        ApiFolder apiFolder = ApiFactory.makeFolder(mEvoFolder.getInternalName(), mEvoAccount.getUsername(), mEvoAccount.getPassword());

        // Requests two messages per page, and only page 1 is loaded below.
        apiFolder.setPerPage(2);
        apiFolder.setOnSuccessListener(new ApiBase.OnSuccessListener() {
            @Override
            public void OnSuccess(String responseText) {
                processMessageListResponse(responseText);
            }
        });
        apiFolder.setOnFailureListener(new ApiBase.OnFailureListener() {
            @Override
            public void OnFailure(String errorResponse) {
                // API failures go straight to the listener rather than through failed().
                if (mOnFailureListener != null)
                    mOnFailureListener.OnFailure();
            }
        });
        apiFolder.loadPage(1);
    }

    @Background
    void processMessageListResponse(String responseText) {
        try {
            ObjectReader reader = EVOActivity.getObjectMapper().reader(JMessageList.class);
            JMessageList jMessageList = reader.readValue(responseText);

            // Counts are applied only when the response includes them, so a missing field leaves
            // the stored value unchanged.
            if(jMessageList.getUnreadCount() != null)
                mEvoFolder.setUnreadCount(jMessageList.getUnreadCount());

            if(jMessageList.getTotalCount() != null)
                mEvoFolder.setTotalMessageCount(jMessageList.getTotalCount());

            // Persists the new counts before the message rows are reconciled.
            mEvoFolder.update();

            // Stale rows are pruned against the recent-uid list before the listed messages are
            // created or updated.
            removeOldMessages(jMessageList.getRecentUids());
            processNewMessages(jMessageList.getMessages());

            // An IOException anywhere above skips success() and reports failed() instead.
            success();
        } catch (IOException ex) {
            DebugLog.e(ex.toString());

            failed();
        }
    }

    private void processNewMessages(JMessages messages) {
        for(JMessage message : messages) {
            EVOMessage evoMessage = EVOMessage.createOrUpdate(mEvoFolder, message);
            // createOrUpdate may return null, in which case that message is skipped; saved ones
            // are flagged as not fetched by conversation and written back.
            if(evoMessage != null) {
                evoMessage.setIsFectchedByConversation(false);
                evoMessage.update();
            }
        }
    }

    private void removeOldMessages(JRecentUids jRecentUids){
        List<String> uids = new ArrayList<String>();
        // Entries without a uid are skipped, so the list holds only non-null uids.
        for(JRecentUid jRecentUid : jRecentUids){
            if(jRecentUid.getUid() != null)
                uids.add(jRecentUid.getUid());
        }

        EVOMessage.deleteMessagesNotInUids(uids, mEvoFolder.getId());
    }

    /**
     * Runs on the UI thread; with no listener set the call does nothing.
     */
    @UiThread
    void failed(){
        if (mOnFailureListener != null)
            mOnFailureListener.OnFailure();
    }

    @UiThread
    void success() {
        if (mOnSuccessListener != null)
            mOnSuccessListener.OnSuccess();
    }

    public void setOnSuccesssListener(OnSuccessListener listener){
        mOnSuccessListener = listener;
    }

    public interface OnSuccessListener {
        void OnSuccess();
    }

    public void setOnFailureListener(OnFailureListener listener) {
        mOnFailureListener = listener;
    }

    public interface OnFailureListener {
        void OnFailure();
    }
}
