/*
 * Builds the navigation drawer's two tabs: a folders tab with system and user folders and an
 * accounts tab with one row per account plus a settings footer. Rows are rebuilt from storage in
 * list order, so a tapped row's child index maps straight back into the cached account or folder
 * list. Tapping a folder or account makes it active and swaps a new EmailListFragment into the
 * host activity. Tab switches cross-fade the containers, and a one-shot select mode lets a caller
 * pick a folder id instead of opening it.
 */
package io.garvilin.android.fragments;

import android.animation.Animator;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import io.garvilin.android.CreateAccountActivity;
import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.EmailListActivity;
import io.garvilin.android.R;
import io.garvilin.android.comparator.InternalFolders;
import io.garvilin.android.drawer.MenuDrawer;
import io.garvilin.android.utility.CallLong;
import io.garvilin.android.utility.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class DrawerFragment extends EVOFragment implements View.OnClickListener {

    /**
     * Folder color dot size in dp; onCreate converts both to pixels.
     */
    public static final int FOLDER_COLOR_HEIGHT = 20;
    public static final int FOLDER_COLOR_WIDTH = 20;

    /**
     * Argument key read in onCreateView to choose the tab first shown; its value is FOLDERS_TAB or
     * ACCOUNTS_TAB.
     */
    public static final String SELECTED_TAB = "selected_tab";
    public static final int FOLDERS_TAB = 1001;
    public static final int ACCOUNTS_TAB = 1002;

    /**
     * Pixel size of the folder color dot, set once in onCreate and passed to
     * ViewUtil.drawCircleColorBitmap for each user folder row.
     */
    private int mFolderColorWidth;
    private int mFolderColorHeight;

    private static final String MENU_DRAWER = "menu_drawer";

    /**
     * Cached lists whose order matches the child order of the matching view groups; click handlers
     * and the highlight resets rely on that match.
     */
    private List<EVOAccount> mAccounts;
    private List<EVOFolder> mSystemFolders;
    private List<EVOFolder> mNonSystemFolders;

    private ViewGroup mAccountListViewGroup;
    private ViewGroup mSystemFoldersViewGroup;
    private ViewGroup mNonSystemFoldersViewGroup;

    private View mAddAccountView;
    private View mSettingsView;

    private ViewGroup mHeaderView;
    private View mAccountHeaderView;
    private View mFolderHeaderView;

    private View mAccountContainerView;
    private View mFolderContainerView;
    private View mFooterView;

    /**
     * Tab currently shown; onResume restores it and the animated switches use it to skip a fade
     * when the tab is already showing.
     */
    private int mTabSelected = FOLDERS_TAB;
    /**
     * Select mode, armed by selectFolder and cleared by resetSelect after one folder tap.
     */
    private boolean mSelectable = false;
    private CallLong mSelectCallback;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast truncates the pixel size: at density 2.0 the dot is 20 * 2.0 = 40 px, at
        // density 1.33 it is 26.6, stored as 26.
        final float scale = getResources().getDisplayMetrics().density;
        mFolderColorHeight = (int)(FOLDER_COLOR_HEIGHT * scale);
        mFolderColorWidth = (int)(FOLDER_COLOR_WIDTH * scale);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The header must be inflated first, because setupViews finds folder_header and
        // account_header in the activity, inside that header.
        setupHeader();

        View view = inflater.inflate(R.layout.menu_drawer, container, false);

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.folder_scroll_view);
        scrollView.setVerticalScrollBarEnabled(false);

        setupViews(view);
        setupAccounts();
        setupFolders();

        // With no arguments no tab is forced here; onResume then shows mTabSelected, which starts
        // as FOLDERS_TAB.
        if (getArguments() != null) {
            int selectedTab = getArguments().getInt(SELECTED_TAB, FOLDERS_TAB);

            // Any value other than FOLDERS_TAB, including an unknown one, opens the accounts tab.
            if (selectedTab == FOLDERS_TAB) {
                showFoldersView(false);
            } else {
                showAccountsView(false);
            }

        }

        return view;
    }

    private void setupHeader() {
        mHeaderView = (ViewGroup) mActivity.findViewById(MenuDrawer.getHeaderViewId());
        // Clearing the shared header first keeps repeated view creation from stacking several
        // copies of the header layout.
        mHeaderView.removeAllViews();
        mActivity.getLayoutInflater().inflate(R.layout.drawer_menu_header, mHeaderView, true);
    }

    public void refresh() {
        if (mActivity != null) {
            // Nulling mAccounts makes getAccounts reload from storage, so the rebuilt account rows
            // and the list used by loadAccount stay the same length and order.
            mAccounts = null;
            mSystemFolders = null;
            mNonSystemFolders = null;
            setupFolders();
            setupAccounts();
        }
    }

    public void setupViews(View view) {

        // Both tab headers live in the activity's drawer header, not in this fragment's view,
        // which is why they are found through mActivity.
        mFolderHeaderView = mActivity.findViewById(R.id.folder_header);
        mFolderHeaderView.setOnClickListener(this);

        mAccountHeaderView = mActivity.findViewById(R.id.account_header);
        mAccountHeaderView.setOnClickListener(this);

        mAddAccountView = view.findViewById(R.id.add_account);
        mAddAccountView.setOnClickListener(this);

        mAccountContainerView = view.findViewById(R.id.account_list_container);
        mFolderContainerView = view.findViewById(R.id.folder_container);
        mFooterView = view.findViewById(R.id.settings);

        mAccountListViewGroup = (ViewGroup) view.findViewById(R.id.account_list);
        mSystemFoldersViewGroup = (ViewGroup) view.findViewById(R.id.system_folders);
        mNonSystemFoldersViewGroup = (ViewGroup) view.findViewById(R.id.non_system_folders);

        mSettingsView = view.findViewById(R.id.settings);
        mSettingsView.setOnClickListener(this);

    }


    /**
     * Rebuilds one account row per cached account, in getAccounts order, highlighting the active
     * account and showing its inbox unread count.
     */
    public void setupAccounts() {

        if (mActivity != null) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            mAccountListViewGroup.removeAllViewsInLayout();

            for (EVOAccount account : getAccounts()) {
                View accountView = inflater.inflate(R.layout.account_line, mAccountListViewGroup, false);

                // The row whose id equals the activity's active account id gets the highlight; all
                // other rows keep the layout's default background.
                if (account.getId().equals(EVOActivity.getActivity().getActiveAccountId())) {
                    accountView.setBackgroundResource(R.drawable.cell_highlight);
                }

                TextView email = (TextView) accountView.findViewById(R.id.email);
                TextView counter = (TextView) accountView.findViewById(R.id.counter);
                ImageView avatar = (ImageView) accountView.findViewById(R.id.avatar);

                // A non-blank description wins; otherwise the lowercased username is shown.
                if (! StringUtils.isBlank(account.getDescription())) {
                    email.setText(account.getDescription());
                }
                else {
                    email.setText(account.getUsername().toLowerCase());
                }


                EVOFolder inbox = EVOFolder.loadInbox(account);

                // With no inbox the counter keeps whatever text the layout gives it; a stored null
                // count shows "0".
                if (inbox != null) {

                    Integer unreadCount = inbox.getUnreadCount();
                    if (unreadCount == null) {
                        counter.setText("0");
                    }
                    else {
                        counter.setText(String.valueOf(unreadCount));
                    }

                }

                Bitmap avatarBitmap = account.getAvatar(false);

                if(avatarBitmap == null) {
                    avatar.setImageResource(R.drawable.avatar_empty);
                }
                else {
                    avatar.setImageBitmap(avatarBitmap);
                }
                // Runs on the placeholder image too, so every avatar gets the same round
                // treatment.
                ViewUtil.drawCircleBitmap(avatar);

                accountView.setOnClickListener(this);
                mAccountListViewGroup.addView(accountView);
            }

        }

    }

    /**
     * Reloads both folder lists from storage on every call and rebuilds their rows; only system
     * folders are sorted and can be highlighted as active.
     */
    public void setupFolders() {
        if (mActivity != null) {
            mSystemFolders = EVOFolder.loadSystemFolders();
            mNonSystemFolders = EVOFolder.loadNonSystemFolders();

            LayoutInflater inflater = LayoutInflater.from(mActivity);
            mSystemFoldersViewGroup.removeAllViews();
            mNonSystemFoldersViewGroup.removeAllViews();

            // Sorting before inflating keeps the row order equal to the list order that loadFolder
            // and resetFolderBackgrounds index into.
            Collections.sort(mSystemFolders, new InternalFolders());
            for (EVOFolder folder : mSystemFolders) {
                View folderView = inflater.inflate(R.layout.system_folder_line_item, mSystemFoldersViewGroup, false);
                TextView folderName = (TextView) folderView.findViewById(R.id.folder_name);
                folderName.setText(WordUtils.capitalizeFully(folder.getName()));
                EVOFolder activeFolder = EVOActivity.getActivity().getActiveFolder();
                if (activeFolder != null && folder.getInternalName().equals(activeFolder.getInternalName())) {
                    folderView.setBackgroundResource(R.drawable.cell_highlight);
                }
                folderView.setOnClickListener(this);
                mSystemFoldersViewGroup.addView(folderView);
            }

            for (EVOFolder folder : mNonSystemFolders) {
                // User folders reuse the system folder row layout, so onClick sees the same view
                // id for both kinds and loadFolder tells them apart by parent.
                View folderView = inflater.inflate(R.layout.system_folder_line_item, mNonSystemFoldersViewGroup, false);
                TextView folderName = (TextView) folderView.findViewById(R.id.folder_name);
                View folderColorContainer = folderView.findViewById(R.id.color_container);
                ImageView folderColor = (ImageView) folderView.findViewById(R.id.color);
                folderColorContainer.setVisibility(View.VISIBLE);
                // Draws the folder's color as a round dot at the density-scaled size computed in
                // onCreate.
                ViewUtil.drawCircleColorBitmap(folderColor, folder.getColor(), mFolderColorWidth, mFolderColorHeight);
                folderName.setText(WordUtils.capitalizeFully(folder.getName()));

                folderView.setOnClickListener(this);
                mNonSystemFoldersViewGroup.addView(folderView);
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the saved tab without animation so the containers and header backgrounds match
        // mTabSelected after the fragment returns.
        switch(mTabSelected) {
            case FOLDERS_TAB:
                showFoldersView(false);
                break;
            case ACCOUNTS_TAB:
                showAccountsView(false);
            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        // Account rows and folder rows arrive here by their layout ids; the position inside their
        // parent picks the data item.
        switch(v.getId()) {
            case R.id.account_line:
                loadAccount(v);
                break;
            case R.id.account_header:
                showAccountsView(true);
                break;
            case R.id.folder_header:
                showFoldersView(true);
                break;
            case R.id.settings:
                MenuDrawer.getInstance().loadGeneralSettingsFragment();
                break;
            case R.id.add_account:
                loadAddAccount();
                break;
            case R.id.system_folder_line_item:
                loadFolder(v, true);
            default:
                break;
        }
    }

    public void showFoldersView(boolean animate) {

        // The header backgrounds and the MenuDrawer tab are updated even when no switch animation
        // runs.
        mAccountHeaderView.setBackgroundResource(R.drawable.menu_button_background);
        mFolderHeaderView.setBackgroundResource(R.drawable.drawer_button_active);
        MenuDrawer.getInstance().setTab(FOLDERS_TAB);

        if (animate) {
            if (mTabSelected != FOLDERS_TAB) {
                mTabSelected = FOLDERS_TAB;

                // Old content fades out over 150 ms, then the listener hides it and fades the
                // folders in over another 150 ms, about 300 ms in all.
                mFooterView.animate().alpha(0.f).setDuration(150);
                mAccountContainerView.animate().alpha(0.f).setDuration(150).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mFooterView.setVisibility(View.GONE);
                        mAccountContainerView.setVisibility(View.GONE);
                        mFolderContainerView.setAlpha(0.f);
                        mFolderContainerView.setVisibility(View.VISIBLE);
                        // setListener(null) drops any listener left on this view by
                        // showAccountsView; ViewPropertyAnimator keeps a listener for later
                        // animations, so the fade-in would otherwise run that handler again and
                        // hide the folders.
                        mFolderContainerView.animate().alpha(1.f).setDuration(150).setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        } else {
            // The instant switch sets visibility directly and runs even when this tab is already
            // showing.
            mTabSelected = FOLDERS_TAB;

            mAccountContainerView.setVisibility(View.GONE);
            mFolderContainerView.setVisibility(View.VISIBLE);
            mFooterView.setVisibility(View.GONE);
        }

    }


    public void showAccountsView(boolean animate) {
        mAccountHeaderView.setBackgroundResource(R.drawable.drawer_button_active);
        mFolderHeaderView.setBackgroundResource(R.drawable.menu_button_background);
        MenuDrawer.getInstance().setTab(ACCOUNTS_TAB);

        if (animate) {
            if (mTabSelected != ACCOUNTS_TAB) {
                mTabSelected = ACCOUNTS_TAB;

                // Folders fade out first; the end handler then fades in both the account list and
                // the settings footer from alpha 0.
                mFolderContainerView.animate().alpha(0.f).setDuration(150).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mFolderContainerView.setVisibility(View.GONE);
                        mAccountContainerView.setAlpha(0.f);
                        mAccountContainerView.setVisibility(View.VISIBLE);
                        // Clears the listener showFoldersView left on the account container so
                        // this fade-in does not re-trigger its hide logic.
                        mAccountContainerView.animate().alpha(1.f).setDuration(150).setListener(null);
                        mFooterView.setAlpha(0.f);
                        mFooterView.setVisibility(View.VISIBLE);
                        mFooterView.animate().alpha(1.f).setDuration(150).setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        } else {
            mTabSelected = ACCOUNTS_TAB;
            mAccountContainerView.setVisibility(View.VISIBLE);
            mFolderContainerView.setVisibility(View.GONE);
            mFooterView.setVisibility(View.VISIBLE);
        }


    }

    public void loadAddAccount() {

        Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
        // CreateAccountActivity's EmailProviderListFragment reads this extra, defaulting to true,
        // and hides its add-account heading when it is false.
        intent.putExtra("first_account", false);
        getActivity().startActivity(intent);

    }



    private void loadAccount(View v) {
        // The row index equals the account's index in getAccounts, because setupAccounts added
        // rows in that order from the same cache.
        int position = mAccountListViewGroup.indexOfChild(v);

        EVOAccount account = getAccounts().get(position);
        EVOFolder folder = EVOFolder.loadInbox(account);

        mActivity.setActiveAccount(account);
        mActivity.setActiveFolder(folder);

        v.setBackgroundResource(R.drawable.cell_highlight);
        // The inbox opens without the refresh flag; resetFolders then rebuilds the folder rows so
        // the highlight follows the new active folder.
        loadFolder(mActivity, folder, false);

        resetFolders();

    }

    private void loadFolder(View v, boolean refresh) {
        ViewGroup parent = (ViewGroup) v.getParent();
        int position = parent.indexOfChild(v);

        EVOFolder folder;
        // A row inside system_folders indexes the sorted system list; every other row indexes the
        // user folder list.
        if (parent.getId() == R.id.system_folders) {
            folder = mSystemFolders.get(position);
        }
        else {
            folder = mNonSystemFolders.get(position);
        }

        // In select mode the tap only reports the folder id, closes the drawer and disarms the
        // mode, so the next tap opens folders again.
        if(mSelectable && mSelectCallback != null) {
            mSelectCallback.call(folder.getId());
            MenuDrawer.getInstance().close();
            resetSelect();
        }
        else {
            v.setBackgroundResource(R.drawable.cell_highlight);
            loadFolder(mActivity, folder, refresh);
        }

    }

    /**
     * Loads accounts lazily and caches them until refresh clears the cache.
     */
    public List<EVOAccount> getAccounts() {
        if (mAccounts == null) {
            mAccounts = EVOAccount.loadAll();
        }

        return mAccounts;
    }


    /*
        STATIC METHODS
     */

    public static void loadFolder(EVOActivity activity, EVOFolder folder, boolean refresh) {
        // The activity must be an EmailListActivity, or the later cast throws ClassCastException
        // after the transaction is already committed.
        activity.setActiveFolder(folder);
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        EmailListFragment fragment = new EmailListFragment();

        Bundle bundle = new Bundle();
        // The new list fragment reads flag_refresh from its arguments; drawer folder taps pass
        // true, account switches pass false.
        bundle.putBoolean("flag_refresh", refresh);
        fragment.setArguments(bundle);
        ft.replace(R.id.fragment_box, fragment);

        ft.commit();

        ((EmailListActivity) activity).setEmailListFragment(fragment);
        // Starts the activity's recent message id list empty for the newly shown folder.
        activity.recentMessageIds = new ArrayList<>();
    }

    public void resetSelect() {
        mSelectable = false;
        mSelectCallback = null;
    }

    /**
     * Reloads folder lists from storage and rebuilds every row, so highlights reflect the
     * activity's current active folder.
     */
    public void resetFolders() {
        mSystemFoldersViewGroup.removeAllViews();
        mNonSystemFoldersViewGroup.removeAllViews();
        setupFolders();
    }

    /**
     * Clears every folder row background, then highlights the row whose index matches the active
     * folder in its list; EVOFolder equality decides the match, and a folder in neither list
     * leaves no row highlighted.
     */
    public void resetFolderBackgrounds() {
        for(int i = 0; i < mSystemFoldersViewGroup.getChildCount(); i++) {
            View view = mSystemFoldersViewGroup.getChildAt(i);
            view.setBackgroundDrawable(null);
        }

        for(int i = 0; i < mNonSystemFoldersViewGroup.getChildCount(); i++) {
            View view = mNonSystemFoldersViewGroup.getChildAt(i);
            view.setBackgroundDrawable(null);
        }

        EVOFolder folder = mActivity.getActiveFolder();

        if(mSystemFolders.contains(folder)) {
            mSystemFoldersViewGroup.getChildAt(mSystemFolders.indexOf(folder)).setBackgroundResource(R.drawable.cell_highlight);
        }
        else if(mNonSystemFolders.contains(folder)) {
            mNonSystemFoldersViewGroup.getChildAt(mNonSystemFolders.indexOf(folder)).setBackgroundResource(R.drawable.cell_highlight);
        }

    }

    public void resetAccountBackgrounds() {
        for(int i = 0; i < mAccountListViewGroup.getChildCount(); i++) {
            View view = mAccountListViewGroup.getChildAt(i);
            view.setBackgroundDrawable(null);
        }

        EVOAccount account = mActivity.getActiveAccount();

        if(account != null) {
            // An active account missing from the cached list gives -1, so no row is highlighted.
            int index = getAccounts().indexOf(account);

            if(index != -1) {
                mAccountListViewGroup.getChildAt(index).setBackgroundResource(R.drawable.cell_highlight);
            }
        }
    }


    /**
     * Arms one-shot select mode: the next folder tap passes that folder's id to selectCallback
     * instead of opening the folder.
     */
    public void selectFolder(CallLong selectCallback) {
        mSelectable = true;
        mSelectCallback = selectCallback;
    }

}
