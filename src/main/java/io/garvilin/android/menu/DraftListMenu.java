/*
 * Right-side sliding drawer that lists the active account's drafts and opens a tapped draft for
 * editing. Every constructor casts its activity or context to EVOActivity and then runs
 * setSettings, which inflates the drawer layout, fills the adapter with the account's drafts and
 * registers this object as the list's click listener. refresh reloads the drafts into that same
 * adapter, and onItemClick passes the chosen draft to ComposeActivity through an Intent.
 */
package io.garvilin.android.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import io.garvilin.android.ComposeActivity;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.R;
import io.garvilin.android.adapters.DraftListAdapter;
import io.garvilin.android.fragments.ComposeEmailFragment;

public class DraftListMenu extends SlidingMenu implements AdapterView.OnItemClickListener {

	private ListView mDraftList;
	private DraftListAdapter mDraftAdapter;
	private EVOActivity mActivity;

	public DraftListMenu(Activity activity) {
		super(activity);
		mActivity = (EVOActivity) activity;
		// Only this constructor attaches the drawer to the activity's content; the other
		// constructors leave attaching to the caller.
		attachToActivity(mActivity, SlidingMenu.SLIDING_CONTENT);
		setSettings();
	}

	public DraftListMenu(Activity activity, int slideStyle) {
		super(activity, slideStyle);
		mActivity = (EVOActivity) activity;
		setSettings();
	}

	public DraftListMenu(Activity activity, AttributeSet attrs) {
		super(activity, attrs);
		mActivity = (EVOActivity) activity;
		setSettings();
	}

	public DraftListMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Throws ClassCastException if the context is not an EVOActivity.
		mActivity = (EVOActivity) context;
		setSettings();
	}

	private void setSettings() {
		// Configure the SlidingMenu
		setMode(SlidingMenu.RIGHT);
		setTouchModeAbove(2);
		setBehindOffsetRes(R.dimen.slidingmenu_offset);
		setBehindOffsetRes(R.dimen.slidingmenu_offset);
		setFadeDegree(0.35f);

		setMenu(R.layout.draft_menu);

		mDraftList = (ListView) getMenu().findViewById(R.id.draft_list_view);
		// An active account must already exist when the menu is built, since loadDrafts is called
		// on it here.
		mDraftAdapter = new DraftListAdapter(mActivity, mActivity.getActiveAccount().loadDrafts());
		mDraftList.setAdapter(mDraftAdapter);
		mDraftList.setVerticalScrollBarEnabled(false);
		mDraftList.setOnItemClickListener(this);
	}

	public void refresh() {
		mDraftAdapter.setDrafts(mActivity.getActiveAccount().loadDrafts());
	}

	public void toggle() {
		super.toggle();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The position indexes the adapter's draft list, whose items are cast to EVOMessage.
		EVOMessage draft = (EVOMessage) mDraftAdapter.getItem(position);
		Intent i = new Intent(mActivity, ComposeActivity.class);
		i.putExtra("type", ComposeEmailFragment.DRAFT);
		// Only the draft's id travels in the Intent, not the message object.
		i.putExtra("evo_message_id", draft.getId());
		mActivity.startActivity(i);
	}
}
