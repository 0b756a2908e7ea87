/*
 * Binds message rows from a cursor, read through ListMessage, into email_row views and tracks
 * which conversations are checked while the list is in edit mode. newView stores the row's child
 * views in a ViewHolder under the VIEW_HOLDER tag, and bindView reads it back to fill text, flags,
 * avatar and checkbox. mRowSelected holds the checked Gmail conversation ids. mCheckboxMap
 * remembers which conversation each recycled CheckBox last showed, so onCheckedChanged can update
 * the selection, the count view and the fragment's buttons. init supplies the cursor and count
 * view, and setFragment must be called before rows are bound or checkboxes toggled.
 */
package io.garvilin.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.EVOMessageDao;
import io.garvilin.android.R;
import io.garvilin.android.cache.AvatarCache;
import io.garvilin.android.cursor.ListMessage;
import io.garvilin.android.fragments.EmailListFragment;
import io.garvilin.android.listeners.EmailListTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@EBean
public class EmailListCursorAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener {

	private EmailListFragment 				mFragment;
	/**
	 * Checked conversation ids. checkBox only adds an id when it is absent, so each id appears at
	 * most once.
	 */
	private List<String> 					mRowSelected 		= new ArrayList<String>();
	/**
	 * Keyed by CheckBox instance. Because row views are recycled, each bind overwrites the entry
	 * for that box, so the map holds one entry per row view ever created.
	 */
	private Map<CompoundButton, String> 	mCheckboxMap 		= new HashMap<CompoundButton, String>();
	private TextView 						mCountView;
	private boolean 						mIsInEditMode 		= false;

	public EmailListCursorAdapter(Context context) {
		super(context, null, 0);
	}

	public void init(Cursor c, TextView countView) {
		swapCursor(c);
		mCountView = countView;
	}

	public void setFragment(EmailListFragment fragment) {
		mFragment = fragment;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Inflated with no parent, so the root's layout params come from the list at attach time.
		View view = LayoutInflater.from(context).inflate(
				R.layout.email_row, null);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.messagePreview = (TextView) view
				.findViewById(R.id.message_preview);
		viewHolder.subject = (TextView) view.findViewById(R.id.subject);
		viewHolder.unreadIcon = (ImageView) view.findViewById(R.id.unread_icon);
		viewHolder.date = (TextView) view.findViewById(R.id.date);
		viewHolder.fromNames = (TextView) view.findViewById(R.id.from_name);
		viewHolder.itemCount = (TextView) view.findViewById(R.id.item_count);
		viewHolder.avatar = (ImageView) view.findViewById(R.id.email_avatar);
		viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		viewHolder.isStarred = (ImageView) view
				.findViewById(R.id.list_starred);
		viewHolder.attachmentIcon = (ImageView) view
				.findViewById(R.id.attachment_icon);
		viewHolder.checkboxView = view.findViewById(R.id.checkbox_view);
		viewHolder.avatarOverlay = (ImageView) view
				.findViewById(R.id.email_avatar_overlay);
		viewHolder.front = view.findViewById(R.id.front);
		viewHolder.dropDown = view.findViewById(R.id.dropdown);
		viewHolder.delete = (ImageView) view
				.findViewById(R.id.delete);
		viewHolder.back = view.findViewById(R.id.back);

		// The holder is stored under its own key, which leaves the plain view tag free.
		view.setTag(R.id.VIEW_HOLDER, viewHolder);

		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are stable because getItemId reads each message's Id column rather than using the
		// position.
		return true;
	}

	public static class ViewHolder {
		TextView messagePreview;
		TextView subject;
		ImageView unreadIcon;
		TextView date;
		TextView fromNames;
		TextView itemCount;
		ImageView isStarred;
		ImageView avatar;
		ImageView avatarOverlay;
		ImageView attachmentIcon;
		ImageView delete;
		CheckBox checkBox;
		View back;
		View front;
		View dropDown;
		View checkboxView;
	}

	/**
	 * Set the edit mode for all the list items. Leaving edit mode clears all
	 * the selected items and resets the count view. No call is made to
	 * notifyDataSetChanged().
	 * 
	 * @param isInEditMode whether the list is in edit mode
	 */
	public void setIsInEditMode(boolean isInEditMode) {
		mIsInEditMode = isInEditMode;

		if (!mIsInEditMode) {
			// A fresh list replaces the old one instead of clearing it, so a list obtained earlier
			// from getRowsSelected keeps its contents.
			mRowSelected = new ArrayList<String>();

			if (mCountView != null)
				mCountView.setText("0");
		}
	}

	public boolean getIsInEditMode() {
		return mIsInEditMode;
	}

	public List<String> getRowsSelected() {
		return mRowSelected;
	}

	@Override
	public long getItemId(int position) {
		// Moves the shared cursor to the requested position and reads the message Id column there.
		int idColumnIndex = getCursor().getColumnIndex(
				EVOMessageDao.Properties.Id.columnName);
		getCursor().moveToPosition(position);
		return getCursor().getLong(idColumnIndex);
	}

	/**
	 * Restores the row's default avatar overlay, text colours and count badge. It needs mFragment
	 * for resources.
	 */
	private void unHighlightItem(ViewHolder holder) {
		holder.avatarOverlay
				.setImageResource(R.drawable.message_avatar_shadow);
		holder.fromNames.setTextColor(mFragment.getResources().getColor(R.color.dark_grey_2));
		holder.subject.setTextColor(mFragment.getResources().getColor(R.color.dark_grey_2));
		holder.messagePreview.setTextColor(mFragment.getResources().getColor(R.color.dark_grey_3));
		holder.date.setTextColor(mFragment.getResources().getColor(R.color.blue_2));
		holder.itemCount.setBackgroundResource(R.drawable.item_count_background);
		holder.itemCount.setTextColor(mFragment.getResources().getColor(R.color.white));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ListMessage message = new ListMessage(cursor);

		final ViewHolder holder = (ViewHolder) view
				.getTag(R.id.VIEW_HOLDER);

		// Recorded before any checkbox state changes below, so a change event fired during this
		// bind resolves to this row's conversation.
		mCheckboxMap.put(holder.checkBox, message.getGmailConversationId());

		if (this.mIsInEditMode) {
			holder.checkboxView.setVisibility(View.VISIBLE);

		} else {
			holder.checkboxView.setVisibility(View.GONE);
		}

		// show or hide the attachment icon
		if (message.hasAttachments()) {
			holder.attachmentIcon.setVisibility(View.VISIBLE);
		} else {
			holder.attachmentIcon.setVisibility(View.GONE);
		}

		// A tap anywhere in the checkbox area is forwarded as a click on the box itself, which
		// toggles it and, in edit mode, reaches onCheckedChanged.
		holder.checkboxView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				holder.checkBox.performClick();
			}
		});

		holder.messagePreview.setText(message.getBodyPreview());
		holder.date.setText(EVOMessage.getDisplayTime(message.getDate()));
		holder.fromNames.setText(message.getFromDisplayNames());

		String subjectText = message.getSubject();
		// The literal string "null" is treated like a missing subject and shows the localized
		// placeholder.
		if (subjectText != null && !subjectText.equals("null"))
			holder.subject.setText(subjectText);
		else
			holder.subject.setText(EVOActivity.getActivity()
					.getString(R.string.no_subject));

		int conversationItemCount = message.getConversationItemCount();
		// The badge appears only for conversations of two or more messages: 3 shows "3", while 1
		// or 0 hides it.
		if (conversationItemCount > 1) {
			holder.itemCount.setVisibility(View.VISIBLE);
			holder.itemCount.setText(String.valueOf(conversationItemCount));
		} else {
			holder.itemCount.setVisibility(View.GONE);
		}

		handleAvatar(holder, message);

		if (mIsInEditMode) {
			// The listener is attached before setChecked, so restoring the state fires checkBox.
			// Because the state matches mRowSelected, that adds or removes nothing and only
			// refreshes the count and the buttons.
			holder.checkBox.setOnCheckedChangeListener(this);
			holder.checkBox.setVisibility(View.VISIBLE);

			boolean isSelected = mRowSelected.indexOf(message.getGmailConversationId()) == -1 ? false : true;
			holder.checkBox.setChecked(isSelected);
		} else {
			holder.checkBox.setVisibility(View.GONE);
			// The listener is detached so a recycled, hidden box cannot change the selection.
			holder.checkBox.setOnCheckedChangeListener(null);
		}

		// Every row except the one EmailListTouchListener reports as selected is reset to normal
		// colours with its dropdown hidden. The selected row keeps its current styling.
		if (!message.getId().equals(
				EmailListTouchListener.getInstance().getSelectedEmailId())) {
			unHighlightItem(holder);
			holder.dropDown.setVisibility(View.GONE);
		}
		
		bindFlagViews(holder, message);
		
		if (mFragment != null) {
			// The swipe-behind icon follows the preference: a snooze icon when swipe-left snoozes,
			// a delete icon otherwise.
			if (mFragment.getPreferenceManager().getSwipeLeftToSnooze()) {
				holder.delete.setImageResource(R.drawable.ic_sn_list);
			} else {
				holder.delete.setImageResource(R.drawable.delete_clear);
			}
		}
	}
	
	private void handleAvatar(ViewHolder holder, ListMessage message) {
		// Same reuse check as the contact list: loading happens only when the view's email tag
		// differs. The tag is set before the async load starts.
		String avatarTag = (String) holder.avatar.getTag(R.id.EMAIL_ADDRESS);

		if (avatarTag == null || !avatarTag.equals(message.getEmail())) {
			holder.avatar.setTag(R.id.EMAIL_ADDRESS, message.getEmail());
			if (AvatarCache.inCache(message.getEmail())) {
				holder.avatar.setImageBitmap(AvatarCache.loadAvatarByEmail(message
						.getEmail()));
			} else {
				holder.avatar.setImageResource(R.drawable.avatar_empty);
				loadAvatarBitmap(holder.avatar, message.getEmail());
			}
		}
	}
	
	@Background
	void loadAvatarBitmap(ImageView imageView, String emailAddress) {
		Bitmap avatarBitmap = AvatarCache.loadAvatarByEmail(emailAddress);
		setBitmapToImageView(imageView, emailAddress, avatarBitmap);
	}

	@UiThread
	void setBitmapToImageView(ImageView imageView, String emailAddress, Bitmap avatarBitmap) {
		String assignedEmailAddress = (String) imageView
				.getTag(R.id.EMAIL_ADDRESS);
		// The bitmap is applied only if the view still shows this email, so a slow load cannot
		// paint a row that was recycled for another message.
		if (assignedEmailAddress.equals(emailAddress) && avatarBitmap != null)
			imageView.setImageBitmap(avatarBitmap);
	}
	

	/**
	 * The star is shown when starred. One status icon is chosen in order of priority: unread, then
	 * replied, then forwarded, otherwise none.
	 */
	private void bindFlagViews(ViewHolder holder, ListMessage message) {
		if (message.isStarred()) {
			holder.isStarred.setVisibility(View.VISIBLE);
		} else {
			holder.isStarred.setVisibility(View.GONE);
		}

		if (!message.isRead()) {
			// Unread Icon
			holder.unreadIcon.setVisibility(View.VISIBLE);
			holder.unreadIcon.setImageResource(R.drawable.unread_icon);
		} else if (message.hasReplied()) {
			holder.unreadIcon.setVisibility(View.VISIBLE);
			holder.unreadIcon.setImageResource(R.drawable.ic_replied);
		} else if (message.hasForwarded()) {
			holder.unreadIcon.setVisibility(View.VISIBLE);
			holder.unreadIcon.setImageResource(R.drawable.ic_forwarded);
		} else {
			holder.unreadIcon.setVisibility(View.GONE);
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		// Only the row checkbox id is handled. Any other button is ignored.
		switch (compoundButton.getId()) {
		case R.id.checkbox:
			checkBox(compoundButton, b);
			break;
		}
	}

	private void checkBox(CompoundButton compoundButton, Boolean checked) {
		// The box is mapped back to the conversation it last bound. For example, with [a]
		// selected, unchecking a's box leaves an empty list, sets the count to "0" and disables
		// the fragment's buttons.
		String gmailConversationId = mCheckboxMap.get(compoundButton);
		if (checked && mRowSelected.indexOf(gmailConversationId) == -1) {
			mRowSelected.add(gmailConversationId);

		} else if (!checked && mRowSelected.indexOf(gmailConversationId) != -1) {
			mRowSelected.remove(gmailConversationId);
		}

		if (mCountView != null)
			mCountView.setText(String.valueOf(mRowSelected.size()));

		if (mRowSelected.size() == 0)
			mFragment.disableButtons();
		else
			mFragment.enableButtons();
	}

}
