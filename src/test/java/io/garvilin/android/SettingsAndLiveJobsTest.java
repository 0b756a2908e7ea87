/*
 * Drives the app under Robolectric against AppTest's mail server to check settings, tutorials,
 * live stream updates and push notifications. Screens are opened and clicked through AppTest
 * helpers such as addYahooAccount, start, click, list and row. Asynchronous effects are awaited
 * with waitFor or given time with settle. streamHandlerEvents feeds hand-built JSON frames
 * straight into an EVOStreamHandler. notificationGrouping calls MyNotificationManager with
 * constructed accounts and a folder, without going through the server. Tests that open streams
 * tear them down through the shared web socket manager.
 */
package io.garvilin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import evocloud.Message;
import io.garvilin.android.handler.EVOStreamHandler;
import io.garvilin.android.json.MessageNotification;
import io.garvilin.android.manager.MyNotificationManager;
import io.garvilin.android.manager.PreferenceManager;

public class SettingsAndLiveJobsTest extends AppTest {

    /** The tutorial step on top of the screen, or null. */
    private static View tutorial(android.app.Activity activity) {
        // The tutorial overlay is taken to be the last child of the content view, drawn on top. It
        // counts as present only when that child is clickable.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        return top.isClickable() ? top : null;
    }

    private static String text(View view) {
        // Assumes the overlay is a ViewGroup whose first child is a TextView; any other layout
        // throws ClassCastException.
        return ((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString();
    }

    /** Another client of alice's mailbox calls the server's API. */
    private static void otherClient(String path, String params) throws Exception {
        // setDoOutput makes this a POST. The body is form-encoded, with %40 standing for "@", and
        // carries alice's credentials ahead of the call's own parameters.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/api/v1" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("account_username=alice%40example.com&account_password=alice-pass&" + params).getBytes());
        }
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void generalSettings() throws Exception {
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        // The tutorial is skipped first so that its overlay does not take the clicks meant for the
        // settings.
        click(inbox, R.id.skip_tutorial);
        click(inbox, R.id.settings);
        settle(200);
        // Each click flips one setting. The assertions below give the expected values after one
        // click each; reset_tutorial turns all three tutorial flags back on.
        for (int id : new int[] {R.id.reply_all, R.id.send_and_archive, R.id.hide_bulk_edit_bar, R.id.descending_threads,
                R.id.reset_tutorial, R.id.swipe_left_to_snooze, R.id.disable_notifications}) {
            click(inbox, id);
        }
        PreferenceManager prefs = new PreferenceManager(RuntimeEnvironment.getApplication());
        assertFalse(prefs.getReplyAll() || prefs.getSendAndArchive() || prefs.getDescThreads());
        assertTrue(prefs.getHideBulkEditBar() && prefs.getSwipeLeftToSnooze() && prefs.getDisableNotifications());
        assertTrue(prefs.getEmailListTutorials() && prefs.getViewEmailTutorials() && prefs.getSnoozeTutorial());
        // With the bulk edit bar hidden, the triage bar is gone from the current list screen.
        assertEquals(View.GONE, inbox.findViewById(R.id.triage_bar).getVisibility());
        click(inbox, R.id.faq);
        assertEquals(Intent.ACTION_VIEW, shadowOf(inbox).getNextStartedActivity().getAction());
        click(inbox, R.id.share);
        // The share action starts a chooser, and the real share intent travels inside
        // EXTRA_INTENT.
        Intent share = shadowOf(inbox).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Download the app"));
        // the next list screen reads the kept setting
        EmailListActivity again = start(EmailListActivity.class, new Intent());
        assertEquals(View.GONE, again.findViewById(R.id.triage_bar).getVisibility());
    }

    @Test
    public void firstUseTutorials() throws Exception {
        // Two messages exist before sign-in, so the list has rows to open later.
        server.deliver("alice@example.com", "Bob Baker", "bob@example.com", "Lunch", "<p>Friday?</p>");
        server.deliver("alice@example.com", "Carol Clark", "carol@example.com", "Kickoff", "<p>Monday</p>");
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        // The first overlay step shows tut_folder; seven more clicks run through the rest.
        assertEquals(inbox.getString(R.string.tut_folder), text(tutorial(inbox)));
        for (int step = 0; step < 7; step++) {
            tutorial(inbox).performClick();
        }
        assertNull(tutorial(inbox));
        // A new list screen shows no tutorial, so the finished state has been stored.
        EmailListActivity again = start(EmailListActivity.class, new Intent());
        assertNull(tutorial(again));

        ListView list = list(again);
        waitFor(() -> row(list, "Lunch") != null);
        View row = row(list, "Lunch");
        // Opening a row starts ViewEmailActivity; next() picks up the intent it started.
        list.performItemClick(row, list.getPositionForView(row), 0);
        ViewEmailActivity screen = start(ViewEmailActivity.class, next(again, ViewEmailActivity.class));
        tutorial(screen).performClick();
        // Skipping after one step also clears the stored flag for the view-email tutorials.
        click(screen, R.id.skip_tutorial);
        assertNull(tutorial(screen));
        assertFalse(new PreferenceManager(screen).getViewEmailTutorials());

        // The first snooze shows its own tutorial, five more steps long. The snooze dialog appears
        // only after that tutorial ends.
        click(screen, R.id.triage_snooze);
        assertEquals(screen.getString(R.string.tut_sn_description), text(tutorial(screen)));
        for (int step = 0; step < 5; step++) {
            tutorial(screen).performClick();
        }
        assertNull(tutorial(screen));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // A second snooze goes straight to the dialog.
        click(screen, R.id.triage_snooze);
        assertNull(tutorial(screen));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void liveUpdates() throws Exception {
        Message lunch = server.deliver("alice@example.com", "Bob Baker", "bob@example.com", "Lunch", "<p>Friday?</p>");
        Message kickoff = server.deliver("alice@example.com", "Carol Clark", "carol@example.com", "Kickoff", "<p>Monday</p>");
        // Bob's account is added first, so both accounts have live streams when alice's screen is
        // active.
        addYahooAccount("bob@example.com", "bob-pass", "Bob Baker");
        settle(600);
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        ListView list = list(inbox);
        // Waits for both a connected web socket and the initial sync before new mail is delivered.
        waitFor(() -> EVOActivity.isWebSocketsConnected() && row(list, "Kickoff") != null);
        settle(1000);
        server.deliver("alice@example.com", "Dan Dale", "dan@example.com", "Budget", "<p>Q3</p>");
        server.deliver("bob@example.com", "Dan Dale", "dan@example.com", "Offsite", "<p>June</p>");
        waitFor(() -> row(list, "Budget") != null);
        // Bob's message arrives through his own stream even though alice's screen is in front.
        EVOFolder bobInbox = EVOFolder.loadInbox(EVOAccount.find("bob@example.com"));
        waitFor(() -> bobInbox.getMessagesAsCursor().getCount() == 1);

        settle(1000);
        // another client stars one message and archives another
        otherClient("/messages/" + lunch.uids.get("INBOX") + "/star", "folder_id=INBOX");
        // The star made by the other client reaches this list as a visible starred icon on the
        // Lunch row.
        waitFor(() -> row(list, "Lunch").findViewById(R.id.list_starred).getVisibility() == View.VISIBLE);
        otherClient("/messages/" + kickoff.uids.get("INBOX") + "/archive", "folder_id=INBOX");
        // the stream says which uids the inbox still holds
        waitFor(() -> row(list, "Kickoff") == null && row(list, "Budget") != null);
        // let the streams' pending checks end before the next test
        EVOActivity.getWebSocketManager().destroyConnections();
        settle(1000);
    }

    @Test
    public void newMailNotification() throws Exception {
        addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        addYahooAccount("bob@example.com", "bob-pass", "Bob Baker");
        settle(1000);
        // GCM starts the app for the pushes: no activity alive, no streams
        EVOActivity.getWebSocketManager().destroyConnections();
        // With no activity set, only the push path can fetch mail.
        EVOActivity.setActivity(null);
        Message budget = server.deliver("alice@example.com", "Dan Dale", "dan@example.com", "Budget", "<p>Q3</p>");
        // (an uid of its own: the receiver drops a push whose uid repeats the last one, whatever its account)
        server.deliver("bob@example.com", "Dan Dale", "dan@example.com", "Agenda", "<p>Monday</p>");
        // Offsite is the one notified for bob; the Agenda delivery before it is not notified.
        Message offsite = server.deliver("bob@example.com", "Dan Dale", "dan@example.com", "Offsite", "<p>June</p>");
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        EVOAccount alice = EVOAccount.find("alice@example.com");
        EVOAccount bob = EVOAccount.find("bob@example.com");
        for (EVOAccount account : new EVOAccount[] {alice, bob}) {
            Message message = account == alice ? budget : offsite;
            // Mimics a GCM receive broadcast: alert is "sender\nsubject", the uid is sent as a
            // string, and account_id is the server's account id.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Dan Dale\n" + message.subject)
                    .putExtra("uid", String.valueOf(message.uids.get("INBOX"))).putExtra("account_id", account.getAccountId()));
            // Notification ids are the accounts' local row ids, one notification per account.
            waitFor(() -> notifications.getNotification(account.getId().intValue()) != null);
            // the receiver refreshes at most once a second
            settle(1000);
        }
        Notification notification = notifications.getNotification(alice.getId().intValue());
        assertEquals("Dan Dale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The push made the receiver fetch alice's inbox, which then holds exactly the Budget
        // message.
        assertEquals(1, EVOFolder.loadInbox(alice).getMessagesAsCursor().getCount());

        // dismissing one clears its account's notification cache; tapping it opens its account's inbox
        for (EVOAccount account : new EVOAccount[] {alice, bob}) {
            notification = notifications.getNotification(account.getId().intValue());
            assertNotNull(new MyNotificationManager(app).getNotifications(account.getAccountId()));
            // Rebroadcasting the delete intent's saved intent stands in for the user dismissing
            // the notification.
            app.sendBroadcast(shadowOf(notification.deleteIntent).getSavedIntent());
            settle(100);
            assertNull(new MyNotificationManager(app).getNotifications(account.getAccountId()));
            // The content intent must open the list on the account the notification belongs to.
            EmailListActivity opened = start(EmailListActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
            assertEquals(account.getId(), opened.getActiveAccountId());
            String subject = account == alice ? "Budget" : "Offsite";
            waitFor(() -> row(list(opened), subject) != null);
        }
    }

    private static byte[] frame(String json) {
        // Swaps single quotes for double quotes so the frame is valid JSON, then turns it into
        // bytes.
        return json.replace('\'', '"').getBytes();
    }

    private static byte[] message(String accountId, String folder, int uid, String subject) {
        // A stream message frame wraps one message under the "message" key; its message and gmail
        // ids are derived from the uid.
        return frame("{'message':{'uid':" + uid + ",'account_id':'" + accountId + "','folder_name':'" + folder + "','subject':'" + subject
                + "','message_id':'<" + uid + "@x>','gmail_message_id':'g" + uid + "','gmail_conversation_id':'c" + uid
                + "','date':'Tue, 04 Mar 2014 10:15:00 +0000','body':{'preview':'p','plaintext':'p','html':'p'},"
                + "'flags':{'read':false,'starred':false,'replied':false,'forwarded':false,'deleted':false,'draft':false,'snoozed':false},"
                + "'addresses':{'from':[{'name':'Dan','address':'dan@example.com'}],'to':[],'cc':[],'bcc':[],'reply_to':[]},'attachments':[]}}");
    }

    @Test
    public void streamHandlerEvents() throws Exception {
        server.deliver("alice@example.com", "Bob Baker", "bob@example.com", "Lunch", "<p>Friday?</p>");
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        // Streams are stopped so that only the handler calls below change the store.
        EVOActivity.getWebSocketManager().destroyConnections();
        EVOAccount account = inbox.getActiveAccount();
        EVOFolder folder = EVOFolder.loadInbox(account);
        waitFor(() -> folder.getMessagesAsCursor().getCount() == 1);
        EVOStreamHandler handler = new EVOStreamHandler(EVOActivity.getWebSocketManager(), account);
        String id = account.getAccountId();

        // A message for a folder not stored here is dropped.
        handler.onMessage(message(id, "Nowhere", 902, "Lost"));
        // A uid marked as recently deleted in this folder is not stored again, so the count stays
        // at 1 (Lunch only).
        EVOActivity.addRecentlyDeletedUID(folder.getId(), 903);
        handler.onMessage(message(id, "Inbox", 903, "Archived"));
        assertEquals(1, folder.getMessagesAsCursor().getCount());

        // A flag frame for uid 904, which is not stored, has no effect.
        handler.onMessage(frame("{'flag':{'folder':'INBOX','uid':904,'flags':{'starred':true}}}"));
        // a message whose flags had no snoozed value, then a flag frame that has one
        handler.onMessage(new String(message(id, "Inbox", 905, "Plans")).replace(",\"snoozed\":false", "").getBytes());
        handler.onMessage(frame("{'flag':{'folder':'INBOX','uid':905,'flags':{'read':false,'starred':false,'replied':false,"
                + "'forwarded':false,'deleted':false,'draft':false,'snoozed':true}}}"));
        assertTrue(EVOMessage.find(folder.getId(), 905).getIsSnoozed());
        // a folder not stored here, or no folder named at all, changes nothing
        handler.onMessage(frame("{'folder_contains_uids':[{'folder':'Nowhere','uid':5}]}"));
        handler.onMessage(frame("{'folder_contains_uids':[]}"));
        handler.onMessage(frame("{'folder_contains_uids':[{'folder':'INBOX','uid':null}]}"));
        // The inbox empties asynchronously; both Lunch and Plans must go after the frame that
        // names INBOX with a null uid.
        waitFor(() -> folder.getMessagesAsCursor().getCount() == 0);

        // on connecting, the stream loads the inbox's page one, which sets its refresh date
        folder.setRefreshDate(new Date(0));
        folder.update();
        handler.onConnect();
        waitFor(() -> {
            // Reloads the folder from the store on each poll, because the handler writes through a
            // different object.
            folder.refresh();
            return folder.getRefreshDate().getTime() > 0;
        });
    }

    private static MessageNotification push(String accountId, String uid, String alert) {
        // Builds the notification model from the same extras a GCM intent carries.
        return new MessageNotification(new Intent().putExtra("account_id", accountId).putExtra("uid", uid).putExtra("alert", alert));
    }

    @Test
    public void notificationGrouping() {
        Context app = RuntimeEnvironment.getApplication();
        MyNotificationManager manager = new MyNotificationManager(app);
        assertTrue(manager.addNotification(push("41", "7", "Bob Baker\nLunch")));
        assertTrue(manager.addNotification(push("41", "8", "Carol Clark\nKickoff")));
        // The same uid in the same account is rejected; the same uid under account 42 is accepted.
        assertFalse(manager.addNotification(push("41", "7", "Bob Baker\nLunch")));
        assertTrue(manager.addNotification(push("42", "7", "Dan Dale\nBudget")));
        assertTrue(manager.addNotification(push("43", "9", "Eve Ely\nHi")));
        // A push with a null alert is still accepted.
        assertTrue(manager.addNotification(push("44", "10", null)));
        EVOFolder folder = new EVOFolder(5L);
        folder.setUnreadCount(2);
        for (long id = 1; id <= 3; id++) {
            // Notifications are disabled only while account 3 is notified, so only two
            // notifications are posted.
            new PreferenceManager(app).setDisableNotifications(id == 3);
            EVOAccount account = new EVOAccount(id);
            // Account ids "41" to "43" match the pushes queued above. Account 1 has two pushes and
            // account 2 has one.
            account.setAccountId("4" + id);
            account.setUsername("user" + id + "@example.com");
            new MyNotificationManager(app).notify("4" + id, folder, account);
        }
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(2, notifications.size());
        Notification grouped = notifications.getNotification(1);
        // Account 1's two pushes are grouped under a count title with one text line each.
        assertEquals("2 new messages", grouped.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, grouped.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // Account 2's single push shows its sender as the title.
        assertEquals("Dan Dale", notifications.getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
