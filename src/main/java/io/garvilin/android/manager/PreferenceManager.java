/*
 * Typed boolean getters and setters over the private "evo_shared_prefs" preferences file, one pair
 * per public key constant. Each setter puts its value through the single editor created in the
 * constructor and commits at once, so the value is on disk before the call returns. Each getter
 * reads through the same SharedPreferences object and falls back to its own default when the key
 * was never written. MyNotificationManager creates one of these to read DISABLE_NOTIFICATIONS
 * before posting.
 */
package io.garvilin.android.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    private Context mContext;

    /**
     * Created once and reused by every setter; each setter commits right after its own put, so no
     * change waits on another call.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mPreferences;

    public static final String REPLY_ALL = "reply_all";
    public static final String SEND_AND_ARCHIVE = "send_and_archive";
    public static final String HIDE_BULK_EDIT_BAR = "hide_bulk_edit_bar";
    public static final String DESC_THREADS = "desc_threads";
    public static final String EMAIL_LIST_TUTORIAL = "email_list_tutorial";
    public static final String VIEW_EMAIL_TUTORIAL = "view_email_tutorial";
    public static final String SNOOZE_TUTORIAL = "snooze_tutorial";
    public static final String HAS_SENT_MESSAGE = "has_sent_message";
    /**
     * Stored under the string "swipe_left_to_archive"; changing that string would leave values
     * already saved under the old key unread.
     */
    public static final String SWIPE_LEFT_TO_SNOOZE = "swipe_left_to_archive";
    public static final String DISABLE_NOTIFICATIONS = "disable_notifications";

    public PreferenceManager(Context context){
        mContext = context;

        // Instances built from any context of the app read and write this same named file.
        mPreferences = mContext.getSharedPreferences("evo_shared_prefs", Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    // Preference - Reply All
    public void setReplyAll(boolean replyAll){
        mEditor.putBoolean(REPLY_ALL, replyAll);
        // commit writes synchronously and blocks the calling thread until the file is written.
        mEditor.commit();
    }

    public boolean getReplyAll() {
        // Defaults to true, as do send-and-archive, desc threads and the three tutorial flags; the
        // other flags default to false.
        return mPreferences.getBoolean(REPLY_ALL, true);
    }

    // Preference - Send And Archive
    public void setSendAndArchive(boolean sendAndArchive){
        mEditor.putBoolean(SEND_AND_ARCHIVE, sendAndArchive);
        mEditor.commit();
    }

    public boolean getSendAndArchive() {
        return mPreferences.getBoolean(SEND_AND_ARCHIVE, true);
    }

    // Preference - Hide Bulk Edit Bar
    public void setHideBulkEditBar(boolean hideBulkEditBar){
        mEditor.putBoolean(HIDE_BULK_EDIT_BAR, hideBulkEditBar);
        mEditor.commit();
    }

    public boolean getHideBulkEditBar() {
        return mPreferences.getBoolean(HIDE_BULK_EDIT_BAR, false);
    }

    // Preference - Desc threads
    public void setDescThreads(boolean descThreads){
        mEditor.putBoolean(DESC_THREADS, descThreads);
        mEditor.commit();
    }

    public boolean getDescThreads() {
        return mPreferences.getBoolean(DESC_THREADS, true);
    }

    // Preference - Email list tutorial
    public void setEmailListTutorial(boolean emailListTutorial){
        mEditor.putBoolean(EMAIL_LIST_TUTORIAL, emailListTutorial);
        mEditor.commit();
    }

    /**
     * A fresh install reads true here until a setter stores false.
     */
    public boolean getEmailListTutorials() {
        return mPreferences.getBoolean(EMAIL_LIST_TUTORIAL, true);
    }

    // Preference - Email view tutorial
    public void setViewEmailTutorial(boolean viewEmailTutorial){
        mEditor.putBoolean(VIEW_EMAIL_TUTORIAL, viewEmailTutorial);
        mEditor.commit();
    }

    public boolean getViewEmailTutorials() {
        return mPreferences.getBoolean(VIEW_EMAIL_TUTORIAL, true);
    }

    // Preference - Snooze tutorial
    public void setSnoozeTutorial(boolean snoozeTutorial){
        mEditor.putBoolean(SNOOZE_TUTORIAL, snoozeTutorial);
        mEditor.commit();
    }

    public boolean getSnoozeTutorial() {
        return mPreferences.getBoolean(SNOOZE_TUTORIAL, true);
    }

    // Preference - Has sent message
    public boolean getHasSentMessage() {
        return mPreferences.getBoolean(HAS_SENT_MESSAGE, false);
    }

    public void setHasSentMessage(boolean hasSentMessage) {
        mEditor.putBoolean(HAS_SENT_MESSAGE, hasSentMessage);
        mEditor.commit();
    }

    public boolean getSwipeLeftToSnooze() {
        return mPreferences.getBoolean(SWIPE_LEFT_TO_SNOOZE, false);
    }

    public void setSwipeLeftToSnooze(boolean swipeLeftToSnooze) {
        mEditor.putBoolean(SWIPE_LEFT_TO_SNOOZE, swipeLeftToSnooze);
        mEditor.commit();
    }

    // Preference - Disable notifications
    public boolean getDisableNotifications() {
        // False until set, so notifications are posted by default; MyNotificationManager.notify
        // reads this on every call.
        return mPreferences.getBoolean(DISABLE_NOTIFICATIONS, false);
    }

    public void setDisableNotifications(boolean disableNotifications){
        mEditor.putBoolean(DISABLE_NOTIFICATIONS, disableNotifications);
        mEditor.commit();
    }
}
