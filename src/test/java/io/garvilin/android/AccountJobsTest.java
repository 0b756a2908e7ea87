/*
 * Drives account creation, refused sign-ins, settings changes, avatar picking, account switching
 * and deletion through the app's own activities, then checks two records: the app's database
 * through its DAO session, and the server mailbox's account map, tokens, devices and avatar. The
 * helpers build on AppTest's start, click, type, waitFor and settle. googleSignIn posts the
 * credentials to the auth URL itself and hands the redirect to the screen's WebViewClient, in
 * place of the page. Several tests add a token to a mailbox's tokens list so that a sign-in using
 * that token as its password succeeds, then clear the list so that the app's later requests are
 * turned away, as the tests' own comments describe.
 */
package io.garvilin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Every test starts from an empty app database and freshly added server mailboxes, because AppTest
 * resets the statics and restarts the server around each test.
 */
public class AccountJobsTest extends AppTest {

    /** The sign-in page's part: posts the form and hands the redirect to the activity's WebViewClient. */
    private static void googleSignIn(Activity screen, String email, String password) throws Exception {
        // The screen must have loaded gmail_auth first; this shows the activity opened the sign-in
        // page before the test posts to it.
        WebView webView = screen.findViewById(R.id.webview);
        assertEquals(screen.getString(R.string.gmail_auth), shadowOf(webView).getLastLoadedUrl());
        // Redirects are not followed, so the Location header of the server's redirect can be read.
        // Only '@' is percent-encoded in the form body, so the credentials passed in must hold no
        // other form-reserved characters.
        HttpURLConnection post = (HttpURLConnection) new URL(screen.getString(R.string.gmail_auth)).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(("email=" + email.replace("@", "%40") + "&password=" + password).getBytes());
        // Location holds a path, so server_url is put in front of it to build the full redirect
        // URL. getHeaderField sends the request and waits for the answer.
        String url = screen.getString(R.string.server_url) + post.getHeaderField("Location");
        // A true result means the activity's WebViewClient takes the redirect itself instead of
        // letting the WebView load it. The callers then wait for the screen to finish.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    /**
     * Reads the most recent AlertDialog shown. An older dialog stays the latest until a new one
     * opens, so a waitFor on this text keeps polling until the expected dialog replaces it.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Row count of the app's account table, used to check that accounts were added, kept or
     * removed.
     */
    private static long accounts() {
        return EVOActivity.getDaoSession().getEVOAccountDao().count();
    }

    /** Drawer -> settings -> the account's settings screen. */
    private static void openAccountSettings(EmailListActivity inbox, int position) throws Exception {
        // The child of the settings_account_item parent at a given position is the settings line
        // of one account, in list order. The settles let the panels open before the next step.
        click(inbox, R.id.settings);
        settle(100);
        ((ViewGroup) inbox.findViewById(R.id.settings_account_item).getParent()).getChildAt(position).performClick();
        settle(100);
    }

    /** The width of the picture that the account's settings screen shows. */
    private static int avatarWidth(Activity screen) {
        // The lookup is limited to the view group that holds library_icon. The cast assumes the
        // avatar currently shows a bitmap.
        View settings = (View) screen.findViewById(R.id.library_icon).getParent();
        return ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.avatar)).getDrawable()).getBitmap().getWidth();
    }

    /**
     * With no accounts stored, the launcher starts CreateAccountActivity, and that screen shows
     * all three provider buttons.
     */
    @Test
    public void firstStartShowsTheProviderList() {
        EmailListActivity launcher = start(EmailListActivity.class, new Intent());
        CreateAccountActivity create = start(CreateAccountActivity.class, next(launcher, CreateAccountActivity.class));
        assertEquals(View.VISIBLE, create.findViewById(R.id.add_account_text).getVisibility());
        assertNotNull(create.findViewById(R.id.gmail_account_button));
        assertNotNull(create.findViewById(R.id.yahoo_account_button));
        assertNotNull(create.findViewById(R.id.imap_account_button));
    }

    @Test
    public void addYahooAccount() throws Exception {
        // Both messages are delivered before the account exists, so they must arrive through the
        // first sync after setup.
        server.deliver("alice@example.com", "Bob Baker", "bob@example.com", "Lunch", "<p>Friday?</p>");
        server.deliver("alice@example.com", "Carol Clark", "carol@example.com", "Kickoff", "<p>Monday</p>");
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        EVOAccount account = inbox.getActiveAccount();
        assertEquals("alice@example.com", account.getUsername());
        assertEquals("Alice Archer", account.getFromName());
        waitFor(() -> subjects(inbox).size() == 2);
        // The message delivered last is expected at the top of the list.
        assertEquals(List.of("Kickoff", "Lunch"), subjects(inbox));
        assertEquals("imap.mail.yahoo.com", server.mailbox("alice@example.com").account.get("hostname"));
        // The app stores the server mailbox's id as its own account id.
        assertEquals(server.mailbox("alice@example.com").id, account.getAccountId());
        // One device is registered on the mailbox once setup completes, which accountSettings and
        // the deletion test later expect to see removed.
        waitFor(() -> server.mailbox("alice@example.com").devices.size() == 1);
        // no request line (kept in the server's and proxies' logs) carries the password
        assertFalse(server.requestLines.toString().contains("alice-pass"));
    }

    @Test
    public void signInRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
        // Opens the credentials screen directly with the extra the app reads there, skipping the
        // provider list.
        Intent intent = new Intent().putExtra("account_type", 1001);
        AccountCredentialsActivity screen = start(AccountCredentialsActivity.class, intent);
        credentials(screen, "Alice Archer", "alice@example.com", "");
        click(screen, R.id.sign_in);
        // An empty password is refused with a dialog before any request is sent.
        assertEquals("Please enter your password.", dialogMessage());
        type(screen, R.id.password, "wrong");
        click(screen, R.id.sign_in);
        // The wrong password only fails once the server has answered, so the test polls until the
        // new dialog replaces the earlier one.
        waitFor(() -> dialogMessage().startsWith("Invalid email or password"));
        // The settle gives any late step a chance to close the screen or store an account; neither
        // may happen.
        settle(200);
        assertFalse(screen.isFinishing());
        assertEquals(0, accounts());
    }

    /** The inbox's first messages do not come (the server turns the account away once its folders came): "go to inbox" shows. */
    @Test
    public void inboxSetupWhenTheMessagesFail() throws Exception {
        // The token becomes an accepted password for this mailbox until it is cleared below.
        server.mailbox("alice@example.com").tokens.add("alice-token");
        CreateAccountActivity create = signIn(new Intent(), R.id.yahoo_account_button, AccountCredentialsActivity.class,
                screen -> yahoo(screen, "Alice Archer", "alice@example.com", "alice-token"));
        // the main looper's tasks one at a time, the folders' task run on it, until the folders are stored
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Runs main-looper tasks one at a time, with the same 30 s limit as waitFor, so the loop
        // can stop right after the folders are stored and before the message fetch. When the
        // looper is idle it sleeps, so background HTTP answers can arrive.
        long end = System.currentTimeMillis() + 30000;
        while (EVOActivity.getDaoSession().getEVOFolderDao().count() == 0 && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Restores the default AsyncTask executor before the server starts refusing the token.
        ShadowPausedAsyncTask.reset();
        server.mailbox("alice@example.com").tokens.clear();
        // Even though the first messages fail, setup must still reach the "go to inbox" button.
        waitFor(() -> create.findViewById(R.id.go_to_inbox_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void addImapAccount() throws Exception {
        server.deliver("bob@example.com", "Alice Archer", "alice@example.com", "Plans", "<p>Soon</p>");
        server.deliver("bob@example.com", "Carol Clark", "carol@example.com", "Budget", "<p>Q3</p>");
        // The IMAP screen takes the username, the IMAP host and port, and the SMTP host on top of
        // the shared name, email and password fields.
        EmailListActivity inbox = addAccount(new Intent(), R.id.imap_account_button, AccountCredentialsActivity.class, screen -> {
            credentials(screen, "Bob Baker", "bob@example.com", "bob-pass");
            type(screen, R.id.imap_username, "bob");
            type(screen, R.id.imap, "imap.example.com");
            type(screen, R.id.imap_port, "143");
            type(screen, R.id.smtp, "smtp.example.com");
            click(screen, R.id.sign_in);
        });
        waitFor(() -> subjects(inbox).size() == 2);
        assertEquals(List.of("Budget", "Plans"), subjects(inbox));
        // The server's account map records exactly the values typed, with the port stored as a
        // string.
        Map<String, String> account = server.mailbox("bob@example.com").account;
        assertEquals("imap.example.com", account.get("hostname"));
        assertEquals("smtp.example.com", account.get("smtp_hostname"));
        assertEquals("143", account.get("port"));
        assertEquals("bob", account.get("imap_username"));
    }

    @Test
    public void addGmailAccountAndReauthorise() throws Exception {
        server.deliver("bob@example.com", "Alice Archer", "alice@example.com", "Plans", "<p>Soon</p>");
        server.deliver("bob@example.com", "Carol Clark", "carol@example.com", "Budget", "<p>Q3</p>");
        EmailListActivity inbox = addAccount(new Intent(), R.id.gmail_account_button, AuthorizeWebViewActivity.class,
                screen -> googleSignIn(screen, "bob@example.com", "bob-pass"));
        waitFor(() -> subjects(inbox).size() == 2);
        EVOAccount account = inbox.getActiveAccount();
        assertEquals("imap.gmail.com", account.getHostName());
        assertEquals("Bob Baker", account.getFromName());
        // The stored password is a token the server issued, not the password typed on the sign-in
        // page.
        String token = account.getPassword();
        assertTrue(server.mailbox("bob@example.com").tokens.contains(token));

        openAccountSettings(inbox, 0);
        // Re-authorising from settings has to open a new AuthorizeWebViewActivity. next() asserts
        // that it does and returns its intent.
        click(inbox, R.id.re_authorize);
        AuthorizeWebViewActivity again = start(AuthorizeWebViewActivity.class, next(inbox, AuthorizeWebViewActivity.class));
        googleSignIn(again, "bob@example.com", "bob-pass");
        assertTrue(again.isFinishing());
        // Re-authorising replaces the existing account's token instead of adding a second account.
        assertEquals(1, accounts());
        // refresh reloads the entity from the database, because the cached object still holds the
        // old token.
        account.refresh();
        assertFalse(token.equals(account.getPassword()));
        // The server learns the new token asynchronously, so the test polls until both sides hold
        // the same value.
        waitFor(() -> account.getPassword().equals(server.mailbox("bob@example.com").account.get("password")));
    }

    @Test
    public void addAnotherAccountAndSwitch() throws Exception {
        server.deliver("alice@example.com", "Carol Clark", "carol@example.com", "Kickoff", "<p>Monday</p>");
        server.deliver("bob@example.com", "Carol Clark", "carol@example.com", "Budget", "<p>Q3</p>");
        EmailListActivity alice = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        // add_account on the first account's inbox starts CreateAccountActivity, and that intent
        // is reused for the second sign-in.
        click(alice, R.id.add_account);
        Intent create = next(alice, CreateAccountActivity.class);
        EmailListActivity bob = addAccount(create, R.id.yahoo_account_button, AccountCredentialsActivity.class,
                screen -> yahoo(screen, "Bob Baker", "bob@example.com", "bob-pass"));
        waitFor(() -> subjects(bob).equals(List.of("Budget")));
        assertEquals("bob@example.com", bob.getActiveAccount().getUsername());
        ViewGroup lines = bob.findViewById(R.id.account_list);
        assertEquals(2, lines.getChildCount());
        lines.getChildAt(0).performClick();
        waitFor(() -> subjects(bob).equals(List.of("Kickoff")));
        assertEquals("alice@example.com", bob.getActiveAccount().getUsername());
    }

    /** An account signed in whose folders never came (the server turned it away after): switching to it keeps the other. */
    @Test
    public void switchToAnAccountWithoutFolders() throws Exception {
        server.deliver("alice@example.com", "Carol Clark", "carol@example.com", "Kickoff", "<p>Monday</p>");
        EmailListActivity alice = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        // The second account signs in with a token that is cleared right after, so its folder
        // fetch is turned away.
        server.mailbox("bob@example.com").tokens.add("bob-token");
        // first_account=false marks this as an added account rather than the first one.
        signIn(new Intent().putExtra("first_account", false), R.id.yahoo_account_button, AccountCredentialsActivity.class,
                screen -> yahoo(screen, "Bob Baker", "bob@example.com", "bob-token"));
        server.mailbox("bob@example.com").tokens.clear();
        settle(1000);
        alice.refreshDrawerImmediate();
        settle(100);
        ((ViewGroup) alice.findViewById(R.id.account_list)).getChildAt(1).performClick();
        // Selecting an account that has no folders keeps the first account active and its messages
        // shown.
        waitFor(() -> subjects(alice).equals(List.of("Kickoff")));
        assertEquals("alice@example.com", alice.getActiveAccount().getUsername());
    }

    @Test
    public void accountSettings() throws Exception {
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        // The device registration must exist first, so the deletion at the end can be checked by
        // its removal.
        waitFor(() -> server.mailbox("alice@example.com").devices.size() == 1);
        openAccountSettings(inbox, 0);
        type(inbox, R.id.signature, "Cheers, Alice");
        // Each field opens its own editor by a click and is committed by settings_header_done,
        // with settles for the panel changes.
        click(inbox, R.id.account_name);
        settle(100);
        type(inbox, R.id.account_name, "Alice A.");
        click(inbox, R.id.settings_header_done);
        settle(100);
        click(inbox, R.id.account_description);
        settle(100);
        type(inbox, R.id.account_description, "Work mail");
        click(inbox, R.id.settings_header_done);
        settle(100);
        // Adds the new password as an accepted token before it is submitted, so the server takes
        // the change.
        server.mailbox("alice@example.com").tokens.add("alice-new");
        click(inbox, R.id.password);
        settle(100);
        type(inbox, R.id.password, "alice-new");
        click(inbox, R.id.settings_header_done);
        // The change is sent to the server asynchronously; the test waits until the server's
        // account map holds it.
        waitFor(() -> "alice-new".equals(server.mailbox("alice@example.com").account.get("password")));
        settle(100);
        click(inbox, R.id.settings_header_done);
        settle(100);
        assertEquals("Alice A.", ((TextView) inbox.findViewById(R.id.display_name)).getText().toString());
        // The drawer line shows the account description in its email view, but only after a
        // refresh.
        inbox.refreshDrawerImmediate();
        settle(100);
        View line = inbox.findViewById(R.id.account_list);
        assertEquals("Work mail", ((TextView) line.findViewById(R.id.email)).getText().toString());
        openAccountSettings(inbox, 0);

        click(inbox, R.id.library_icon);
        // The library button starts a chooser for a result; the test answers it with a 100-pixel
        // bitmap in the "data" extra.
        ShadowActivity.IntentForResult library = shadowOf(inbox).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, library.intent.getAction());
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        shadowOf(inbox).receiveResult(library.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        waitFor(() -> server.mailbox("alice@example.com").avatar != null);
        byte[] fromLibrary = server.mailbox("alice@example.com").avatar;
        // Bytes 1 to 3 of an uploaded PNG file spell "PNG", so the app uploads the picture encoded
        // as PNG.
        assertEquals("PNG", new String(fromLibrary, 1, 3));
        assertEquals(100, avatarWidth(inbox));
        click(inbox, R.id.photo_icon);
        ShadowActivity.IntentForResult camera = shadowOf(inbox).getNextStartedActivityForResult();
        // The camera returns no intent; the app must then start a crop on the same URI it gave the
        // camera as EXTRA_OUTPUT.
        shadowOf(inbox).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(inbox).getNextStartedActivityForResult();
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
        picture = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        shadowOf(inbox).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // Each upload stores a new array on the server, so reference inequality shows that a later
        // upload arrived.
        waitFor(() -> server.mailbox("alice@example.com").avatar != fromLibrary);
        assertEquals(50, avatarWidth(inbox));
        // a library app that hands back only the picture's address
        File file = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] fromCamera = server.mailbox("alice@example.com").avatar;
        click(inbox, R.id.library_icon);
        library = shadowOf(inbox).getNextStartedActivityForResult();
        // This result carries only a file URI, and the 80-pixel width shows the app read the
        // picture from that file.
        shadowOf(inbox).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> server.mailbox("alice@example.com").avatar != fromCamera);
        assertEquals(80, avatarWidth(inbox));

        // Only one account exists, so index 0 is it.
        EVOAccount account = EVOActivity.getDaoSession().getEVOAccountDao().loadAll().get(0);
        account.refresh();
        assertEquals("alice-new", account.getPassword());
        assertEquals("Cheers, Alice", account.getSignature());

        // Clears earlier started intents, so next() below sees only what the deletion starts.
        shadowOf(inbox).clearNextStartedActivities();
        click(inbox, R.id.delete_account);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion removes the account, its folders and its server device registration, and with
        // no account left the app opens CreateAccountActivity.
        waitFor(() -> accounts() == 0 && EVOActivity.getDaoSession().getEVOFolderDao().count() == 0
                && server.mailbox("alice@example.com").devices.isEmpty());
        next(inbox, CreateAccountActivity.class);
    }

    @Test
    public void refusedPasswordChangeKeepsTheOldPassword() throws Exception {
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        openAccountSettings(inbox, 0);
        click(inbox, R.id.password);
        settle(100);
        type(inbox, R.id.password, "wrong");
        click(inbox, R.id.settings_header_done);
        // The server refuses the new password and the app shows a dialog.
        waitFor(() -> dialogMessage().equals("Password invalid. Please try again."));
        // Pops the fragment back stack, then presses done, leaving the settings without a new
        // password.
        inbox.getFragmentManager().popBackStack();
        settle(100);
        click(inbox, R.id.settings_header_done);
        settle(100);
        // Neither the local copy nor the server's copy of the password may have changed.
        EVOAccount account = EVOActivity.getDaoSession().getEVOAccountDao().loadAll().get(0);
        account.refresh();
        assertEquals("alice-pass", account.getPassword());
        assertEquals("alice-pass", server.mailbox("alice@example.com").account.get("password"));

        // the user leaves the app before the server answers
        ((ViewGroup) inbox.findViewById(R.id.settings_account_item).getParent()).getChildAt(0).performClick();
        settle(100);
        click(inbox, R.id.password);
        settle(100);
        type(inbox, R.id.password, "wrong");
        click(inbox, R.id.settings_header_done);
        // Destroys the activity while the refused change is still pending. The settle lets the
        // answer arrive afterwards, and the test passes only if nothing throws.
        new Instrumentation().callActivityOnDestroy(inbox);
        settle(1000);
    }

    @Test
    public void deletingTheActiveOfTwoAccountsSwitchesToTheOther() throws Exception {
        server.deliver("alice@example.com", "Carol Clark", "carol@example.com", "Kickoff", "<p>Monday</p>");
        addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        // With an account already stored, addYahooAccount builds its own CreateAccountActivity
        // intent, so this adds a second account.
        EmailListActivity inbox = addYahooAccount("bob@example.com", "bob-pass", "Bob Baker");
        waitFor(() -> server.mailbox("bob@example.com").devices.size() == 1);
        // Position 1 is the account added second, which is the active one in this inbox.
        openAccountSettings(inbox, 1);
        shadowOf(inbox).clearNextStartedActivities();
        click(inbox, R.id.delete_account);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One account remains, and the deleted account's device is removed from the server.
        waitFor(() -> accounts() == 1 && server.mailbox("bob@example.com").devices.isEmpty());
        waitFor(() -> subjects(inbox).equals(List.of("Kickoff")));
        assertEquals("alice@example.com", inbox.getActiveAccount().getUsername());
        // With another account left, deletion must not start CreateAccountActivity or any other
        // screen.
        assertNull(shadowOf(inbox).getNextStartedActivity());
    }
}
