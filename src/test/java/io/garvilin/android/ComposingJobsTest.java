/*
 * Runs the compose screen end to end under Robolectric against the mail server fake `server`, with
 * real accounts, pickers and intents. Each test opens ComposeActivity from the inbox, a reply or
 * forward load, a stored draft or a share intent. It then fills recipients through the contact
 * picker, the subject and the body, and either sends or presses Back. Finally it checks what the
 * server's mailboxes received or what drafts the account stored. setUpProviders gives every test
 * the same picture file and contact rows. compose must come right after the action that asks for
 * the screen, since it starts the activity that action requested from the inbox.
 */
package io.garvilin.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import evocloud.Message;
import io.garvilin.android.cache.AvatarCache;
import io.garvilin.android.javascript.EmailMessageJavascript;
import io.garvilin.android.pojo.Address;
import io.garvilin.android.webviewClients.EVOWebView;

public class ComposingJobsTest extends AppTest {

    /**
     * The content URI that tests hand the screen as a picked or shared picture; its bytes come
     * from Host.sPicture, and setting that to null makes the picture unavailable, as the end of
     * shareTextAndImage does.
     */
    private static final Uri PICTURE = Uri.parse("content://media/external/images/media/7");

    @Before
    public void setUpProviders() throws Exception {
        // A fresh temp file for each test, so shareTextAndImage setting sPicture to null cannot
        // reach later tests; it holds PNG so attachments can be compared byte for byte with PNG.
        Host.sPicture = File.createTempFile("picture", ".png");
        Host.sPicture.deleteOnExit();
        Files.write(Host.sPicture.toPath(), PNG);
        // The picker lists one row per entry in this order, so pick's indexes mean row 0 Bob, 1
        // Carol, 2 Dave; tests that need other rows replace the array before opening the picker.
        Host.sContacts = new String[][] {{"Bob Baker", "bob@example.com"}, {"Carol Clark", "carol@example.com"}, {"Dave Dunn", "dave@example.com"}};
    }

    private ComposeActivity compose(Activity from) throws Exception {
        // Builds the ComposeActivity from the intent the inbox started, so the caller must first
        // click compose, call a load method or tap a draft.
        ComposeActivity compose = start(ComposeActivity.class, next(from, ComposeActivity.class));
        // Gives the new screen time to load its page into the web view, which writeBody reads
        // back.
        settle(300);
        return compose;
    }

    /** Opens the contact picker and waits for its rows, one a contact. */
    private static ListView openPicker(ComposeActivity compose) throws Exception {
        // Tapping the recipients field is what opens the picker list.
        click(compose, R.id.contact_filler_text);
        settle(200);
        ListView list = compose.findViewById(R.id.contact_list);
        // getChildAt(row) only returns rows that exist as views, so the helpers wait until every
        // contact has a row before touching any.
        waitFor(() -> list.getChildCount() == Host.sContacts.length);
        return list;
    }

    /** Picks contacts in the contact picker: types[row] is the chip (0 To, 1 Cc, 2 Bcc), -1 leaves the row. */
    private static void pick(ComposeActivity compose, int... types) throws Exception {
        ListView list = openPicker(compose);
        for (int row = 0; row < types.length; row++) {
            // A plain row tap makes a To chip, while the row's own Cc or Bcc button makes the
            // other kinds; for example pick(compose, 0, 1, 2) gives Bob To, Carol Cc, Dave Bcc,
            // and pick(forward, -1, -1, 0) adds only Dave as To.
            if (types[row] == 0) {
                list.performItemClick(list.getChildAt(row), row, 0);
            } else if (types[row] > 0) {
                list.getChildAt(row).findViewById(types[row] == 1 ? R.id.cc : R.id.bcc).performClick();
            }
        }
        // Advances the paused main looper by 200 ms so handlers posted by the clicks run before OK
        // is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // OK closes the picker and hands the chosen chips back to the compose screen.
        click(compose, R.id.ok);
        settle(300);
    }

    /** What the compose page's script reports (its content, its message part) once the user typed html into the message part. */
    private static void writeBody(ComposeActivity compose, String html) {
        EVOWebView view = compose.findViewById(R.id.compose_email);
        // The html the screen last loaded into its web view; the test edits this string instead of
        // running the page's script.
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // 18 is the length of the opening message div tag, so the typed html goes in right after
        // it, ahead of any quoted or stored body.
        int at = page.indexOf("<div id=\"message\">") + 18;
        page = page.substring(0, at) + html + page.substring(at);
        // Calls the same bridge object the page's script would call, under the name "android".
        EmailMessageJavascript android = (EmailMessageJavascript) shadowOf(view).getJavascriptInterface("android");
        // 23 is the length of `contenteditable="true">`; the whole content runs from there to the
        // closing div just before the script tag.
        android.setContent(page.substring(page.indexOf("contenteditable=\"true\">") + 23, page.indexOf("</div>\n<script>")));
        // The message part runs from the insertion point to the first closing div after it, so the
        // html passed in must not itself contain "</div>".
        android.setBodyContent(page.substring(at, page.indexOf("</div>", at)));
    }

    /**
     * Only for sends expected to succeed; tests that expect a dialog click send_container
     * themselves, since waiting for the screen to finish would otherwise time out.
     */
    private static void send(ComposeActivity compose) throws Exception {
        click(compose, R.id.send_container);
        waitFor(compose::isFinishing);
    }

    private static String line(Message message) {
        String line = message.subject;
        for (List<Message.Address> list : List.of(message.to, message.cc, message.bcc)) {
            line += " |";
            for (Message.Address address : list) {
                line += " " + address.address;
            }
        }
        return line;
    }

    @Test
    public void newEmailToContacts() throws Exception {
        // Mailboxes for Carol and Dave, so the server can deliver their copies and the loop at the
        // end can read them.
        server.addMailbox("carol@example.com", "carol-pass", "Carol Clark");
        server.addMailbox("dave@example.com", "dave-pass", "Dave Dunn");
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        click(inbox, R.id.compose);
        ComposeActivity compose = compose(inbox);
        // With no recipients, send shows an alert instead of finishing, so this uses click rather
        // than send.
        click(compose, R.id.send_container);
        assertEquals("Oops - no contacts selected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Bob as To, Carol as Cc, Dave as Bcc, one preview chip each.
        pick(compose, 0, 1, 2);
        assertEquals(3, ((ViewGroup) compose.findViewById(R.id.contact_preview)).getChildCount());
        type(compose, R.id.subject, "Plans");
        writeBody(compose, "<p>See you all on Friday</p>");
        send(compose);

        // The sender's Sent copy keeps the Bcc address, so Dave appears in the last part.
        Message sent = server.messages("alice@example.com", "Sent").get(0);
        assertEquals("Plans | bob@example.com | carol@example.com | dave@example.com", line(sent));
        // The typed paragraph comes first inside the message part because writeBody inserts it
        // right after the opening tag.
        assertTrue(sent.html.startsWith("<div id=\"message\"><p>See you all on Friday</p>"));
        assertEquals("Bob Baker", sent.to.get(0).name);
        assertEquals("Alice Archer", sent.from.name);
        for (String to : new String[] {"bob@example.com", "carol@example.com", "dave@example.com"}) {
            // Each recipient's copy, Dave's own included, lists no Bcc, so the line ends with a
            // bare bar.
            assertEquals("Plans | bob@example.com | carol@example.com |", line(server.messages(to, "INBOX").get(0)));
        }
    }

    @Test
    public void replyReplyAllForward() throws Exception {
        server.addMailbox("carol@example.com", "carol-pass", "Carol Clark");
        server.addMailbox("dave@example.com", "dave-pass", "Dave Dunn");
        // The recipients and the time are changed after delivery, giving reply-all a second To and
        // a Cc, and the quote header a known text.
        Message trip = server.deliver("alice@example.com", "Bob Baker", "bob@example.com", "Trip", "<p>Rome in May?</p>");
        trip.to.add(new Message.Address("Dave Dunn", "dave@example.com"));
        trip.cc.add(new Message.Address("Carol Clark", "carol@example.com"));
        trip.time = LocalDateTime.of(2014, 3, 4, 2, 3).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        // The app's stored copy of the delivered message, found by subject once the account has
        // synced.
        EVOMessage original = EVOActivity.getDaoSession().getEVOMessageDao().queryBuilder()
            .where(EVOMessageDao.Properties.Subject.eq("Trip")).list().get(0);

        inbox.getPreferenceManager().setReplyAll(false);
        original.loadReply();
        ComposeActivity reply = compose(inbox);
        writeBody(reply, "<p>Count me in</p>");
        // The first reply opens a send-and-archive question, so this clicks instead of calling
        // send; the positive button accepts, and the wait then sees the original marked replied
        // and out of INBOX on the server.
        click(reply, R.id.send_container);
        // the first reply asks whether to send and archive from now on
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(reply::isFinishing);
        waitFor(() -> trip.replied && !trip.folders.contains("INBOX"));

        // Resumes the inbox as if the compose screen had just closed, before the next load call
        // starts another compose screen.
        new Instrumentation().callActivityOnResume(inbox);
        original.loadReplyAll();
        ComposeActivity replyAll = compose(inbox);
        writeBody(replyAll, "<p>Dates?</p>");
        send(replyAll);

        new Instrumentation().callActivityOnResume(inbox);
        original.loadForward();
        ComposeActivity forward = compose(inbox);
        // A forward starts with no recipients; this adds only Dave, as To.
        pick(forward, -1, -1, 0);
        writeBody(forward, "<p>FYI</p>");
        send(forward);
        waitFor(() -> trip.forwarded);

        // Sent is newest first: index 0 is the forward, 1 the reply-all, 2 the first reply.
        List<Message> sent = server.messages("alice@example.com", "Sent");
        assertEquals("Fwd: Trip | dave@example.com | |", line(sent.get(0)));
        assertTrue(sent.get(0).html.contains("Rome in May?"));
        // Reply-all writes to the sender and the other To (Dave) and keeps Carol as Cc, leaving
        // out the account's own address.
        assertEquals("Re: Trip | bob@example.com dave@example.com | carol@example.com |", line(sent.get(1)));
        assertEquals("Re: Trip | bob@example.com | |", line(sent.get(2)));
        assertTrue(sent.get(2).html.contains("On March 4, 2014, at 2:03 AM, \"Bob Baker\" wrote:"));
        // Bob's index 1 is the first reply, which points at the original's id; Dave's index 0 is
        // the forward, which points at none.
        assertEquals(trip.messageId, server.messages("bob@example.com", "INBOX").get(1).inReplyTo);
        assertNull(server.messages("dave@example.com", "INBOX").get(0).inReplyTo);
        assertEquals("Re: Trip", server.messages("carol@example.com", "INBOX").get(0).subject);
    }

    @Test
    public void attachPhotosFromLibraryAndCamera() throws Exception {
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        click(inbox, R.id.compose);
        ComposeActivity compose = compose(inbox);
        // The attachment icon shows the library and camera icons used next.
        click(compose, R.id.attachment_icon);
        click(compose, R.id.compose_library_icon);
        IntentForResult library = shadowOf(compose).getNextStartedActivityForResult();
        // A library pick returns the picture's URI as the result data.
        shadowOf(compose).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(PICTURE));
        click(compose, R.id.compose_photo_icon);
        IntentForResult camera = shadowOf(compose).getNextStartedActivityForResult();
        // The camera intent names a file for its output; the test writes PNG there as a camera
        // would and returns no data, so the screen has to read that file.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), PNG);
        shadowOf(compose).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(2, ((ViewGroup) compose.findViewById(R.id.compose_image_preview_container)).getChildCount());
        // Choosing recipients afterwards must leave both previews in place.
        pick(compose, 0);
        assertEquals(2, ((ViewGroup) compose.findViewById(R.id.compose_image_preview_container)).getChildCount());
        type(compose, R.id.subject, "Photos");
        writeBody(compose, "Two pictures");
        send(compose);

        List<Message.Attachment> files = server.messages("bob@example.com", "INBOX").get(0).attachments;
        assertEquals(2, files.size());
        // Only the second attachment's name is checked; the camera shot and the library picture
        // both carry PNG bytes.
        assertEquals("image-1.png", files.get(1).filename);
        assertArrayEquals(PNG, files.get(0).data);
        assertArrayEquals(PNG, files.get(1).data);
    }

    /** Back on an untouched new message saves no draft; a changed one is saved, and a draft reopened and changed is saved again, subject, body and recipients. */
    @Test
    public void draftsSavedOnBack() throws Exception {
        // A fourth contact, Erin, so the reopened draft can gain a new To.
        Host.sContacts = new String[][] {{"Bob Baker", "bob@example.com"}, {"Carol Clark", "carol@example.com"}, {"Dave Dunn", "dave@example.com"}, {"Erin Evans", "erin@example.com"}};
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        click(inbox, R.id.compose);
        ComposeActivity untouched = compose(inbox);
        // An empty body reports the page as loaded, so Back sees no change and stores no draft.
        writeBody(untouched, "");
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());
        assertTrue(inbox.getActiveAccount().loadDrafts().isEmpty());
        new Instrumentation().callActivityOnResume(inbox);
        for (int i = 0; i < 2; i++) {
            click(inbox, R.id.compose);
            ComposeActivity compose = compose(inbox);
            // Pass 0 gives Bob To, Carol Cc, Dave Bcc with subject "Menu"; pass 1 gives only Carol
            // as To with subject "Guests"; the body ends in the pass number.
            pick(compose, i == 0 ? 0 : -1, i == 0 ? 1 : 0, i == 0 ? 2 : -1);
            type(compose, R.id.subject, i == 0 ? "Menu" : "Guests");
            writeBody(compose, "Soup<br>Pie " + i);
            compose.onBackPressed();
            assertTrue(compose.isFinishing());
            new Instrumentation().callActivityOnResume(inbox);
        }
        // Drafts load newest first, so the "Menu" draft from pass 0 is at index 1.
        List<EVOMessage> saved = inbox.getActiveAccount().loadDrafts();
        assertEquals("Menu Soup<br>Pie 0", saved.get(1).getSubject() + " " + saved.get(1).getBodyHtml());
        // A long press on compose opens the draft list.
        inbox.findViewById(R.id.compose).performLongClick();
        ListView drafts = inbox.findViewById(R.id.draft_list_view);
        assertEquals(2, drafts.getAdapter().getCount());

        // Position 1 is the "Menu" draft.
        drafts.performItemClick(null, 1, 0);
        ComposeActivity draft = compose(inbox);
        assertEquals("Menu", ((TextView) draft.findViewById(R.id.subject)).getText().toString());
        // Carol from Cc to To, Dave's Bcc removed, Erin added as To
        pick(draft, -1, 0, 2, 0);
        type(draft, R.id.subject, "Menu for Friday");
        // Inserted ahead of the stored body, which gives "Salad and Soup<br>Pie 0".
        writeBody(draft, "Salad and ");
        draft.onBackPressed();
        saved = inbox.getActiveAccount().loadDrafts();
        // Still two drafts: the reopened one is updated in place and, as the newest, moves to
        // index 0.
        assertEquals(2, saved.size());
        assertEquals("Menu for Friday Salad and Soup<br>Pie 0", saved.get(0).getSubject() + " " + saved.get(0).getBodyHtml());

        new Instrumentation().callActivityOnResume(inbox);
        drafts.performItemClick(null, 0, 0);
        ComposeActivity again = compose(inbox);
        assertEquals("Menu for Friday", ((TextView) again.findViewById(R.id.subject)).getText().toString());
        writeBody(again, "");
        // An empty body keeps the draft's body, so the sent message carries the saved text.
        send(again);
        Message sent = server.messages("alice@example.com", "Sent").get(0);
        // Carol moved to To, Erin added and Dave's Bcc gone, in the order of the picker's rows.
        assertEquals("Menu for Friday | bob@example.com carol@example.com erin@example.com | |", line(sent));
        assertTrue(sent.html.contains("Salad and Soup<br>Pie 0"));
    }

    /** A draft with no html body (written as plain text) opens, and a change to it is saved on Back. */
    @Test
    public void plainTextDraft() throws Exception {
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        // A draft stored with a null body, as when it was written as plain text.
        EVOMessage.saveAsDraft(List.of(new Address("Bob Baker", "bob@example.com", Address.TO)), "Plans", null, inbox.getActiveAccountId());
        new Instrumentation().callActivityOnResume(inbox);
        inbox.findViewById(R.id.compose).performLongClick();
        ((ListView) inbox.findViewById(R.id.draft_list_view)).performItemClick(null, 0, 0);
        ComposeActivity draft = compose(inbox);
        writeBody(draft, "Saturday");
        draft.onBackPressed();
        // With no stored body, the saved body is only the typed text.
        assertEquals("Saturday", inbox.getActiveAccount().loadDrafts().get(0).getBodyHtml());
    }

    @Test
    public void shareTextAndImage() throws Exception {
        server.addMailbox("carol@example.com", "carol-pass", "Carol Clark");
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_SUBJECT, "Sunset")
            .putExtra(Intent.EXTRA_TEXT, "Look at this").putExtra(Intent.EXTRA_STREAM, PICTURE);
        // The manifest must route an image share to the compose screen; the test then starts it
        // directly with an explicit class.
        assertEquals(ComposeActivity.class.getName(), inbox.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        ComposeActivity compose = start(ComposeActivity.class, share.setClass(inbox, ComposeActivity.class));
        settle(300);
        // The subject comes from EXTRA_SUBJECT.
        assertEquals("Sunset", ((TextView) compose.findViewById(R.id.subject)).getText().toString());
        // Both Bob and Carol as To.
        pick(compose, 0, 0);
        writeBody(compose, "");
        send(compose);

        for (String to : new String[] {"bob@example.com", "carol@example.com"}) {
            Message got = server.messages(to, "INBOX").get(0);
            assertEquals("Sunset | bob@example.com carol@example.com | |", line(got));
            // EXTRA_TEXT becomes the body and EXTRA_STREAM becomes the single attachment.
            assertTrue(got.html.contains("Look at this"));
            assertEquals(1, got.attachments.size());
            assertArrayEquals(PNG, got.attachments.get(0).data);
        }

        // a picture the media store no longer has opens the screen without it
        Host.sPicture = null;
        // setClass changed the share intent in place, so the same intent is used again, now
        // without a readable picture.
        ComposeActivity gone = start(ComposeActivity.class, share.setClass(inbox, ComposeActivity.class));
        settle(300);
        assertEquals(0, ((ViewGroup) gone.findViewById(R.id.compose_image_preview_container)).getChildCount());
    }

    /** Picker rules: Cc on a To contact switches it, a second tap drops a contact, a typed unknown address is offered. */
    @Test
    public void pickerSwitchesDropsAndTakesTypedAddresses() throws Exception {
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        click(inbox, R.id.compose);
        ComposeActivity compose = compose(inbox);
        ListView list = openPicker(compose);
        // Bob as To, then Cc on his row switches him to Cc instead of adding a second chip.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle(200);
        list.getChildAt(0).findViewById(R.id.cc).performClick();
        settle(200);
        // Carol is tapped twice, so the second tap drops her.
        list.performItemClick(list.getChildAt(1), 1, 0);
        settle(200);
        list.performItemClick(list.getChildAt(1), 1, 0);
        settle(200);
        ((TextView) compose.findViewById(R.id.contacts)).append("erin@example.org");
        // Typing an address no contact has filters the list down to one row that offers the typed
        // address.
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // an address typed and closed by the separator becomes a chip; a second separator changes nothing
        ((TextView) compose.findViewById(R.id.contacts)).append("frank@example.org");
        ((TextView) compose.findViewById(R.id.contacts)).append("|");
        ((TextView) compose.findViewById(R.id.contacts)).append("|");
        settle(200);
        click(compose, R.id.ok);
        settle(300);
        type(compose, R.id.subject, "Hi");
        writeBody(compose, "Hello");
        send(compose);
        // Erin and Frank as To from typing, Bob as Cc; Carol is absent because she was dropped.
        assertEquals("Hi | erin@example.org frank@example.org | bob@example.com |", line(server.messages("alice@example.com", "Sent").get(0)));
    }

    /** The picker's rows: a contact without an address is listed, and a row used again shows its own contact's avatar. */
    @Test
    public void pickerRowsAndAvatars() throws Exception {
        // A delivery from Fay gives the account a stored address for her, which findByAddress then
        // finds to set an avatar on.
        server.deliver("alice@example.com", "Fay Ford", "fay@example.com", "Hello", "<p>Hi</p>");
        // Gus has no address; openPicker still waits for three rows, so the wait only ends if Gus
        // is listed.
        Host.sContacts = new String[][] {{"Bob Baker", "bob@example.com"}, {"Fay Ford", "fay@example.com"}, {"Gus Gray", null}};
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        EVOAddress.findByAddress("fay@example.com", inbox.getActiveAccountId()).setAvatar(PNG);
        Bitmap fay = AvatarCache.loadAvatarByEmail("fay@example.com");
        click(inbox, R.id.compose);
        ComposeActivity compose = compose(inbox);
        ListView list = openPicker(compose);
        settle(300);
        // Row 0 (Bob) is built, reused for Fay, then reused for Bob again; after that it must not
        // still show Fay's bitmap object.
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list);
        list.getAdapter().getView(0, row, list);
        Drawable avatar = ((ImageView) row.findViewById(R.id.email_avatar)).getDrawable();
        assertFalse(avatar instanceof BitmapDrawable && ((BitmapDrawable) avatar).getBitmap() == fay);
    }

    /** With send and archive turned down at the first reply, replies leave the message in the inbox. */
    @Test
    public void replyWithoutArchive() throws Exception {
        Message lunch = server.deliver("alice@example.com", "Bob Baker", "bob@example.com", "Lunch", "<p>Noon?</p>");
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        EVOMessage original = EVOActivity.getDaoSession().getEVOMessageDao().queryBuilder()
            .where(EVOMessageDao.Properties.Subject.eq("Lunch")).list().get(0);
        // Two replies to the same message; only the first one asks about archiving, and declining
        // it lets the second reply send with no dialog.
        for (int i = 0; i < 2; i++) {
            new Instrumentation().callActivityOnResume(inbox);
            original.loadReply();
            ComposeActivity reply = compose(inbox);
            writeBody(reply, "Yes " + i);
            click(reply, R.id.send_container);
            if (i == 0) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            waitFor(reply::isFinishing);
        }
        waitFor(() -> lunch.replied);
        settle(300);
        assertEquals(2, server.messages("bob@example.com", "INBOX").size());
        // Both replies arrived, and the original stays in INBOX because archiving was declined.
        assertTrue(lunch.folders.contains("INBOX"));
    }

    /** Offline, the code's own check refuses to send; a send the server refuses shows the failure and keeps the message open. */
    @Test
    public void sendOfflineOrRefused() throws Exception {
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        click(inbox, R.id.compose);
        ComposeActivity compose = compose(inbox);
        pick(compose, 0);
        type(compose, R.id.subject, "Hi");
        writeBody(compose, "Hello");
        ConnectivityManager connectivity = compose.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored after the offline check.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network makes the screen refuse to send with its own dialog, before any server
        // contact.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(compose, R.id.send_container);
        assertEquals("No Internet Access", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        EVOAccount account = compose.getActiveAccount();
        // A password the server does not accept for this account, so the real send attempt is
        // refused.
        account.setPassword("changed-elsewhere");
        account.update();
        click(compose, R.id.send_container);
        waitFor(() -> "Whoops".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // A refused send keeps the screen open with the send button visible and stores nothing in
        // Sent.
        assertFalse(compose.isFinishing());
        assertEquals(View.VISIBLE, compose.findViewById(R.id.send_container).getVisibility());
        assertTrue(server.messages("alice@example.com", "Sent").isEmpty());
    }

    /** Files of the app's own data (its database) are not attached, whether shared in or picked from the library. */
    @Test
    public void appFilesNotAttached() throws Exception {
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        // A file URI pointing at the app's own database file.
        Uri database = Uri.fromFile(inbox.getDatabasePath("io.garvilin.android"));
        ComposeActivity compose = start(ComposeActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, database).setClass(inbox, ComposeActivity.class));
        settle(300);
        ViewGroup images = compose.findViewById(R.id.compose_image_preview_container);
        // The shared database file gives no preview.
        assertEquals(0, images.getChildCount());
        click(compose, R.id.compose_library_icon);
        IntentForResult library = shadowOf(compose).getNextStartedActivityForResult();
        shadowOf(compose).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(database));
        // Picked from the library, the same file shows a failure toast and still adds no preview.
        assertEquals("The image failed to load.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, images.getChildCount());
    }
}
