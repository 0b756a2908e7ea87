/*
 * Turns touches on an email list into horizontal swipes that archive or trash a message, or snooze
 * it when a preference is on, and wires taps and long presses that open a message or reveal a
 * quick-action dropdown. setCursor must be called before any gesture, because message ids are read
 * from cursor rows by list position. ACTION_DOWN records the item and its views, ACTION_MOVE
 * detects a swipe and drags the front view, and ACTION_UP hands off to animate. A dismissed row
 * then goes through closeAnimate, which applies the action, refreshes the fragment and slides the
 * remaining rows into place.
 */
package io.garvilin.android.listeners;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.EVOMessageDao;
import io.garvilin.android.R;
import io.garvilin.android.ViewEmailActivity;
import io.garvilin.android.adapters.EmailListCursorAdapter;
import io.garvilin.android.drawer.MenuDrawer;
import io.garvilin.android.fragments.EmailListFragment;
import io.garvilin.android.interf.ISnooze;
import io.garvilin.android.utility.CallLong;
import io.garvilin.android.utility.DebugLog;
import io.garvilin.android.utility.ListViewUtility;
import io.garvilin.android.utility.ViewUtil;

import java.util.Date;
import java.util.HashMap;

/**
 * Only the most recently constructed instance is reachable through getInstance, because each
 * constructor call overwrites the static field.
 */
public class EmailListTouchListener implements View.OnTouchListener {

    /**
     * Raw pixel distance, not scaled by density, that the horizontal drag must exceed before
     * ACTION_MOVE treats the gesture as a swipe.
     */
    public static final int MIN_X = 50;

    /**
     * Action codes stored in mSwipeCurrentAction and copied into AnimateView.action; a right swipe
     * maps to ARCHIVE and a left swipe to DELETE, which becomes a snooze when mIsSnoozeEnabled is
     * set.
     */
    public static final int SWIPE_ACTION_NONE = 0;

    public static final int SWIPE_ACTION_ARCHIVE = 1;

    public static final int SWIPE_ACTION_DELETE = 2;

    /**
     * Milliseconds used both for the dismiss slide and fade and for the row shift after removal in
     * closeAnimate.
     */
    public static final int REMOVE_ANIMATION_DURATION = 200;

    /**
     * Message loaded through the DAO for the item under the current gesture; ACTION_DOWN clears
     * it, and setMessage fills it again when needed.
     */
    private EVOMessage mEvoMessage;
    /**
     * Reference to the listview
     */
    private ListView mListView;

    /**
     * Reference to parent fragment
     */
    private EmailListFragment mFragment;

    /**
     * Consulted only for edit mode; while the adapter is in edit mode, ACTION_DOWN stops before a
     * velocity tracker exists, so no swipe can start.
     */
    private EmailListCursorAdapter mAdapter;

    /**
     * Listview item view currently being moved
     */
    private View mListItemView;

    /**
     * Front view of listview item
     */
    private View mFrontView;

    /**
     * Back view of listview item
     */
    private View mBackView;

    /**
     * Archive view shown on item swiped right
     */
    private View mArchiveView;

    /**
     * Delete view shown on item swiped left
     */
    private View mDeleteView;

    /**
     * Container for quick action buttons
     */
    private View mDropdownView;

    private View mHighlightedListItemView;

    /**
     * A {@link android.view.VelocityTracker} to determine a fling or wipe gesture
     */
    private VelocityTracker mVelocityTracker;

    /**
     * Holds the listview's width
     */
    private int mListViewWidth = 0;

    /**
     * Raw screen X at ACTION_DOWN; mDeltaX is the current raw X minus this value, so a positive
     * delta means a drag to the right.
     */
    private float mDownX;
    /**
     * Display density from the fragment's resources, used only to size mLeftBuffer.
     */
    private float mDensity;
    private float mDeltaX;
    /**
     * Absolute velocities in pixels per second, because computeCurrentVelocity is called with
     * 1000.
     */
    private float mVelocityX;
    private float mVelocityY;
    /**
     * Width of the left edge strip in pixels, equal to 40dp; for example, density 3.0 gives 120px,
     * so a touch starting at raw X below 120 is not tracked.
     */
    private float mLeftBuffer;

    /**
     * Set once ACTION_MOVE passes the swipe test and left true until the next ACTION_DOWN, because
     * resetMemberVariables does not clear it; the long-click listener refuses to open a dropdown
     * while it is true.
     */
    private boolean mIsSwiping;

    /**
     * Recomputed on each move that passes the swipe test; move and animate read it to choose the
     * icon offset and the exit side.
     */
    private boolean mIsSwipingRight;

    /**
     * Current swipe action type
     */
    private int mSwipeCurrentAction = SWIPE_ACTION_NONE;

    /**
     * Duration of the swipe animation
     */
    private int mAnimationTime = REMOVE_ANIMATION_DURATION;

    /**
     * Position of the list item currently being accessed
     */
    private int mListItemPosition = 0;

    /**
     * Id of the message whose dropdown was last shown; it is updated only when mEvoMessageId is
     * nonzero, so an empty lookup keeps the previous selection.
     */
    private long mSelectedEmailId = 0;

    /**
     * Minimum velocity required to detect a fling gesture.
     */
    private float mMinFlingVelocity = 500;

    /**
     * Set by a fast release at ACTION_UP and copied into AnimateView before resetMemberVariables
     * clears it.
     */
    private boolean mIsSwiped = false;

    private Drawable mArchiveBackground;

    private String mArchiveBackgroundColor = "#0F660C";

    private Drawable mDeleteBackground;

    private Drawable mDeleteIcon;

    private String mDeleteBackgroundColor = "#DD1313";

    /**
     * Supplied by setCursor; row N of the list maps to cursor row N minus the header count.
     */
    private Cursor mCursor;

    /**
     * Id read by setMessageId, reset to zero on each ACTION_DOWN; zero makes animate return early
     * and makes a tap undo its highlight instead of opening the message.
     */
    private long mEvoMessageId = 0;

    /**
     * Maps adapter item ids to child tops taken before a removal; closeAnimate fills it and its
     * pre-draw listener reads it and then clears it.
     */
    HashMap<Long, Integer> mItemIdTopMap = new HashMap<>();

    /**
     * Read from preferences by updateSettings; it selects the left-swipe background and, when the
     * dismiss animation ends, whether a left swipe prompts for a snooze date or trashes the
     * message.
     */
    private boolean mIsSnoozeEnabled = false;

    private static EmailListTouchListener mEmailListTouchListener;

    public static EmailListTouchListener getInstance() {
        return mEmailListTouchListener;
    }

    public long getSelectedEmailId() {
        return mSelectedEmailId;
    }

    /**
     * Must be constructed with a fragment that already has resources and a preference manager,
     * since density, drawables and settings are read here.
     */
    public EmailListTouchListener(ListView listview,
                                  EmailListFragment fragment,
                                  EmailListCursorAdapter adapter) {

        mEmailListTouchListener = this;
        mListView = listview;
        mFragment = fragment;
        mDensity = fragment.getResources().getDisplayMetrics().density;
        mLeftBuffer = 40 * mDensity;
        mArchiveBackground = mFragment.getResources().getDrawable(R.drawable.archive_background);
        mAdapter = adapter;

        // Runs after mFragment is assigned because it reads the swipe-left preference through the
        // fragment.
        updateSettings();

        /**
         * On item click with no dropdown shown, highlight the item and open the email. Otherwise hide the dropdown.
         */
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored so highlightItem and the later unhighlight calls work on the tapped row.
                mListItemView = view;
                if (mDropdownView == null) {
                    // isHeaderView also stores the row position in mListItemPosition, which
                    // setMessageId reads next, so this call has to come first.
                    if (!isHeaderView(mListItemView)) {
                        highlightItem();
                        setMessageId();
                        // With no id read, the highlight just applied is undone and nothing opens;
                        // otherwise the id travels to ViewEmailActivity under the extra key
                        // evo_message_id.
                        if (mEvoMessageId == 0) {
                            unhighlightItem(mListItemView);
                        } else {
                            Intent viewEmailIntent = new Intent(mFragment.getActivity(), ViewEmailActivity.class);
                            viewEmailIntent.putExtra("evo_message_id", mEvoMessageId);
                            mFragment.startActivity(viewEmailIntent);
                        }
                    }
                } else {
                    // While a dropdown is open, a tap only closes it and opens nothing.
                    hideDropdown(mDropdownView);
                }
            }
        });

        /**
         * On item long click with no dropdown shown and no swipe in progress, show the email item quick actions dropdown.
         */
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press; false is returned when a swipe is in
                // progress, the view is null, or no message could be loaded.
                mListItemView = view;
                if (mDropdownView == null || mDropdownView.getVisibility() != View.VISIBLE) {
                    if (!mIsSwiping) {
                        if (view == null) {
                            return false;
                        } else {
                            // setMessage reads the row at mListItemPosition as left by the
                            // preceding touch, not the position argument of this callback.
                            setMessage();
                            if (mEvoMessage == null) return false;
                        }
                        // Closes any earlier dropdown, which also unhighlights its row and clears
                        // mDropdownView, before the new row's dropdown is looked up.
                        hideDropdown(mDropdownView);
                        mDropdownView = view.findViewById(R.id.dropdown);
                        showDropdown(mDropdownView, mListItemView);
                    } else {
                        return false;
                    }
                } else {
                    // A long press while a dropdown is visible just closes it and still consumes
                    // the event.
                    hideDropdown(mDropdownView);
                }
                return true;
            }
        });
    }

    /**
     * Public so it can be called again after preferences change; the new value takes effect for
     * gestures detected after the call.
     */
    public void updateSettings() {
        mIsSnoozeEnabled = mFragment.getPreferenceManager().getSwipeLeftToSnooze();
        if (mIsSnoozeEnabled) {
            mDeleteBackground = mFragment.getResources().getDrawable(R.drawable.bg_sn_swipe);
        } else {
            mDeleteBackground = mFragment.getResources().getDrawable(R.drawable.delete_background);
        }
    }

    /**
     * Applies the highlighted look to the current list item view.
     */
    private void highlightItem() {
        // unhighlightItem checks this tag, so without it the later restore would do nothing.
        mListItemView.setTag(R.id.HIGHLIGHTED, true);

        // Set front view background to highlighted
        ViewUtil.setBackgroundAndKeepPadding((LinearLayout)mListItemView.findViewById(R.id.front), R.drawable.cell_highlight);

        // Get text views to highlight
        TextView fromName = (TextView)mListItemView.findViewById(R.id.from_name);
        TextView subject = (TextView)mListItemView.findViewById(R.id.subject);
        TextView preview = (TextView)mListItemView.findViewById(R.id.message_preview);
        TextView date = (TextView)mListItemView.findViewById(R.id.date);
        TextView itemCount = (TextView)mListItemView.findViewById(R.id.item_count);

        // The avatar overlay and the text colours are switched to the highlighted set;
        // unhighlightItem reverses each of these changes.
        ImageView overlay = (ImageView)mListItemView.findViewById(R.id.email_avatar_overlay);
        overlay.setImageResource(R.drawable.avatar_shadow);
        int color = mFragment.getResources().getColor(R.color.white);
        fromName.setTextColor(color);
        subject.setTextColor(color);
        preview.setTextColor(color);
        date.setTextColor(color);

        color = mFragment.getResources().getColor(R.color.blue_1);
        itemCount.setBackgroundResource(R.drawable.item_count_background_highlited);
        itemCount.setTextColor(color);
    }

    /**
     * Re-creates opposite of highlight item above
     * @param item  The item to unhighlight
     */
    private void unhighlightItem(View item) {
        // Only rows tagged as highlighted are restored, so repeated calls or calls on rows that
        // were never highlighted change nothing.
        if (item == null) return;

        Boolean highlighted = (Boolean) item.getTag(R.id.HIGHLIGHTED);
        if (highlighted == null || !highlighted) return;

        DebugLog.v("Unhighlight Item");
        item.setTag(R.id.HIGHLIGHTED, false);

        LinearLayout frontView = (LinearLayout)item.findViewById(R.id.front);
        if (frontView == null) return;

        // The front view gets a plain colour here rather than the drawable highlightItem replaced.
        frontView.setBackgroundColor(mFragment.getResources().getColor(R.color.light_grey_3));

        LinearLayout backView = (LinearLayout)item.findViewById(R.id.back);

        // When the back view is not found inside the given view, it is looked up in that view's
        // parent, which covers the grandparent passed in by hideDropdown.
        if (backView == null) backView = (LinearLayout)((View)item.getParent()).findViewById(R.id.back);
        if (backView != null) {
            backView.setVisibility(View.GONE);
        }
        int color = mFragment.getResources().getColor(R.color.dark_grey_2);

        // Get text views to unhighlight
        TextView fromName = (TextView)item.findViewById(R.id.from_name);
        TextView subject = (TextView)item.findViewById(R.id.subject);
        TextView preview = (TextView)item.findViewById(R.id.message_preview);
        TextView date = (TextView)item.findViewById(R.id.date);
        TextView itemCount = (TextView)item.findViewById(R.id.item_count);

        ImageView overlay = (ImageView)item.findViewById(R.id.email_avatar_overlay);
        overlay.setImageResource(R.drawable.message_avatar_shadow);

        fromName.setTextColor(color);
        subject.setTextColor(color);

        preview.setTextColor(mFragment.getResources().getColor(R.color.dark_grey_3));
        date.setTextColor(mFragment.getResources().getColor(R.color.blue_2));

        itemCount.setBackgroundResource(R.drawable.item_count_background);
        itemCount.setTextColor(mFragment.getResources().getColor(R.color.white));
    }

    /**
     * Loads the full message through the DAO using the id column of the cursor row; for example,
     * with one header, list position 3 reads cursor row 2. If the cursor cannot move there,
     * mEvoMessage keeps its previous value. Requires mCursor to have been set.
     */
    private void setMessage() {
        EVOMessageDao evoMessageDao = EVOActivity.getDaoSession().getEVOMessageDao();
        int idIndex = mCursor.getColumnIndex(EVOMessageDao.Properties.Id.columnName);
        if (mCursor.moveToPosition(mListItemPosition - getHeaderCount())) {
            mEvoMessage = evoMessageDao.load(mCursor.getLong(idIndex));
        }
    }

    /**
     * Same row mapping as setMessage, but it only reads the id, with no DAO load; on a failed
     * move, mEvoMessageId stays at its previous value.
     */
    private void setMessageId() {
        int idIndex = mCursor.getColumnIndex(EVOMessageDao.Properties.Id.columnName);
        if (mCursor.moveToPosition(mListItemPosition - getHeaderCount())) {
            mEvoMessageId = mCursor.getLong(idIndex);
        }
    }

    public void setCursor(Cursor cursor) {
        this.mCursor = cursor;
    }

    /**
     * Requires mListItemView to be set; the back view is made visible at touch down so it shows
     * once the front view is dragged, and ACTION_UP or ACTION_CANCEL without a swipe hides it
     * again.
     */
    public void setupViews() {
        mFrontView = mListItemView.findViewById(R.id.front);
        mBackView = mListItemView.findViewById(R.id.back);
        mBackView.setVisibility(View.VISIBLE);
        mArchiveView = mListItemView.findViewById(R.id.archive);
        mDeleteView = mListItemView.findViewById(R.id.delete);

    }

    public void showDropdown(View dropdown, View listitem) {

        if (dropdown == null || listitem == null) return;

        // Highlights mListItemView, not the listitem argument, so callers set that field to the
        // same row first.
        highlightItem();

        final ViewGroup.LayoutParams lp = dropdown.getLayoutParams();
        final View dropdownView = dropdown;
        dropdown.setVisibility(View.VISIBLE);
        // Grows the height from 0 to 100 raw pixels over 200ms, applying each animated value to
        // the shared layout params.
        ValueAnimator animator = ValueAnimator.ofInt(0, 100).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (int)animation.getAnimatedValue();
                dropdownView.setLayoutParams(lp);
            }
        });
        animator.start();

        // Bound after the animation starts; the icons show the message state at the moment the
        // dropdown opens.
        setupDropdown(dropdown, listitem);

        if (mEvoMessageId != 0) {
            mSelectedEmailId = mEvoMessageId;
        }
    }

    /**
     * Loads the message when none is held yet; every click handler here reads the mEvoMessage
     * field at click time, not when it is bound.
     */
    public void setupDropdown(final View dropdown, final View listitem) {
        if (mEvoMessage == null) {
            setMessage();
        }

        ImageView label = (ImageView)dropdown.findViewById(R.id.label);
        ImageView starred = (ImageView)dropdown.findViewById(R.id.starred);
        ImageView reply = (ImageView)dropdown.findViewById(R.id.reply);
        ImageView forward = (ImageView)dropdown.findViewById(R.id.forward);
        ImageView unread = (ImageView)dropdown.findViewById(R.id.unread);

        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The MenuDrawer callback receives a chosen folder id, adds it to the message as a
                // label and then closes the current dropdown.
                MenuDrawer.getInstance().selectFolder(new CallLong() {
                    @Override
                    public void call(Long id) {
                        mEvoMessage.addLabel(id);
                        hideDropdown(mDropdownView);
                    }
                });
            }
        });

        // Forward and reply leave the dropdown open.
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEvoMessage.loadForward();
            }
        });

        // The star icon reflects the starred state at the moment the dropdown opens; toggleStarred
        // receives both the icon and the row to update.
        if (mEvoMessage.getIsStarred()) {
            starred.setImageResource(R.drawable.quick_star_active);
        } else {
            starred.setImageResource(R.drawable.quick_star);
        }

        starred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEvoMessage.toggleStarred(view, listitem);
                hideDropdown(dropdown);
            }
        });

        reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEvoMessage.loadReply();
            }
        });

        // A read message shows the active eye icon and an unread one shows the disabled icon.
        if (mEvoMessage.getIsRead()) {
            unread.setImageResource(R.drawable.quick_eye);
        } else {
            unread.setImageResource(R.drawable.quick_eye_disabled);
        }

        unread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEvoMessage.toggleRead(view, listitem);
                hideDropdown(dropdown);
            }
        });

    }

    /**
     * Public entry that clears the current row's highlight and closes any visible dropdown.
     */
    public void unhighlightSelectedListItem() {
        if (mListItemView != null) {
            unhighlightItem(mListItemView);
        }
        if (mDropdownView != null && mDropdownView.getVisibility() == View.VISIBLE) {
            hideDropdown(mDropdownView);
        }
    }

    public void hideDropdown(View dropdown) {
        if (dropdown == null) return;
        // Expects the dropdown to sit exactly two levels below its list row; that grandparent is
        // what gets unhighlighted.
        View listitem = (View)dropdown.getParent().getParent();
        unhighlightItem(listitem);
        // Cleared before the collapse runs, so the click listeners already treat the dropdown as
        // closed while it shrinks.
        mDropdownView = null;

        final View dropdownView = dropdown;
        final ViewGroup.LayoutParams lp = dropdown.getLayoutParams();

        // A zero height means it is already collapsed, so no animation runs and the visibility is
        // left as it is.
        if (lp.height == 0) return;

        // Shrinks the height from 100 to 0 over 200ms; only when the animation ends is the view
        // set to GONE.
        ValueAnimator animator = ValueAnimator.ofInt(100, 0).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (int)animation.getAnimatedValue();
                dropdownView.setLayoutParams(lp);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                dropdownView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    public int getHeaderCount() {
        return mListView.getHeaderViewsCount();
    }

    /**
     * Also records the view's position in mListItemPosition; a view that is not in the list yields
     * AdapterView.INVALID_POSITION (-1), which is below the header count and so counts as a
     * header.
     */
    public boolean isHeaderView(View view) {
        int headerCount = getHeaderCount();
        mListItemPosition = mListView.getPositionForView(view);
        return mListItemPosition < headerCount;
    }

    /**
     * Listener method called whenever the view is touched
     *
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Stays false unless a swipe is moving or being finished, so taps, long presses and
        // scrolling still reach the list.
        boolean handled = false;

        if (mListViewWidth == 0) {
            mListViewWidth = mListView.getWidth();
        }

        switch(event.getActionMasked()) {

            /**
             * Reset the swipe state and start tracking the touched item
             */
            case MotionEvent.ACTION_DOWN: {
                // Tells the fragment a finger is down; ACTION_UP and ACTION_CANCEL set it back to
                // false.
                mFragment.setIsBeingTouched(true);

                // New swipe, no swipe yet
                mIsSwiping = false;

                // New touch event, so there is no current swipe action
                mSwipeCurrentAction = SWIPE_ACTION_NONE;

                // No message
                mEvoMessageId = 0;
                mEvoMessage = null;

                // Exit immediately if we are in edit mode or if touch is happening on extreme left of device.
                if (mAdapter.getIsInEditMode() || event.getRawX() < mLeftBuffer) {
                    break;
                }

                // ListViewUtility finds the row under the touch point; no row or a header row also
                // leaves the tracker unset.
                mListItemView = ListViewUtility.findActiveViewByTouch(mListView, event);

                if (mListItemView == null || isHeaderView(mListItemView)) {
                    break;
                }

                // Record the x down, store the position and add the velocity tracker
                mDownX = event.getRawX();
                mListItemPosition = mListView.getPositionForView(mListItemView);

                // Obtained here and recycled in resetMemberVariables; ACTION_MOVE relies on a
                // non-null tracker to know the touch down was accepted.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);

                // Find the front view, back view, archive view and delete view of this item
                setupViews();

                // Only the id is read now; the full message is loaded once a swipe is detected.
                setMessageId();

                break;
            }

            /**
             * Finishes a swipe, deciding whether it was a fling that dismisses the item
             */
            case MotionEvent.ACTION_UP: {
                mFragment.setIsBeingTouched(false);
                // Only finish the swipe if one is in progress
                if (mVelocityTracker != null && mIsSwiping) {

                    mDeltaX = event.getRawX() - mDownX;
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    mVelocityX = Math.abs(mVelocityTracker.getXVelocity());
                    mVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                    // For example, an X speed of 800 px/s against the 500 threshold marks the item
                    // as swiped, and animate then slides it out; slower releases spring back.
                    if (mMinFlingVelocity <= mVelocityX && mIsSwiping) {
                        // Set swiped to true, this executes the exit animation
                        mIsSwiped = true;
                        if (mEvoMessage == null) {
                            setMessage();
                        }
                    }

                    // animate copies the views and mIsSwiped into an AnimateView first, which is
                    // why it must run before resetMemberVariables nulls those fields.
                    animate();
                    resetMemberVariables();
                    handled = true;

                    break;
                }

                resetMemberVariables();
                if (mBackView != null) {
                    mBackView.setVisibility(View.GONE);
                }
                break;
            }

            /**
             * The gesture went to another view (the list scrolls): no swipe, as an up without one
             */
            case MotionEvent.ACTION_CANCEL: {
                // Handled like a release without a swipe, so a partial drag is not animated back
                // here.
                mFragment.setIsBeingTouched(false);
                resetMemberVariables();
                if (mBackView != null) {
                    mBackView.setVisibility(View.GONE);
                }
                break;
            }

            /**
             * This gesture detector determines if a swipe has occurred
             */
            case MotionEvent.ACTION_MOVE: {

                // A null tracker means ACTION_DOWN was ignored for this gesture.
                if (mVelocityTracker == null) break;

                mDeltaX = event.getRawX() - mDownX;

                // Find the velocity for X and Y movement
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                mVelocityX = Math.abs(mVelocityTracker.getXVelocity());
                mVelocityY = Math.abs(mVelocityTracker.getYVelocity());

                /**
                 * If the X distance is between 50 and 100 in either direction and the X velocity
                 * exceeds the Y velocity by more than 300, we determine this is a swipe
                 */
                if ( -100 < mDeltaX && mDeltaX < 100 && mVelocityY + 300 < mVelocityX && Math.abs(mDeltaX) > MIN_X )
                {
                    mIsSwiping = true;

                    mIsSwipingRight = (mDeltaX > 0);

                    // Make sure message is set
                    setMessage();

                    // The direction picks both the icon view and the background: archive for a
                    // right swipe, delete or snooze for a left one.
                    if (mIsSwipingRight) {
                        mSwipeCurrentAction = SWIPE_ACTION_ARCHIVE;

                        mArchiveView.setVisibility(View.VISIBLE);
                        mDeleteView.setVisibility(View.GONE);
                        mBackView.setBackgroundDrawable(mArchiveBackground);

                    } else {
                        mSwipeCurrentAction = SWIPE_ACTION_DELETE;

                        mArchiveView.setVisibility(View.GONE);
                        mDeleteView.setVisibility(View.VISIBLE);
                        mBackView.setBackgroundDrawable(mDeleteBackground);

                    }

                    // Hide the drop down menu
                    if (mDropdownView != null && mDropdownView.getVisibility() == View.VISIBLE) {
                        hideDropdown(mDropdownView);
                    }
                }

                if (mIsSwiping) {

                    // Keeps the list and its parents from intercepting the rest of the gesture
                    // while the row is dragged; this is released when the item springs back or
                    // after rows shift in closeAnimate.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    move();

                    handled = true;
                }
                break;
            }
        }

        return handled;
    }

    /**
     * The front view follows the finger, and the back view's alpha is the distance divided by 150.
     * The action icon stays still until the drag passes the icon's width, then moves half as fast;
     * vWidth stays 150 when there is no action.
     */
    private void move() {
        mFrontView.setTranslationX(mDeltaX);
        float absDeltaX = Math.abs(mDeltaX);
        int vWidth = 150;
        if (mSwipeCurrentAction == SWIPE_ACTION_ARCHIVE) {
            vWidth = mArchiveView.getWidth();
        } else if (mSwipeCurrentAction == SWIPE_ACTION_DELETE) {
            vWidth = mDeleteView.getWidth();
        }

        mBackView.setAlpha(absDeltaX / 150);

        // Clamping to at least vWidth makes the right-swipe offset zero for short drags; for
        // example, vWidth 100 and delta 160 give (160 - 100) / 2 = 30.
        absDeltaX = absDeltaX < vWidth ? vWidth : absDeltaX;

        float translateVal;

        if (mIsSwipingRight) {
            translateVal = (absDeltaX - vWidth) / 2;
        } else {
            float front_width = mFrontView.getWidth();
            // For a left swipe the offset is measured from the front view's width; for example,
            // width 1000, delta -160 and vWidth 100 give 1000 - 160 + 80 - 50 = 870.
            translateVal = front_width + mDeltaX + absDeltaX / 2 - vWidth/2;
        }

        if (mSwipeCurrentAction == SWIPE_ACTION_ARCHIVE) {
            mArchiveView.setTranslationX(translateVal);
        } else if (mSwipeCurrentAction == SWIPE_ACTION_DELETE) {
            mDeleteView.setTranslationX(translateVal);
        }
    }

    /**
     * Animates the swiped list item either back into place or out of the list.
     *
     */
    private void animate() {
        // Nothing is animated without a row or a message id; in that case the front view keeps its
        // translation until something else resets it.
        if (mListItemView == null || mEvoMessageId == 0) return;

        if (mEvoMessage == null) {
            setMessage();
        }

        // Default X translation and alpha amount
        int translationX = 0;
        int alpha = 1;
        // Snapshot of the gesture state, because resetMemberVariables clears the fields right
        // after this returns while the animation callbacks run later.
        final AnimateView animateView = new AnimateView();
        animateView.frontView = mFrontView;
        animateView.backView = mBackView;
        animateView.listItemView = mListItemView;
        animateView.archiveView = mArchiveView;
        animateView.deleteView = mDeleteView;
        animateView.action = mSwipeCurrentAction;
        animateView.position = mListItemPosition;
        animateView.isSwiped = mIsSwiped;
        animateView.evoMessage = mEvoMessage;

        // Dismissal needs both a fast release and a loaded message; otherwise isSwiped is forced
        // false so the end callback treats the row as sprung back.
        if (animateView.isSwiped && animateView.evoMessage != null) {
            // When dismissing, slide out by the item's width and fade the list item view out
            final int viewWidth = animateView.listItemView.getWidth();
            // Slides out by the row's full width in the swipe direction, for example +1080 for a
            // 1080px row swiped right.
            translationX = mIsSwipingRight ? viewWidth : -viewWidth;
            animateView.listItemView.animate().alpha(0f).setDuration(mAnimationTime);
            alpha = 0;
        } else {
            animateView.isSwiped = false;
        }

        // Fade the list item to the chosen alpha and slide the front view
        animateView.listItemView.animate().alpha(alpha).setDuration(mAnimationTime);
        animateView.frontView.animate().translationX(translationX).alpha(alpha).setDuration(mAnimationTime).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Always need to change this back.. because recycling
                animateView.backView.setVisibility(View.GONE);
                if (animateView.isSwiped) {
                    // If dismissed then hide the archive and delete views
                    animateView.archiveView.setVisibility(View.GONE);
                    animateView.deleteView.setVisibility(View.GONE);
                    // Only a left swipe with snooze enabled waits for a date; every other
                    // dismissal applies its action at once.
                    if (mIsSnoozeEnabled && animateView.action == SWIPE_ACTION_DELETE) {
                        promptSnooze(animateView);
                    } else {
                        closeAnimate(animateView);
                    }
                } else {
                    // Otherwise let the list intercept touch events again
                    mListView.requestDisallowInterceptTouchEvent(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void promptSnooze(final AnimateView animateView) {
        // Callbacks from the fragment: a chosen date is stored in the snapshot and the row is
        // closed, which snoozes the message until that date; cancelling restores the row through
        // cancelAnimate.
        mFragment.snooze(new ISnooze() {
            @Override
            public void snooze(Date date) {
                animateView.snoozeDate = date;
                closeAnimate(animateView);
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelAnimate(animateView);
            }
        });
    }

    /**
     * Per-gesture copy of the views and values that the end-of-animation callbacks need after the
     * listener's own fields are reset.
     */
    private static class AnimateView {
        View frontView;
        View backView;
        View listItemView;
        View archiveView;
        View deleteView;
        int action;
        int position;
        boolean isSwiped;
        EVOMessage evoMessage;
        Date snoozeDate;
    }


    /**
     * Restores alpha and visibility, clears the back view's background and slides the front view
     * home over 100ms; makeVisible then shows the icon views that the dismissal hid.
     */
    private void cancelAnimate(final AnimateView animateView) {
        animateView.frontView.setVisibility(View.VISIBLE);
        animateView.listItemView.setVisibility(View.VISIBLE);
        animateView.backView.setBackgroundDrawable(null);

        animateView.frontView.setAlpha(1);
        animateView.listItemView.setAlpha(1);

        animateView.frontView.animate().translationX(0).setDuration(100).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                makeVisible(animateView);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }



    /**
     * Both icon views become visible again; the next detected swipe hides the one it does not use.
     */
    private void makeVisible(AnimateView animateView) {

        animateView.archiveView.setVisibility(View.VISIBLE);
        animateView.deleteView.setVisibility(View.VISIBLE);
        animateView.frontView.setVisibility(View.VISIBLE);
        animateView.listItemView.setVisibility(View.VISIBLE);

        animateView.archiveView.setAlpha(1);
        animateView.deleteView.setAlpha(1);
        animateView.frontView.setAlpha(1);
        animateView.listItemView.setAlpha(1);
    }

    /**
     * This should be called only when item is removed because there is no way to reverse the changes
     * from archive and delete.
     */
    private void closeAnimate(AnimateView animateView) {
        // Records each other row's top by item id, applies the action, refreshes the list and
        // resets this row's transforms, since the view may be recycled; on the next pre-draw, rows
        // move from their old tops to their new ones.
        ViewGroup.LayoutParams lp = animateView.listItemView.getLayoutParams();

        int firstVisiblePosition = mListView.getFirstVisiblePosition();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            if (child != animateView.listItemView) {
                // Positions include headers, matching the adapter returned by ListView.getAdapter,
                // so these item ids line up with those looked up after the refresh.
                int position = firstVisiblePosition + i;
                long itemId = mListView.getAdapter().getItemId(position);
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }

        mFragment.setLastMessageActionId(animateView.evoMessage.getId());

        // A left swipe snoozes until the date from promptSnooze when snooze is enabled and trashes
        // otherwise.
        if (animateView.action == SWIPE_ACTION_ARCHIVE) {
            animateView.evoMessage.archive();
        } else if (animateView.action == SWIPE_ACTION_DELETE) {
            if (mIsSnoozeEnabled) {
                animateView.evoMessage.snooze(animateView.snoozeDate);
            } else {
                animateView.evoMessage.trash();
            }
        }

        // Refresh the list
        mFragment.refreshEmailsImmediate();
        animateView.listItemView.setAlpha(1f);
        animateView.listItemView.setTranslationX(0);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        animateView.listItemView.setLayoutParams(lp);

        animateView.frontView.setAlpha(1f);
        animateView.frontView.setTranslationX(0);
        animateView.frontView.setVisibility(View.VISIBLE);

        final ViewTreeObserver observer = mListView.getViewTreeObserver();
        if (observer != null) {

            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    // Removed at once so the listener runs for a single frame only.
                    observer.removeOnPreDrawListener(this);

                    boolean firstAnimation = true;
                    int firstVisiblePosition = mListView.getFirstVisiblePosition();

                    for (int i = 0; i < mListView.getChildCount(); i++) {

                        final View child = mListView.getChildAt(i);
                        int position = firstVisiblePosition + i;
                        // Headers were never recorded, so they are skipped.
                        if (position >= mListView.getHeaderViewsCount()) {
                            long itemId = mListView.getAdapter().getItemId(position);
                            Integer startTop = mItemIdTopMap.get(itemId);
                            int top = child.getTop();

                            if (startTop != null) {

                                if (startTop != top) {
                                    // Animate the child view
                                    int delta = startTop - top;
                                    child.setTranslationY(delta);
                                    child.animate().setDuration(REMOVE_ANIMATION_DURATION).translationY(0);
                                    // Only the first animated row gets the end listener that
                                    // re-enables the list and releases interception.
                                    if (firstAnimation) {
                                        child.animate().setListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                mListView.setEnabled(true);
                                                mListView.requestDisallowInterceptTouchEvent(false);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                        firstAnimation = false;
                                    }
                                }
                            } else {
                                // Animate an item newly coming into view
                                int childHeight = child.getHeight() + mListView.getDividerHeight();
                                // For a row that was not on screen before, the offset is one row
                                // height plus the divider; for example, 120 + 2 = 122 starts it
                                // 122px below, or above when it is the first child.
                                int d = i > 0 ? childHeight : -childHeight;
                                int delta = (top + d) - top;
                                child.setTranslationY(delta);
                                child.animate().setDuration(REMOVE_ANIMATION_DURATION).translationY(0);
                                if (firstAnimation) {
                                    child.animate().setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            mListView.setEnabled(true);
                                            mListView.requestDisallowInterceptTouchEvent(false);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                    firstAnimation = false;
                                }
                            }
                        }
                    }

                    // Cleared so ids recorded for this removal cannot match rows in a later one.
                    mItemIdTopMap.clear();
                    return true;
                }
            });
        }
    }

    /**
     * Recycles the tracker obtained at ACTION_DOWN and clears the drag values and item views;
     * mBackView, mIsSwiping, mSwipeCurrentAction and mListItemPosition are left as they are.
     */
    private void resetMemberVariables() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        mDownX = 0;
        mVelocityX = 0;
        mVelocityY = 0;
        mDeltaX = 0;

        mListItemView = null;
        mFrontView = null;
        mArchiveView = null;
        mDeleteView = null;

        mIsSwiped = false;

    }

}
