/*
 * Turns incoming push messages into inbox refreshes and user notifications. Each broadcast builds
 * a notification object from the intent, and only if the notification manager accepts it does it
 * initialise the database and, for ordinary messages, refresh the account's INBOX. Static fields
 * shared across receiver instances drop repeated uids and bursts within one second. Once the
 * refresh finishes, success either posts a notification or refreshes a foreground email list,
 * while failure posts a notification.
 */
package io.garvilin.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.EmailListActivity;
import io.garvilin.android.json.MessageNotification;
import io.garvilin.android.manager.MyNotificationManager;
import io.garvilin.android.serviceLayers.FolderServiceLayer;
import io.garvilin.android.serviceLayers.FolderServiceLayer_;
import io.garvilin.android.utility.DebugLog;

import java.util.Calendar;
import java.util.Date;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    private EVOAccount mAccount;
    private EVOFolder mFolder;
    /**
     * Static so the value outlives a single receiver instance; 0 means no message seen yet.
     */
    private static long mLastMessageId = 0;
    private static Date mLastUpdateTime;
    private MessageNotification mMessageNotification;
    private MyNotificationManager mMyNotificationManager;
    Context ctx;

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.v("Notification Received");

        mMyNotificationManager = new MyNotificationManager(context);

        // Stored in fields because sendNotification and the refresh listeners read these instead
        // of taking parameters.
        mMessageNotification = new MessageNotification(intent);
        if (mMyNotificationManager.addNotification(mMessageNotification)) {
            EVOActivity.initDb(context);

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            ctx = context;
            String messageType = gcm.getMessageType(intent);

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification();
            }

            // Reached only when addNotification returns true; otherwise the result code is left
            // untouched.
            setResultCode(Activity.RESULT_OK);
        }
    }

    private void sendNotification() {
        // Throws NumberFormatException if the uid is not a decimal long.
        long messageUid = Long.parseLong(mMessageNotification.getUid());

        // Skip repeated deliveries of the same message
        if(mLastMessageId != 0 && mLastMessageId == messageUid) { return; }
        // Recorded before the throttle check, so a uid dropped by the one-second limit still
        // counts as seen and a redelivery of it is skipped.
        mLastMessageId = messageUid;

        // Refresh at most once per second
        if (mLastUpdateTime == null) {
            mLastUpdateTime = new Date();
        } else {
            Calendar now = Calendar.getInstance();
            // Example: last update at 10.5 s and arrival at 11.2 s gives 10.2 s, which is before
            // 10.5 s, so the message is dropped without updating the time.
            now.add(Calendar.SECOND, -1);

            if (now.getTime().before(mLastUpdateTime)) {
                return;
            }

            mLastUpdateTime = new Date();
        }

        mAccount = EVOAccount.findByAccountId(mMessageNotification.getAccountId());

        if (mAccount != null) {
            mFolder = EVOFolder.loadByInternalName("INBOX", mAccount);

            if (mFolder != null) {
                FolderServiceLayer folderServiceLayer = FolderServiceLayer_.getInstance_(null);
                folderServiceLayer.init(mFolder);
                folderServiceLayer.setOnSuccesssListener(new FolderServiceLayer.OnSuccessListener() {
                    @Override
                    public void OnSuccess() {
                        EVOActivity activity = EVOActivity.getActivity();

                        // Only if the EmailListActivity is visible then we should not inform them
                        if (activity == null || !(activity instanceof EmailListActivity) || !activity.isInForeground()) {
                            // The email list is not visible here, so the user is told through a
                            // notification.
                            mMyNotificationManager.notify(mMessageNotification.getAccountId(), mFolder, mAccount);
                        } else {
                            Cursor cursor = mFolder.getMessagesAsCursor();
                            activity.webSocketsRefresh(cursor);
                        }
                    }
                });
                folderServiceLayer.setOnFailureListener(new FolderServiceLayer.OnFailureListener() {
                    @Override
                    public void OnFailure() {
                        mMyNotificationManager.notify(mMessageNotification.getAccountId(), mFolder, mAccount);
                    }
                });
                // Both listeners are set before this call, so they are in place for the refresh's
                // result.
                folderServiceLayer.pushRefresh();
            }
        }
    }
}
