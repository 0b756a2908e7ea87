/*
 * Adapter for a list of draft messages that binds each one into a recycled row showing account,
 * subject, preview and time, with a rounded background chosen by the row's position. In edit mode
 * each row's remove control is shown and wired to this adapter. A click deletes the draft with
 * EVOMessage.destroy, drops it from the list, reports the new count through OnSizeChanged, then
 * refreshes the view.
 */
package io.garvilin.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.R;
import io.garvilin.android.utility.ViewUtil;

import java.util.List;
import java.util.ListIterator;

public class DraftListAdapter extends BaseAdapter implements View.OnClickListener {
	private boolean mIsInEditMode = false;
	private List<EVOMessage> mDrafts;
	private OnSizeChanged mOnSizeChanged;
	private EVOActivity mActivity;

	static class ViewHolder {
		LinearLayout remove;
		TextView account;
		TextView subject;
		TextView message;
		TextView date;
		LinearLayout draftContainer;

	}

	public DraftListAdapter(EVOActivity activity, List<EVOMessage> drafts) {
		// Stores the caller's list itself, so setDrafts and removeDraft also change the caller's
		// list.
		mDrafts = drafts;
		mActivity = activity;
	}

	public void setDrafts(List<EVOMessage> drafts) {
		// Clear runs before addAll, so passing this same list in leaves the adapter empty.
		mDrafts.clear();
		mDrafts.addAll(drafts);
		this.notifyDataSetChanged();
	}

	public void setIsInEditMode(boolean isInEditMode) {
		mIsInEditMode = isInEditMode;
		this.notifyDataSetChanged();
	}

	public void setOnSizeChangedListener(OnSizeChanged onSizeChanged) {
		mOnSizeChanged = onSizeChanged;
	}

	public boolean isIsInEditMode() {
		return mIsInEditMode;
	}

	@Override
	public int getCount() {
		return mDrafts.size();
	}

	@Override
	public Object getItem(int position) {
		return mDrafts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is unboxed here, so a draft with a null id throws NullPointerException.
		return mDrafts.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		EVOMessage message = mDrafts.get(position);

		// Inflates and looks up child views only for a new row; recycled rows reuse the ViewHolder
		// kept in the tag.
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(
					R.layout.draft_menu_list_item, parent, false);
			holder = new ViewHolder();
			holder.draftContainer = (LinearLayout) convertView
					.findViewById(R.id.draft_container);
			holder.remove = (LinearLayout) convertView
					.findViewById(R.id.remove_draft);
			holder.account = (TextView) convertView
					.findViewById(R.id.draft_account);
			holder.subject = (TextView) convertView
					.findViewById(R.id.draft_subject);
			holder.message = (TextView) convertView
					.findViewById(R.id.draft_message);
			holder.date = (TextView) convertView.findViewById(R.id.draft_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (mIsInEditMode) {
			holder.remove.setVisibility(View.VISIBLE);
			holder.remove.setOnClickListener(this);
		} else {
			// A listener left from an earlier bind stays set, but the hidden control cannot be
			// clicked.
			holder.remove.setVisibility(View.GONE);
		}

		// Set on every bind so a recycled row always deletes the draft it currently shows.
		holder.remove.setTag(message.getId());

		int size = getCount();

		// Picks the background by position: with 3 drafts, rows 0, 1 and 2 get top, middle and
		// bottom; a single draft gets the single background.
		if (size == 1) {
			ViewUtil.setBackgroundAndKeepPadding(holder.draftContainer,
					R.drawable.bg_account_settings_single);
		} else if (position == 0) {
			ViewUtil.setBackgroundAndKeepPadding(holder.draftContainer,
					R.drawable.bg_account_settings_top);
		} else if (position == size - 1) {
			ViewUtil.setBackgroundAndKeepPadding(holder.draftContainer,
					R.drawable.bg_account_settings_bottom);
		} else {
			ViewUtil.setBackgroundAndKeepPadding(holder.draftContainer,
					R.drawable.bg_account_settings_middle);
		}

		// set draft items
		holder.account.setText(message.getEvoAccount().getUsername());
		// The literal text "null" is treated like a missing subject.
		if (message.getSubject() != null
				&& !message.getSubject().equals("null")) {
			holder.subject.setText(message.getSubject());
		} else {
			holder.subject.setText(mActivity
					.getString(R.string.no_subject));
		}
		holder.message.setText(message.getDraftPreview());
		holder.date.setText(message.getDisplaytime());

		return convertView;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.remove_draft:
			removeDraft(view);
			break;
		}
	}

	private void removeDraft(View view) {
		// The tag holds the message id set in getView; a null tag returns without deleting
		// anything.
		Long messageId = (Long) view.getTag();
		if (messageId == null)
			return;

		EVOMessage.destroy(messageId);

		ListIterator<EVOMessage> iterator = mDrafts.listIterator();

		// Removes every entry with that id, not only the first.
		while (iterator.hasNext()) {
			EVOMessage message = iterator.next();
			if (message.getId().equals(messageId)) {
				iterator.remove();
			}
		}

		// The listener gets the count after removal and before the list view is refreshed.
		sizeChanged();

		this.notifyDataSetChanged();
	}

	/**
	 * Callback that receives the number of drafts left after a deletion.
	 */
	public interface OnSizeChanged {
		void onSizeChanged(int size);
	}

	private void sizeChanged() {
		// Does nothing when no listener has been set.
		if (mOnSizeChanged != null) {
			mOnSizeChanged.onSizeChanged(getCount());
		}
	}

}
