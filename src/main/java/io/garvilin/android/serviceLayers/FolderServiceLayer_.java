/*
 * Subclass of FolderServiceLayer that moves work onto the right threads.
 * processMessageListResponse is handed to BackgroundExecutor, while success() and failed() are
 * posted to a Handler so the parent's listener calls run on that handler's looper. Each wrapped
 * call catches RuntimeException and logs it instead of letting it escape the runnable. Instances
 * come only from getInstance_ because the constructor is private, and rebind swaps the held
 * context.
 */
package io.garvilin.android.serviceLayers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class FolderServiceLayer_ extends FolderServiceLayer {

    private Context context_;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the instance, so posts
     * from success() and failed() run there.
     */
    private Handler handler_ = new Handler();

    private FolderServiceLayer_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    /**
     * Requires the held context to be an Activity; any other context makes the cast throw
     * ClassCastException.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public static FolderServiceLayer_ getInstance_(Context context) {
        return new FolderServiceLayer_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public void failed() {
        handler_.post(new Runnable() {
            public void run() {
                try {
                    FolderServiceLayer_.super.failed();
                } catch (final RuntimeException e_) {
                    Log.e("FolderServiceLayer_", "A runtime exception was thrown while executing code in a runnable", e_);
                }
            }
        });
    }

    public void success() {
        handler_.post(new Runnable() {
            public void run() {
                try {
                    FolderServiceLayer_.super.success();
                } catch (final RuntimeException e_) {
                    Log.e("FolderServiceLayer_", "A runtime exception was thrown while executing code in a runnable", e_);
                }
            }
        });
    }

    public void processMessageListResponse(final String responseText) {
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // Calls the parent through super, so the work runs here instead of being
                    // handed to the executor a second time.
                    FolderServiceLayer_.super.processMessageListResponse(responseText);
                } catch (final RuntimeException e_) {
                    Log.e("FolderServiceLayer_", "A runtime exception was thrown while executing code in a runnable", e_);
                }
            }
        });
    }
}
