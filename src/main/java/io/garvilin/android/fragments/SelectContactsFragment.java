/*
 * Lets the user pick email recipients from a contact list filtered by a chip text field in the
 * activity header. A tap adds a TO chip and stays on this screen. A long press, the OK view or the
 * keyboard Done action also adds or keeps the chips, then returns to composing. The list is fed
 * first by loader 0 with all contacts, then by the adapter's filter provider as the user types,
 * and both paths go through cleanContactCursor. The header doubles in height when the chips wrap
 * past one line, and it is reset to its measured height when the view is destroyed.
 */
package io.garvilin.android.fragments;

import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.R;
import io.garvilin.android.adapters.ContactListCursorAdapter;
import io.garvilin.android.adapters.ContactListCursorAdapter_;
import io.garvilin.android.android.layout.EVOLinearLayout;
import io.garvilin.android.cursor.ContactListItem;
import io.garvilin.android.listeners.ContactListTouchListener;
import io.garvilin.android.pojo.Address;
import io.garvilin.android.utility.AnimUtil;
import io.garvilin.android.views.ChipEditTextView;

import java.util.List;

public class SelectContactsFragment extends EVOFragment implements LoaderManager.LoaderCallbacks<Cursor>, TextView.OnEditorActionListener {
    private View mOk;

    private View mHeader;

    private ChipEditTextView mContacts;

    private int mOriginalHeaderHeight;

    private ListView mContactList;

    private ContactListCursorAdapter mAdapter;

    private ContactListTouchListener mContactListTouchListener;

    private View mPullTab;

    /**
     * The message id and compose type default to 0 and NEW when no arguments are given, and
     * loadComposeFragment passes them on unchanged.
     */
    private Long mMessageId = 0L;

    private Integer mComposeEmailType = ComposeEmailFragment.NEW;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loader 0's callbacks use mAdapter, which is created in onCreateView.
        getLoaderManager().initLoader(0, null, this);

        EVOActivity.getDaoSession(getActivity()).getEVOAddressDao().loadAll();

        if (getArguments() != null) {
            // Bundle getters return 0 for missing keys, so a bundle without these keys overrides
            // the defaults with 0.
            mMessageId = getArguments().getLong("evo_message_id");
            mComposeEmailType = getArguments().getInt("type");
        }
    }

    /**
     * The header views belong to the activity, not to this fragment's layout. The height read here
     * is 0 if the header is not laid out yet. In that case a one-time pre-draw listener removes
     * itself and records the measured height.
     */
    private void initHeader() {
        mContacts = (ChipEditTextView) mActivity.findViewById(R.id.contacts);
        mHeader = mActivity.findViewById(R.id.header);
        mOk = mActivity.findViewById(R.id.ok);
        mPullTab = mActivity.findViewById(R.id.compose_pull_tab);
        mOriginalHeaderHeight = mHeader.getHeight();

        if (mOriginalHeaderHeight == 0) {
            ViewTreeObserver vto = mHeader.getViewTreeObserver();

            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    mHeader.getViewTreeObserver().removeOnPreDrawListener(this);
                    mOriginalHeaderHeight = mHeader.getHeight();

                    return true;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        initHeader();

        EVOLinearLayout layout = (EVOLinearLayout) inflater.inflate(R.layout.select_contacts_fragment, container, false);

        mContactList = (ListView) layout.findViewById(R.id.contact_list);

        // The chip field starts with the addresses the activity already holds, so coming back to
        // this screen keeps earlier picks.
        mContacts.setEmailAddresses(mActivity.getEmailAdresses());

        //Load up our contact list
        setupContactList();

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadComposeFragment();

            }
        });

        mContacts.attachTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            // Each keystroke filters the adapter by the text being typed, which runs the
            // FilterQueryProvider set up in setupContactList.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                //Filter our current contacts
                mAdapter.getFilter().filter(mContacts.getFilter());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Chips may have wrapped or unwrapped, so the header is resized.
                setHeaderHeight();
            }
        });

        mContacts.setOnEditorActionListener(this);

        setHeaderHeight();

        return layout;
    }

    /**
     * Hands the chips' addresses to the activity first, so composing sees them on either path. If
     * there is a back stack entry, it is popped. Otherwise a new ComposeEmailFragment is placed in
     * fragment_box with slide animations, given this screen's message id and type.
     */
    private void loadComposeFragment() {
        List<Address> addresses = mContacts.getKeys();

        mActivity.setEmailAddresses(addresses);

        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            ComposeEmailFragment frag = new ComposeEmailFragment();

            Bundle args = new Bundle();

            args.putLong("evo_message_id", mMessageId);
            args.putInt("type", mComposeEmailType);

            frag.setArguments(args);

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);

            ft.replace(R.id.fragment_box, frag);
            ft.commit();
        }
    }

    private void setHeaderHeight() {
        // The header has only two target heights: the original and double. For example, with an
        // original height of 60, a second line of chips animates 60 to 120 over 300 ms, and
        // dropping back to one line animates 120 to 60. The current-height checks stop the
        // animation from repeating on every keystroke. A line count of 0 matches neither branch.
        if (mContacts.getLineCount() > 1 && mHeader.getHeight() != mOriginalHeaderHeight * 2) {
            AnimUtil.animateHeight(mHeader, mOriginalHeaderHeight,
                    (mOriginalHeaderHeight * 2), 300).start();
        } else if (mContacts.getLineCount() == 1 && mHeader.getHeight() != mOriginalHeaderHeight) {
            AnimUtil.animateHeight(mHeader, mOriginalHeaderHeight * 2,
                    mOriginalHeaderHeight, 300).start();
        }
    }

    private void setupContactList() {
        //Populate our contacts
        FilterQueryProvider filter = new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence charSequence) {
                // Runs the activity's contacts query directly for the typed text, outside the
                // LoaderManager.
                Cursor cursor = mActivity.getContacts(charSequence).loadInBackground();

                //If we don't have any contacts, and they are an inputted email address, create a cursor for them
                if (cursor.getCount() == 0 && charSequence.length() > 0 && charSequence.toString().contains("@")) {
                    // When nothing matches and the text holds "@", a single row is added with "0"
                    // ids and the typed text as both name and email. This lets an address missing
                    // from contacts still be picked; for example, typing a@b gives one row reading
                    // a@b. The five values follow the column order of
                    // ContactListItem.getProjection.
                    MatrixCursor matrixCursor = new MatrixCursor(ContactListItem.getProjection());

                    matrixCursor.addRow(new Object[]{"0", "0", mContacts.getFilter(), mContacts.getFilter(), "0"});
                    cursor = new MergeCursor(new Cursor[]{matrixCursor, cursor});
                }

                return EVOActivity.cleanContactCursor(cursor);
            }
        };

        mAdapter = ContactListCursorAdapter_.getInstance_(getActivity());

        mAdapter.init(mContacts);
        mAdapter.setFilterQueryProvider(filter);

        mContactList.setAdapter(mAdapter);

        // The touch listener tracks swipes on rows, and the long-click handler asks it whether a
        // swipe is in progress.
        mContactListTouchListener = new ContactListTouchListener(mContactList, mAdapter, this);

        mContactList.setOnTouchListener(mContactListTouchListener);

        mContactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                //If this item isn't being swiped
                if (!mContactListTouchListener.isSwiping()) {
                    //Get this contact from the cursor
                    ContactListItem contact = new ContactListItem((Cursor) mAdapter.getItem(position));

                    // A long press adds the contact as TO and leaves for composing at once.
                    // Returning true consumes the press.
                    addContact(contact, Address.TO);

                    loadComposeFragment();

                    highlightItem(view);

                    return true;
                } else {
                    return false;
                }
            }
        });

        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                //Get this contact from the cursor
                ContactListItem contact = new ContactListItem((Cursor) mAdapter.getItem(position));

                // A tap adds a TO chip but stays here. The row is highlighted for 100 ms as
                // feedback.
                addContact(contact, Address.TO);

                final View listItemView = view;

                highlightItem(listItemView);

                //Remove the highlight
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        unHighlightItem(listItemView);
                    }
                }, 100);
            }
        });
    }

    /**
     * Expects a row layout with front, contact_name, contact_email and email_avatar_overlay, and
     * turns it to the white-on-highlight style. unHighlightItem restores the normal colours.
     */
    private void highlightItem(View view) {
        View front = view.findViewById(R.id.front);

        TextView contactName = (TextView) view.findViewById(R.id.contact_name);
        TextView contactEmail = (TextView) view.findViewById(R.id.contact_email);
        ImageView avatarOverlay = (ImageView) view.findViewById(R.id.email_avatar_overlay);

        int white = getResources().getColor(R.color.white);

        front.setBackgroundResource(R.drawable.cell_highlight);
        contactName.setTextColor(white);
        contactEmail.setTextColor(white);
        avatarOverlay.setImageResource(R.drawable.avatar_shadow);
    }

    private void unHighlightItem(View view) {
        View front = view.findViewById(R.id.front);

        TextView contactName = (TextView) view.findViewById(R.id.contact_name);
        TextView contactEmail = (TextView) view.findViewById(R.id.contact_email);
        ImageView avatarOverlay = (ImageView) view.findViewById(R.id.email_avatar_overlay);

        front.setBackgroundResource(R.color.light_grey_3);
        contactName.setTextColor(getResources().getColor(R.color.dark_grey));
        contactEmail.setTextColor(getResources().getColor(R.color.light_grey_4));
        avatarOverlay.setImageResource(R.drawable.message_avatar_shadow);
    }

    /**
     * Builds a recipient from the row's email and display name. The shown callers pass only
     * Address.TO.
     */
    private void addContact(ContactListItem contact, int type) {
        Address emailAddress = new Address();

        emailAddress.setType(type);
        emailAddress.setAddress(contact.getEmailAddress());
        emailAddress.setName(contact.getDisplayName());

        mContacts.addChip(emailAddress);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // While this screen is showing, the compose pull tab is hidden and the activity shows the
        // contact header.
        mPullTab.setVisibility(View.GONE);
        mActivity.setHeader(R.id.header_contact);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Restores the recorded header height, so a doubled header does not carry over to the next
        // screen.
        ViewGroup.LayoutParams lp = mHeader.getLayoutParams();

        lp.height = mOriginalHeaderHeight;
        mHeader.setLayoutParams(lp);
    }

    /**
     * Restarting loader 0 reloads the unfiltered contact list through onCreateLoader.
     */
    public void resetCursor() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // A null filter asks for all contacts.
        return mActivity.getContacts(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // A cursor that is already closed is ignored. Otherwise changeCursor swaps in the cleaned
        // cursor and closes the adapter's previous one.
        if (!cursor.isClosed()) {
            mAdapter.changeCursor(EVOActivity.cleanContactCursor(cursor));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor when the loader's data is reset.
        mAdapter.changeCursor(null);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only the Done action from the contacts field is handled and consumed. Everything else
        // returns false so default editor handling continues.
        switch (view.getId()) {
            case R.id.contacts:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loadComposeFragment();
                    return true;
                }

                break;
            default:
                break;
        }

        return false;
    }
}
