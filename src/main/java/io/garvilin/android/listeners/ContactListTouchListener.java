/*
 * Lets a user swipe a row of a contact list to the right to toggle that contact's starred flag.
 * onTouch follows each gesture: ACTION_DOWN finds the touched row and its front, back and star
 * views, ACTION_MOVE decides whether the drag is a horizontal swipe and slides the front view with
 * move(), and ACTION_UP measures the release speed and calls animate(). When the release was a
 * fling, the end of the slide-back animation calls toggleStarredContact, which writes the flipped
 * flag to the contacts provider and has the fragment reload its cursor. The touch fields are
 * shared across these calls and cleared by resetMemberVariables after each gesture.
 */
package io.garvilin.android.listeners;

import android.animation.Animator;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ListView;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.R;
import io.garvilin.android.adapters.ContactListCursorAdapter;
import io.garvilin.android.fragments.SelectContactsFragment;
import io.garvilin.android.utility.ListViewUtility;

public class ContactListTouchListener implements View.OnTouchListener {
    // Constants
    private static final long mAnimationTime = 200;
    /**
     * In pixels per second, since velocities are computed with a 1000 ms unit; a release slower
     * than this slides the row back without toggling anything.
     */
    private static final float mMinFlingVelocity = 500;

    /**
     * Obtained on ACTION_DOWN only when a row was hit, and recycled in resetMemberVariables; while
     * it is null, MOVE events are ignored and UP only resets.
     */
    private VelocityTracker mVelocityTracker;

    // State
    private boolean mIsSwiping;
    /**
     * Set on ACTION_MOVE from the sign of the drag; only rightward drags move the row.
     */
    private boolean mIsSwipingRight;

    // Touches
    private float mDeltaX;
    private float mDownX;
    private float mVelocityX;
    private float mVelocityY;

    private ContactListCursorAdapter mAdapter;
    private View mListItemView;
    private int mListItemPosition = 0;

    private View mFrontView;
    private View mBackView;

    /**
     * Set on ACTION_UP when the release counts as a fling, then copied into animate's listener
     * before the fields are reset.
     */
    private boolean mIsSwiped = false;
    private ListView mListView;
    /**
     * Read lazily on the first touch, because getWidth returns 0 until the list has been laid out;
     * once nonzero it is not read again.
     */
    private int mListViewWidth = 0;

    private View mStar;

    // Fragment whose cursor is reset after a contact is toggled
    private SelectContactsFragment mSelectContactsFragment;

    /**
     * Constructor
     * @param listView
     */
    public ContactListTouchListener(ListView listView, ContactListCursorAdapter adapter, SelectContactsFragment selectContactsFragment){
        mListView = listView;
        mAdapter = adapter;
        mSelectContactsFragment = selectContactsFragment;
    }

    /**
     * Needs mListItemView to be set, so it is only called from ACTION_DOWN after a row was found
     * under the touch.
     */
    public void setupViews(){
        mFrontView = mListItemView.findViewById(R.id.front);
        mBackView = mListItemView.findViewById(R.id.back);
        mStar = mListItemView.findViewById(R.id.star);
    }

    /**
     * Stays true from the MOVE that started a swipe until the next ACTION_DOWN, since
     * resetMemberVariables does not clear it.
     */
    public boolean isSwiping(){
        return mIsSwiping;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean handled = false;

        // Set listview width
        if (mListViewWidth == 0){
            mListViewWidth = mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                mIsSwiping = false;
                mListItemView = ListViewUtility.findActiveViewByTouch(mListView, motionEvent);
                if (mListItemView != null){
                    mDownX = motionEvent.getRawX();
                    // The cursor row is looked up by this position later in toggleStarredContact.
                    mListItemPosition = mListView.getPositionForView(mListItemView);
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                    setupViews();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap or a vertical scroll returns false here, so the event is left to the list
                // for its click or scroll handling.
                if (mVelocityTracker == null || !mIsSwiping){
                    resetMemberVariables();
                    break;
                }
                mDeltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);

                // Compute opening velocity
                mVelocityTracker.computeCurrentVelocity(1000);
                mVelocityX = Math.abs(mVelocityTracker.getXVelocity());
                mVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                // Only horizontal speed counts: a release at 650 px/s across marks the row swiped,
                // while 400 px/s lets it spring back with no change.
                if (mMinFlingVelocity <= mVelocityX && mIsSwiping){
                    mIsSwiped = true;
                }

                // Animate
                animate();
                handled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                resetMemberVariables();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker == null){
                    break;
                }
                mDeltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                mVelocityX = Math.abs(mVelocityTracker.getXVelocity());
                mVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                // A swipe starts only while the drag is still within 100 px of the down point and
                // horizontal speed beats vertical by more than 300 px/s; 900 against 500
                // qualifies, 700 against 500 does not. Once set it is not re-checked, so later
                // moves past 100 px keep sliding.
                if (-100 < mDeltaX && mDeltaX < 100 && (mVelocityY + 300) < mVelocityX){
                    mIsSwiping = true;
                }

                if (mIsSwiping){
                    mIsSwipingRight = (mDeltaX > 0) ? true : false;
                    // A leftward drag returns false and leaves the row where it is.
                    if (!mIsSwipingRight)
                        break;

                    // Cancel listview swipe
                    mListView.requestDisallowInterceptTouchEvent(true);

                    // Translation
                    move();
                    handled = true;
                }
                break;
        }
        return handled;
    }

    private void move() {
        float deltaX = mDeltaX;

        // Move front view
        mFrontView.setTranslationX(deltaX);

        // Move back view
        float absDeltaX = Math.abs(deltaX);
        int starWidth = mStar.getWidth();
        // The back view fades in over the first 150 px of drag; a 75 px drag gives alpha 0.5.
        mBackView.setAlpha(absDeltaX / 150);

        // Clamping to the star width keeps the star position from going negative on short drags.
        if (absDeltaX < starWidth) {
            absDeltaX = starWidth;
        }
        float starPosition = 0;
        if (mIsSwipingRight){
            // Centers the star in the gap revealed on the left: with starWidth 40 and a 120 px
            // drag it goes to 40, spanning 40 to 80 around the gap's middle at 60.
            starPosition = (absDeltaX - starWidth)/2;
        } else {
            float frontWidth = mFrontView.getWidth();
            // Centers the star in the gap opened at the right edge: frontWidth 400, drag -120 and
            // starWidth 40 give 400 - 120 + 60 - 20 = 320, spanning 320 to 360 around the gap's
            // middle at 340.
            starPosition = frontWidth + deltaX + (absDeltaX)/2 - starWidth/2;
        }
        mStar.setTranslationX(starPosition);
    }

    private void animate() {
        // The front view always slides back to rest, so a swipe never leaves a row open.
        int moveTo = 0;
        final int position = mListItemPosition;
        // Position and fling flag are copied into finals because resetMemberVariables and the next
        // ACTION_DOWN can change the fields before the 200 ms animation ends.
        final boolean isSwiped = mIsSwiped;
        mFrontView.animate()
                .translationX(moveTo)
                .setDuration(mAnimationTime)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (isSwiped){
                            // Restores the field because toggleStarredContact reads the position
                            // from it rather than from a parameter.
                            mListItemPosition = position;
                            toggleStarredContact();
                        }

                        resetMemberVariables();
                        // Lets the list intercept touches again, undoing the request made when the
                        // swipe began.
                        mListView.requestDisallowInterceptTouchEvent(false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
    }

    /**
     * Flips STARRED between "1" and "0" for the contact in the cursor row at mListItemPosition,
     * matching the cursor's contact_id column against Contacts._ID. It then reloads the fragment's
     * cursor and refreshes the adapter so the star shows the new value.
     */
    public void toggleStarredContact() {
        Cursor cursor = mAdapter.getCursor();
        cursor.moveToPosition(mListItemPosition);
        int contactIdPosition = cursor.getColumnIndex("contact_id");
        int starredPosition = cursor.getColumnIndex(ContactsContract.Contacts.STARRED);
        boolean isStarred = (cursor.getString(starredPosition).equals("1")) ? true : false;
        long contactId = cursor.getLong(contactIdPosition);
        String whereClause = ContactsContract.Contacts._ID + " = ? ";
        String[] selectionArgs = { String.valueOf(contactId) } ;
        ContentValues updateValues = new ContentValues();
        if (isStarred){
            updateValues.put(ContactsContract.Contacts.STARRED, "0");
        } else {
            updateValues.put(ContactsContract.Contacts.STARRED, "1");
        }
        // If the update throws, the trace is printed and the list is not reloaded.
        try {
            EVOActivity.getActivity().getContentResolver().update(
                    ContactsContract.Contacts.CONTENT_URI, updateValues, whereClause, selectionArgs);

            mSelectContactsFragment.resetCursor();
            mAdapter.notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the tracker to the system pool; it must not be used after recycle, hence the null
     * right after.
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

        // Set to nulls
        mListItemView = null;
        mFrontView = null;
        mBackView = null;
        mIsSwiped = false;
    }
}
