/*
 * Runs the message list screen under Robolectric against the mail server fake: tests place
 * messages on the server, open the inbox by adding an account, and then act on the list by taps,
 * touch drags, search, the drawer's folder list, the accelerometer and the draft list. They check
 * both the list's rows, through the inherited list, row and subjects helpers, and the server's
 * folders, through onServer and serverMessage. Server changes and list refreshes arrive later, so
 * most checks wait rather than assert at once. Long presses must come after streamsDone, because
 * stream frames refresh the list and move rows in the cursor.
 */
package io.garvilin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import evocloud.Message;
import io.garvilin.android.cache.AvatarCache;
import io.garvilin.android.manager.PreferenceManager;
import io.garvilin.android.pojo.Address;

public class MessageListJobsTest extends AppTest {

    private static final String ALICE = "alice@example.com";

    /** The list's and the snooze dialog's first-use tutorials (job 25) were seen before. */
    @Before
    public void tutorialsSeen() {
        // Set before each test so neither tutorial covers the list or the snooze dialog.
        PreferenceManager preferences = new PreferenceManager(RuntimeEnvironment.getApplication());
        preferences.setEmailListTutorial(false);
        preferences.setSnoozeTutorial(false);
    }

    private EmailListActivity openInbox() throws Exception {
        EmailListActivity inbox = addYahooAccount(ALICE, "alice-pass", "Alice Archer");
        // Lets the first sync reach the list before the test starts working on it.
        settle(1000);
        return inbox;
    }

    private void deliver(String... subjects) {
        for (String subject : subjects) {
            // Each subject gets a sender "<Subject> Sender", an address made from the lowercased
            // subject and the body "<p>About <Subject></p>"; deliver("Kickoff") is what the search
            // "about kickoff" later matches.
            server.deliver(ALICE, subject + " Sender", subject.toLowerCase() + "@example.com", subject, "<p>About " + subject + "</p>");
        }
    }

    private List<String> onServer(String folder) {
        List<String> subjects = new ArrayList<>();
        // Subjects in the order the server keeps the folder, which the tests compare against whole
        // lists.
        for (Message message : server.messages(ALICE, folder)) {
            subjects.add(message.subject);
        }
        return subjects;
    }

    private Message serverMessage(String subject) {
        // Looks through the whole mailbox whatever the folder, so messages stay reachable after
        // they are archived, moved or trashed, and it fails naming the subject if none matches.
        for (Message message : server.mailbox(ALICE).messages) {
            if (message.subject.equals(subject)) {
                return message;
            }
        }
        throw new AssertionError(subject);
    }

    private static View row(Activity activity, String subject) {
        // The inherited lookup returns null for a missing row; this turns that into a failure that
        // names the subject.
        View row = row(list(activity), subject);
        if (row == null) {
            throw new AssertionError("no row " + subject);
        }
        return row;
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Screen coordinates of the view's centre, used as the point where drags start.
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** A finger drag from (x, y) by (dx, dy) in ten steps over 60 ms, or a long press when both are 0. */
    private static void drag(Activity activity, float x, float y, float dx, float dy) throws Exception {
        long t = SystemClock.uptimeMillis();
        // All events share the down time t; the moves come at t+5 to t+50 ms and the up at t+60
        // ms.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx == 0 && dy == 0) {
            // Holding the finger down for a second before any move turns the gesture into a long
            // press; with dx and dy both 0, every move stays on the same point.
            settle(1000);
        }
        for (int i = 1; i <= 10; i++) {
            // Step i moves i tenths of the way; drag(inbox, 160, 400, 0, -300) moves 30 px up per
            // step to end at y 100.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle(1000);
    }

    private static void swipe(Activity activity, String subject, int dx) throws Exception {
        // Positive dx swipes right (archive in swipeAndShake), negative swipes left (trash or
        // snooze).
        float[] at = centre(row(activity, subject));
        drag(activity, at[0], at[1], dx, 0);
    }

    private static View quickActions(Activity activity, String subject) throws Exception {
        float[] at = centre(row(activity, subject));
        drag(activity, at[0], at[1], 0, 0);
        // The row is looked up again after the long press, because the list may have rebuilt its
        // rows meanwhile.
        return row(activity, subject).findViewById(R.id.dropdown);
    }

    /**
     * Lets the streams' first frames reach the list, then closes the streams: a long press finds its message by the
     * row's position in the cursor that their list refresh replaces.
     */
    private static void streamsDone() throws Exception {
        waitFor(EVOActivity::isWebSocketsConnected);
        settle(1000);
        // Closing the connections stops later frames from replacing the cursor under a long press.
        EVOActivity.getWebSocketManager().destroyConnections();
        settle(500);
    }

    /** Opens the menu drawer and taps a folder or label by its shown name. */
    private static void pickFolder(Activity activity, String name) throws Exception {
        // This control opens the drawer that holds the folder list.
        click(activity, R.id.close_container);
        settle(500);
        // System folders are searched before labels, and the first shown name that matches is
        // tapped.
        for (int group : new int[] {R.id.system_folders, R.id.non_system_folders}) {
            ViewGroup folders = activity.findViewById(group);
            for (int i = 0; i < folders.getChildCount(); i++) {
                if (name.contentEquals(((TextView) folders.getChildAt(i).findViewById(R.id.folder_name)).getText())) {
                    folders.getChildAt(i).performClick();
                    settle(1000);
                    return;
                }
            }
        }
        throw new AssertionError("no folder " + name);
    }

    private static void check(Activity activity, String... subjects) throws Exception {
        // Enters edit mode first, which makes the checkboxes available for tapping.
        click(activity, R.id.edit);
        settle(300);
        for (String subject : subjects) {
            row(activity, subject).findViewById(R.id.checkbox_view).performClick();
        }
    }

    /** The user leaves the screen (for another screen or another app) and comes back to it. */
    private static void reopen(Activity activity, Runnable meanwhile) {
        // The shadow's lifecycle controller, read by reflection, drives the activity through stop
        // and restart like a real departure.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.pause().stop();
        // Runs while the screen is stopped, so its changes are only seen on the way back.
        meanwhile.run();
        controller.restart().resume().visible();
    }

    @Test
    public void readFolder() throws Exception {
        deliver("Lunch", "Kickoff", "Tickets");
        // Kickoff is read and starred, while Lunch is moved three days back so its date shows as a
        // weekday.
        serverMessage("Kickoff").read = true;
        serverMessage("Kickoff").starred = true;
        serverMessage("Lunch").time -= 3 * 86400000L;
        EmailListActivity inbox = openInbox();
        // Newest first: Tickets, then Kickoff, with the back-dated Lunch last.
        waitFor(() -> Arrays.asList("Tickets", "Kickoff", "Lunch").equals(subjects(inbox)));
        assertEquals("Inbox", ((TextView) inbox.findViewById(R.id.folder_name_header)).getText().toString());
        assertEquals("Kickoff Sender", ((TextView) row(inbox, "Kickoff").findViewById(R.id.from_name)).getText().toString());
        assertEquals(View.GONE, row(inbox, "Kickoff").findViewById(R.id.unread_icon).getVisibility());
        assertEquals(View.VISIBLE, row(inbox, "Kickoff").findViewById(R.id.list_starred).getVisibility());
        assertEquals(View.VISIBLE, row(inbox, "Lunch").findViewById(R.id.unread_icon).getVisibility());
        assertEquals(View.GONE, row(inbox, "Lunch").findViewById(R.id.list_starred).getVisibility());
        // mail 2 to 7 days old shows its weekday
        assertEquals(LocalDate.now().minusDays(3).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault()),
            ((TextView) row(inbox, "Lunch").findViewById(R.id.date)).getText().toString());
    }

    /** A row used again for another message shows that message's sender's avatar, not the one it showed before. */
    @Test
    public void recycledRowShowsItsOwnAvatar() throws Exception {
        // A minute older, so the Poster row comes right after Lunch.
        server.deliver(ALICE, "Dora Dale", "dora@example.com", "Poster", "<p>Hi</p>").time -= 60000;
        deliver("Lunch");
        EmailListActivity inbox = openInbox();
        waitFor(() -> Arrays.asList("Lunch", "Poster").equals(subjects(inbox)));
        EVOAddress.findByAddress("dora@example.com", inbox.getActiveAccountId()).setAvatar(PNG);
        Bitmap dora = AvatarCache.loadAvatarByEmail("dora@example.com");
        ListView list = list(inbox);
        // The first message row comes after the list's header views.
        int lunch = list.getHeaderViewsCount();
        // The Lunch row is reused for Poster and then for Lunch again; it must not keep Dora's
        // bitmap object.
        View row = list.getAdapter().getView(lunch, null, list);
        list.getAdapter().getView(lunch + 1, row, list);
        list.getAdapter().getView(lunch, row, list);
        Drawable avatar = ((ImageView) row.findViewById(R.id.email_avatar)).getDrawable();
        assertFalse(avatar instanceof BitmapDrawable && ((BitmapDrawable) avatar).getBitmap() == dora);
    }

    @Test
    public void refreshAndNextPage() throws Exception {
        // Twenty-five messages, where the first page shows twenty.
        for (int i = 1; i <= 25; i++) {
            deliver("Note " + i);
        }
        EmailListActivity inbox = openInbox();
        waitFor(() -> subjects(inbox).size() == 20);
        // Dragging up from the middle scrolls to the end, which loads the remaining five; Note 1,
        // the oldest, ends up last.
        drag(inbox, 160, 400, 0, -300);
        waitFor(() -> subjects(inbox).size() == 25);
        assertEquals("Note 1", subjects(inbox).get(24));

        // changes made elsewhere reach the server without a stream frame: only a refresh shows them
        list(inbox).setSelection(0);
        settle(500);
        // A change made straight on the server, with no stream frame for it, leaves the row unread
        // until a refresh.
        serverMessage("Note 25").read = true;
        assertEquals(View.VISIBLE, row(inbox, "Note 25").findViewById(R.id.unread_icon).getVisibility());
        // A drag down from near the top pulls to refresh.
        drag(inbox, 160, 120, 0, 300);
        waitFor(() -> row(inbox, "Note 25").findViewById(R.id.unread_icon).getVisibility() == View.GONE);

        // Removing Note 24 from the inbox while the screen is away leaves Note 23 right after Note
        // 25 on return.
        reopen(inbox, () -> serverMessage("Note 24").folders.remove("INBOX"));
        waitFor(() -> "Note 23".equals(subjects(inbox).get(1)));
    }

    @Test
    public void switchFolder() throws Exception {
        deliver("Lunch", "Budget");
        // Budget is also under the Work label.
        serverMessage("Budget").folders.add("Work");
        EmailListActivity inbox = openInbox();
        pickFolder(inbox, "Work");
        assertEquals("Work", ((TextView) inbox.findViewById(R.id.folder_name_header)).getText().toString());
        waitFor(() -> Arrays.asList("Budget").equals(subjects(inbox)));
        pickFolder(inbox, "Inbox");
        waitFor(() -> Arrays.asList("Budget", "Lunch").equals(subjects(inbox)));
        // archiving from the label takes the message out of the label, not out of the inbox
        pickFolder(inbox, "Work");
        waitFor(() -> Arrays.asList("Budget").equals(subjects(inbox)));
        check(inbox, "Budget");
        click(inbox, R.id.triage_archive);
        // Archiving in the label removes only the label, so the inbox still holds both messages.
        waitFor(() -> onServer("Work").isEmpty());
        assertEquals(Arrays.asList("Budget", "Lunch"), onServer("INBOX"));
    }

    @Test
    public void search() throws Exception {
        deliver("Lunch", "Kickoff", "Tickets");
        EmailListActivity inbox = openInbox();
        EditText search = inbox.findViewById(R.id.search);
        search.setText("about kickoff");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search matches body text regardless of case.
        waitFor(() -> Arrays.asList("Kickoff").equals(subjects(inbox)));
        // a new search shows a match that the last search also found
        search = inbox.findViewById(R.id.search);
        search.setText("about");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> Arrays.asList("Tickets", "Kickoff", "Lunch").equals(subjects(inbox)));
        // Cancelling the search returns to the full inbox.
        click(inbox, R.id.search_cancel);
        waitFor(() -> Arrays.asList("Tickets", "Kickoff", "Lunch").equals(subjects(inbox)));
    }

    @Test
    public void swipeAndShake() throws Exception {
        deliver("Lunch", "Kickoff", "Tickets");
        EmailListActivity inbox = openInbox();
        waitFor(() -> subjects(inbox).size() == 3);
        swipe(inbox, "Lunch", 120);
        // The row goes at once, before the server has archived the message, while the message
        // stays in All.
        assertEquals(Arrays.asList("Tickets", "Kickoff"), subjects(inbox));
        waitFor(() -> Arrays.asList("Tickets", "Kickoff").equals(onServer("INBOX")));
        assertTrue(onServer("All").contains("Lunch"));

        ShadowSensorManager sensors = shadowOf((SensorManager) inbox.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 4; i++) {
            // Four sideways jolts of ±15 on x, 60 ms apart, read as a shake, which undoes the
            // archive and brings Lunch back to the inbox.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {i % 2 == 0 ? 15 : -15, 0, 0}).build());
            Thread.sleep(60);
        }
        waitFor(() -> Arrays.asList("Tickets", "Kickoff", "Lunch").equals(onServer("INBOX")));
        waitFor(() -> Arrays.asList("Tickets", "Kickoff", "Lunch").equals(subjects(inbox)));

        // With the default setting, a left swipe trashes the message.
        swipe(inbox, "Kickoff", -120);
        waitFor(() -> Arrays.asList("Kickoff").equals(onServer("Trash")));

        new PreferenceManager(inbox).setSwipeLeftToSnooze(true);
        // the drawer's slide never ends under Robolectric: call what DrawerLayout calls when it has closed
        inbox.onDrawerClosed(inbox.findViewById(R.id.left_drawer));
        swipe(inbox, "Tickets", -120);
        // Choosing tomorrow moves Tickets to Snoozed, leaving only Lunch in the list, since
        // Kickoff was trashed.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sn_tomorrow).performClick();
        waitFor(() -> Arrays.asList("Tickets").equals(onServer("Snoozed")));
        waitFor(() -> Arrays.asList("Lunch").equals(subjects(inbox)));
    }

    @Test
    public void quickActions() throws Exception {
        deliver("Lunch", "Kickoff");
        EmailListActivity inbox = openInbox();
        waitFor(() -> subjects(inbox).size() == 2);
        // Needed before the first long press, as streamsDone explains.
        streamsDone();
        quickActions(inbox, "Lunch").findViewById(R.id.starred).performClick();
        waitFor(() -> serverMessage("Lunch").starred);
        assertEquals(View.VISIBLE, row(inbox, "Lunch").findViewById(R.id.list_starred).getVisibility());
        // Tapping the unread action on an unread message marks it read.
        quickActions(inbox, "Kickoff").findViewById(R.id.unread).performClick();
        waitFor(() -> serverMessage("Kickoff").read);
        assertEquals(View.GONE, row(inbox, "Kickoff").findViewById(R.id.unread_icon).getVisibility());
        // The label action reuses the drawer's folder list, where the target is picked by name.
        quickActions(inbox, "Kickoff").findViewById(R.id.label).performClick();
        pickFolder(inbox, "Travel");
        waitFor(() -> Arrays.asList("Kickoff").equals(onServer("Travel")));
        // Labelling adds Travel but leaves Kickoff in the inbox.
        assertEquals(Arrays.asList("Kickoff", "Lunch"), onServer("INBOX"));

        quickActions(inbox, "Lunch").findViewById(R.id.forward).performClick();
        Intent forward = shadowOf(inbox).getNextStartedActivityForResult().intent;
        // The type extra tells the compose screen which job to do: forward here is 3, reply below
        // is 1.
        assertEquals(3, forward.getIntExtra("type", 0));
        reopen(inbox, () -> { });
        // After returning to the screen, the streams are let settle and closed again before the
        // next long press.
        streamsDone();
        quickActions(inbox, "Kickoff").findViewById(R.id.reply).performClick();
        Intent reply = shadowOf(inbox).getNextStartedActivityForResult().intent;
        assertEquals(1, reply.getIntExtra("type", 0));
        // Each action opens the message of its own row, so the two ids differ.
        assertTrue(forward.getLongExtra("evo_message_id", 0) != reply.getLongExtra("evo_message_id", 0));
    }

    @Test
    public void bulkEdit() throws Exception {
        deliver("Lunch", "Kickoff", "Tickets", "Budget");
        EmailListActivity inbox = openInbox();
        waitFor(() -> subjects(inbox).size() == 4);
        click(inbox, R.id.edit);
        // In edit mode with nothing checked, archive is disabled; cancel leaves edit mode, and
        // check enters it again.
        assertFalse(inbox.findViewById(R.id.triage_archive).isEnabled());
        click(inbox, R.id.cancel);
        check(inbox, "Lunch", "Kickoff");
        assertTrue(inbox.findViewById(R.id.triage_archive).isEnabled());
        assertEquals("2", ((TextView) inbox.findViewById(R.id.triage_count)).getText().toString());
        click(inbox, R.id.triage_archive);
        // After archiving, only Budget and Tickets remain in the inbox on the server and in the
        // list.
        waitFor(() -> Arrays.asList("Budget", "Tickets").equals(onServer("INBOX")));
        assertEquals(Arrays.asList("Budget", "Tickets"), subjects(inbox));

        check(inbox, "Tickets");
        click(inbox, R.id.triage_move);
        pickFolder(inbox, "Travel");
        waitFor(() -> Arrays.asList("Tickets").equals(onServer("Travel")));

        check(inbox, "Tickets");
        click(inbox, R.id.triage_snooze);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sn_next_week).performClick();
        waitFor(() -> Arrays.asList("Tickets").equals(onServer("Snoozed")));
        // "next week": the coming Monday at 8:00, from a Sunday or a Monday too
        LocalDateTime until = LocalDateTime.ofInstant(Instant.ofEpochSecond(serverMessage("Tickets").snoozeUntil), ZoneId.systemDefault());
        assertEquals(DayOfWeek.MONDAY + " 8", until.getDayOfWeek() + " " + until.getHour());
        // The Monday falls strictly after today and within seven days.
        assertTrue(until.toLocalDate().isAfter(LocalDate.now()) && !until.toLocalDate().isAfter(LocalDate.now().plusDays(7)));

        check(inbox, "Budget");
        click(inbox, R.id.triage_trash);
        waitFor(() -> Arrays.asList("Budget").equals(onServer("Trash")));
        // After trashing Budget, the inbox list is empty.
        assertEquals(new ArrayList<String>(), subjects(inbox));
    }

    @Test
    public void drafts() throws Exception {
        EmailListActivity inbox = openInbox();
        // Captured so the drafts can be stored while the screen is away.
        long account = inbox.getActiveAccountId();
        // two drafts saved on the compose screen (job 22), which stores them this way
        reopen(inbox, () -> {
            EVOMessage.saveAsDraft(Arrays.asList(new Address("Bob Baker", "bob@example.com", Address.TO)), "Plans", "<p>Saturday</p>", account);
            EVOMessage.saveAsDraft(Arrays.asList(new Address("Carol Clark", "carol@example.com", Address.TO)), "Notes", "<p>Agenda</p>", account);
        });
        inbox.findViewById(R.id.compose).performLongClick();
        settle(500);
        ListView drafts = inbox.findViewById(R.id.draft_list_view);
        // Both saved drafts are listed.
        assertEquals(2, drafts.getCount());
        // Drafts are listed newest first, so Plans, saved first, is at position 1.
        View plans = drafts.getAdapter().getView(1, null, drafts);
        assertEquals("Plans", ((TextView) plans.findViewById(R.id.draft_subject)).getText().toString());
        // The row shows the body as text, without its html tags.
        assertEquals("Saturday", ((TextView) plans.findViewById(R.id.draft_message)).getText().toString());

        drafts.performItemClick(plans, 1, drafts.getAdapter().getItemId(1));
        Intent open = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), open.getComponent().getClassName());
        // Type 5 opens a draft, by the same id the adapter gives its row.
        assertEquals(5, open.getIntExtra("type", 0));
        assertEquals(drafts.getAdapter().getItemId(1), open.getLongExtra("evo_message_id", 0));

        // Draft edit mode shows a remove control on each row.
        click(inbox, R.id.draft_edit);
        // Removing row 0 (Notes) drops it from both the list and the account's stored drafts.
        drafts.getAdapter().getView(0, null, drafts).findViewById(R.id.remove_draft).performClick();
        assertEquals(1, drafts.getCount());
        waitFor(() -> Arrays.asList("Plans").equals(subjects(inbox.getActiveAccount().loadDrafts())));
    }

    /**
     * Overloads the inherited subjects(Activity) for stored messages, such as the drafts
     * loadDrafts returns.
     */
    private static List<String> subjects(List<EVOMessage> messages) {
        List<String> subjects = new ArrayList<>();
        for (EVOMessage message : messages) {
            subjects.add(message.getSubject());
        }
        return subjects;
    }
}
