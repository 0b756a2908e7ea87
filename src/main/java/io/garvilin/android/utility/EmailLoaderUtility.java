/*
 * Drives paged loading of an email list fragment's folder, as a normal listing or as a search.
 * loadNewMessages() restarts at page 1 and keeps fetching while the last page came back full, then
 * stamps the refresh date and tells the fragment it is done. loadNewPage() estimates the next page
 * from the local message count and fetches one page. The folder's callbacks advance the page
 * counter and set the flags read by isLoading() and isDoneLoading().
 */
package io.garvilin.android.utility;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.fragments.EmailListFragment;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class EmailLoaderUtility {

    /**
     * A double, so count / PER_PAGE divides without truncation before Math.ceil; calls cast it to
     * int.
     */
    public static final double PER_PAGE = 20;
    private boolean mIsLoading = false;
    private boolean mIsDoneLoading = false;
    private EmailListFragment mFragment;
    /**
     * Next page to request, counted from 1; each finish callback increments it after a load.
     */
    private int mPage = 1;
    private EVOFolder mFolder;

    public EmailLoaderUtility(EmailListFragment fragment) {
        mFragment = fragment;
        mFolder = mFragment.getFolder();
    }

    /**
     * Handed to every folder load; it only asks the fragment to refresh its list.
     */
    private Runnable mOnRefreshEmailList = new Runnable() {
        @Override
        public void run() {
            mFragment.refreshEmailList();
        }
    };

    private Runnable mOnFinishEmailListLoad = new Runnable() {
        @Override
        public void run() {
            mPage++;

            // Example: a full page of 20 from page 1 moves mPage to 2 and fetches again; after
            // page 3 mPage is 4, so at most three pages load per refresh.
            if(mFolder.getNumberOnLastPage() == PER_PAGE && mPage < 4) {
                // We need more messages.
                if(EmailListFragment.isSearch()) {
                    retrieveCurrentSearchPage();
                } else {
                    retrieveCurrentPage();
                }
            } else {
                long totalMessages = mFolder.countMessages();
                if (mFolder.getNumberOnLastPage() <= totalMessages) {
                    mIsDoneLoading = true;
                }

                mFolder.setRefreshDate(new Date());
                mFolder.update();

                mIsLoading = false;
                mFragment.doneRefreshing();
            }
        }
    };

    private Runnable mOnPaginateFinishLoad = new Runnable() {
        @Override
        public void run() {
            mPage++;

            DebugLog.v(String.valueOf(mFolder.getNumberOnLastPage()));

            // Marks the list finished when the last page held fewer than 20 messages or when that
            // page size is no larger than the local message count.
            if(mFolder.getNumberOnLastPage() < PER_PAGE ||
                    mFolder.getNumberOnLastPage() <= mFolder.countMessages())
                mIsDoneLoading = true;

            mIsLoading = false;
        }
    };

    /**
     * Loads the current search page.
     */
    private void retrieveCurrentSearchPage() {
        try {
            mIsLoading = true;
            mFragment.loading();
            mFolder.loadSearchMessages(mFragment.getSearchString(), mPage, (int) PER_PAGE,
                    mOnRefreshEmailList, mOnFinishEmailListLoad, EVOActivity.isWebSocketsConnected());
        } catch(UnsupportedEncodingException e) {
            // An encoding failure from the search string stops the refresh indicator instead of
            // loading.
            mFragment.doneRefreshing();
            e.printStackTrace();
        }
    }


    /**
     * We're just checking for new messages. Start at page 1.
     */
    public void loadNewMessages() {
        mPage = 1;
        if(mFragment.isSearch()) {
            retrieveCurrentSearchPage();
        } else {
            retrieveCurrentPage();
        }
    }

    /**
     * Loads the next page of emails.
     */
    public void loadNewPage() {
        mIsLoading = true;

        mFolder.countMessages(new EVOFolder.OnCount() {
            @Override
            public void onCount(long count) {
                // Example: 45 local messages give ceil(2.25) + 1 = 4, the page after those already
                // stored.
                int nextPage = (int) (Math.ceil(count / PER_PAGE) + 1);

                // The request is dropped only when the counter is already more than one page past
                // that estimate.
                if (nextPage + 1 < mPage) {
                    mIsDoneLoading = true;
                    mIsLoading = false;

                    mFragment.doneLoading();
                } else {
                    // mPage only moves forward here; a smaller estimate keeps the current counter.
                    if(nextPage > mPage)
                        mPage = nextPage;

                    if(EmailListFragment.isSearch()) {
                        retrieveCurrentSearchPage();
                    } else {
                        retrieveCurrentPageDontHandleLoad();
                    }
                }
            }
        });
    }

    /**
     * Loads the current page. Doesn't handle the loading spinners.
     */
    private void retrieveCurrentPageDontHandleLoad() {
        mIsLoading = true;

        // Uses the pagination callback, which neither requests further pages nor calls
        // doneRefreshing.
        mFolder.loadMessages(mPage, (int) PER_PAGE, mOnRefreshEmailList, mOnPaginateFinishLoad, EVOActivity.isWebSocketsConnected());
    }

    /**
     * Loads the current page.
     */
    private void retrieveCurrentPage() {
        mIsLoading = true;
        mFragment.loading();

        mFolder.loadMessages(mPage, (int) PER_PAGE, mOnRefreshEmailList, mOnFinishEmailListLoad, EVOActivity.isWebSocketsConnected());
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public boolean isDoneLoading() {
        return mIsDoneLoading;
    }
}
