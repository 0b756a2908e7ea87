/*
 * Shows a popup menu anchored to a view, filled from the attachment actions menu resource, and
 * handles its own clicks. Choosing the save item copies the held attachment to the download folder
 * using the stored context.
 */
package io.garvilin.android.menu.popup;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import io.garvilin.android.EVOAttachment;
import io.garvilin.android.R;

public class SaveAttachmentPopupMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener {

	private Context mContext;
	private EVOAttachment mEvoAttachment;

	public SaveAttachmentPopupMenu(final Context context, final View anchor, final EVOAttachment attachment) {
		super(context, anchor);
		mContext = context;
		mEvoAttachment = attachment;
		// The listener is set to this instance, so clicks reach onMenuItemClick below.
		setOnMenuItemClickListener(this);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.attachment_actions, getMenu());
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.save:
			mEvoAttachment.copyToDownloadFolder(mContext);
			return true;
		}

		// Returning false leaves any other item unhandled.
		return false;
	}
}
