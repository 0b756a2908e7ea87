package io.garvilin.android.drawer;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import io.garvilin.android.ComposeActivity;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.EmailListActivity;
import io.garvilin.android.R;
import io.garvilin.android.adapters.DraftListAdapter;
import io.garvilin.android.fragments.ComposeEmailFragment;

/**
 * Right-hand drawer listing the active account's drafts. Opening it locks the menu drawer; closing
 * it unlocks the menu and leaves edit mode.
 */
public class DraftDrawer implements AdapterView.OnItemClickListener, DrawerLayout.DrawerListener,
        View.OnClickListener {
    //====================================================================================\\
    // Attribute
    //====================================================================================\\
    /**
     * Pointers to some main views
     */
    private EmailListActivity mActivity;
    private DrawerLayout mDrawerLayout;
    private View mDrawerView;
    private View mEmptyTextContainer;
    private Button mDraftEdit;

    /**
     * Drawer IDs
     */
    private int mDrawerLayoutId;
    private int mDrawerViewId;

    private DraftListAdapter mDraftAdapter;
    private ListView mDraftList;

    //====================================================================================\\
    // Constructor
    //====================================================================================\\

    /**
     * Construct a new DraftDrawer
     *
     * @param activity The main activity that holds the views
     * @param drawerLayoutId The ID for the drawer layout
     * @param drawerViewId The ID for the drawer
     */
    public DraftDrawer(EmailListActivity activity, int drawerLayoutId, int drawerViewId) {
        // Setup the activity
        mActivity = activity;

        // Attach the IDs properly
        mDrawerLayoutId = drawerLayoutId;
        mDrawerViewId = drawerViewId;

        // Get the layout and set it up
        mDrawerLayout = (DrawerLayout) mActivity.findViewById(drawerLayoutId);
        // The shadow goes on the right edge, for a drawer that slides in from the right.
        mDrawerLayout.setDrawerShadow(R.drawable.bg_drawer_shadow_right, Gravity.RIGHT);

        // Get the drawer view
        mDrawerView = mActivity.findViewById(drawerViewId);

        // Get the list view
        mEmptyTextContainer = mActivity.findViewById(R.id.empty_draft_list_message);
        mDraftEdit = (Button) mActivity.findViewById(R.id.draft_edit);
        mDraftEdit.setOnClickListener(this);

        // Load up the list view
        mDraftList = (ListView) mActivity.findViewById(R.id.draft_list_view);
        // Unlike refresh, this reads drafts with no null check, so an active account must exist
        // when the drawer is built.
        mDraftAdapter = new DraftListAdapter(mActivity,
                mActivity.getActiveAccount().loadDrafts());

        // Set the adapter and listeners
        mDraftList.setAdapter(mDraftAdapter);
        mDraftList.setVerticalScrollBarEnabled(false);
        mDraftList.setOnItemClickListener(this);
        // Any size change the adapter reports, down to zero, re-runs the visibility switch, so the
        // empty message appears without a full refresh.
        mDraftAdapter.setOnSizeChangedListener(new DraftListAdapter.OnSizeChanged() {
            @Override
            public void onSizeChanged(int newSize) {
                DraftDrawer.this.determineListDisplay();
            }
        });

        // Determine what to do with the list
        determineListDisplay();
    }

    /**
     * Refresh the drafts and the list display
     */
    public void refresh() {
        // With no active account this does nothing, and the previous list stays shown.
        if (mDraftAdapter != null && mActivity.getActiveAccount() != null) {
            mDraftAdapter.setDrafts(mActivity.getActiveAccount().loadDrafts());
            determineListDisplay();
        }
    }

    /**
     * Zero drafts hides the list and the edit button and shows the empty message; one or more
     * drafts does the reverse.
     */
    private void determineListDisplay() {
        if (mDraftAdapter.getCount() > 0) {
            mDraftList.setVisibility(ListView.VISIBLE);
            mEmptyTextContainer.setVisibility(View.GONE);
            mDraftEdit.setVisibility(View.VISIBLE);
        } else {
            mDraftList.setVisibility(ListView.GONE);
            mEmptyTextContainer.setVisibility(View.VISIBLE);
            mDraftEdit.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long row) {

        EVOMessage message = (EVOMessage) mDraftAdapter.getItem(index);
        Intent intent = new Intent(mActivity, ComposeActivity.class);
        // These key names must match the ones the compose screen reads to reopen the draft.
        intent.putExtra("type", ComposeEmailFragment.DRAFT);
        intent.putExtra("evo_message_id", message.getId());

        mActivity.startActivity(intent);
    }

    //====================================================================================\\
    // Open and Close of the drawer layout
    //====================================================================================\\

    /**
     * Attach a long click listener to a certain id that will open the draft drawer
     *
     * @param openMenuButtonId The ID of the button that was long clicked
     */
    public void setOpenLongClickButton(int openMenuButtonId) {
        // Get the view reference
        View openMenuButtonView = mActivity.findViewById(openMenuButtonId);

        // Set the event handler
        openMenuButtonView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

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
                // Keyboard hiding and focus clearing run at once; only the drawer opening waits
                // the 100 ms.
                mActivity.hideKeyboard();
                mActivity.getWindow().getDecorView().clearFocus();
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true;
            }
        });
    }

    public void lock() {
        // LOCKED_CLOSED blocks swiping only; openDrawer from the long press still opens the
        // drawer.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawerView);
    }

    public void unlock() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mDrawerView);
    }

    @Override
    public void onDrawerSlide(View view, float v) {
    }

    @Override
    public void onDrawerOpened(View view) {
        // While the drafts are open, the menu drawer is locked and cannot be swiped open over
        // them.
        mActivity.lockMenuDrawer();
    }

    @Override
    public void onDrawerClosed(View view) {
        mActivity.unlockMenuDrawer();
        // Edit mode is cleared on close, so the next opening starts in normal mode.
        mDraftAdapter.setIsInEditMode(false);
    }

    @Override
    public void onDrawerStateChanged(int i) {
    }


    private void toggleAdapterEditMode() {
        mDraftAdapter.setIsInEditMode(!mDraftAdapter.isIsInEditMode());
    }

    @Override
    public void onClick(View view) {
        // Only the edit button is registered with this listener.
        switch (view.getId()) {
            case R.id.draft_edit:
                toggleAdapterEditMode();
                break;
        }
    }
}
