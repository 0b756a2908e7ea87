/*
 * Builds the general settings screen and writes user changes back to the preference manager.
 * onCreate reads the accounts from the DAO session, sorted by username, before onCreateView builds
 * one row per account. Each toggle is set from its stored preference, and onChecked saves each
 * flip. Taps on the link rows, the share row and the account rows go through onClick. An account
 * row opens an AccountSettingsFragment for the account at the same index.
 */
package io.garvilin.android.fragments;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOAccountDao;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EmailListActivity;
import io.garvilin.android.R;
import io.garvilin.android.drawer.MenuDrawer;
import io.garvilin.android.manager.PreferenceManager;
import io.garvilin.android.utility.ViewUtil;
import io.garvilin.android.widgets.SettingsSlider;

import java.util.List;

public class GeneralSettingsFragment extends EVOFragment implements View.OnClickListener, SettingsSlider.OnCheckedListener {

    private TextView mVersionStringTextView;

    private ViewGroup mAccountsContainer;

    private View mSentFromWichitaView;
    private View mFaqView;
    private View mShareView;

    /**
     * Read once in onCreate, and reused by every later onCreateView. The index of each element
     * matches the child index of its row in mAccountsContainer, which is how loadAccountSettings
     * maps a tapped row back to its account.
     */
    private List<EVOAccount> mAccounts;

    private SettingsSlider mReplyAllSwitch;
    private SettingsSlider mSendAndArchiveSwitch;
    private SettingsSlider mHideBulkEditBarSwitch;
    private SettingsSlider mDescendingThreadsSwitch;
    private SettingsSlider mResetTutorialSwitch;
    private SettingsSlider mSwipeLeftToSnoozeSwitch;
    private SettingsSlider mDisableNotificationsSwitch;

    private PreferenceManager mPreferenceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because setupViews reads every switch's starting state from it, and
        // onChecked writes through it.
        mPreferenceManager = mActivity.getPreferenceManager();
        // Ascending by username, so the rows appear in that order and the first and last rows get
        // the rounded top and bottom backgrounds.
        mAccounts = EVOActivity.getDaoSession().getEVOAccountDao().queryBuilder().orderAsc(EVOAccountDao.Properties.Username).list();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.settings, container, false);
        setupViews(view);
        // Must follow setupViews, which assigns mAccountsContainer.
        setupAccountList(inflater);
        return view;
    }

    private void setupViews(View view) {
        mReplyAllSwitch = (SettingsSlider) view.findViewById(R.id.reply_all);
        mReplyAllSwitch.setOnCheckedListener(this);
        // Each switch gets this fragment as its listener and is then set to the stored value. The
        // same pattern repeats for every slider below.
        mReplyAllSwitch.setChecked(mPreferenceManager.getReplyAll());

        mSendAndArchiveSwitch = (SettingsSlider) view.findViewById(R.id.send_and_archive);
        mSendAndArchiveSwitch.setOnCheckedListener(this);
        mSendAndArchiveSwitch.setChecked(mPreferenceManager.getSendAndArchive());

        mHideBulkEditBarSwitch = (SettingsSlider) view.findViewById(R.id.hide_bulk_edit_bar);
        mHideBulkEditBarSwitch.setOnCheckedListener(this);
        mHideBulkEditBarSwitch.setChecked(mPreferenceManager.getHideBulkEditBar());

        mAccountsContainer = (ViewGroup) view.findViewById(R.id.settings_account_container);

        mVersionStringTextView = (TextView) view.findViewById(R.id.version_string);
        mVersionStringTextView.setText(mActivity.getVersionString());

        mSentFromWichitaView = view.findViewById(R.id.sent_from_wichita);
        mSentFromWichitaView.setOnClickListener(this);

        mFaqView = view.findViewById(R.id.faq);
        mFaqView.setOnClickListener(this);

        mShareView = view.findViewById(R.id.share);
        mShareView.setOnClickListener(this);

        mDescendingThreadsSwitch = (SettingsSlider) view.findViewById(R.id.descending_threads);
        mDescendingThreadsSwitch.setOnCheckedListener(this);
        mDescendingThreadsSwitch.setChecked(mPreferenceManager.getDescThreads());

        mResetTutorialSwitch = (SettingsSlider) view.findViewById(R.id.reset_tutorial);
        mResetTutorialSwitch.setOnCheckedListener(this);
        // The one reset switch shows only the email list tutorial flag, although onChecked writes
        // three tutorial flags.
        mResetTutorialSwitch.setChecked(mPreferenceManager.getEmailListTutorials());

        mSwipeLeftToSnoozeSwitch = (SettingsSlider) view.findViewById(R.id.swipe_left_to_snooze);
        mSwipeLeftToSnoozeSwitch.setOnCheckedListener(this);
        mSwipeLeftToSnoozeSwitch.setChecked(mPreferenceManager.getSwipeLeftToSnooze());

        mDisableNotificationsSwitch = (SettingsSlider) view.findViewById(R.id.disable_notifications);
        mDisableNotificationsSwitch.setOnCheckedListener(this);
        mDisableNotificationsSwitch.setChecked(mPreferenceManager.getDisableNotifications());
    }

    private void setupAccountList(LayoutInflater inflater) {
        // Clears earlier rows so child indexes start at zero and stay aligned with mAccounts.
        mAccountsContainer.removeAllViews();
        int size = mAccounts.size();
        for (EVOAccount account : mAccounts) {
            int position = mAccounts.indexOf(account);
            View accountView = inflater.inflate(R.layout.settings_account, mAccountsContainer, false);
            TextView displayName = (TextView) accountView.findViewById(R.id.display_name);
            TextView email = (TextView) accountView.findViewById(R.id.email);
            displayName.setText(account.getFromName());
            email.setText(account.getUsername());
            // Picks a background by position so the rows look like one grouped block. With three
            // accounts the rows get top, middle and bottom. With two they get top and bottom. A
            // single account gets the single style. An empty list adds no rows.
            if (size > 1) {
                if (position == 0) {
                    ViewUtil.setBackgroundAndKeepPadding(accountView, R.drawable.bt_account_settings_top);
                } else if (position == (size - 1)) {
                    ViewUtil.setBackgroundAndKeepPadding(accountView, R.drawable.bt_account_settings_bottom);
                } else {
                    ViewUtil.setBackgroundAndKeepPadding(accountView, R.drawable.bt_account_settings_middle);
                }
            } else {
                ViewUtil.setBackgroundAndKeepPadding(accountView, R.drawable.bt_account_settings_single);
            }
            // Taps are routed through onClick by view id, so the root of the settings_account
            // layout must carry settings_account_item or the tap is ignored.
            accountView.setOnClickListener(this);
            mAccountsContainer.addView(accountView);
        }
    }

    public void loadAccountSettings(View view) {
        // Finds the row's position among the container's children. For example, the third row
        // gives 2 and selects mAccounts.get(2). This only works while the container holds nothing
        // but account rows in list order.
        int position = mAccountsContainer.indexOfChild(view);
        AccountSettingsFragment accountSettingsFragment = new AccountSettingsFragment_();
        Bundle args = new Bundle();
        // The account settings screen receives the database id under the key "account_id".
        args.putLong("account_id", mAccounts.get(position).getId());
        accountSettingsFragment.setArguments(args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit, so going back slides the
        // opposite way.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Adding the transaction to the back stack lets Back return to this settings screen
        // instead of leaving the drawer's content area empty.
        ft.addToBackStack(null);
        // Replaces whatever fragment currently fills the menu drawer's content container.
        ft.replace(MenuDrawer.getFragmentViewId(), accountSettingsFragment);
        ft.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view. Ids that have no case do nothing.
        switch (v.getId()) {
            case R.id.faq:
                loadUrl("http://postwing.example/help");
                break;
            case R.id.share:
                loadShare();
                break;
            case R.id.sent_from_wichita:
                loadUrl("http://postwing.example/estr");
                break;
            case R.id.settings_account_item:
                loadAccountSettings(v);
                break;
        }
    }

    private void loadShare() {
        String shareBody = "Check out Postwing, it's the best thing to happen to email since sliced happened to bread. Download the app: http://postwing.example";
        String shareSubject = "Check out Postwing, it's Modern Mobile Mail.";
        Intent shareintent = new Intent(Intent.ACTION_SEND);
        shareintent.setType("text/plain");
        // Marks the chosen share target so it is cleared from the task when the task is reset, and
        // relaunching the app returns here rather than to the share screen.
        shareintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareintent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        shareintent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // Wrapping the intent in a chooser shows the app picker every time, even if the user has
        // set a default share target.
        startActivity(Intent.createChooser(shareintent, "Share via..."));
    }

    private void loadUrl(String url) {
        // Any installed app that handles ACTION_VIEW for the parsed URL opens it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public void onChecked(View view, boolean checked) {
        // Each case saves the new state at once. There is no separate save step.
        switch (view.getId()) {
            case R.id.reset_tutorial:
                // One switch turns all three tutorials (email list, view email and snooze) on or
                // off together.
                mPreferenceManager.setEmailListTutorial(checked);
                mPreferenceManager.setViewEmailTutorial(checked);
                mPreferenceManager.setSnoozeTutorial(checked);
                break;
            case R.id.reply_all:
                mPreferenceManager.setReplyAll(checked);
                break;
            case R.id.send_and_archive:
                mPreferenceManager.setSendAndArchive(checked);
                break;
            case R.id.swipe_left_to_snooze:
                mPreferenceManager.setSwipeLeftToSnooze(checked);
                break;
            case R.id.hide_bulk_edit_bar:
                mPreferenceManager.setHideBulkEditBar(checked);
                // The bar is hidden or shown right away as well as being saved. The cast requires
                // this fragment to be hosted by an EmailListActivity, or a ClassCastException is
                // thrown.
                if (checked) {
                    ((EmailListActivity) mActivity).hideTriageBar();
                } else {
                    ((EmailListActivity) mActivity).showTriageBar();
                }
                break;
            case R.id.descending_threads:
                mPreferenceManager.setDescThreads(checked);
                break;
            case R.id.disable_notifications:
                mPreferenceManager.setDisableNotifications(checked);
                break;
        }
    }
}
