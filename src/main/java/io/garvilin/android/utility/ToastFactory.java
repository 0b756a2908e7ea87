/*
 * Shows a short, fixed apology toast for a failed request using the given context.
 */
package io.garvilin.android.utility;

import android.content.Context;
import android.widget.Toast;

public class ToastFactory {

	public static void apiError(Context context) {
		Toast.makeText(context, "We're sorry, we were unable to complete the last request.", Toast.LENGTH_SHORT).show();
	}

}
