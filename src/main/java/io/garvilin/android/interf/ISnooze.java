/*
 * Callback for a snooze choice: either a chosen Date or a dialog cancel.
 */
package io.garvilin.android.interf;

import android.content.DialogInterface;

import java.util.Date;

public interface ISnooze {
	public void snooze(Date date);

	public void onCancel(DialogInterface dialog);
}
