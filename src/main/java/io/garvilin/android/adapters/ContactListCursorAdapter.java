/*
 * Binds rows of a contacts cursor into contact_item views for picking recipients: each row shows a
 * name, a lowercased email, an avatar, an optional section header and cc/bcc buttons. Those
 * buttons and the row's selection flag work through the ChipEditTextView handed to init, so init
 * must run before any row is bound. An avatar is set at once when AvatarCache holds it; otherwise
 * a placeholder is shown, loadAvatarBitmap fetches it off the UI thread, and setBitmapToImageView
 * applies it on the UI thread only if the view still carries the same email tag.
 */
package io.garvilin.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;

import io.garvilin.android.R;
import io.garvilin.android.cache.AvatarCache;
import io.garvilin.android.pojo.Address;
import io.garvilin.android.views.ChipEditTextView;

@EBean
public class ContactListCursorAdapter extends CursorAdapter {

	/**
	 * The recipient field whose chips decide each row's selection flag and receive the cc/bcc
	 * clicks. It is null until init is called.
	 */
	private ChipEditTextView mChipEditTextView;

	@RootContext
	Context context;

	/**
	 * Starts with no cursor. Flags 0 leave both auto-requery and content-observer registration
	 * off.
	 */
	public ContactListCursorAdapter(Context context) {
		super(context, null, 0);
	}

	public void init(ChipEditTextView chipEditTextView) {
		mChipEditTextView = chipEditTextView;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The parent supplies layout params, but attachToRoot is false because the list attaches
		// the row itself.
		return LayoutInflater.from(context).inflate(R.layout.contact_item,
				parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int displayNameColumnIndex = cursor
				.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		int emailAddressColumnIndex = cursor
				.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
		int isStarredColumnIndex = cursor
				.getColumnIndex(ContactsContract.Contacts.STARRED);

		// A null email stays null. A non-null one is lowercased, so the text shown, the avatar tag
		// and the cache lookup all use the same form.
		String emailAddress = cursor.getString(emailAddressColumnIndex);
		if (emailAddress != null)
			emailAddress = emailAddress.toLowerCase();
		String name = cursor.getString(displayNameColumnIndex);
		int isStarred = cursor.getInt(isStarredColumnIndex);

		populateView(view, emailAddress, name, isStarred, cursor);
	}

	public void populateView(View view, String emailAddress, String name,
			int isStarred, Cursor cursor) {
		TextView contactName = (TextView) view.findViewById(R.id.contact_name);
		TextView contactEmail = (TextView) view
				.findViewById(R.id.contact_email);
		ImageView avatar = (ImageView) view.findViewById(R.id.email_avatar);
		View header = view.findViewById(R.id.header);
		TextView headerText = (TextView) view.findViewById(R.id.header_text);
		ImageView selected = (ImageView) view.findViewById(R.id.selected);
		TextView bcc = (TextView) view.findViewById(R.id.bcc);
		TextView cc = (TextView) view.findViewById(R.id.cc);

		contactName.setText(name);
		contactEmail.setText(emailAddress);

		// A temporary address is built from this row, so the chip field can be asked whether it
		// already holds this recipient.
		Address currentAddress = new Address();
		currentAddress.setAddress(emailAddress);
		currentAddress.setName(name);

		// contains returns the chip's index or -1. On a match, the stored chip replaces the
		// temporary address, and its TO/CC/BCC type drives the flag and button backgrounds below.
		int chipIndex = mChipEditTextView.contains(currentAddress);
		if (chipIndex != -1)
			currentAddress = mChipEditTextView.getKeys().get(chipIndex);

		bcc.setOnClickListener(new BccClickListener(currentAddress));
		cc.setOnClickListener(new CcClickListener(currentAddress));

		// The avatar is reloaded only when the recycled view last showed a different email. The
		// new tag is set before any async load so the UI-thread callback can detect a stale
		// result.
		String avatarTag = (String) avatar.getTag(R.id.EMAIL_ADDRESS);
		if (avatarTag == null || !avatarTag.equals(emailAddress)) {
			avatar.setTag(R.id.EMAIL_ADDRESS, emailAddress);
			if (AvatarCache.inCache(emailAddress)) {
				avatar.setImageBitmap(AvatarCache.loadAvatarByEmail(emailAddress));
			} else {
				avatar.setImageResource(R.drawable.avatar_empty);
				loadAvatarBitmap(avatar, emailAddress);
			}
		}

		// A header is shown when the starred flag differs from the row above. For starred values
		// 1,1,0 it shows "Favorites" on row 0, nothing on row 1 and "Contacts" on row 2. This step
		// leaves the cursor on the previous row.
		if (cursor != null && cursor.getPosition() != 0) {
			cursor.moveToPrevious();
			if (cursor.getInt(cursor
					.getColumnIndex(ContactsContract.Contacts.STARRED)) != isStarred) {
				header.setVisibility(View.VISIBLE);
				headerText.setText("Contacts");
			} else {
				header.setVisibility(View.GONE);
			}

		} else {
			header.setVisibility(View.VISIBLE);
			if (isStarred == 1) {
				headerText.setText("Favorites");
			} else {
				headerText.setText("Contacts");
			}
		}

		// A null type, such as a recipient not yet in the chip field, shows no flag and plain
		// cc/bcc backgrounds.
		if (currentAddress.getType() != null) {
			switch (currentAddress.getType()) {
			case Address.BCC:
				selected.setImageResource(R.drawable.icon_selected_flag_dark_grey);
				bcc.setBackgroundResource(R.drawable.chip_bcc_background_active);
				cc.setBackgroundResource(R.drawable.chip_default_background);
				break;
			case Address.CC:
				selected.setImageResource(R.drawable.icon_selected_flag_green);
				bcc.setBackgroundResource(R.drawable.chip_default_background);
				cc.setBackgroundResource(R.drawable.chip_cc_background_active);
				break;
			case Address.TO:
				selected.setImageResource(R.drawable.icon_selected_flag_blue);
				bcc.setBackgroundResource(R.drawable.chip_default_background);
				cc.setBackgroundResource(R.drawable.chip_default_background);
				break;
			default:
				selected.setImageBitmap(null);
				bcc.setBackgroundResource(R.drawable.chip_default_background);
				cc.setBackgroundResource(R.drawable.chip_default_background);
			}
		} else {
			selected.setImageBitmap(null);
			bcc.setBackgroundResource(R.drawable.chip_default_background);
			cc.setBackgroundResource(R.drawable.chip_default_background);
		}
	}
	
	@Background
	void loadAvatarBitmap(ImageView imageView, String emailAddress) {
		Bitmap avatarBitmap = AvatarCache.loadAvatarByEmail(emailAddress);
		setBitmapToImageView(imageView, emailAddress, avatarBitmap);
	}

	@UiThread
	void setBitmapToImageView(ImageView imageView, String emailAddress,
			Bitmap avatarBitmap) {
		String assignedEmailAddress = (String) imageView
				.getTag(R.id.EMAIL_ADDRESS);
		// TextUtils.equals treats two nulls as equal. A null bitmap leaves the placeholder in
		// place.
		if (TextUtils.equals(assignedEmailAddress, emailAddress) && avatarBitmap != null)
			imageView.setImageBitmap(avatarBitmap);
	}

	/**
	 * Adds a CC chip built from the name and address captured when the row was bound.
	 */
	private class CcClickListener implements View.OnClickListener {

		private Address mAddress;

		public CcClickListener(Address address) {
			mAddress = address;
		}

		@Override
		public void onClick(View v) {
			mChipEditTextView.addChip(new Address(mAddress.getName(), mAddress.getAddress(), Address.CC));
		}
	}

	/**
	 * Adds a BCC chip built from the name and address captured when the row was bound.
	 */
	private class BccClickListener implements View.OnClickListener {

		private Address mAddress;

		public BccClickListener(Address address) {
			mAddress = address;
		}

		@Override
		public void onClick(View v) {
			mChipEditTextView.addChip(new Address(mAddress.getName(), mAddress.getAddress(), Address.BCC));
		}
	}

}
