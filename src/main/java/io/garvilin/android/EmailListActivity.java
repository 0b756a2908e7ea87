/*
 * Main mail list screen. With no active account it only starts account creation. Otherwise it
 * builds a drawer layout with a left menu drawer and a right draft drawer. It applies any folder
 * and account ids passed as intent extras and starts background push registration when no
 * registration id is stored. It then shows the folder list in a fresh EmailListFragment. Most
 * other methods forward to that fragment or to the drawers; the fragment field is replaced by each
 * loadActiveFolder and can also be set by the fragment through setEmailListFragment. The drawer
 * callbacks route each event to the drawer whose view id matches.
 */
package io.garvilin.android;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.garvilin.android.drawer.DraftDrawer;
import io.garvilin.android.drawer.MenuDrawer;
import io.garvilin.android.fragments.EmailListFragment;
import io.garvilin.android.utility.MixpanelUtility;

public class EmailListActivity extends EVOActivity
        implements DrawerLayout.DrawerListener, EmailListFragment.Callbacks {

    private EmailListFragment mEmailListFragment;
    private DraftDrawer mDraftDrawer;
    private MenuDrawer mMenuDrawer;
    private DrawerLayout mDrawerLayout;
    private View mCompose;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // mActiveAccount is inherited from EVOActivity.
        mActiveAccount = getActiveAccount();
        if (mActiveAccount == null){
            // The layout and drawers are not built in this branch, so the drawer and fragment
            // fields stay null.
            loadNewAccount();
        }
        else {
            setContentView(R.layout.drawer_email_list_view_activity);
            getWindow().setBackgroundDrawable(null);

            mMenuDrawer = new MenuDrawer(this, R.id.drawer_layout, R.id.left_drawer);
            mMenuDrawer.setOpenMenuButton(R.id.close_container);

            mDraftDrawer = new DraftDrawer(this, R.id.drawer_layout, R.id.right_drawer);
            mDraftDrawer.setOpenLongClickButton(R.id.compose);

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The activity receives slide, open and close events for both drawers and routes them
            // by view id in the callbacks below.
            mDrawerLayout.setDrawerListener(this);

            if (getIntent().getExtras() != null){
                // 0 marks an absent extra, so an id of 0 is never applied. The folder is set
                // before the account.
                long activeFolderId = getIntent().getExtras().getLong("evo_active_folder_id", 0);
                if (activeFolderId != 0){
                    setActiveFolderId(activeFolderId);
                }
                long activeAccountId = getIntent().getExtras().getLong("evo_active_account_id", 0);
                if (activeAccountId != 0){
                    setActiveAccountId(activeAccountId);
                    // Re-read so mActiveAccount matches the id just stored.
                    mActiveAccount = getActiveAccount();
                }
            }

            registrationId = getRegistrationId(getApplicationContext());
            // Registers only when no id is stored and a network is available; the
            // GoogleCloudMessaging instance below is obtained in either case.
            if (registrationId.length() == 0 && isNetworkAvailable()){
                registerBackground();
            }

            gcm = GoogleCloudMessaging.getInstance(this);

            // The internal name is compared case-insensitively. "INBOX" loads with refresh false,
            // while any other folder, or no active folder, loads with refresh true.
            if (getActiveFolder() != null && getActiveFolder().getInternalName().toLowerCase().equals("inbox")){
                loadActiveFolder(false);
            }
            else {
                loadActiveFolder(true);
            }


        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Sends queued analytics events before the activity is gone.
        MixpanelUtility.getMixpanelInstance(this).flush();
    }

    @Override
    public void onResume(){
        super.onResume();
        // finish() does not return from this method; the checks below still run in this call.
        if (getActiveAccount() == null){
            finish();
        }
        if (isResumedFromBackground()) {
            mEmailListFragment.refresh();
        }
        if (mMenuDrawer != null){
            mMenuDrawer.refresh();
        }
        if (mDraftDrawer != null){
            mDraftDrawer.refresh();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void refreshDrawer(){
        mMenuDrawer.refresh();
    }

    public void refreshDrawerImmediate() {
        mMenuDrawer.refreshDrawerImmediate();
    }

    @Override
    public void loadActiveFolder(boolean refresh) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        mEmailListFragment = new EmailListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("flag_refresh", refresh);
        mEmailListFragment.setArguments(bundle);
        ft.replace(R.id.fragment_box, mEmailListFragment);
        ft.commit();
    }

    @Override
    public void setEmailListFragment(EmailListFragment emailListFragment) {
        mEmailListFragment = emailListFragment;
    }

    @Override
    public void loadNewAccount() {
        Intent intent = new Intent(this, CreateAccountActivity.class);
        // Opens account creation without a transition animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void setTitle(String title) {
        // Writes the title into the screen's header view rather than the window title.
        TextView header_name = (TextView) findViewById(R.id.folder_name_header);
        header_name.setText(title);
    }

    public void showTutorial() {
        if (mEmailListFragment != null) {
            mEmailListFragment.showTutorial();
        }
    }

    public void hideTriageBar() {

        // remove triage bar
        View triageBar = findViewById(R.id.triage_bar);
        // findViewById returns null when the current layout has no triage bar; in that case
        // nothing changes.
        if (triageBar != null) {
            // decrement padding so users can see last item
            mEmailListFragment.setMessageViewPaddingBottom(0);
            // remove triage bar from screen
            triageBar.setVisibility(View.GONE);
        }
    }

    public void showTriageBar() {

        View triageBar = findViewById(R.id.triage_bar);
        if (triageBar != null) {
            // Converts 51 dp to pixels. At density 2.0 this gives 51 × 2.0 = 102 px; the cast
            // drops fractions, so at density 1.5 it gives 76.5, which becomes 76.
            int px = (int) (51 * getResources().getDisplayMetrics().density);
            mEmailListFragment.setMessageViewPaddingBottom(px);
            triageBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void loading() {
        mEmailListFragment.loading();
    }

    @Override
    public void doneLoading() {
        // The list is refreshed before the fragment ends its loading state.
        mEmailListFragment.refreshEmailList();
        mEmailListFragment.doneLoading();
    }

    @Override
    public void webSocketsRefresh(Cursor cursor) {
        // The cursor is handed straight to the fragment.
        mEmailListFragment.refreshEmailsWithCursor(cursor);
    }

    public void cancelSearch() {
        mEmailListFragment.cancelSearch();
    }

    @Override
    public void closeMenus() {
        mMenuDrawer.close();
    }

    public void lockDraftDrawer() {
        mDraftDrawer.lock();
    }

    public void unlockDraftDrawer() {
        mDraftDrawer.unlock();
    }

    public void lockMenuDrawer() {
        mMenuDrawer.lock();
    }

    public void unlockMenuDrawer() {
        mMenuDrawer.unlock();
    }

    /**
     * Drawer Callbacks
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Events from views with any other id are ignored.
        switch (drawerView.getId()) {
            case R.id.left_drawer:
                mMenuDrawer.onDrawerSlide(drawerView, slideOffset);
                break;
            case R.id.right_drawer:
                mDraftDrawer.onDrawerSlide(drawerView, slideOffset);
                break;
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        switch (drawerView.getId()) {
            case R.id.left_drawer:
                mMenuDrawer.onDrawerOpened(drawerView);
                break;
            case R.id.right_drawer:
                mDraftDrawer.onDrawerOpened(drawerView);
                break;
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        switch (drawerView.getId()) {
            case R.id.left_drawer:
                mMenuDrawer.onDrawerClosed(drawerView);

                // Once the menu drawer has closed, the list view's settings are reapplied.
                mEmailListFragment.updateListViewSettings();
                break;
            case R.id.right_drawer:
                mDraftDrawer.onDrawerClosed(drawerView);
                break;
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }
}
