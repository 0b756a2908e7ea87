/*
 * Wraps EmailListCursorAdapter so that avatar loading runs off the calling thread and the finished
 * bitmap is applied back on the thread that built the adapter. loadAvatarBitmap hands the
 * superclass work to BackgroundExecutor, and setBitmapToImageView posts the superclass call
 * through handler_. In both paths a RuntimeException is caught and logged, not passed on. Callers
 * get instances through getInstance_ because the constructor is private.
 */
package io.garvilin.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class EmailListCursorAdapter_ extends EmailListCursorAdapter {

    private Context context_;
    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that constructs the
     * adapter. Construction throws if that thread has no Looper.
     */
    private Handler handler_ = new Handler();

    private EmailListCursorAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity);
    }
    
    /**
     * Casts context_ to Activity, so it throws ClassCastException when the adapter was created or
     * rebound with a non-Activity context.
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

    public static EmailListCursorAdapter_ getInstance_(Context context) {
        return new EmailListCursorAdapter_(context);
    }

    /**
     * Replaces the context used by findViewById. handler_ keeps the thread it was created on.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void setBitmapToImageView(final ImageView imageView, final String emailAddress, final Bitmap avatarBitmap) {
        // The caller returns at once, and the superclass call runs later on handler_'s thread.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    EmailListCursorAdapter_.super.setBitmapToImageView(imageView, emailAddress, avatarBitmap);
                } catch (RuntimeException e) {
                    Log.e("EmailListCursorAdapter_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void loadAvatarBitmap(final ImageView imageView, final String emailAddress) {
        // The superclass load runs on a background thread, so it must not touch views directly.
        // Results go back through setBitmapToImageView.
        BackgroundExecutor.execute(new Runnable() {
            
            @Override
            public void run() {
                try {
                    EmailListCursorAdapter_.super.loadAvatarBitmap(imageView, emailAddress);
                }catch (RuntimeException e) {
                    Log.e("EmailListCursorAdapter_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

}
