package io.garvilin.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import evocloud.Message;
import io.garvilin.android.javascript.EmailMessageJavascript;
import io.garvilin.android.menu.popup.SaveAttachmentPopupMenu;
import io.garvilin.android.webviewClients.EVOWebView;

public class ReadingJobsTest extends AppTest {

    private Message mFirst, mReply;

    /** Alice's inbox: a thread ("trip") whose first message is archived, and another message with links. */
    private EmailListActivity inbox() throws Exception {
        // Removed from INBOX, so only the reply is listed and the first message has to be fetched
        // with the thread.
        mFirst = server.deliver("alice@example.com", "Bob Baker", "bob@example.com", "Trip", "<p>Where to?</p>");
        mFirst.folders.remove("INBOX");
        mReply = server.deliver("alice@example.com", "Bob Baker", "bob@example.com", "Re: Trip", "<p>Rome</p>");
        mFirst.conversationId = mReply.conversationId = "trip";
        // The first message is moved two hours back and the reply one hour back (7200000 and
        // 3600000 ms). That leaves Kickoff, delivered now, as the newest.
        mFirst.time -= 7200000;
        mReply.time -= 3600000;
        server.deliver("alice@example.com", "Carol Clark", "carol@example.com", "Kickoff",
                "<p>Monday, <a href=\"mailto:carol@example.com\">ask me</a> or see <a href=\"http://example.com/plan\">the plan</a></p>");
        return addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
    }

    /** Taps the inbox row with the subject, as the list's item click does, and starts the screen it asks for. */
    private ViewEmailActivity open(EmailListActivity inbox, String subject) throws Exception {
        ListView list = list(inbox);
        waitFor(() -> row(list, subject) != null);
        settle(1000);
        View row = row(list, subject);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ViewEmailActivity screen = start(ViewEmailActivity.class, next(inbox, ViewEmailActivity.class));
        assertEquals(subject, ((TextView) screen.findViewById(R.id.subject)).getText().toString());
        return screen;
    }

    /**
     * R.id.body is a WebView on an expanded message and a TextView with plain text on a collapsed
     * one. This reads the expanded HTML.
     */
    private static String html(View item) {
        return shadowOf((WebView) item.findViewById(R.id.body)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void openConversation() throws Exception {
        ViewEmailActivity screen = open(inbox(), "Re: Trip");
        ViewGroup container = (ViewGroup) screen.findViewById(R.id.container);
        // Child 0 is not a message. Children 1 and 2 are the reply and the first message. Opening
        // marks only the expanded reply read.
        waitFor(() -> container.getChildCount() == 3 && mReply.read);
        assertFalse(mFirst.read);
        // newest first: the reply is open, the fetched first message collapsed; a tap swaps them
        assertTrue(html(container.getChildAt(1)).contains("Rome"));
        View first = container.getChildAt(2);
        assertEquals("Where to?", ((TextView) first.findViewById(R.id.body)).getText().toString());
        // Tapping the collapsed message expands it and collapses the other one.
        first.performClick();
        assertTrue(html(container.getChildAt(2)).contains("Where to?"));
        assertEquals("Rome", ((TextView) container.getChildAt(1).findViewById(R.id.body)).getText().toString());
        container.getChildAt(2).findViewById(R.id.from_to_container).performClick();
        assertEquals("From: bob@example.com\n\nSent to: alice@example.com",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A message that sync removed between the tap and the screen: the screen closes. */
    @Test
    public void openRemovedMessage() throws Exception {
        EmailListActivity inbox = inbox();
        ListView list = list(inbox);
        waitFor(() -> row(list, "Kickoff") != null);
        settle(1000);
        int position = list.getPositionForView(row(list, "Kickoff"));
        list.performItemClick(row(list, "Kickoff"), position, list.getItemIdAtPosition(position));
        Intent intent = next(inbox, ViewEmailActivity.class);
        // Deletes the local row the intent points to before the screen starts. 0 is the default
        // when the extra is absent.
        EVOActivity.getDaoSession().getEVOMessageDao().deleteByKey(intent.getLongExtra("evo_message_id", 0));
        assertTrue(start(ViewEmailActivity.class, intent).isFinishing());
    }

    @Test
    public void triageFromTheMessage() throws Exception {
        ViewEmailActivity screen = open(inbox(), "Re: Trip");
        waitFor(() -> mReply.read);
        click(screen, R.id.date_container);
        click(screen, R.id.starred);
        click(screen, R.id.label_container);
        ListView labels = (ListView) screen.findViewById(R.id.label_list);
        waitFor(() -> labels.getChildCount() == 2);
        labels.performItemClick(labels.getChildAt(0), 0, 0);
        // By now the server shows the reply unread, starred and in Work, the first listed label.
        waitFor(() -> !mReply.read && mReply.starred && mReply.folders.contains("Work"));
        click(screen, R.id.label_container);
        click(screen, R.id.triage_archive);
        settle(300);
        // Archiving moves the screen on to the next inbox message.
        assertEquals("Kickoff", ((TextView) screen.findViewById(R.id.subject)).getText().toString());
        waitFor(() -> !mReply.folders.contains("INBOX"));
        // mFirst left INBOX at setup and the reply is now archived, so Kickoff is the only inbox
        // message.
        Message kickoff = server.messages("alice@example.com", "INBOX").get(0);
        click(screen, R.id.triage_trash);
        waitFor(() -> kickoff.folders.contains("Trash"));
        // Trashing the last inbox message closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fullscreenAndLinks() throws Exception {
        ViewEmailActivity screen = open(inbox(), "Kickoff");
        EVOWebView body = (EVOWebView) screen.findViewById(R.id.body);
        ((EmailMessageJavascript) shadowOf(body).getJavascriptInterface("android")).resizeView(120);
        settle(400);
        assertEquals(120, body.getLayoutParams().height);
        WebViewClient links = shadowOf(body).getWebViewClient();
        links.shouldOverrideUrlLoading(body, "mailto:carol@example.com");
        assertEquals("carol@example.com", next(screen, ComposeActivity.class).getStringExtra("email_address"));
        links.shouldOverrideUrlLoading(body, "http://example.com/plan");
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/plan", browser.getDataString());
        // a link that no app on the phone opens leaves the message open
        shadowOf(screen.getApplication()).checkActivities(true);
        assertTrue(links.shouldOverrideUrlLoading(body, "spotify:track:2T2k"));
        screen.findViewById(R.id.subject).performLongClick();
        FullscreenWebViewActivity full = start(FullscreenWebViewActivity.class, next(screen, FullscreenWebViewActivity.class));
        assertTrue(shadowOf((WebView) full.findViewById(R.id.web_view)).getLastLoadData().data.contains("the plan</a>"));
        click(full, R.id.close);
        assertTrue(full.isFinishing());
    }

    @Test
    public void attachments() throws Exception {
        byte[] pdf = "%PDF-1.4 plan".getBytes();
        server.deliver("alice@example.com", "Bob Baker", "bob@example.com", "Plan", "<p>Attached</p>", "plan.pdf", pdf);
        server.deliver("alice@example.com", "Bob Baker", "bob@example.com", "Map", "<p>Here</p>", "map.png", PNG);
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        // Robolectric's MimeTypeMap has no extensions by default. The PDF type asserted below
        // depends on this mapping.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        ViewEmailActivity plan = open(inbox, "Plan");
        assertEquals("1 ATTACHMENTS", ((TextView) plan.findViewById(R.id.attachment_count)).getText().toString());
        View row = ((ViewGroup) plan.findViewById(R.id.attachment_file_list)).getChildAt(0);
        assertEquals("PDF", ((TextView) row.findViewById(R.id.filetype)).getText().toString());
        // downloaded when it arrived; a tap opens the local copy
        row.performClick();
        Intent open = shadowOf(plan).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        // The tap opens a local file holding exactly the served bytes.
        assertArrayEquals(pdf, Files.readAllBytes(new File(open.getData().getPath()).toPath()));
        row.performLongClick();
        SaveAttachmentPopupMenu menu = (SaveAttachmentPopupMenu) ShadowPopupMenu.getLatestPopupMenu();
        menu.onMenuItemClick(menu.getMenu().findItem(R.id.save));
        assertArrayEquals(pdf, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "plan.pdf").toPath()));
        assertEquals("Attachment moved to download folder", ShadowToast.getTextOfLatestToast());

        ViewEmailActivity map = open(inbox, "Map");
        ImageView image = (ImageView) map.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null);
        map.findViewById(R.id.image_container).performClick();
        // the scanner hands back the image file, which opens in a viewer
        Intent[] view = new Intent[1];
        // The intent is held in an array because a lambda can only capture effectively final
        // locals. Intents without data are skipped.
        waitFor(() -> (view[0] = shadowOf(map).getNextStartedActivity()) != null && view[0].getData() != null);
        assertArrayEquals(PNG, Files.readAllBytes(new File(view[0].getData().getPath()).toPath()));
    }

    @Test
    public void snoozeGoesToTheMessageBelow() throws Exception {
        ViewEmailActivity screen = open(inbox(), "Kickoff");
        Message kickoff = server.messages("alice@example.com", "INBOX").get(0);
        // With the tutorial off, the snooze tap opens the dialog directly.
        screen.getPreferenceManager().setSnoozeTutorial(false);
        click(screen, R.id.triage_snooze);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sn_today).performClick();
        waitFor(() -> kickoff.folders.contains("Snoozed") && !kickoff.folders.contains("INBOX"));
        // snoozeUntil is in seconds. "Today" means now plus 4 hours (14400 s), checked to within
        // 60 s.
        assertEquals(System.currentTimeMillis() / 1000 + 4 * 3600, kickoff.snoozeUntil, 60);
        // The screen moves to the message below Kickoff, the older Re: Trip.
        assertEquals("Re: Trip", ((TextView) screen.findViewById(R.id.subject)).getText().toString());
    }

    @Test
    public void largeDocumentGoesThroughTheDownloadManager() throws Exception {
        Message specs = server.deliver("alice@example.com", "Bob Baker", "bob@example.com", "Specs", "<p>Big</p>",
                "specs.pdf", new byte[EVOAttachment.MEGABYTE]);
        Message ask = server.deliver("alice@example.com", "Alice Archer", "alice@example.com", "Specs?", "<p>Send them</p>");
        ask.conversationId = specs.conversationId = "specs";
        // The ask is older and not in INBOX, so the inbox row is Specs and the specs message opens
        // expanded at child 1.
        ask.time -= 3600000;
        ask.folders.remove("INBOX");
        ViewEmailActivity screen = open(addYahooAccount("alice@example.com", "alice-pass", "Alice Archer"), "Specs");
        // the specs are closed and opened again before the download
        ViewGroup container = (ViewGroup) screen.findViewById(R.id.container);
        waitFor(() -> container.getChildCount() == 3);
        // Expands the ask, which collapses the specs. The next tap expands the specs again.
        container.getChildAt(2).performClick();
        container.getChildAt(1).performClick();
        ((ViewGroup) screen.findViewById(R.id.attachment_file_list)).getChildAt(0).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The request goes to the test server's port plus the attachment's own path.
        assertEquals("http://localhost:8089" + specs.attachments.get(0).url(), request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/specs.pdf"));
        // the download ends, and the phone has nothing that opens it
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Nothing resolves after this, so the finished download cannot be opened and the error
        // dialog follows.
        shadowOf(screen.getApplication()).checkActivities(true);
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        settle(100);
        assertEquals("Can not open file.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void ownNewerReplyArrivesFirst() throws Exception {
        // Delivered before inbox(), this keeps the current time. It is therefore an hour newer
        // than the reply, which inbox() moves back.
        Message mine = server.deliver("alice@example.com", "Alice Archer", "alice@example.com", "Re: Trip", "<p>Rome it is</p>");
        mine.conversationId = "trip";
        mine.folders.remove("INBOX");
        mine.folders.add("Sent");
        ViewEmailActivity screen = open(inbox(), "Re: Trip");
        ViewGroup container = (ViewGroup) screen.findViewById(R.id.container);
        waitFor(() -> container.getChildCount() == 4);
        // Sent from the account's own address, so it shows as "Me".
        assertEquals("Me", ((TextView) container.getChildAt(1).findViewById(R.id.from)).getText().toString());
        assertEquals(View.VISIBLE, container.getChildAt(2).findViewById(R.id.divider).getVisibility());
        // "Rome</p>" matches the reply, not the newer "Rome it is".
        assertTrue(html(container.getChildAt(2)).contains("Rome</p>"));
        assertEquals("Where to?", ((TextView) container.getChildAt(3).findViewById(R.id.body)).getText().toString());
    }
}
