package io.garvilin.android.drawer;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.garvilin.android.EmailListActivity;
import io.garvilin.android.R;
import io.garvilin.android.fragments.DrawerFragment;
import io.garvilin.android.fragments.GeneralSettingsFragment;
import io.garvilin.android.utility.CallLong;

/**
 * Left-hand drawer hosting the DrawerFragment, with a general settings view pushed over it.
 * Opening it locks the draft drawer.
 */
public class MenuDrawer implements DrawerLayout.DrawerListener, View.OnClickListener {

    /**
     * Pointers to some main views
     */
    private EmailListActivity mActivity;
    private DrawerLayout mDrawerLayout;
    private View mDrawerView;
    private ViewGroup mHeaderView;

    /**
     * Drawer IDs
     */
    private int mDrawerLayoutId;
    private int mDrawerViewId;

    /**
     * The instance of the drawer fragment so we can close it easiy whenever we load
     * another view into the drawer
     */
    private DrawerFragment mDrawerFragment;

    /**
     * The IDs for the drawer view elements
     */
    private static int mDrawerHeaderViewId = R.id.drawer_header;
    private static int mDrawerFragmentViewId = R.id.drawer_fragment;

    /**
     * Automatically select a tab
     */
    private int mTabSelection = DrawerFragment.FOLDERS_TAB;

    //===========================================================================================\\
    // Construct
    //===========================================================================================\\

    /**
     * A structure for the drawer in the email list view
     *
     * @param activity The current email list activity
     * @param drawerLayoutId The drawer layout to attach the drawer to
     * @param drawerViewId The view of the drawer
     */
    public MenuDrawer(EmailListActivity activity, int drawerLayoutId, int drawerViewId) {
        // Setup the activity
        mActivity = activity;

        // Attach the IDs properly
        mDrawerLayoutId = drawerLayoutId;
        mDrawerViewId = drawerViewId;

        // Get the layout and set it up
        mDrawerLayout = (DrawerLayout) mActivity.findViewById(drawerLayoutId);
        // The shadow goes on the left edge, for a drawer that slides in from the left.
        mDrawerLayout.setDrawerShadow(R.drawable.bg_drawer_shadow, Gravity.LEFT);

        // Get the drawer view
        mDrawerView = mActivity.findViewById(drawerViewId);

        // Get the header of the drawer
        mHeaderView = (ViewGroup) mActivity.findViewById(mDrawerHeaderViewId);
        // Runs before mInstance is set. It loads nothing unless the activity is in the foreground,
        // which leaves mDrawerFragment null until a later load.
        loadDrawerFragment();

        // Set this instance
        mInstance = this;
    }

    /**
     * Store the singleton instance of the MenuDrawer
     */
    private static MenuDrawer mInstance = null;
    /**
     * Returns the most recently constructed MenuDrawer, or null before the first construction. A
     * later construction replaces it here.
     */
    public static MenuDrawer getInstance() {
        return mInstance;
    }

    /**
     * Get the view ID of the header
     *
     * @return The view int
     */
    public static int getHeaderViewId() {
        return mDrawerHeaderViewId;
    }

    /**
     * Get the view ID of the fragment
     *
     * @return The view int
     */
    public static int getFragmentViewId() {
        return mDrawerFragmentViewId;
    }

    //===========================================================================================\\
    // Functions
    //===========================================================================================\\

    /**
     * Do a quick refresh on the drawer fragment to update after the initialization right before
     * it is opened to ensure it is up to date
     */
    public void refresh() {
        // Skipped while the drawer is open, so the visible fragment is not swapped out under the
        // user; refreshDrawerImmediate reloads even then.
        if (mActivity.isInForeground() && !mDrawerLayout.isDrawerOpen(mDrawerView)) {
            loadDrawerFragment();
        }
    }

    /**
     * Forcefully update the drawer
     */
    public void refreshDrawerImmediate() {
        if (mActivity.isInForeground()) {
            loadDrawerFragment();
        }
    }

    /**
     * Close the drawer
     */
    public void close() {
        mDrawerLayout.closeDrawer(mDrawerView);
    }

    /**
     * Open the drawer
     */
    public void open() {
        mDrawerLayout.openDrawer(mDrawerView);
    }

    /**
     * If the drawer is not currently open, then do just that while the select folder callback is saved just in case
     *
     * @param openDrawerCallback The call long instance that is the callback for the select action
     */
    public void selectFolder(CallLong openDrawerCallback) {
        // Tell the drawer to open the folder tab
        if (mDrawerFragment != null) {
            mDrawerFragment.showFoldersView(false);
        }

        // Open the drawer
        open();

        // Set the call back
        if (mDrawerFragment != null) {
            // If no fragment is loaded yet, the drawer still opens but the callback is not kept.
            mDrawerFragment.selectFolder(openDrawerCallback);
        }
    }

    /**
     * Set the tab selection that will occur on the next drawer load
     *
     * @param tabSelection The tab ID
     */
    public void setTab(int tabSelection) {
        // Takes effect only on the next loadDrawerFragment; the current fragment keeps its tab.
        mTabSelection = tabSelection;
    }

    //===========================================================================================\\
    // Open / Close Listeners
    //===========================================================================================\\

    /**
     * Attach a on click listener to a certain id that will open the menu drawer
     *
     * @param openMenuButtonId The ID of the button that was clicked
     */
    public void setOpenMenuButton(int openMenuButtonId) {
        // Get the view reference
        View openMenuButtonView = mActivity.findViewById(openMenuButtonId);

        // Set the event handler
        openMenuButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * Use a handler so the animation is triggered after the clicking animation.
                 * The already existing handlers will complete before the delayed runnable of the handler.
                 */
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerLayout.openDrawer(mDrawerView);
                    }
                }, 100L);
                // Keyboard and focus are cleared at once; only the drawer opening waits the 100
                // ms.
                mActivity.hideKeyboard();
                mActivity.getWindow().getDecorView().clearFocus();
            }
        });
    }

    //===========================================================================================\\
    // Drawer Fragment
    //===========================================================================================\\

    /**
     * Load up a new fragment into the drawer
     */
    public void loadDrawerFragment() {
        // Loads are skipped outside the foreground, since commit() after the activity's state is
        // saved throws. The inclusive pop with a null name empties the whole back stack, dropping
        // any settings view before the fresh DrawerFragment replaces it.
        if (mActivity.isInForeground()) {
            // Remove any fragments
            mActivity.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // Create a new instance of the drawer fragment
            mDrawerFragment = new DrawerFragment();

            // Put the selected tab into the fragment
            Bundle arguments = new Bundle();
            // The key must match the one DrawerFragment reads.
            arguments.putInt("selected_tab", mTabSelection);
            mDrawerFragment.setArguments(arguments);

            // Replace the current drawer
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
            // Not added to the back stack, so this fragment is the base that the settings view
            // pops back to.
            ft.replace(mDrawerFragmentViewId, mDrawerFragment);

            // Commit
            ft.commit();
        }
    }

    /**
     * Load up a new fragment into the drawer
     */
    public void loadGeneralSettingsFragment() {
        if (mActivity.isInForeground()) {
            // Change the header
            setupSettingsHeader();

            // Create a new instance of the drawer fragment
            GeneralSettingsFragment fragment = new GeneralSettingsFragment();

            // Replace the current drawer
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();

            // Use custom animations
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

            // Replace
            ft.addToBackStack(null);
            // Recorded on the back stack, so the Done button's popBackStack reverses this replace
            // using the last two fade animations.
            ft.replace(mDrawerFragmentViewId, fragment);

            // Commit
            ft.commit();
        }
    }

    /**
     * Old header views are removed first so repeated calls do not stack headers. With attachToRoot
     * true, inflate returns mHeaderView itself, so the lookup below searches the whole header.
     */
    private void setupSettingsHeader() {
        // Clear the current header
        mHeaderView.removeAllViews();

        // Inflate the header of the settings
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View includeSettingsHeader = inflater.inflate(R.layout.drawer_settings_header, mHeaderView, true);

        // Attach the listeners
        View done = includeSettingsHeader.findViewById(R.id.settings_header_done);
        done.setOnClickListener(this);
    }

    //===========================================================================================\\
    // Drawer Listener Class
    //===========================================================================================\\

    /**
     * Called when a drawer's position changes.
     *
     * @param view The child view that was moved
     * @param v The new offset of the drawer
     */
    @Override
    public void onDrawerSlide(View view, float v) {

    }

    /**
     * Called when a drawer has settled in a completely open state.
     *
     * @param view Drawer view that is now open
     */
    @Override
    public void onDrawerOpened(View view) {
        // While the menu is open, the draft drawer is locked and cannot be swiped open over it.
        mActivity.lockDraftDrawer();
    }

    /**
     * Called when a drawer has settled in a completely closed state.
     *
     * @param view Drawer view that is now closed
     */
    @Override
    public void onDrawerClosed(View view) {
        // clean the drawer
        if (mDrawerFragment != null && mDrawerFragment.isResumed()) {
            // The fragment's views are only reset while it is resumed.
            mDrawerFragment.resetAccountBackgrounds();
            mDrawerFragment.resetFolderBackgrounds();
        }
        // Clearing the back stack drops the settings view if it was shown. The reload at the end
        // then builds a fresh fragment with the current tab.
        mActivity.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Show that tutorial
        if (mActivity.getPreferenceManager().getEmailListTutorials()) {
            // Show the tutorial
            mActivity.showTutorial();
        }

        // put the menu back to the default
        mActivity.unlockDraftDrawer();

        // Refresh the menu
        refreshDrawerImmediate();
    }

    /**
     * Called when the drawer motion state changes.
     *
     * @param newState The new state of the drawer
     */
    @Override
    public void onDrawerStateChanged(int newState) {

    }

    //===========================================================================================\\
    // Click Listener
    //===========================================================================================\\

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_header_done:
                mActivity.getFragmentManager().popBackStack();
                break;
        }
    }

    //===========================================================================================\\
    // Lock functionality
    //===========================================================================================\\

    /**
     * Prevent the user from opening and closing the drawer with a gesture
     */
    public void lock() {
        // Blocks swiping only; open() and selectFolder still open the drawer in code.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawerView);
    }

    /**
     * Refresh the gesture ability to open and close the drawer
     */
    public void unlock() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mDrawerView);
    }
}
