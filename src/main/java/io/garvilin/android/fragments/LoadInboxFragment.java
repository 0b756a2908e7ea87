/*
 * Shows a waiting screen while a newly added account is set up, then offers a button that opens
 * the email list. onCreateView loads the account named in the arguments and calls create, whose
 * callback loads the account id and calls getFolders. If folders come back, getInboxMessages
 * fetches the first inbox page and then calls doneLoading, on success or failure. If no folders
 * come back, loadEmailProviderList swaps in the provider list, destroys the account and shows an
 * error dialog. mIsDoneLoading is shared by the spinner loop, onResume and view rebuilding, so a
 * rebuilt view shows the button instead of the spinner.
 */
package io.garvilin.android.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectReader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import io.garvilin.android.CreateAccountActivity;
import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOAddress;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.EVOFolderDao;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.EVOMessageDao;
import io.garvilin.android.EmailListActivity;
import io.garvilin.android.R;
import io.garvilin.android.json.JMessage;
import io.garvilin.android.json.JMessages;
import io.garvilin.android.utility.DebugLog;
import io.garvilin.android.utility.MixpanelUtility;

import java.io.IOException;
import java.util.List;

public class LoadInboxFragment extends EVOFragment implements View.OnClickListener {

    private Button mGoToInbox;
    private TextView mLoadingInbox;
    private ImageView mLoadingIcon;
    private ObjectAnimator mAnimator;
    private EVOAccount mAccount;
    private EVOFolder mInbox;
    /**
     * Set to true only in doneLoading; it stops the spinner loop and makes a rebuilt view show the
     * button at once.
     */
    private boolean mIsDoneLoading = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MixpanelUtility.viewedTeam(getActivity());
    }

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View layout = inflater.inflate(R.layout.loading_inbox, container, false);
        mGoToInbox = (Button) layout.findViewById(R.id.go_to_inbox_button);
        mLoadingInbox = (TextView) layout.findViewById(R.id.preparing_inbox);
        mLoadingIcon = (ImageView) layout.findViewById(R.id.evo_icon_loader);

        // Density below 2.0 (for example 1.5) gets scaled margins and no spinner; 2.0 and above
        // builds the rotating icon instead.
        float scale = getResources().getDisplayMetrics().density;
        if (scale < 2.0f) {
            setHDPIValues(scale);
        }

        // When loading finished before the view was rebuilt, the button is shown and the spinner
        // is skipped.
        if (mIsDoneLoading) {
            showLoadButton();
        } else {
            if (scale < 2.0f) {
                mLoadingIcon.setVisibility(View.GONE);
            } else {
                startLoadingAnimation();
            }
        }

        mGoToInbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EmailListActivity.class);
                // CLEAR_TOP removes any activities stacked above an existing EmailListActivity,
                // and finishing the host below keeps Back from returning to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("re_init_websockets", true);

                startActivity(intent);
                // mActivity is assigned further down in this method, before any click can reach
                // this listener.
                mActivity.finish();
            }
        });

        //We've just created this account, so load an account and populate some data
        mActivity = (CreateAccountActivity) getActivity();

        // The arguments must carry evo_account_id, and the loaded account is kept in mAccount for
        // the whole loading chain.
        mAccount = EVOActivity.getDaoSession().getEVOAccountDao().load(getArguments().getLong("evo_account_id"));

        // The callback order matters: the account id is loaded before getFolders, which queries
        // and deletes folders by that account.
        mAccount.create(new Runnable() {
            @Override
            public void run() {
                mAccount.loadAccountId();
                getFolders();
            }
        });

        View jonathanTwitter = layout.findViewById(R.id.jonathan_twitter);
        View domTwitter = layout.findViewById(R.id.dom_twitter);
        View davidTwitter = layout.findViewById(R.id.david_twitter);
        View evoTwitter = layout.findViewById(R.id.evo_twitter);
        View jeremyTwitter = layout.findViewById(R.id.jeremy_twitter);

        jonathanTwitter.setOnClickListener(this);
        domTwitter.setOnClickListener(this);
        davidTwitter.setOnClickListener(this);
        evoTwitter.setOnClickListener(this);
        jeremyTwitter.setOnClickListener(this);

        return layout;
    }

    /**
     * Builds the animator but does not start it; onResume does that. Each run waits 1000 ms and
     * turns once in 2500 ms, and onAnimationEnd calls animate, which starts it again. The result
     * is a loop of 3.5 s per turn that stops after mIsDoneLoading is set.
     */
    private void startLoadingAnimation() {
        mAnimator = ObjectAnimator.ofFloat(mLoadingIcon, "rotation", 0, 360);

        mAnimator.setRepeatCount(0);
        mAnimator.setDuration(2500);
        mAnimator.setStartDelay(1000);

        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void animate() {
        if (!mIsDoneLoading) {
            mAnimator.start();
        }
    }

    /**
     * Margins are scaled by density and then applied to the loading icon. For example, at a scale
     * of 1.5, the left and right margins are (int)(23*1.5)=34 px, the top margin is
     * (int)(20*1.5)=30 px, and the bottom margin is 0.
     */
    private void setHDPIValues(float scale) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGoToInbox.getLayoutParams();

        int sideAndBottomSpacing = (int) (23 * scale);
        int topSpacing = (int) (20 * scale);
        params.setMargins(sideAndBottomSpacing, topSpacing, sideAndBottomSpacing, 0);
        mLoadingIcon.setLayoutParams(params);

    }

    public void onResume() {
        super.onResume();
        // mAnimator stays null on screens below density 2.0, where it is never built. The
        // isRunning check keeps a resume from restarting a turn that is already under way.
        if (!mIsDoneLoading && mAnimator != null && !mAnimator.isRunning()) {
            mAnimator.start();
        }
    }

    /**
     * Clears every stored message for this account, so the inbox holds only what this request
     * brings back. It then posts the credentials for page 1 with 7 messages and last_known_uid 0,
     * with a 45 s timeout. mInbox is loaded before the post so that the response handler can
     * attach messages to it.
     */
    public void getInboxMessages() {
        EVOActivity.getDaoSession().getEVOMessageDao().queryBuilder().where(EVOMessageDao.Properties.EVOAccountId.eq(mAccount.getId())).buildDelete()
                .executeDeleteWithoutDetachingEntities();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(45000);

        RequestParams params = new RequestParams();

        params.put("account_username", mAccount.getUsername());
        params.put("account_password", mAccount.getPassword());
        params.put("page", "1");
        params.put("per_page", "7");
        params.put("last_known_uid", "0");

        mInbox = EVOFolder.loadInbox(mAccount);

        client.post(EVOActivity.getApiUrl() + "/folders/inbox/messages", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // JSON parsing and database writes run on a background task, and onPostExecute
                // returns to the main thread to call doneLoading.
                new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {
                        try {
                            String response = params[0];

                            //Read in the data using jackson
                            JsonParser jp = EVOActivity.getJsonFactory().createJsonParser(response);

                            JsonToken current;

                            current = jp.nextToken();
                            //Ensure we have an object
                            if (current != JsonToken.START_OBJECT) {
                                throw new IOException("Expected data to start with an Object");
                            }

                            // Only the first field of the top-level object is examined. For
                            // {"messages":[...]}, the tokens go START_OBJECT, then FIELD_NAME
                            // "messages", then START_ARRAY, and the reader reads the array from
                            // that point. If the first field has any other name, nothing is
                            // stored, but doneLoading still runs.
                            current = jp.nextToken();
                            String fieldName = jp.getCurrentName();
                            current = jp.nextToken();

                            if ("messages".equals(fieldName)) {
                                ObjectReader reader = EVOActivity.getObjectMapper().reader(JMessages.class);

                                JMessages messages = reader.readValue(jp);

                                for (JMessage message : messages) {
                                    EVOMessage.createOrUpdate(mInbox, message);
                                }
                            }


                        } catch (IOException e) {
                            // A parse error is printed and swallowed, so doneLoading still runs
                            // and any messages stored before the error remain.
                            e.printStackTrace();
                        }

                        return null;
                    }

                    protected void onPostExecute(Void v) {
                        doneLoading();
                    }
                }.execute(response);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A failed request also ends loading, so the button appears even when no messages
                // were fetched.
                doneLoading();
            }
        });
    }

    /**
     * Deletes this account's stored folders before refreshing them. The callback then goes on to
     * the inbox only if the refresh produced at least one folder.
     */
    public void getFolders() {
        EVOActivity.getDaoSession().getEVOFolderDao().queryBuilder().where(EVOFolderDao.Properties.EVOAccountId.eq(mAccount.getId()))
                .buildDelete().executeDeleteWithoutDetachingEntities();

        EVOFolder.refreshFolders(mAccount, new Runnable() {
            @Override
            public void run() {
                List<EVOFolder> folders = mAccount.getEvoFolders();

                if (folders.size() > 0) {
                    getInboxMessages();
                } else {
                    loadEmailProviderList();
                }
            }
        });
    }

    /**
     * Runs when the refresh returned no folders. It replaces this screen with the provider list,
     * destroys the account with no callback, and tells the user to try again.
     */
    private void loadEmailProviderList() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        EmailProviderListFragment frag = new EmailProviderListFragment();

        ft.replace(R.id.fragment_container, frag);
        ft.commit();

        mAccount.destroy(null);

        new AlertDialog.Builder(getActivity())
                .setTitle("Whoops!")
                .setMessage("An error has occurred. Please retry adding your account.")
                .setPositiveButton("Ok", null)
                .create()
                .show();
    }

    private void showLoadButton() {
        mLoadingIcon.setVisibility(View.GONE);
        mLoadingInbox.setVisibility(View.GONE);
        mGoToInbox.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the button, then hands the inbox and account to the host activity before setting the
     * flag. Next it removes the account id from the deleted-accounts list and creates or finds an
     * address from the username and from-name. An empty registration id triggers
     * registerBackground. Otherwise the existing id is sent to the server on a background task,
     * and an IOException there is only logged.
     */
    private void   doneLoading() {
        showLoadButton();

        mActivity.setActiveFolder(mInbox);
        mActivity.setActiveAccount(mAccount);

        mIsDoneLoading = true;

        MixpanelUtility.addNewAccount(getActivity());
        EVOActivity.removeFromDeletedAccountIds(mAccount.getId());

        //Create an address using this account
        EVOAddress.createOrFind(mAccount.getUsername(), mAccount.getFromName(), mAccount.getId());

        final String registrationId = mActivity.getRegistrationId(mActivity.getApplicationContext());

        if (registrationId.length() == 0) {
            mActivity.registerBackground();
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        EVOAccount.registerDeviceOnServer(mActivity, registrationId);
                    } catch (IOException e) {
                        DebugLog.v("Error Registering Device on server, durring account creation");
                        e.printStackTrace();
                    }

                    return null;
                }
            }.execute();
        }
    }

    /**
     * Maps each of the five handle views to a fixed handle; any other id does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.evo_twitter:
                followTwitter("example_app");
                break;
            case R.id.jonathan_twitter:
                followTwitter("member_one");
                break;
            case R.id.dom_twitter:
                followTwitter("member_two");
                break;
            case R.id.david_twitter:
                followTwitter("member_three");
                break;
            case R.id.jeremy_twitter:
                followTwitter("member_four");
                break;
            default:
                break;
        }
    }

    private void followTwitter(String twitterTag) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + twitterTag));
        startActivity(i);
    }
}
