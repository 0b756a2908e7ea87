/*
 * Subclass of ContactListCursorAdapter that runs avatar loading on BackgroundExecutor and applies
 * avatar bitmaps through handler_, so the bitmap reaches the ImageView on the looper thread that
 * built the adapter. The constructor is private, so instances come from getInstance_. rebind swaps
 * in a new context and reruns init_, which copies it into the inherited context field.
 * RuntimeExceptions thrown inside either runnable are logged, not rethrown.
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

public final class ContactListCursorAdapter_ extends ContactListCursorAdapter {

    private Context context_;
	/**
	 * A no-argument Handler binds to the looper of the constructing thread, so getInstance_ must
	 * be called on a thread that has one, usually the UI thread.
	 */
	private Handler handler_ = new Handler();

    private ContactListCursorAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    /**
     * Precondition: context_ must be an Activity, or the cast throws ClassCastException.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity_ = ((Activity) context_);
        }
        // Keeps the inherited context field in step with context_, so base-class code sees the
        // same context after rebind.
        context = context_;
    }

    public static ContactListCursorAdapter_ getInstance_(Context context) {
        return new ContactListCursorAdapter_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
	public void setBitmapToImageView(final ImageView imageView, final String emailAddress, final Bitmap avatarBitmap) {
        // The caller returns at once; the superclass call runs later on handler_'s thread.
        handler_.post(new Runnable() {
			@Override
			public void run() {
				try {
				    ContactListCursorAdapter_.super.setBitmapToImageView(imageView, emailAddress, avatarBitmap);
				} catch (RuntimeException e) {
					Log.e("ContactListCursorAdapter_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});
    }

	@Override
	public void loadAvatarBitmap(final ImageView imageView, final String emailAddress) {
		// Returns immediately; the superclass load runs off the calling thread.
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
				    ContactListCursorAdapter_.super.loadAvatarBitmap(imageView, emailAddress);
				} catch (RuntimeException e) {
					Log.e("ContactListCursorAdapter_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});
    }

}
