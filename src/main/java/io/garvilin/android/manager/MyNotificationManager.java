/*
 * Keeps per-account lists of pending message notifications and turns each list into one system
 * notification per account. Lists live in a map keyed by account id and are mirrored as JSON
 * strings, one preference entry per account, in a private SharedPreferences file so they survive
 * restarts; the constructor loads them back. addNotification appends a message unless one with the
 * same uid is already listed, and notify renders the account's list as a single-message or
 * inbox-style notification. clearNotifications and clearNotificationCache drop the list and its
 * stored copy.
 */
package io.garvilin.android.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.CollectionType;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.EmailListActivity;
import io.garvilin.android.R;
import io.garvilin.android.json.MessageNotification;
import io.garvilin.android.utility.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyNotificationManager {
    /**
     * Action of the broadcast sent when the user dismisses a notification; EVO_ACCOUNT_ACCOUNT_ID
     * names the extra carrying the account id string.
     */
    public static final String ACTION_NOTIFICATION_DELETED = "action_notification_deleted";
    public static final String EVO_ACCOUNT_ACCOUNT_ID = "evo_account_account_id";

    /**
     * Name of the preferences file holding the serialized lists; initNotifications treats every
     * entry in it as one account's JSON list.
     */
    private static final String NOTIFICTAIONS = "evo_notificaiton_preferences";
    /**
     * Maps an account id to its notifications in arrival order; the newest is last, which notify
     * relies on to list recent messages first.
     */
    private HashMap<String, List<MessageNotification>> mFoldersNotifications;
    private SharedPreferences mSharedPreferences;
    private Context mContext;

    public MyNotificationManager(Context context){
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(NOTIFICTAIONS, Context.MODE_PRIVATE);
        initNotifications();
    }

   /**
    * Jackson type for List<MessageNotification>, needed because a raw List.class would deserialize
    * the elements into maps rather than MessageNotification objects.
    */
   private CollectionType getCollectionClass() {
        return EVOActivity.getObjectMapper().getTypeFactory()
                .constructCollectionType(List.class, MessageNotification.class);
   }

    private void initNotifications(){
        mFoldersNotifications = new HashMap<String, List<MessageNotification>>();
        // The cast assumes every stored value is a String, which holds as long as serialize is the
        // only writer of this file.
        HashMap<String, String> allFolderNotifications = (HashMap<String, String>) mSharedPreferences.getAll();

        for (String key : allFolderNotifications.keySet()){
            try {
                // Deserialize
                String notificationString = allFolderNotifications.get(key);
                ObjectMapper mapper = EVOActivity.getObjectMapper();
                List<MessageNotification> messageNotifications = mapper.readValue(notificationString, getCollectionClass());
                mFoldersNotifications.put(key, messageNotifications);
            } catch (IOException e) {
                // A value that fails to parse is logged and that account is skipped, so it starts
                // with no cached notifications.
                DebugLog.e(e.toString());
            }
        }
    }

    /**
     * Writes one account's whole list as JSON under its key with a synchronous commit, replacing
     * the previous value.
     */
    private void serialize(String key, List<MessageNotification> folderNotifications) {
        try {
            ObjectMapper mapper = EVOActivity.getObjectMapper();
            String serialized = mapper.writeValueAsString(folderNotifications);
            mSharedPreferences.edit().putString(key, serialized).commit();
        } catch (IOException e) {
            DebugLog.e(e.toString());
        }
    }

    public void clearNotificationCache(String evoAccountAccountId){
        // Removes both the in-memory list and its stored copy; an unknown id does nothing.
        if (mFoldersNotifications.containsKey(evoAccountAccountId)){
            mFoldersNotifications.remove(evoAccountAccountId);
            mSharedPreferences.edit().remove(evoAccountAccountId).commit();
        }
    }

    public void clearNotifications(Long evoAccountId, String evoAccountAccountId) {
        // The account's numeric id, truncated to int, is the id notify posts under, so this
        // cancels exactly that account's notification.
        int notificationId = evoAccountId.intValue();
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        clearNotificationCache(evoAccountAccountId);
    }

    public boolean addNotification(MessageNotification messageNotification){
        List<MessageNotification> folderNotifications = mFoldersNotifications.get(messageNotification.getAccountId());
        if (folderNotifications == null){
            folderNotifications = new ArrayList<MessageNotification>();
        }
        boolean didAdd = false;
        // Duplicates are detected by uid, so re-delivering a message that is already listed
        // returns false and writes nothing.
        if (!exists(folderNotifications, messageNotification)){
            folderNotifications.add(messageNotification);
            // The put matters for a new account, whose list was created above and is not in the
            // map yet.
            mFoldersNotifications.put(messageNotification.getAccountId(), folderNotifications);
            serialize(messageNotification.getAccountId(), folderNotifications);
            didAdd = true;
        }
        return didAdd;
    }

    private boolean exists(List<MessageNotification> folderNotifications, MessageNotification messageNotification) {
        boolean exists = false;
        for (MessageNotification existingNotification : folderNotifications){
            // Linear scan comparing uids with equals; it stops at the first match.
            if (existingNotification.getUid().equals(messageNotification.getUid())){
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Returns the cached list itself, not a copy, so changes by the caller alter what notify and
     * serialize see; it is null when the account has nothing cached.
     */
    public List<MessageNotification> getNotifications(String accountId) {
        List<MessageNotification> notifications = mFoldersNotifications.get(accountId);
        return notifications;
    }

    /**
     * Does nothing when notifications are disabled in PreferenceManager. Otherwise it expects at
     * least one cached notification for accountId and posts under the evoAccount id, replacing
     * that account's previous notification.
     */
    public void notify(String accountId, EVOFolder evoFolder, EVOAccount evoAccount) {
        PreferenceManager preferenceManager = new PreferenceManager(mContext);
        if (!preferenceManager.getDisableNotifications()){
            List<MessageNotification> folderNotifications = mFoldersNotifications.get(accountId);
            int notificationId = evoAccount.getId().intValue();

            // Build
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setContentInfo(evoFolder.getUnreadCount() + " unread");
            builder.setContentText(evoAccount.getUsername());
            builder.setAutoCancel(true);

            // Create an Intent for the activity you want to start
            Intent resultIntent = new Intent(mContext, EmailListActivity.class);
            // Using the folder id as the action makes the intent differ per folder, since extras
            // alone do not distinguish PendingIntents.
            resultIntent.setAction(String.valueOf(evoFolder.getId()));
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra("evo_active_folder_id", evoFolder.getId());
            resultIntent.putExtra("evo_active_account_id", evoAccount.getId());

            // Pending intent that opens the folder when the notification is tapped
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(mContext, notificationId, resultIntent, 0);
            builder.setContentIntent(resultPendingIntent);

            // Create delete intent
            Intent deleteIntent = new Intent(ACTION_NOTIFICATION_DELETED);
            deleteIntent.putExtra(EVO_ACCOUNT_ACCOUNT_ID, evoAccount.getAccountId());
            // The request code is the account's notification id, so each account keeps its own
            // delete PendingIntent.
            PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(mContext, notificationId, deleteIntent, 0);
            builder.setDeleteIntent(pendingDeleteIntent);

            // With two or more messages the title counts them and the body lists recent senders.
            // With a single message the sender is the title, and only that case sets the default
            // notification sound.
            if (folderNotifications.size() > 1){
                builder.setContentTitle(folderNotifications.size() + " new messages");
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setSummaryText(evoAccount.getUsername());

                // Grab last five messages
                int termination = (folderNotifications.size() > 5) ? (folderNotifications.size() - 5) : 0;
                for (int i = folderNotifications.size() - 1; i >= termination; i--){
                    MessageNotification messageNotification = folderNotifications.get(i);
                    // Sender and message are HTML-escaped before being wrapped in the grey font
                    // markup, so their text shows literally; String.valueOf turns a null field
                    // into "null".
                    inboxStyle.addLine(Html.fromHtml("<font color='#cccccc'>" + TextUtils.htmlEncode(String.valueOf(messageNotification.getFromEmail())) + "</font>&nbsp;&nbsp;" + TextUtils.htmlEncode(String.valueOf(messageNotification.getMessage()))));
                }
                if (folderNotifications.size() > 5){
                    inboxStyle.addLine("...");
                }
                builder.setStyle(inboxStyle);
            } else {
                MessageNotification messageNotification = folderNotifications.get(0);
                builder.setContentTitle(messageNotification.getFromEmail());
                builder.setContentText(Html.fromHtml("<font color='#cccccc'>" + TextUtils.htmlEncode(String.valueOf(messageNotification.getMessage())) + "</font>"));
                builder.setSubText(evoAccount.getUsername());
                Uri notification = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(notification);
            }

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, builder.build());
        }
    }
}
