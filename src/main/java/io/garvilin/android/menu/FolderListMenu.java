/*
 * Left-side sliding drawer for the email list screen that shows either a folder and account menu
 * or a general-settings page in the same fragment container. setSettings wires open and close
 * listeners that rotate and swap the toggle icon, finds the two header views and the done button
 * in the activity, and makes done pop the fragment back stack. mIsSettingsLoaded is the shared
 * state: loadGeneralSettingsFragment sets it, and the closed listener reads it to choose between
 * resetting drawer highlights and clearing the whole back stack. loadHeader picks which of the two
 * headers is visible.
 */
package io.garvilin.android.menu;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import io.garvilin.android.EmailListActivity;
import io.garvilin.android.R;
import io.garvilin.android.fragments.DrawerFragment;
import io.garvilin.android.fragments.GeneralSettingsFragment;
import io.garvilin.android.utility.CallLong;

public class FolderListMenu extends SlidingMenu {

	private EmailListActivity mActivity;
	private ImageView mToggle;
	private DrawerFragment mDrawerFragment;
	private View mDrawerMenuHeaderView;
	private View mDrawerSettingsHeaderView;
	private View mDoneView;
	private boolean mIsSettingsLoaded = false;
	public static final int SETTINGS_HEADER = 1001;
	public static final int MENU_HEADER = 1002;

	public FolderListMenu(Activity activity, int slideStyle) {
		super(activity, slideStyle);
		mActivity = (EmailListActivity) activity;
		setSettings();
	}

	public FolderListMenu(Context context) {
		super(context);
		mActivity = (EmailListActivity) context;
		setSettings();
	}

	public FolderListMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (EmailListActivity) context;
		setSettings();
	}

	public FolderListMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mActivity = (EmailListActivity) context;
		setSettings();
	}

	private void setSettings() {
		setMode(SlidingMenu.LEFT);
		setTouchModeAbove(2);
		setBehindOffsetRes(R.dimen.slidingmenu_offset);
		setBehindOffsetRes(R.dimen.slidingmenu_offset);
		setFadeDegree(0.35f);

		setMenu(R.layout.menu_holder);

		// The toggle icon is looked up in the activity's layout, not the drawer, so the activity's
		// content must be inflated before this menu is built or the listeners below would fail on
		// a null view.
		mToggle = (ImageView) mActivity.findViewById(R.id.close);
		
		setOnCloseListener(new OnCloseListener(){

				@Override
				public void onClose() {
					// Closing rotates the icon back to 0 degrees over 200 ms; opening rotates it
					// to 90.
					mToggle.animate().rotation(0).setDuration(200);
					mToggle.setImageResource(R.drawable.drawer_icon);
				}
				
			});

		setOnClosedListener(new SlidingMenu.OnClosedListener(){

				@Override
				public void onClosed() {
					
					// The else branch also runs when there is no drawer fragment, even if settings
					// were never loaded; it clears the flag and pops every back-stack entry,
					// returning the drawer to its first page.
					if (mDrawerFragment != null && !mIsSettingsLoaded) {
						mDrawerFragment.resetAccountBackgrounds();
						mDrawerFragment.resetFolderBackgrounds();
					} else {
						mIsSettingsLoaded = false;
						mActivity.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}

					// The tutorial check runs after each close, whichever branch ran above.
					if (mActivity.getPreferenceManager().getEmailListTutorials()) {
						mActivity.showTutorial();
					}

				}

			});
		setOnOpenListener(new SlidingMenu.OnOpenListener(){

				@Override
				public void onOpen() {
					mToggle.setImageResource(R.drawable.drawer_icon_active);
					mToggle.animate().rotation(90).setDuration(200);
				}

			});

		mDrawerMenuHeaderView = mActivity.findViewById(R.id.drawer_menu_header);
		mDrawerSettingsHeaderView = mActivity.findViewById(R.id.drawer_settings_header);
		mDoneView = mActivity.findViewById(R.id.settings_header_done);
		setDoneOnClickListener();
	}
	
	public void setDoneOnClickListener() {
		mDoneView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Pops only the top entry, for example leaving settings; mIsSettingsLoaded
					// stays true until the drawer closes or setSettingsLoaded is called.
					mActivity.getFragmentManager().popBackStack();
				}

			});
	}

	public void loadDrawerFragment() {
	}

	public void loadGeneralSettingsFragment() {
		mIsSettingsLoaded = true;
		GeneralSettingsFragment generalSettingsFragment = new GeneralSettingsFragment();
		FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
		// The four animations are enter, exit, pop-enter and pop-exit, so the same fade plays both
		// going in and coming back.
		ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
		// Putting the transaction on the back stack is what lets the done button's popBackStack
		// undo it.
		ft.addToBackStack(null);
		ft.replace(R.id.drawer_fragment_container, generalSettingsFragment);
		ft.commit();
	}

	public void toggle() {
		super.toggle();
		// Selection is reset after every toggle, whether the drawer opens or closes.
		if (mDrawerFragment != null) {
			mDrawerFragment.resetSelect();
		}
	}

	public void selectFolder(CallLong selectCallback) {
		// The drawer is toggled first, then the folder selection is handed to the drawer fragment
		// with the callback.
		toggle();
		if (mDrawerFragment != null) {
			mDrawerFragment.selectFolder(selectCallback);
		}
	}

	public void loadHeader(int header) {
		// Values other than the two header constants leave both views unchanged.
		switch (header) {
		case SETTINGS_HEADER:
			mDrawerMenuHeaderView.setVisibility(View.GONE);
			mDrawerSettingsHeaderView.setVisibility(View.VISIBLE);
			break;
		case MENU_HEADER:
			mDrawerMenuHeaderView.setVisibility(View.VISIBLE);
			mDrawerSettingsHeaderView.setVisibility(View.GONE);
			break;
		}
	}

	public void refresh() {
		// The reload runs only while the activity is in the foreground and the drawer is closed.
		if (mDrawerFragment != null && mActivity != null && mActivity.isInForeground() && !isMenuShowing()) {
			loadDrawerFragment();
		}
	}

	public boolean isSettingsLoaded() {
		return mIsSettingsLoaded;
	}

	public void setSettingsLoaded(boolean settingsLoaded) {
		mIsSettingsLoaded = settingsLoaded;
	}
}
