/*
 * Shows one message's whole conversation as a vertical stack of message views, one expanded and
 * the rest collapsed, and offers archive, trash, snooze and label actions on the message that was
 * opened. onCreate loads the message by id, marks it read, loads the local conversation and starts
 * a server fetch whose callback adds views for messages not yet shown. It also sets a cursor over
 * the message's folder at that message. onCreateView builds the stack, recording each view's
 * message in mViews and each conversation message id in mGmailMessageIds, so later refreshes skip
 * messages already displayed. Archive, trash and snooze use the folder cursor to pick a
 * neighbouring message and replace this fragment with one for it, or go back when none is left.
 */
package io.garvilin.android.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.EVOMessageDao;
import io.garvilin.android.EmailListActivity;
import io.garvilin.android.FullscreenWebViewActivity;
import io.garvilin.android.R;
import io.garvilin.android.adapters.LabelListAdapter;
import io.garvilin.android.dialog.SnoozeDialog;
import io.garvilin.android.interf.ISnooze;
import io.garvilin.android.pojo.Address;
import io.garvilin.android.tutorial.ViewEmailTutorialHelper;
import io.garvilin.android.utility.AnimUtil;
import io.garvilin.android.utility.MixpanelUtility;
import io.garvilin.android.viewHelpers.ViewEmailViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ViewEmailFragment extends EVOFragment implements View.OnClickListener, ISnooze {
    /**
     * Request code for the full-screen web view; onActivityResult handles only this code, and only
     * when the result is OK.
     */
    public static final int FULLSCREEN_WEBVIEW_REQUEST = 1001;

    private ViewGroup mContainerView;
    private ScrollView mScrollView;
    private EVOMessage mMessage;
    private Long mMessageId;
    private ImageView mStarred;
    private GestureDetector mDetector;
    private List<EVOMessage> mMessages;
    private View mArchive;
    private View mSnooze;
    private ImageView mLabel;
    private View mLabelContainer;
    private View mTrash;
    private View mTriageBarView;
    private EVOMessage mSelectedMessage;
    private View mSelectedView;
    private TextView mSubject;
    private List<String> mGmailMessageIds;
    /**
     * Holds this fragment so the inner listener classes can pass it to ViewEmailViewHelper;
     * assigned in onCreateView.
     */
    private ViewEmailFragment self;
    /**
     * Cursor over every message in the opened message's folder, used to find the neighbouring
     * message after a triage action; closed in loadNextEmailFragment and in onDestroy when not
     * null.
     */
    private Cursor mListCursor;
    private String mConversationId;
    private View mLabelListContainerView;
    private ListView mLabelListView;
    private List<EVOFolder> mLabels;
    /**
     * Maps each view in the stack to its message. ClickListener re-keys entries whenever a view is
     * expanded or shrunk, because those calls return the views to use from then on.
     */
    private Map<View, EVOMessage> mViews;
    private View mSnoozeDateContainer;
    private TextView mSnoozeDate;

    /**
     * Passed to the helper whenever a message is expanded. It scrolls the selected view's top into
     * place only when the conversation has more than one message and the selected view is the last
     * child; for a single message, or a selected view higher in the stack, nothing moves.
     */
    private Runnable mResizeRunnable = new Runnable() {
        @Override
        public void run() {
            int index = mContainerView.indexOfChild(mSelectedView);
            if (mMessages.size() > 1 && index == mContainerView.getChildCount() - 1) {
                mScrollView.smoothScrollTo(0, (int) mSelectedView.getY());
            }
        }
    };

    /**
     * A long press on the scroll view or the subject opens the opened message's HTML full screen;
     * returning true consumes the press.
     */
    private View.OnLongClickListener mOpenWebView = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Intent intent = new Intent(getActivity(), FullscreenWebViewActivity.class);
            intent.putExtra("web_view_content", ViewEmailViewHelper.getHtml(mMessage));
            startActivityForResult(intent, FULLSCREEN_WEBVIEW_REQUEST);
            return true;
        }
    };

    private View.OnClickListener mStarredClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mMessage.toggleStarredLight(view);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MixpanelUtility.action();

        // An argument set by loadNextEmailFragment takes precedence over the activity's launch
        // intent; with neither value present the id is 0.
        if(getArguments() != null) {
            mMessageId =  getArguments().getLong("evo_message_id", 0);
        } else {
            mMessageId = mActivity.getIntent().getLongExtra("evo_message_id", 0);
        }

        mMessage = EVOActivity.getDaoSession(getActivity()).getEVOMessageDao().load(mMessageId);

        // A missing message finishes the activity and leaves the remaining fields unset;
        // onCreateView then returns null before touching them.
        if (mMessage == null) {
            getActivity().finish();
            return;
        }

        mMessage.markRead();

        mConversationId = mMessage.getGmailConversationId();
        loadMessages();

        // The callback runs refreshMessages, which returns early once the fragment is no longer
        // added, so a reply arriving after the fragment is gone changes nothing.
        mMessage.fetchConversationFromServer(new Runnable() {
            @Override
            public void run() {
                refreshMessages();
            }
        });

        mListCursor = mMessage.getEvoFolder().getMessagesAsCursor();

        // Leaves the cursor on the opened message, or past the last row if that id is not in the
        // folder.
        moveCursorToMessage();

        mGmailMessageIds = new ArrayList<>();
        mViews = new HashMap<>();
        mLabels = EVOFolder.loadNonSystemFolders();
    }

    private void loadMessages() {
        mMessages = mMessage.loadCompleteConversation(mActivity.getPreferenceManager().getDescThreads());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        self = this;

        if (mMessage == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.view_email_fragment, container, false);

        mArchive = view.findViewById(R.id.triage_archive);
        mTrash = view.findViewById(R.id.triage_trash);
        mLabel = (ImageView) view.findViewById(R.id.label);
        mLabelContainer = view.findViewById(R.id.label_container);
        mStarred = (ImageView) view.findViewById(R.id.starred);
        mSnooze = view.findViewById(R.id.triage_snooze);
        mScrollView = (ScrollView) view.findViewById(R.id.scrollview);

        mArchive.setOnClickListener(this);
        mTrash.setOnClickListener(this);
        mSnooze.setOnClickListener(this);
        mLabelContainer.setOnClickListener(new LabelClickListener());

        mTriageBarView = view.findViewById(R.id.triage_bar);

        mLabelListContainerView = view.findViewById(R.id.label_list_container);

        mLabelListView = (ListView) view.findViewById(R.id.label_list);

        handleSnooze(view);

        LabelListAdapter adapter = new LabelListAdapter(mActivity, mMessage, mLabels);

        mLabelListView.setAdapter(adapter);
        mLabelListView.setOnItemClickListener(new LabelItemClickListener());

        if (mMessage.getIsStarred()) {
            mStarred.setImageResource(R.drawable.ic_star_marked_active);
        }

        mStarred.setOnClickListener(mStarredClickListener);

        mContainerView = (ViewGroup) view.findViewById(R.id.container);
        mSubject = (TextView) view.findViewById(R.id.subject);

        // A subject stored as the literal text null is shown the same way as a missing one.
        if(mMessage.getSubject() == null || mMessage.getSubject().equals("null")) {
            mSubject.setText(mActivity.getString(R.string.no_subject));
        } else {
            mSubject.setText(mMessage.getSubject());
        }

        mActivity.setTitle("");

        // With descending threads the first message is expanded, otherwise the last; with four
        // messages in ascending order, index 3 is expanded and becomes the selection while the
        // other three are collapsed.
        int expandedView = 0;
        if(mActivity.getPreferenceManager().getDescThreads()) {
            expandedView = 0;
        } else {
            expandedView = mMessages.size() - 1;
        }

        for (int i = 0; i < mMessages.size(); i++) {
            EVOMessage message = mMessages.get(i);
            mGmailMessageIds.add(message.getGmailMessageId());
            ViewEmailViewHelper viewHelper = new ViewEmailViewHelper(this, message);

            View messageView;

            if (i == expandedView) {
                // The boolean tells the helper whether this is the first message in the stack.
                messageView = viewHelper.populateViewMessage(i == 0, mResizeRunnable);
                mSelectedView = messageView;
                mSelectedMessage = message;
            } else {
                messageView = viewHelper.populateCollapsedView(i == 0);
            }

            messageView.setOnClickListener(new ClickListener());
            mContainerView.addView(messageView);
            mViews.put(messageView, message);
        }

        mDetector = new GestureDetector(getActivity(), new SwipeDetector());
        // Touches on the scroll view go to the gesture detector, so horizontal flings reach
        // SwipeDetector.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return mDetector.onTouchEvent(motionEvent);
            }
        });

        mScrollView.setOnLongClickListener(mOpenWebView);
        mSubject.setOnLongClickListener(mOpenWebView);

        // In ascending order the newest message sits at the bottom, so the view scrolls there
        // once, just before its first draw. The listener removes itself, so later draws keep the
        // user's scroll position.
        if(!mActivity.getPreferenceManager().getDescThreads()) {
            final ViewTreeObserver observer = mScrollView.getViewTreeObserver();

            observer.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        final ViewTreeObserver observer = mScrollView.getViewTreeObserver();
                        observer.removeOnPreDrawListener(this);

                        if (mMessages.size() != 0) {
                            mScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                        return true;
                    }
                });
        }

        if(mActivity.getPreferenceManager().getViewEmailTutorials()) {
            ViewEmailTutorialHelper tut = new ViewEmailTutorialHelper(mActivity);
            tut.show();
        }

        return view;
    }


    /**
     * Hides the snooze row when no snooze time is set. The stored value is in seconds and is
     * multiplied by 1000 for Date, so 1500 becomes 1,500,000 milliseconds. It is shown with an
     * English pattern of hour, minute, am/pm, weekday, month and day.
     */
    private void handleSnooze(View view) {
        mSnoozeDateContainer = view.findViewById(R.id.snooze_date_container);
        mSnoozeDate = (TextView) view.findViewById(R.id.snooze_date);

        if(mMessage.getSnoozeUntil() == null) {
            mSnoozeDateContainer.setVisibility(View.GONE);
        } else {
            Long milliseconds = new Long(mMessage.getSnoozeUntil()) * 1000;

            Date date = new Date();
            date.setTime(milliseconds);

            SimpleDateFormat format = new SimpleDateFormat("h:mm a EEEE, MMMM d", Locale.ENGLISH);
            mSnoozeDate.setText(format.format(date));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the activity's address list each time the fragment resumes.
        mActivity.setEmailAddresses(new ArrayList<Address>());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mListCursor != null) {
            mListCursor.close();
        }
    }

    /**
     * Reloads the conversation from the store and adds a collapsed view for each message whose id
     * is not yet in mGmailMessageIds, inserting it at its list index plus one. When a new message
     * lands at index 0, the views from child 1 on get their dividers shown, since they are no
     * longer first. A null view from the helper ends the method, so later messages in the list are
     * not added on this pass.
     */
    public void refreshMessages() {
        View view = null;

        if(!isAdded()) {
            return;
        }

        loadMessages();

        for (int i = 0; i < mMessages.size() ; ++i) {
            EVOMessage message = mMessages.get(i);
            if(mGmailMessageIds.indexOf(message.getGmailMessageId()) == -1) {
                mGmailMessageIds.add(message.getGmailMessageId());
                ViewEmailViewHelper viewHelper = new ViewEmailViewHelper(this, message);
                if(i == 0) {
                    view = viewHelper.populateCollapsedView(true);
                    for (int j = 1; j < mContainerView.getChildCount(); ++j) {
                        View divider = mContainerView.getChildAt(j).findViewById(R.id.divider);
                        divider.setVisibility(View.VISIBLE);
                    }
                } else {
                    view = viewHelper.populateCollapsedView(false);
                }

                if(view == null) {
                    return;
                }

                view.setOnClickListener(new ClickListener());
                mContainerView.addView(view, i + 1);
                mViews.put(view, message);
            }
        }
    }

    /**
     * Walks from the first row until the Id column equals mMessageId. If no row matches, the last
     * moveToNext fails and leaves the cursor past the end; with an empty cursor nothing moves.
     */
    private void moveCursorToMessage() {
        if (mListCursor.moveToFirst()) {
            int messageIdIndex = mListCursor.getColumnIndex(EVOMessageDao.Properties.Id.columnName);
            Long id;

            do {
                id =  mListCursor.getLong(messageIdIndex);
                if(id.equals(mMessageId)) {
                    break;
                }
            } while(mListCursor.moveToNext());
        }
    }

    /**
     * Picks the row after the current message, or the row before it when the current message is
     * last, then moves the cursor back onto the current row. With five rows and the message at
     * index 4, moveToNext fails and leaves the position at 5, so moveToPosition(3) reads the
     * previous message and moveToNext returns to 4. A closed or empty cursor, or a folder with a
     * single row, yields null.
     */
    private Long nextMessageId() {
        int messageIdIndex = mListCursor.getColumnIndex(EVOMessageDao.Properties.Id.columnName);
        Long nextMessageId = null;

        moveCursorToMessage();

        if (mListCursor.isClosed() || mListCursor.getCount() == 0) {
            nextMessageId = null;
        } else if (mListCursor.moveToNext()) {
            nextMessageId =  mListCursor.getLong(messageIdIndex);
            mListCursor.moveToPrevious();
        } else if (mListCursor.moveToPosition(mListCursor.getPosition() - 2)) {
            nextMessageId =  mListCursor.getLong(messageIdIndex);
            mListCursor.moveToNext();
        }

        return nextMessageId;
    }

    /**
     * Expands a tapped collapsed message and shrinks the one that was expanded, so only one
     * message is open at a time; tapping the expanded view itself does nothing.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            if (view.equals(mSelectedView)) {
                return;
            }

            EVOMessage message = mViews.get(view);
            ViewEmailViewHelper viewHelperMessage = new ViewEmailViewHelper(self, message);
            ViewEmailViewHelper viewHelperSelectedMessage = new ViewEmailViewHelper(self, mSelectedMessage);

            View expandedView = viewHelperMessage.expandView(view, mResizeRunnable);
            View shrinkedView = viewHelperSelectedMessage.shrinkView(mSelectedView);

            mViews.remove(view);
            mViews.remove(mSelectedView);

            shrinkedView.setOnClickListener(new ClickListener());

            mViews.put(shrinkedView, mSelectedMessage);
            mViews.put(expandedView, message);

            mSelectedView = expandedView;
            mSelectedMessage = message;

            // Scrolls to the expanded view's new top after its next layout, removing itself first
            // so later layout changes do not pull the scroll position back.
            expandedView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    mScrollView.smoothScrollTo(0, top);
                }
            });
        }
    }

    /**
     * Opens or closes the label list and toggles the triage buttons along with it. A measured
     * height of 0 means the list is closed: it grows to 250 dp over 500 ms, which is 500 px at
     * density 2.0. Otherwise it shrinks from its current height to 0.
     */
    private class LabelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            float density = getResources().getDisplayMetrics().density;
            int height = (int) (250.0F * density);
            int viewHeight = mLabelListContainerView.getHeight();
            toggleTirageBar();

            if(viewHeight == 0) {
                mTriageBarView.setBackgroundResource(R.drawable.label_selector_top_background);
                mLabel.setImageResource(R.drawable.ic_move_active);
                AnimUtil.animateHeight(mLabelListContainerView, 0, height, 500).start();
            } else {
                mLabel.setImageResource(R.drawable.ic_move);
                mTriageBarView.setBackgroundResource(R.drawable.triage_background);
                ValueAnimator animator = AnimUtil.animateHeight(mLabelListContainerView, viewHeight, 0, 500);
                animator.start();
            }
        }
    }

    /**
     * Adds the chosen label only while its check mark is hidden, then shows the mark; tapping an
     * already checked label again changes nothing.
     */
    private class LabelItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            ImageView labelSelected = (ImageView) view.findViewById(R.id.label_selected);

            if(labelSelected.getVisibility() == View.GONE) {
                labelSelected.setVisibility(View.VISIBLE);
                mMessage.addLabel(mLabels.get(position).getId());
            }
        }
    }

    /**
     * Treats a fling as a swipe only when the horizontal speed exceeds 500 and also exceeds the
     * vertical speed. A velocityX of -800 with velocityY 300 loads a reply, a velocityX of 800
     * goes back, and a velocityX of 400 is ignored and returns false.
     */
    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
        private final int MIN_VELOCITY = 500;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean ret = false;

            if(Math.abs(velocityX) > MIN_VELOCITY &&
               Math.abs(velocityX) > Math.abs(velocityY)) {
                if (velocityX > 0) {
                    swipeRight();
                } else {
                    swipeLeft();
                }
                ret = true;
            }

            return ret;
        }

        private void swipeRight() {
            onBackPressed();
        }

        private void swipeLeft() {
            mMessage.loadReply();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the full-screen view is handled. Its email_address extra prepares
        // a compose screen, and the cast requires the host activity to be an EmailListActivity.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FULLSCREEN_WEBVIEW_REQUEST:
                    String email = data.getStringExtra("email_address");
                    EVOMessage.setupEmailAddress(email, (EmailListActivity) mActivity);
                    EVOMessage.loadCompose();
                    break;
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        return;
    }

    @Override
    public void snooze(Date date) {
        mMessage.snooze(date);
        loadNextEmailFragment();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.triage_archive:
                archive();
                break;
            case R.id.triage_trash:
                trash();
                break;
            case R.id.triage_snooze:
                snooze();
                break;
        }
    }

    /**
     * Uses the archive button's visibility as the current state and switches all three triage
     * buttons together between visible and invisible, so they keep their space in the bar.
     */
    private void toggleTirageBar() {
        if(mArchive.getVisibility() == View.VISIBLE) {
            mArchive.setVisibility(View.INVISIBLE);
            mTrash.setVisibility(View.INVISIBLE);
            mSnooze.setVisibility(View.INVISIBLE);
        } else {
            mArchive.setVisibility(View.VISIBLE);
            mTrash.setVisibility(View.VISIBLE);
            mSnooze.setVisibility(View.VISIBLE);
        }
    }

    private void archive() {
        mMessage.archive();
        loadNextEmailFragment();
    }

    private void trash() {
        mMessage.trash();
        loadNextEmailFragment();
    }

    private void snooze() {
        SnoozeDialog dialog = new SnoozeDialog(mActivity, this);
        dialog.show();
    }

    /**
     * The next id must be read before the cursor is closed. With no neighbour the fragment goes
     * back. Otherwise it is replaced in fragment_box by a new instance for that id, which is
     * passed as an argument so the new onCreate uses it instead of the activity intent.
     */
    private void loadNextEmailFragment() {
        Long id = nextMessageId();
        mListCursor.close();

        if(id == null) {
            onBackPressed();
        } else {
            FragmentTransaction ft;
            ViewEmailFragment fragment;

            fragment = new ViewEmailFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("evo_message_id", id);
            fragment.setArguments(bundle);

            ft = mFragmentManager.beginTransaction();
            ft.replace(R.id.fragment_box, fragment);
            ft.commit();
        }
    }
}
