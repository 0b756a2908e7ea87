package io.garvilin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import evocloud.EvoCloudServer;

/**
 * The start command (see README): the launcher under Robolectric, its host here, against the EVO cloud
 * stand-in with the mailboxes of stubs/mailboxes.json. Prints the screen it shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Stopped in the finally block so that both ports are freed even when a step throws.
        EvoCloudServer server = new EvoCloudServer(8089, 8090);
        server.load(new File("stubs/mailboxes.json"));
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(EmailListActivity.class).setup().get();
            // Holds the Intent the launcher started during setup, or null. Whatever its target, it
            // is handed to CreateAccountActivity so that its extras carry over.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(CreateAccountActivity.class, next).setup().get();
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Showing " + activity.getClass().getSimpleName() + ":");
            print(root);
            // The view is laid out to the bitmap's 480 by 800 size before drawing. The class's
            // NATIVE graphics mode is what lets the Canvas receive real pixels.
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.layout(0, 0, 480, 800);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first. A TextView, buttons included, prints only if isShown, meaning it
     * and every ancestor are visible and it is attached to a window.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
