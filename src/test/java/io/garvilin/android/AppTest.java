/*
 * Base class that runs the app from its launcher against an EvoCloudServer started fresh for each
 * test. Before each test it clears the static state EVOActivity keeps and registers one Host
 * provider under the contacts and media authorities. It then starts the server with two mailboxes.
 * The helpers drive activities through Robolectric: start builds and resumes a screen, next reads
 * the intent a screen started, and signIn and addAccount chain the provider list, the sign-in
 * screen and the inbox setup. waitFor and settle pump the main looper in real time, because the
 * app's HTTP answers come from other threads.
 */
package io.garvilin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import evocloud.EvoCloudServer;
import io.garvilin.android.utility.WebSocketManager;

/**
 * Runs the app from its launcher against the EVO cloud stand-in, started here for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** A 1x1 picture, for photos and avatars. */
    protected static final byte[] PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /**
     * Replaced before every test, so no mailbox, token or device carries over between tests.
     */
    protected EvoCloudServer server;

    @Before
    public void startServer() throws Exception {
        // The statics are reset at both ends, so each test starts with them cleared.
        resetAppStatics();
        // Starts each test with no contacts and no media picture.
        Host.sContacts = new String[0][];
        Host.sPicture = null;
        // The same provider class serves both authorities; query tells them apart by the URI's
        // authority.
        Robolectric.buildContentProvider(Host.class).create("com.android.contacts");
        Robolectric.buildContentProvider(Host.class).create("media");
        server = new EvoCloudServer(8089, 8090);
        server.start();
        // Besides the address, password and display name, the extra arguments are passed to the
        // server as given.
        server.addMailbox("alice@example.com", "alice-pass", "Alice Archer", "Work", "Travel");
        server.addMailbox("bob@example.com", "bob-pass", "Bob Baker");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        resetAppStatics();
    }

    /** EVOActivity keeps the database and the sockets in static fields, which outlive Robolectric's per-test app. */
    private static void resetAppStatics() throws Exception {
        // Each listed static is set to null, so EVOActivity sets it up again for the new test.
        // Renaming any of these fields makes getDeclaredField throw, which fails every test at
        // setup.
        for (String name : new String[] {"mDb", "mDaoMaster", "mDaoSession", "mActivity", "mDeletedAccountIds"}) {
            Field field = EVOActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field sockets = EVOActivity.class.getDeclaredField("mWebSocketManager");
        sockets.setAccessible(true);
        ((WebSocketManager) sockets.get(null)).destroyConnections();
        sockets.set(null, new WebSocketManager());
        // Also resets the read state EVOActivity keeps statically.
        EVOActivity.resetReadValues();
    }

    /**
     * The host's part: the phone's contacts provider (email rows), its media store (one picture) and a media
     * scanner that hands back the file it is given, as far as the app asks them.
     */
    public static class Host extends ContentProvider {
        /**
         * Each row holds a name and an email. The fields are static because Robolectric creates
         * the provider instance itself, so the tests can only reach them through the class.
         */
        static String[][] sContacts;
        static File sPicture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses the caller's projection. A media query returns at most one row,
            // holding only the picture's path.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getAuthority().equals("media")) {
                if (sPicture != null) {
                    cursor.addRow(new Object[] {sPicture.getPath()});
                }
                return cursor;
            }
            // If the URI has a "filter" segment, its last segment is the filter, lower-cased.
            // Otherwise the filter is the empty string, which every row contains.
            String filter = uri.getPathSegments().contains("filter") ? uri.getLastPathSegment().toLowerCase() : "";
            for (int i = 0; i < sContacts.length; i++) {
                // Matches against name and email joined and lower-cased. With a row "Ann","ann@x"
                // the joined string is "annann@x", so the filter "n@" matches it.
                if ((sContacts[i][0] + sContacts[i][1]).toLowerCase().contains(filter)) {
                    List<Object> row = new ArrayList<>();
                    for (String column : projection) {
                        // Fills each requested column: display_name gets the name, data1 the
                        // email, _id and contact_id get the index plus one (so ids start at 1),
                        // and any other column gets 0.
                        row.add(column.equals("display_name") ? sContacts[i][0] : column.equals("data1") ? sContacts[i][1]
                            : column.matches("_id|contact_id") ? i + 1 : 0);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Ignores the method name and hands the given path back as a file URI under
            // EXTRA_STREAM.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        /**
         * The write and type operations are inert; the app only reads and calls these providers.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Runs the main looper, where HTTP answers and task results arrive, until the condition holds; its clock
     * moves on with the real one, for the app's delayed runnables.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each pass advances the looper clock by 20 ms and runs what is due, so delayed runnables
        // fire, then checks the condition. The real sleep gives background threads time. Fails
        // after 30 s of real time.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Pumps the looper the same way for a fixed real time, with no condition, for steps that only
     * need things to calm down.
     */
    protected static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume, so its views are ready for
        // clicks.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    protected static Intent next(Activity activity, Class<?> expected) {
        // Takes the next started intent off the queue. A null there makes the class-name check
        // throw, so an expected start that did not happen fails the test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The message list of an EmailListActivity. */
    protected static ListView list(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.email_list)).getRefreshableView();
    }

    /** The list's row on screen that shows the subject, or null. */
    protected static View row(ListView list, String subject) {
        // Only rows currently laid out count, unlike subjects, which asks the adapter for every
        // position.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(R.id.subject);
            if (view != null && subject.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The subjects the list shows, top down, bound by the list's adapter. */
    protected static List<String> subjects(Activity activity) {
        ListView list = list(activity);
        List<String> subjects = new ArrayList<>();
        // Builds each position's row from the adapter with no reused view, so rows off screen
        // count too. Rows with no subject view are skipped, and an absent adapter gives an empty
        // list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView subject = list.getAdapter().getView(i, null, list).findViewById(R.id.subject);
            if (subject != null) {
                subjects.add(subject.getText().toString());
            }
        }
        return subjects;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** The sign-in screen's name, email and password, then "sign in". */
    protected static void yahoo(Activity screen, String name, String email, String password) {
        credentials(screen, name, email, password);
        click(screen, R.id.sign_in);
    }

    protected static void credentials(Activity screen, String name, String email, String password) {
        type(screen, R.id.name, name);
        type(screen, R.id.email, email);
        type(screen, R.id.password, password);
    }

    /**
     * Lets the sign-in lambdas throw checked exceptions, as googleSignIn does.
     */
    interface Screen<T> {
        void signIn(T screen) throws Exception;
    }

    /** From a CreateAccountActivity intent: a provider button, its sign-in screen, and the result handed back. */
    protected static <T extends Activity> CreateAccountActivity signIn(Intent createIntent, int button, Class<T> type, Screen<T> screen)
            throws Exception {
        CreateAccountActivity create = start(CreateAccountActivity.class, createIntent);
        click(create, button);
        // The provider button starts its sign-in screen for a result. That intent is used to build
        // the screen.
        ShadowActivity.IntentForResult request = shadowOf(create).getNextStartedActivityForResult();
        T signIn = start(type, request.intent);
        // Marks create as the caller, so the result the sign-in screen sets is meant for it.
        shadowOf(signIn).setCallingActivity(create.getComponentName());
        screen.signIn(signIn);
        waitFor(signIn::isFinishing);
        // Passes the sign-in screen's result code and intent to create, as the system does when a
        // started activity returns.
        shadowOf(create).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        return create;
    }

    /** Then the inbox setup and "go to inbox". */
    protected static <T extends Activity> EmailListActivity addAccount(Intent createIntent, int button, Class<T> type, Screen<T> screen)
            throws Exception {
        CreateAccountActivity create = signIn(createIntent, button, type, screen);
        // The button shows only once the inbox setup after sign-in has completed.
        waitFor(() -> create.findViewById(R.id.go_to_inbox_button).getVisibility() == View.VISIBLE);
        click(create, R.id.go_to_inbox_button);
        EmailListActivity inbox = start(EmailListActivity.class, next(create, EmailListActivity.class));
        // Gives the new inbox a short real time to run its first load.
        settle(300);
        return inbox;
    }

    /**
     * Adds a Yahoo account as its user does: from the launcher through the provider list, the sign-in
     * screen and the inbox setup, then "go to inbox". Returns the inbox screen.
     */
    protected EmailListActivity addYahooAccount(String email, String password, String name) throws Exception {
        EmailListActivity launcher = start(EmailListActivity.class, new Intent());
        Intent createIntent = shadowOf(launcher).getNextStartedActivity();
        // When the launcher starts nothing, as when an account is already stored, the helper
        // builds an intent flagged first_account=false, so the account is added as an extra one.
        if (createIntent == null) {
            createIntent = new Intent().putExtra("first_account", false);
        }
        return addAccount(createIntent, R.id.yahoo_account_button, AccountCredentialsActivity.class,
                screen -> yahoo(screen, name, email, password));
    }
}
