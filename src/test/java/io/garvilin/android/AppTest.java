package io.garvilin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import evocloud.EvoCloudServer;
import io.garvilin.android.utility.WebSocketManager;

/**
 * Runs the app from its launcher against the EVO cloud stand-in, started here for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected EvoCloudServer server;

    @Before
    public void startServer() throws Exception {
        resetAppStatics();
        server = new EvoCloudServer(8089, 8090);
        server.start();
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
        for (String name : new String[] {"mDb", "mDaoMaster", "mDaoSession", "mActivity", "mDeletedAccountIds"}) {
            Field field = EVOActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field sockets = EVOActivity.class.getDeclaredField("mWebSocketManager");
        sockets.setAccessible(true);
        ((WebSocketManager) sockets.get(null)).destroyConnections();
        sockets.set(null, new WebSocketManager());
    }

    /** Runs the main looper, where HTTP answers and task results arrive, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    protected static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    protected static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /**
     * Adds a Yahoo account as its user does: from the launcher through the provider list, the sign-in
     * screen and the inbox setup, then "go to inbox". Returns the inbox screen.
     */
    protected EmailListActivity addYahooAccount(String email, String password, String name) throws Exception {
        EmailListActivity launcher = start(EmailListActivity.class, new Intent());
        Intent createIntent = shadowOf(launcher).getNextStartedActivity();
        if (createIntent == null) {
            createIntent = new Intent().putExtra("first_account", false);
        }
        CreateAccountActivity create = start(CreateAccountActivity.class,
                createIntent.setClass(launcher, CreateAccountActivity.class));
        click(create, R.id.yahoo_account_button);
        ShadowActivity.IntentForResult request = shadowOf(create).getNextStartedActivityForResult();
        final AccountCredentialsActivity credentials = start(AccountCredentialsActivity.class, request.intent);
        type(credentials, R.id.name, name);
        type(credentials, R.id.email, email);
        type(credentials, R.id.password, password);
        click(credentials, R.id.sign_in);
        waitFor(() -> credentials.isFinishing());
        shadowOf(create).receiveResult(request.intent, shadowOf(credentials).getResultCode(),
                shadowOf(credentials).getResultIntent());
        waitFor(() -> create.findViewById(R.id.go_to_inbox_button) != null
                && create.findViewById(R.id.go_to_inbox_button).getVisibility() == View.VISIBLE);
        click(create, R.id.go_to_inbox_button);
        EmailListActivity inbox = start(EmailListActivity.class, next(create, EmailListActivity.class));
        settle(300);
        return inbox;
    }
}
