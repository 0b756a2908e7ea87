/*
 * Shows the messages of one folder, or of a per-account search folder, as a pull-to-refresh list
 * backed by a database cursor. Refreshes build a new cursor and hand it to both the adapter and
 * the touch listener. A bottom triage bar switches between a status view (last refresh date or a
 * loading message) and a multi-select view whose archive, trash, move and snooze buttons act on
 * the adapter's selected rows and then leave edit mode. The host activity must implement
 * Callbacks, which onAttach stores before onCreate may need it. A shake moves the last acted-on
 * message back into this folder.
 */
package io.garvilin.android.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.R;
import io.garvilin.android.adapters.EmailListCursorAdapter;
import io.garvilin.android.adapters.EmailListCursorAdapter_;
import io.garvilin.android.dialog.SnoozeDialog;
import io.garvilin.android.drawer.MenuDrawer;
import io.garvilin.android.interf.ISnooze;
import io.garvilin.android.listeners.EmailListTouchListener;
import io.garvilin.android.listeners.ShakeGestureListener;
import io.garvilin.android.manager.MyNotificationManager;
import io.garvilin.android.pojo.Address;
import io.garvilin.android.tutorial.EmailListTutorialHelper;
import io.garvilin.android.utility.CallLong;
import io.garvilin.android.utility.DebugLog;
import io.garvilin.android.utility.EmailLoaderUtility;
import io.garvilin.android.utility.Font;
import io.garvilin.android.utility.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Takes three roles: shake listener for undo, click listener for the snooze button, and ISnooze so
 * the snooze dialog can hand back the chosen date.
 */
public class EmailListFragment extends EVOFragment implements ShakeGestureListener.OnShakeListener, android.view.View.OnClickListener, ISnooze {

	/**
	 * Contract with the hosting activity; onAttach rejects any activity that does not implement
	 * it.
	 */
	public interface Callbacks {
		public void refreshDrawer();
		public void setEmailListFragment(EmailListFragment fragment);
		public void closeMenus();
		public void loadActiveFolder(boolean loadServer);
		public void loadNewAccount();
	}

	/**
	 * Set by loading() and cleared by doneLoading(); while true, pull-to-refresh is ignored and
	 * scrollLoading() does nothing.
	 */
	private boolean mIsDisplayingLoading = false;
	private boolean mIsDisplayingScrollLoading = false;
	private String mSearchString = "";
	/**
	 * Argument keys written when the search action builds a search fragment and read back in
	 * onCreate.
	 */
	private static final String SEARCH_QUERY = "search_query";
	private static final String SEARCH = "search";
	private Cursor mCursor;
	private EVOFolder mFolder;
	/**
	 * Static, so it is shared by every instance: each onCreate resets it, and isSearch() reports
	 * the mode of the most recently created fragment.
	 */
	private static boolean mIsSearch = false;
    private PullToRefreshListView mMessageView;
    private EmailLoaderUtility mEmailLoader;
    private ShakeGestureListener mShakeListener;
    private SensorManager mSensorManager;
    private boolean mIsRefresh = false;
    private Callbacks mCallbacks;
    /**
     * Id of the last message acted on, used by onShake to undo; 0 means there is nothing to undo.
     */
    private long mLastMessageActionId = 0;
    /**
     * Stays false until handleLoading runs at the end of onCreateView, so onScroll cannot start
     * page loads before the first load request.
     */
    private boolean mLoadHasOccurred = false;
    private boolean mIsSearchFieldFocused = false;
    private long mLastMessageCount = 0;
    private View mEditButton;
    private View mCancelButton;
    private LinearLayout mSearchContainer;
    private EditText mSearchView;
    private View mSearchCancelButton;
    private View mCompose;

    // Triage bar views
    private View mTriageBar;
    private TextView mTriageBoldTextView;
    private TextView mTriageRegTextView;
    private View mTriageArchiveButton;
    private View mTriageTrashButton;
    private View mTriageMoveButton;
    private View mTriageSnoozeButton;
    private EmailListTouchListener mTouchListener;
    private EmailListCursorAdapter mAdapter;
    private TextView mTriageCountView;
    private ProgressBar mTriageLoadingBar;
    private View mTriageUpdateView;
    private View mTriageMultiSelectView;
    /**
     * Time of the last refresh that refreshEmailsImmediateWithTimer let through; null until its
     * first call.
     */
    private Date mLastRefreshTime;
    /**
     * These four flags defer cursor swaps while the list moves or is held: refreshEmailsWithCursor
     * sets a should-refresh flag, and the scroll-idle or touch-end handlers run the deferred
     * refresh.
     */
    private boolean mIsScrolling = false;
    private boolean mShouldRefreshOnScrollStop = false;
    private boolean mIsBeingTouched = false;
    private boolean mShouldRefreshOnTouchStop = false;

    private View.OnClickListener mEditOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadMultiSelectBar();
        }
    };

    private View.OnClickListener mCancelOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadUpdateBar();
        }
    };

    /**
     * Archives the selected rows in the current folder, reloads the cursor synchronously so they
     * disappear at once, then returns the bar to the status view.
     */
    private View.OnClickListener mArchiveOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            List<String> selected = mAdapter.getRowsSelected();
            EVOMessage.archiveSetByIds(selected, mFolder.getId());
            refreshEmailsImmediate();
            loadUpdateBar();
        }
    };

    private View.OnClickListener mTrashOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            List<String> selected = mAdapter.getRowsSelected();
            EVOMessage.trashSetByIds(selected, mFolder.getId());
            refreshEmailsImmediate();
            loadUpdateBar();
        }
    };

    private View.OnClickListener mMoveOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the drawer's folder picker; the selection is read inside the callback, so it
            // reflects the rows selected when a folder is chosen.
            MenuDrawer.getInstance().selectFolder(new CallLong() {
                @Override
                public void call(Long id) {
                    List<String> selected = mAdapter.getRowsSelected();
                    EVOMessage.addLabelToSet(selected, mFolder.getId(), id);
                    refreshEmailsImmediate();
                    loadUpdateBar();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset first, because cancelSearch builds a replacement fragment with no arguments, and a
        // stale static true would otherwise carry over.
        mIsSearch = false;
        if (getArguments() != null) {
        	mIsSearch = getArguments().getBoolean(SEARCH, false);
        	if (mIsSearch) {
        		mSearchString = getArguments().getString(SEARCH_QUERY);
        	}
        	// A refresh flag makes onCreate refresh the folder list now and makes handleLoading
        	// fetch new messages once.
        	mIsRefresh = getArguments().getBoolean("flag_refresh", false);
        }

        if (mIsSearch)
        {
        	// Search results are stored in a per-account search folder; its old messages are
        	// deleted so a new query starts empty.
        	mFolder = EVOFolder.loadSearchFolder(mActivity.getActiveAccount());
        	mFolder.deleteMessages();
        } else {
        	mFolder = mActivity.getActiveFolder();
        }

        // No folder means the account has none; cleanupBadAccount picks another folder or leaves
        // mFolder null.
        if (mFolder == null) {
        	cleanupBadAccount();
        }
        // Everything below needs a folder; when mFolder stays null, onCreateView returns no view
        // and onPause and onResume return early.
        if (mFolder != null) {
            DebugLog.v("Folder Name: " + mFolder.getName());
          	mCursor = mFolder.getMessagesAsCursor();
          	mEmailLoader = new EmailLoaderUtility(this);
            mShakeListener = new ShakeGestureListener();
            mShakeListener.setOnShakeListener(this);
            mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            if (mIsRefresh) {
            	refreshFolders();
            }
        }
    }

	/**
	 * Falls back to the active account's first folder. If it has none, the account is destroyed
	 * and the host is asked to load the first remaining account's folder or to set up a new
	 * account, leaving mFolder null. Uses mCallbacks, which onAttach sets before onCreate runs.
	 */
	private void cleanupBadAccount() {
        // get account
        EVOAccount activeAccount = mActivity.getActiveAccount();
        // get folders
        List<EVOFolder> folders = activeAccount.getEvoFolders();
        if (folders.size() > 0) {
            // set folder active
            mFolder = folders.get(0);
        } else {
        	// remove account
        	activeAccount.destroy(null);
        	// find another existing account
        	List<EVOAccount> accounts = EVOAccount.loadAll();
        	if (accounts.size() > 0) {
            	EVOAccount account = accounts.get(0);
            	mActivity.setActiveAccount(account);
            	mCallbacks.loadActiveFolder(false);
        	} else {
        		mCallbacks.loadNewAccount();
        	}
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is rethrown with a message naming the interface the activity must
        // implement.
        try {
            mCallbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EmailListFragment.Callbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (mFolder == null) {
            // the account had no folders: another account or the account setup is on its way
            return null;
        }
        View view = inflater.inflate(R.layout.email_list_fragment, container, false);

        // Grab components
        mCompose = mActivity.findViewById(R.id.compose);
        mCompose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EVOMessage.loadCompose();
            }
        });
        mEditButton = view.findViewById(R.id.edit);
        mCancelButton = view.findViewById(R.id.cancel);
        // The search row is inflated without a parent because it becomes a list header below.
        mSearchContainer = (LinearLayout) inflater.inflate(R.layout.search_row, null);
        mSearchView = (EditText) mSearchContainer.findViewById(R.id.search);
        mSearchCancelButton = mSearchContainer.findViewById(R.id.search_cancel);
        // Wire buttons
        mEditButton.setOnClickListener(mEditOnClick);
        mCancelButton.setOnClickListener(mCancelOnClick);

        // Must run before the status text and loading calls below, which use the triage views it
        // looks up.
        setupTriageBar(view);

        // Set the activity title
        mActivity.setTitle(WordUtils.capitalizeFully(mFolder.getName()));

        // Setup list view and add search container as header
        mMessageView = (PullToRefreshListView) view.findViewById(R.id.email_list);
        // The header is added before setupList sets the adapter, because a ListView needs headers
        // added before its adapter is set.
        mMessageView.getRefreshableView().addHeaderView(mSearchContainer);
        mMessageView.setOnScrollListener(emailListViewScrollListener);
        setupList();
        
        // Hide the triage bar if setting is on
        if (mActivity.getPreferenceManager().getHideBulkEditBar()) {
            // With the bar hidden, the list no longer reserves bottom space for it.
            setMessageViewPaddingBottom(0);
        	mTriageBar.setVisibility(View.GONE);
        } else {
        	mTriageBar.setVisibility(View.VISIBLE);
        }

        // A view rebuilt while the loader is still running shows the loading status at once.
        if (mEmailLoader.isLoading()) {
            loading();
        }
        // Make views react to search query
        if (mIsSearch) {
        	mSearchView.setText(mSearchString);
        	mSearchCancelButton.setVisibility(View.VISIBLE);
        } else {
            mSearchCancelButton.setVisibility(View.GONE);
        }
        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				boolean flaggedForCancel;
				// The cancel button hides only when the field loses focus while empty; it stays
				// visible while focused or while holding text.
				if (!hasFocus && ((EditText) v).getText().length() <= 0) {
					flaggedForCancel = false;
				} else {
					flaggedForCancel = true;
				}
				if (flaggedForCancel) {
					mSearchCancelButton.setVisibility(View.VISIBLE);
				} else {
					mSearchCancelButton.setVisibility(View.GONE);
				}
			}
        });
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
				// Open a search fragment after a short delay and hide the keyboard
				if (getFragmentManager() != null &&
					mSearchView != null &&
					actionId == EditorInfo.IME_ACTION_SEARCH) {
					// After a 50 ms delay this fragment is replaced by a new search fragment
					// carrying the typed query and registered with the host; the keyboard is
					// hidden right away.
					new Handler().postDelayed(new Runnable() {
						public void run() {
				            FragmentManager fragmentManager = getFragmentManager();
				            FragmentTransaction ft = fragmentManager.beginTransaction();
				            EmailListFragment fragment = new EmailListFragment();
				            Bundle args = new Bundle();
				            args.putBoolean(SEARCH, true);
				            args.putString(SEARCH_QUERY, mSearchView.getText().toString());
				            fragment.setArguments(args);
				            ft.replace(R.id.fragment_box, fragment);
				            ft.commit();
				            mCallbacks.setEmailListFragment(fragment);
						}
					}, 50);
				    mActivity.hideKeyboard();
				}
				// Returns false so the editor action is not consumed here.
				return false;
			}
        });
        mSearchCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelSearch();
			}
        });
        // Move selection out of header
        mMessageView.getRefreshableView().setSelection(2);
        mMessageView.getRefreshableView().setVerticalScrollBarEnabled(false);
        // Let the list take focus only when no item wants it
        mMessageView.getRefreshableView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		// The tutorial shows only while the email-list tutorial preference is on.
		if (mActivity.getPreferenceManager().getEmailListTutorials()) {
			showTutorial();
		}
		// Runs last so any loading status it triggers finds the triage views ready; it also sets
		// mLoadHasOccurred, which enables paging on scroll.
		handleLoading();
        return view;
    }

    /**
     * Used with 0 when the triage bar is hidden, so the list no longer leaves room for it.
     */
    public void setMessageViewPaddingBottom(int bottomPadding) {
        ViewUtil.setPadding(mMessageView.getRefreshableView(), 1004, bottomPadding);
    }

    /**
     * Starts with the action buttons disabled and the multi-select view hidden, so only the status
     * view with the folder's refresh date shows. The snooze button routes to this fragment's
     * onClick; the other three use the listeners above.
     */
    public void setupTriageBar(View parentView) {
        mTriageBar = parentView.findViewById(R.id.triage_bar);
        mTriageLoadingBar = (ProgressBar) parentView.findViewById(R.id.triage_progress_bar);
        mTriageBoldTextView = (TextView) parentView.findViewById(R.id.bold_triage_label);
        mTriageRegTextView = (TextView) parentView.findViewById(R.id.regular_triage_label);
        mTriageUpdateView = parentView.findViewById(R.id.triage_update);
        mTriageMultiSelectView = parentView.findViewById(R.id.triage_multi_select);
        mTriageArchiveButton = parentView.findViewById(R.id.triage_archive);
        mTriageTrashButton = parentView.findViewById(R.id.triage_trash);
        mTriageMoveButton = parentView.findViewById(R.id.triage_move);
        mTriageSnoozeButton = parentView.findViewById(R.id.triage_snooze);
        mTriageCountView = (TextView) parentView.findViewById(R.id.triage_count);

        mTriageArchiveButton.setOnClickListener(mArchiveOnClick);
        mTriageTrashButton.setOnClickListener(mTrashOnClick);
        mTriageMoveButton.setOnClickListener(mMoveOnClick);
        mTriageSnoozeButton.setOnClickListener(this);

        disableButtons();
        mTriageMultiSelectView.setVisibility(View.GONE);
        mTriageRegTextView.setText(mFolder.getDisplayRefreshDate());
    }

    public void disableButtons() {
        mTriageArchiveButton.setEnabled(false);
        mTriageTrashButton.setEnabled(false);
        mTriageMoveButton.setEnabled(false);
        mTriageSnoozeButton.setEnabled(false);
    }

    public void enableButtons() {
        mTriageArchiveButton.setEnabled(true);
        mTriageTrashButton.setEnabled(true);
        mTriageMoveButton.setEnabled(true);
        mTriageSnoozeButton.setEnabled(true);
    }

    public void showTutorial() {
    	EmailListTutorialHelper tut = new EmailListTutorialHelper(mActivity);
    	tut.show();
    }

    /**
     * Pages in older messages as the user scrolls, and clears the loading status once the loader
     * has no more pages.
     */
    private AbsListView.OnScrollListener emailListViewScrollListener = new AbsListView.OnScrollListener() {

		private int mTotalOnScreen = 0;
        private int mThreshold = 0;

		// Loads the next page once the first visible item passes a threshold
		// derived from the total item count
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			boolean isWebsocketsLoading = false;

			if (mTotalOnScreen == 0) {
				mTotalOnScreen = visibleItemCount;
			}

            // Worked values: 9 items gives threshold 0, 12 items gives 4, and 50 items gives (50 -
            // 6) * 0.3 = 13.2, cast down to 13.
            if (totalItemCount < 10) {
                mThreshold = 0;
            } else if (totalItemCount < 14) {
                mThreshold = 4;
            } else {
                int remainingItems = totalItemCount - 6;
                double percentOfRemaining = 0.3;
                mThreshold = (int) (remainingItems * percentOfRemaining);
            }

		    // Paging is held back while the websocket manager is both connected and loading for
		    // this folder's account.
		    if (EVOActivity.getWebSocketManager().isLoading(
		    	mFolder.getEVOAccountId()) &&
		        EVOActivity.getWebSocketManager().isWebSocketsConnected()) {
				isWebsocketsLoading = true;
            } else {
                isWebsocketsLoading = false;
            }
		    // A page loads only when no load is running, more pages remain, the first load has
		    // been requested, and the first visible item has reached the threshold; with threshold
		    // 0 any position qualifies.
		    if (!isWebsocketsLoading &&
		    	!mEmailLoader.isLoading() &&
		    	!mEmailLoader.isDoneLoading() &&
			    mLoadHasOccurred) {
		        if (firstVisibleItem >= mThreshold) {
                    scrollLoading();
		        	mEmailLoader.loadNewPage();
		        } else {
		        	doneLoading();
		        	doneScrollLoading();
		        }
		    } else if (mEmailLoader.isDoneLoading() && !mEmailLoader.isLoading()) {
		    	doneLoading();
		    	doneScrollLoading();
		    }
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any scroll movement removes the row highlight. On idle, a deferred refresh runs
            // unless a finger is still down, and a fresh cursor with an unchanged count is closed
            // instead of swapped in.
            if (scrollState != SCROLL_STATE_IDLE) {
                mIsScrolling = true;
                mTouchListener.unhighlightSelectedListItem();
            } else {
                mIsScrolling = false;
                if (mShouldRefreshOnScrollStop && !mIsBeingTouched) {
                    mShouldRefreshOnScrollStop = false;
                    Cursor cursor = mFolder.getMessagesAsCursor();
                    if (cursor.getCount() != mCursor.getCount()) {
                        refreshEmailsWithCursor(cursor);
                    } else {
                        cursor.close();
                    }
                }
            }
		}
    };

    @Override
    public void onPause() {
        super.onPause();
        if (mFolder == null) {
            return;
        }
        // Stops listening to the accelerometer while paused, and clears the loading status.
        mSensorManager.unregisterListener(mShakeListener);
        doneLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity's address list is reset to empty even when there is no folder.
        mActivity.setEmailAddresses(new ArrayList<Address>());
        if (mFolder == null) {
            return;
        }
        // Shake detection runs only between onResume and onPause.
        mSensorManager.registerListener(mShakeListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        // Reloads synchronously so changes made on other screens show on return, then clears this
        // account's notifications.
        refreshEmailsImmediate();
        mTouchListener.unhighlightSelectedListItem();
        mCallbacks.closeMenus();
        MyNotificationManager manager = new MyNotificationManager(getActivity());
        manager.clearNotifications(mActivity.getActiveAccountId(), mActivity.getActiveAccount().getAccountId());
    }

    public void setupList() {
        // The adapter receives the triage count view, and the touch listener receives the same
        // cursor; each later cursor swap updates both so they keep reading the same rows.
        mAdapter = EmailListCursorAdapter_.getInstance_(mActivity);
        mAdapter.init(mCursor, mTriageCountView);
        mAdapter.setFragment(this);
        mTouchListener = new EmailListTouchListener(mMessageView.getRefreshableView(), this, mAdapter);
        mTouchListener.setCursor(mCursor);
        mMessageView.getRefreshableView().setOnTouchListener(mTouchListener);
        mMessageView.setAdapter(mAdapter);
        mMessageView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // Ignore pulls while messages are loading
                if (mEmailLoader.isLoading() || mIsDisplayingLoading) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMessageView.onRefreshComplete();
                        }
                    }, 200);
                } else {
                    refresh();
                }
            }
        });
        mMessageView.getLoadingLayoutProxy().setTextTypeface(Font.getProximaNovaBold(getActivity()));
    }

    /**
     * Fetches new messages and refreshes the folder list; the drawer is redrawn once the folders
     * are refreshed.
     */
    public void refresh() {
        mEmailLoader.loadNewMessages();
        refreshFolders();
    }

    public void refreshEmailList() {
        internalRefreshEmailList();
    }

    public void updateListViewSettings() {
        mAdapter.notifyDataSetChanged();
        mTouchListener.updateSettings();
    }

    /**
     * Queries the folder off the main thread and swaps the cursor into the adapter and touch
     * listener in onPostExecute, on the main thread.
     */
    private void internalRefreshEmailList() {
        if (mFolder != null) {
            new AsyncTask<Void, Void, Cursor>() {
                @Override
                protected Cursor doInBackground(Void... voids) {
                    return mFolder.getMessagesAsCursor();
                }

                @Override
                public void onPostExecute(Cursor results) {
                    mCursor = results;
                    mAdapter.changeCursor(mCursor);
                    mTouchListener.setCursor(mCursor);
                }
            }.execute();
        }
    }

    /**
     * Queries on the calling thread and swaps at once, so callers see the new rows before they
     * return.
     */
    public void refreshEmailsImmediate() {
        mCursor = mFolder.getMessagesAsCursor();
        mAdapter.changeCursor(mCursor);
        mTouchListener.setCursor(mCursor);
    }

    /**
     * Swaps only when the row count differs. Example: the list holds 20 rows and the new cursor
     * has 21 while scrolling, so only mShouldRefreshOnScrollStop is set and the list is re-queried
     * once scrolling goes idle.
     */
    public void refreshEmailsWithCursor(Cursor cursor) {
        if (cursor != null && mAdapter != null) {
            // Only refresh when the message count changed; defer while scrolling or touched
            if (cursor.getCount() != mCursor.getCount()) {
                if (mIsScrolling) {
                    mShouldRefreshOnScrollStop = true;
                } else if (mIsBeingTouched) {
                    mShouldRefreshOnTouchStop = true;
                } else {
                    mShouldRefreshOnScrollStop = false;
                    mShouldRefreshOnTouchStop = false;
                    DebugLog.v("list refresh");
                    mCursor = cursor;
                    mAdapter.changeCursor(cursor);
                    mTouchListener.setCursor(cursor);
                }
            }
        }
    }

    // Refreshes at most once every 300 ms
    public void refreshEmailsImmediateWithTimer() {
        // Example: after a refresh at time t, a call at t+200 ms yields t-100 ms, which is not
        // after t, so it is dropped; a call at t+350 ms yields t+50 ms and refreshes. Dropped
        // calls are not retried.
        if (mLastRefreshTime == null) {
            mLastRefreshTime = new Date();
            refreshEmailsImmediate();
        } else {
            Calendar currentCal = Calendar.getInstance();
            currentCal.add(Calendar.MILLISECOND, -300);
            if (currentCal.getTime().after(mLastRefreshTime)) {
                refreshEmailsImmediate();
                mLastRefreshTime = new Date();
            }
        }
    }

    /**
     * Reloads the list in the background, clears the loading status and retracts the
     * pull-to-refresh indicator.
     */
    public void doneRefreshing() {
        refreshEmailList();
        doneLoading();
        mMessageView.onRefreshComplete();
    }


    /**
     * Does nothing while the full loading status is shown, or before the activity or the triage
     * views exist.
     */
    public void scrollLoading() {
        if (mActivity != null && !mIsDisplayingLoading && (mTriageLoadingBar != null)) {
            mIsDisplayingScrollLoading = true;
            mTriageRegTextView.setVisibility(View.GONE);
            mTriageLoadingBar.setVisibility(View.VISIBLE);
            mTriageBoldTextView.setText("Loading more messages");
        }
    }

    /**
     * Puts back the refresh date and reloads the list to show the newly paged messages.
     */
    public void doneScrollLoading() {
        if (mIsDisplayingScrollLoading) {
            mIsDisplayingScrollLoading = false;
            mTriageRegTextView.setVisibility(View.VISIBLE);
            mTriageRegTextView.setText(mFolder.getDisplayRefreshDate());
            mTriageBoldTextView.setText("Updated");
            mTriageLoadingBar.setVisibility(View.GONE);
            refreshEmailList();
        }
    }

    /**
     * Same display as scrollLoading, but tracked by its own flag, which blocks pull-to-refresh and
     * scroll loading.
     */
    public void loading() {
        if (mActivity != null && !mIsDisplayingLoading && (mTriageLoadingBar != null)) {
            mIsDisplayingLoading = true;
            mTriageRegTextView.setVisibility(View.GONE);
            mTriageLoadingBar.setVisibility(View.VISIBLE);
            mTriageBoldTextView.setText("Loading more messages");
        }
    }

    public void doneLoading() {
        if (mIsDisplayingLoading) {
            mIsDisplayingLoading = false;
            mTriageRegTextView.setVisibility(View.VISIBLE);
            mTriageRegTextView.setText(mFolder.getDisplayRefreshDate());
            mTriageBoldTextView.setText("Updated");
            mTriageLoadingBar.setVisibility(View.GONE);
            refreshEmailList();
        }
    }

    /**
     * Leaving edit mode needs a data-set change so rows redraw without their selection state.
     */
    private void loadUpdateBar() {
        mAdapter.setIsInEditMode(false);
        mAdapter.notifyDataSetChanged();
        mTriageMultiSelectView.setVisibility(View.GONE);
        mTriageUpdateView.setVisibility(View.VISIBLE);
    }

    private void loadMultiSelectBar() {
        mAdapter.setIsInEditMode(true);
        mAdapter.notifyDataSetChanged();
        mTriageUpdateView.setVisibility(View.GONE);
        mTriageMultiSelectView.setVisibility(View.VISIBLE);
    }

    /**
     * In a search fragment, a new fragment without arguments replaces this one after 50 ms and
     * reopens the active folder. Otherwise the field is cleared in place and its cancel button
     * hidden 50 ms later.
     */
    public void cancelSearch() {
        if (mIsSearch) {
        	// search fragment
        	new Handler().postDelayed(new Runnable() {
                public void run() {
                	FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    EmailListFragment fragment = new EmailListFragment();
                    ft.replace(R.id.fragment_box, fragment);
                    ft.commit();
                    mCallbacks.setEmailListFragment(fragment);
                }
            }, 50);
        } else {
            mSearchView.clearFocus();
            mSearchView.setText("");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSearchCancelButton.setVisibility(View.GONE);
                }
            }, 50);
        }
        mActivity.hideKeyboard();
    }

    public void refreshFolders() {
    	EVOFolder.refreshFolders(mActivity.getActiveAccount(), new Runnable() {
            @Override
            public void run() {
                mCallbacks.refreshDrawer();
            }
    	});
    }

	@Override
	public void onShake() {
		// The id is cleared only after the message is found and moved back into this folder, so a
		// second shake does nothing.
		if (mLastMessageActionId != 0) {
			EVOMessage message = EVOActivity.getDaoSession().getEVOMessageDao().load(mLastMessageActionId);
			if (message != null) {
				message.moveToFolder(mFolder.getId());
				refreshEmailList();
				mLastMessageActionId = 0;
				Toast.makeText(getActivity(), "Undo", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * A search fetches new messages on every call; the refresh flag triggers a fetch once, then is
	 * cleared.
	 */
	public void handleLoading() {
		if (mIsSearch) {
			mEmailLoader.loadNewMessages();
		} else if (mIsRefresh) {
			mEmailLoader.loadNewMessages();
			mIsRefresh = false;
		}
		mLoadHasOccurred = true;
	}

	public EVOFolder getFolder() {
		return mFolder;
	}
	
	public String getSearchString() {
		return mSearchString;
	}
	
	/**
	 * Reads the static flag, so it reflects the most recently created instance.
	 */
	public static boolean isSearch() {
		return mIsSearch;
	}

	public void setLastMessageActionId(long messageId) {
		mLastMessageActionId = messageId;
	}

	@Override
	public void onClick(View view) {
        // Only the snooze button is routed here; other ids are ignored.
        switch (view.getId()) {
            case R.id.triage_snooze:
                snooze();
                break;
        }
	}

    /**
     * Lets another object receive the chosen date; the no-argument form below sends it to this
     * fragment.
     */
    public void snooze(ISnooze listener) {
        SnoozeDialog dialog = new SnoozeDialog(mActivity, listener);
        dialog.show();
    }
	public void snooze() {
		SnoozeDialog dialog = new SnoozeDialog(mActivity, this);
		dialog.show();
	}

	@Override
	public void snooze(Date date) {
		List<String> selected = mAdapter.getRowsSelected();
		EVOMessage.snoozeSetByIds(selected, mFolder.getId(), date);
		refreshEmailsImmediate();
		loadUpdateBar();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

    /**
     * When a touch ends while not scrolling, a deferred refresh re-queries the folder; as in the
     * scroll-idle case, a cursor with an unchanged count is closed unused.
     */
    public void setIsBeingTouched(boolean isBeingTouched) {
        mIsBeingTouched = isBeingTouched;
        if (!mIsBeingTouched && mShouldRefreshOnTouchStop && !mIsScrolling) {
            mShouldRefreshOnTouchStop = false;
            Cursor cursor = mFolder.getMessagesAsCursor();
            if (cursor.getCount() != mCursor.getCount()) {
                refreshEmailsWithCursor(cursor);
            } else {
                cursor.close();
            }
        }
    }
}
