/*
 * Callback that receives the loaded Bitmap once an avatar load finishes.
 */
package io.garvilin.android.interf;

import android.graphics.Bitmap;

public interface IAvatar {
	public void doneLoading(Bitmap icon);
	
}
