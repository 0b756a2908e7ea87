/*
 * Base activity that the app's screens extend. It keeps process-wide static state that every
 * instance shares: the database session, a websocket manager, the most recently resumed activity,
 * and small caches of deleted UIDs and read flags. onCreate and onResume open the database through
 * initDb and capture the application context that the URL getters read. onResume also attaches
 * this activity as the websocket callback, and onPause detaches it. Active account and folder ids
 * live in shared preferences, where 0 means none. Backgrounding is detected from window focus in
 * onStop or from a screen-off broadcast, and it ends analytics sessions, closes sockets and starts
 * pruning of deleted messages.
 */
package io.garvilin.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.garvilin.android.asyncTasks.PruneDeletedMessagesTask;
import io.garvilin.android.cursor.ContactListItem;
import io.garvilin.android.fragments.EVOFragment;
import io.garvilin.android.interf.IWebSocket;
import io.garvilin.android.manager.MyNotificationManager;
import io.garvilin.android.manager.PreferenceManager;
import io.garvilin.android.pojo.Address;
import io.garvilin.android.utility.DebugLog;
import io.garvilin.android.utility.MixpanelUtility;
import io.garvilin.android.utility.WebSocketManager;
import io.garvilin.android.utils.MigrationHelper;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;

/**
 * Subclasses receive the websocket callbacks only while resumed, because onResume registers this
 * instance with the shared manager and onPause clears it. The default callbacks do nothing except
 * forward loading state to loading and doneLoading.
 */
public class EVOActivity extends Activity implements IWebSocket{


    public static final String TAG = "io.garvilin.android.mylogs";
    public static final String SHARED_PREFS = "evo_shared_prefs";
    public static final String EVO_ACCOUNT = "evo_account";
    public static final String EVO_ACTIVE_ACCOUNT_ID = "evo_active_account_id";
    public static final String ACTIVE_EVO_ACCOUNT = "active_evo_account";

    private List<Address> mEmailAddresses;
    /**
     * Candidate header views for setHeader. setupHeaders keeps only the ids that exist in the
     * current layout.
     */
    private int[] mHeaderViewIds = {R.id.header_email_list, R.id.header_compose_email, R.id.header_contact};

    /**
     * A compile-time true constant, so the screen receiver and the analytics start in onResume are
     * always set up.
     */
    public static final boolean PRODUCTION = true;

    protected EVOFragment mFragment;
    protected List<EVOMessage> mMessages;
    private PreferenceManager mPreferenceManager; 

    protected Map<Integer, View> mHeaderViews;

    protected EVOAccount mActiveAccount;
    
    /**
     * Static, so it outlives the instance that set it. getActivity, the font getters, hideKeyboard
     * and getVersionString all read it rather than this.
     */
    protected static EVOActivity mActivity;
    /**
     * Application context stored by initDb. getServerUrl and getApiUrl read it, so initDb must
     * have run at least once before either is called.
     */
    private static Context mContext;

    public static final String FIRST_ACCOUNT = "first_account";

    /**
     * Static database handles shared by every activity and by getDaoSession. initDb recreates all
     * three together when any one is missing or the database is closed.
     */
    protected static SQLiteDatabase mDb;
    protected static DaoMaster mDaoMaster;
    protected static DaoSession mDaoSession;
    protected SharedPreferences mPreferences;
    /**
     * Created only in onCreate when still null. addDeletedAccountId and
     * removeFromDeletedAccountIds therefore expect an activity to have been created earlier in the
     * process.
     */
    private static List<Long> mDeletedAccountIds;
    public List<Long> recentMessageIds;
    public static final String FLAG_REFRESH = "flag_refresh";

    public static final String EVO_ACTIVE_FOLDER_ID = "evo_active_folder_id";
    public static final String EVO_ACCOUNT_ID = "evo_account_id";
    public static final String EVO_CONVERSATION_ID = "evo_conversation_id";
    public static final String EVO_MESSAGE_ID = "evo_message_id";
    public static final String EMAIL_ADDRESS = "email_address";

    public static final String COMPOSE_EMAIL = "compose_email";
    public static final String VIEW_EMAIL = "view_email";
    public static final String SELECT_CONTACTS = "select_contacts";

    public static final String RE_INIT_WEBSOCKETS = "re_init_websockets";
    /**
     * Shared format with English day and month abbreviations and a numeric zone offset.
     * Locale.ENGLISH keeps those names the same whatever the device language.
     */
    private static SimpleDateFormat mJsonDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    public static final int COMPOSE_EMAIL_REQUEST = 90001;

    /**
     * GCM BEGIN
     */

    public static final String PROPERTY_APP_VERSION = "app_version";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "on_server_expiration_time_ms";

    /**
     * One week in milliseconds (604800000)
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    /**
     * GCM END
     */

    private boolean mIsInForeground = false;	

    //connection
    private static boolean mIsConnected = false;
    /**
     * Set by onBackPressed on any screen except the email list, and consumed by the next focus
     * loss in onWindowFocusChanged.
     */
    private static boolean mIsBackPressed = false;
    /**
     * Static because focus passes between activities. onStop reads it to decide whether the whole
     * app has left the foreground.
     */
    private static boolean mIsWindowFocused = false;
    private static boolean mIsScreenOn = false;

    BroadcastReceiver mReceiver;

    private static JsonFactory mJsonFactory = new JsonFactory();
    private static final ObjectMapper mObjectMapper = new ObjectMapper();
    private static WebSocketManager mWebSocketManager = new WebSocketManager();
    /**
     * UIDs deleted during the current session, grouped by account id. The map is replaced with an
     * empty one on create and on every return from background.
     */
    private static HashMap<Long, List<Integer>> mRecentlyDeletedUIDs = new HashMap<Long, List<Integer>>();

    /** Key:EVOMessageId, Value:ReadBoolean **/
    private static HashMap<Long, Boolean> mRecentlyReadEmails= new HashMap<Long, Boolean>(); 
    
    /**
     * True only when the latest onResume followed a pause of this same instance without a new
     * onCreate in between.
     */
    private boolean mIsResumedFromBackground = false;

    /**
     * A single static receiver object, registered in each onCreate and unregistered in onDestroy.
     * When the broadcast carries an account id extra, it clears that account's cached
     * notifications; otherwise it does nothing.
     */
    private static BroadcastReceiver mClearNotificationReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String EVOAccountAccountId = intent.getStringExtra("evo_account_account_id");
			if (EVOAccountAccountId != null) {
				MyNotificationManager manager = new MyNotificationManager(context);
				manager.clearNotificationCache(EVOAccountAccountId);
			}
		}
	};
	
	/**
	 * True from onCreate until the first onPause. This lets onResume tell a fresh start from a
	 * return.
	 */
	private boolean mIsCreated = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);
        
        // Recorded before the later steps, so code reached from them already sees this instance
        // through getActivity.
        mActivity = this;

        mIsCreated = true;
        
        mIsInForeground = true; 
        setupPreferences();

        // Opens or reuses the shared session before the account count check below.
        initDb(this);

        recentMessageIds = new ArrayList<>();
        mPreferenceManager = new PreferenceManager(this);
        
        if (mDeletedAccountIds == null) {
            mDeletedAccountIds = new ArrayList<Long>();
        }
        // Sockets start at most once per process and only when at least one account exists.
        // Because of the else, a launch intent with RE_INIT_WEBSOCKETS true resets them only when
        // that init did not run.
        if (!mWebSocketManager.isInit() && EVOAccount.loadAll().size() > 0)
        	mWebSocketManager.init();
        else if (getIntent().getBooleanExtra(RE_INIT_WEBSOCKETS, false)) {
            mWebSocketManager.reset();
        }
        
        mRecentlyDeletedUIDs = new HashMap<Long, List<Integer>>();

        if (PRODUCTION) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON); 
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            mReceiver = new ScreenReceiver();
            // Screen on and off broadcasts go to ScreenReceiver, which treats screen-off as the
            // app going to background.
            registerReceiver(mReceiver, filter);
        }
        registerReceiver(mClearNotificationReceiver, new IntentFilter("action_notification_deleted"));
    }

    private void setupPreferences() {
        // Loaded lazily so the getters and setters below also work if called before onCreate
        // finishes.
        if (mPreferences == null) {
            mPreferences = getSharedPreferences(EVOActivity.SHARED_PREFS, Context.MODE_PRIVATE);
        }        
    }

    /**
     * Call this after the layout is set, since it looks the ids up in the view tree. setHeader
     * dereferences the map it builds, so this must run before any setHeader call.
     */
    protected void setupHeaders() {
        mHeaderViews = new HashMap<Integer, View>();
        for (int id: mHeaderViewIds) {
            if (findViewById(id) != null) {
                mHeaderViews.put(id, findViewById(id));
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        
        // From here until onPause, socket events are delivered to this activity.
        mWebSocketManager.setWebSocketInterface(this);

        // getActivity still returns this instance only if no other activity was resumed since this
        // one paused. Together with mIsCreated being false, that means the user came back to the
        // same screen from background, so the caches and sockets are reset.
        if (this.getActivity().equals(this) && !mIsCreated) {
        	mIsResumedFromBackground = true;
        	mRecentlyDeletedUIDs = new HashMap<Long, List<Integer>>();
            mWebSocketManager.reset();

            // Analytics sessions restart here to pair with the end calls in
            // applicationEnteredBackground.
            if (PRODUCTION) {
                FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
                MixpanelUtility.startSession(this);
            }
            
        } else {
        	mIsResumedFromBackground = false;
        }
        
        mActivity = this;
        mIsInForeground = true;

        // Reopens the database if it was closed while the activity was away.
        initDb(this);
        mPreferences = getSharedPreferences(EVOActivity.SHARED_PREFS, Context.MODE_PRIVATE);

    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Detaching keeps socket callbacks from reaching a paused activity.
        mWebSocketManager.setWebSocketInterface(null);
        mIsInForeground = false;
        // Cleared so that the next onResume without a new onCreate counts as a return from
        // background.
        mIsCreated = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mIsWindowFocused = hasFocus;
        // Pressing back makes the window lose focus. Restoring the flag to true here stops onStop
        // from treating a back navigation as the app entering background. The flag is consumed so
        // it affects only one focus loss.
        if (mIsBackPressed && !hasFocus) {
            mIsBackPressed = false;
            mIsWindowFocused = true;
        }

        super.onWindowFocusChanged(hasFocus);
    }

    public boolean isInForeground() {
        return mIsInForeground;
    }

    public static void initDb(Context context) {
        // A closed database or any missing handle triggers a full rebuild, so a session is never
        // paired with a stale database.
        if (mDb == null || !mDb.isOpen() || mDaoMaster == null || mDaoSession == null) {
            MigrationHelper helper = new MigrationHelper(context, "io.garvilin.android", null);
            mDb = helper.getWritableDatabase();
            mDaoMaster = new DaoMaster(mDb);
            mDaoSession = mDaoMaster.newSession();
        }
        // Refreshed on every call, even when the database already exists, so the URL getters
        // always have a context.
        mContext = context.getApplicationContext();
    }

    @Override
    public void onBackPressed() {

        // The email list never sets the flag, so leaving it with back loses focus normally and
        // onStop treats it as backgrounding.
        if (!(this instanceof EmailListActivity)) {
            mIsBackPressed = true;
        }
        
        // When a fragment is attached, it handles back instead of the default finish.
        // onBackPressed(true) below is how the default behaviour is reached in that case.
        if(mFragment != null){
            mFragment.onBackPressed();
        }
        else {
            super.onBackPressed();
        }

    }

    public static DaoSession getDaoSession() {
        return mDaoSession;
    }

    /**
     * Use this variant when no activity may have run yet, because it opens the database first.
     */
    public static DaoSession getDaoSession(Context context) {
        initDb(context);
        return mDaoSession;
    }

    public void onBackPressed(boolean override) {
        if (override){
            super.onBackPressed();
        }
    }

    /**
     * Concatenates the server_url and api string resources, with no separator added between them.
     */
    public static String getApiUrl() {
        return getServerUrl() + mContext.getString(R.string.api);
    }

    public static String getServerUrl() {    	
    	return mContext.getString(R.string.server_url);
    }

    public void setFragment(EVOFragment fragment) {
        mFragment = fragment;
    }

    public Long getActiveAccountId() {
        setupPreferences();
        // Returns 0 when no account was ever stored, and getActiveAccount treats 0 as no account.
        return mPreferences.getLong(EVO_ACTIVE_ACCOUNT_ID, 0);
    }

    /**
     * Loads the account for the stored id. If its account id field is blank, it fills that field
     * in through loadAccountId before returning. Returns null when the id is 0 or no row matches.
     */
    public EVOAccount getActiveAccount() {
        Long account_id = getActiveAccountId();
        EVOAccount account = null;

        if (account_id != 0) {
            account = mDaoSession.getEVOAccountDao().load(account_id);
            if (account != null) {
                if (StringUtils.isBlank(account.getAccountId())) {
                    account.loadAccountId();
                }                
            }
        }
        return account;        
    }

    public void setActiveAccount(EVOAccount activeAccount) {
        if (activeAccount == null) {
            // Null is stored as 0, which every getter here reads as no selection.
            setActiveAccountId(0);            
        }
        else {
            setActiveAccountId(activeAccount.getId());
        }

    }

    public void setActiveAccountId(long activeAccountId) {
        setupPreferences();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(EVO_ACTIVE_ACCOUNT_ID, activeAccountId);
        // commit writes synchronously, so an immediate getActiveAccountId sees the new value.
        editor.commit();
    }   

    public Long getActiveFolderId() {
        setupPreferences();
        return mPreferences.getLong(EVO_ACTIVE_FOLDER_ID, 0);
    }

    public SharedPreferences getPreferences(){
        if (mPreferences == null) {
            setupPreferences();
        }
        return mPreferences;
    }
    
    public PreferenceManager getPreferenceManager() {
    	if (mPreferenceManager == null) {
    		mPreferenceManager = new PreferenceManager(this);
    	}
    	return mPreferenceManager;
    }
    
    /**
     * Returns the stored folder when it still exists. Otherwise it falls back to the inbox of the
     * active account, or returns null when there is no active account, as with a stored id of 0.
     */
    public EVOFolder getActiveFolder() {
        initDb(this);
        Long folder_id = getActiveFolderId();
        EVOFolder folder = null;
        if (folder_id != 0) {
            folder =  mDaoSession.getEVOFolderDao().load(folder_id);
            if (folder != null) {
                return folder;
            }
        }
        if(getActiveAccount() == null) {
            return null;
        } else {
            return EVOFolder.loadInbox(getActiveAccount());      
        }

    }

    public void setActiveFolderId(long evoFolderId){
        setupPreferences();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(EVO_ACTIVE_FOLDER_ID, evoFolderId);
        editor.commit();        
    }

    public void setActiveFolder(EVOFolder activeFolder){
        if (activeFolder == null) {
            setActiveFolderId(0);
        } else {
            setActiveFolderId(activeFolder.getId());
        }        
    }

    public List<EVOMessage> getMessages() {
        return mMessages;
    } 

    public void setMessages(List<EVOMessage> messages) {
        mMessages = messages;
    }

    /**
     * Synchronized so the getter and setter see one consistent value across threads. The onCreate
     * and onResume assignments write the field directly without the lock.
     */
    public static synchronized EVOActivity getActivity() {
        return mActivity;
    }

    public static synchronized void setActivity(EVOActivity activity) {
        mActivity = activity;
    }

    public static SimpleDateFormat jsonDateFormat() {
        return mJsonDateFormat;
    }

    /**
     * Empty hooks for subclasses. webSocketLoading and webSocketDoneLoading forward to them.
     */
    public  void loading() {
		
	}
	public  void doneLoading() {
		
	}

	/**
	 * A String overload that does nothing. Activity's own setTitle methods, which take a
	 * CharSequence or an int, are separate and unaffected.
	 */
	public void setTitle(String title) {
		
	}

    /**
     * Builds a loader over contact email rows, starred contacts first and then names in locale
     * order. A blank filter queries all emails limited to visible groups. Otherwise the filter
     * text is appended to the email filter URI with no selection.
     */
    public CursorLoader getContacts(CharSequence filter) {

        String selection = null;
        Uri.Builder contentUri;

        if (StringUtils.isBlank(filter)) {
            contentUri = Email.CONTENT_URI.buildUpon();
            selection = Contacts.IN_VISIBLE_GROUP + " = '1' ";
        } else {     
            contentUri = Email.CONTENT_FILTER_URI.buildUpon().appendPath(filter.toString());
        }
        String[] projection = ContactListItem.getProjection();

        String orderBy = Contacts.STARRED + " DESC, " + Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        CursorLoader loader = new CursorLoader(this, contentUri.build(), projection, selection, null, orderBy);
        return loader;
    }
    
    /**
     * Removes duplicate addresses when the cursor holds at most 1000 rows. For each address, only
     * the first row in cursor order is kept; for example, three rows where the first and third
     * share an address yield two rows. In that case the input cursor is closed and a new
     * MatrixCursor is returned. Larger cursors are returned unchanged and left open, so the caller
     * owns whichever cursor comes back.
     */
    public static Cursor cleanContactCursor(Cursor c) {
        if (c.getCount() <= 1000) {
            String[] projection = ContactListItem.getProjection();
            MatrixCursor mergedContactMatrix = new MatrixCursor(projection);

            Set<String> parsedContactList = new HashSet<String>();

            while (c.moveToNext()) {
                // column 3 of the projection holds the email address
                String address = c.getString(3);

                if (!parsedContactList.contains(address)) {
                    parsedContactList.add(address);
                    List<Object> builder = new ArrayList<Object>();
                    for (int index = 0; index < projection.length; index++) {
                        // Every column is copied as a string, so numeric columns in the result
                        // hold their text form.
                        builder.add(c.getString(index));
                    }
                    Object[] object = new Object[builder.size()];
                    builder.toArray(object);

                    mergedContactMatrix.addRow(object);
                }
            }

            c.close();
            return mergedContactMatrix;
        }
        else {
            return c;
        }
    }

    /**
     * Builds a new Typeface from the assets of the most recent activity on every call.
     */
    public Typeface getProximaNovaReg() {
        Typeface proximaNova = Typeface.createFromAsset(mActivity.getAssets(), "fonts/proxima_nova/ProximaNova-Reg.otf");
        return proximaNova;
    }

    public Typeface getProximaNovaBold() {
        Typeface proximaNova = Typeface.createFromAsset(mActivity.getAssets(), "fonts/proxima_nova/ProximaNova-Bold.otf");
        return proximaNova;
    }

    /**
     * Any failure to find the app's own package is rethrown as a RuntimeException, so callers
     * never get a fallback value.
     */
    protected static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public SharedPreferences getGCMPreferences(Context context) {

        return getSharedPreferences(SHARED_PREFS,
                Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string in three cases: no id is stored, the stored app version differs from
     * the current versionCode, or isRegistrationExpired is true. The version default of
     * Integer.MIN_VALUE makes a missing version count as a mismatch.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            DebugLog.v("Registration not found.");
            return "";
        }
        registrationId = prefs.getString(PROPERTY_REG_ID, "");
        DebugLog.v(registrationId);
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            DebugLog.v("App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the id together with the current versionCode, which getRegistrationId compares
     * against. It also stores an expiry of now plus REGISTRATION_EXPIRY_TIME_MS.
     */
    public void setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        DebugLog.v("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);

        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        DebugLog.v("Setting registration expiry time to "
                + new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }

    protected GoogleCloudMessaging gcm;
    protected String registrationId;

    public boolean isRegistrationExpired() {
        // checks if the stored registration is stale
        long expirationTime = getGCMPreferences(
                getApplicationContext()).getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        // The -1 default makes a missing expiry count as expired, so an id saved without an expiry
        // is never returned.
        return System.currentTimeMillis() > expirationTime;
    }

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * On a background thread, the steps run in a fixed order: obtain an id, send it to the server,
     * then save it locally. A client protocol or IO failure in the first two steps skips the local
     * save, so getRegistrationId keeps reporting no usable id.
     */
    public void registerBackground() {
        new AsyncTask<Void, Void, Void>()
        {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    registrationId = gcm.register(SENDER_ID);
                    EVOAccount.registerDeviceOnServer(getActivity(), registrationId);
                    setRegistrationId(getApplicationContext(), registrationId);
                } 
                catch (ClientProtocolException e) {
                    DebugLog.v("Error registering GCM - Client Protocol Exception");
                    e.printStackTrace();                }
                catch (IOException ex) {
                    DebugLog.v("Error registering GCM - IOException ");
                    ex.printStackTrace();

                }
                return null;
            }

        }.execute(null, null, null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs only when no app window holds focus. Switching to another activity inside the app
        // leaves the static flag true and does not count as backgrounding.
        if (!mIsWindowFocused) {
            applicationEnteredBackground();
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, which happens only under PRODUCTION and leaves
        // mReceiver null otherwise.
        if (PRODUCTION) {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
        }
        // The notification receiver is registered in every onCreate, so it is unregistered here
        // every time.
        unregisterReceiver(mClearNotificationReceiver);

        super.onDestroy();
    }

    /**
     * Shared by onStop and ScreenReceiver. It ends both analytics sessions, closes every socket,
     * then starts the prune task with this activity.
     */
    private void applicationEnteredBackground() {

        FlurryAgent.onEndSession(this);    
        MixpanelUtility.endSession(this);
        mWebSocketManager.destroyConnections();

        PruneDeletedMessagesTask task = new PruneDeletedMessagesTask(this);
        task.execute();
    }

    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Screen-off runs the full background path even while the app is visible. The sockets
            // are only reset again by a later return-from-background onResume or a
            // RE_INIT_WEBSOCKETS launch.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                mIsScreenOn = false;
                applicationEnteredBackground();
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                mIsScreenOn = true;
            }
        }
    }

    public static List<Long> getDeletedAccountIds(){
        return mDeletedAccountIds;
    }
    public static void removeFromDeletedAccountIds(long id){
        // Removes one occurrence of the boxed id, and only if present.
        if (mDeletedAccountIds.indexOf(id) != -1) {
            mDeletedAccountIds.remove(id);
        }
    }

    public static void addDeletedAccountId(long accountId) {
        mDeletedAccountIds.add(accountId);
    }

    /**
     * Returns text such as "Version <name> (build #<code>)", or an empty string when package info
     * cannot be read.
     */
    public String getVersionString() {
        {
            String version;
            try {
                String versionName = mActivity.getPackageManager()
                        .getPackageInfo(mActivity.getPackageName(), 0).versionName;
                int versionCode = mActivity.getPackageManager()
                        .getPackageInfo(mActivity.getPackageName(), 0).versionCode;
                version = "Version " + versionName + " (build #" + versionCode + ")";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                version = "";
            }
            return version;
        }

    }

    public static String apiUrl() {
        return getApiUrl();
    }

    public void setEmailAddresses(List<Address> emailAddresses) {
        mEmailAddresses = emailAddresses;
    }

    /**
     * Reuses an existing address of the active account or creates one, using the address itself as
     * its display name. It then appends it with the given type; duplicates are not checked.
     */
    public void addEmailLAddress(String emailAddress, int type) {
        if (mEmailAddresses == null) {
            mEmailAddresses = new ArrayList<Address>();
        }
        EVOAddress address = EVOAddress.findByAddress(emailAddress, getActiveAccountId());
        if (address == null) {
            address = EVOAddress.createOrFind(emailAddress, emailAddress, getActiveAccountId());
        }
        mEmailAddresses.add(new Address(address, type));
    }

    public List<Address> getEmailAdresses() {
        if (mEmailAddresses == null) {
            mEmailAddresses = new ArrayList<Address>();
        }
        return mEmailAddresses;
    }

    /**
     * Ids missing from the map are ignored. Otherwise all headers are hidden and only the
     * requested one is shown.
     */
    public void setHeader(int headerViewId) {
        if (mHeaderViews.containsKey(headerViewId)) {
            for (int id : mHeaderViewIds) {
                View header = mHeaderViews.get(id);
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
            }
            mHeaderViews.get(headerViewId).setVisibility(View.VISIBLE);
        }
    }

    public void webSocketsConnected() {
        

    }

    public void webSocketsDisconnected() {
        

    }

    public void webSocketErrored() {

    }

    public void webSocketLoading() {
        loading();
    }

    public void webSocketDoneLoading() {
        doneLoading();
    }

    public void webSocketsRefresh(Cursor cursor) {
        

    }

	public static JsonFactory getJsonFactory() {
        return mJsonFactory;
    }

    public static ObjectMapper getObjectMapper() {
        return mObjectMapper;
    }

    public static boolean isWebSocketsConnected() {
        return mWebSocketManager.isWebSocketsConnected();
    }

    public static WebSocketManager getWebSocketManager(){
        return mWebSocketManager;
    }
    
	public boolean isResumedFromBackground() {
		return mIsResumedFromBackground;
	}

    /**
     * Goes through getRecentlyDeletedUID, which stores the list it returns, so the add lands in
     * the shared map.
     */
    public static void addRecentlyDeletedUID(Long accountId, Integer uid) {
        List<Integer> uids = getRecentlyDeletedUID(accountId);
        uids.add(uid);
    }

    /**
     * Creates and stores an empty list on first use for an account. Callers always get a live,
     * mutable list.
     */
    public static List<Integer> getRecentlyDeletedUID(Long accountId){
        List<Integer> uids = mRecentlyDeletedUIDs.get(accountId);
        if (uids == null) {
            uids = new ArrayList<Integer>();
            mRecentlyDeletedUIDs.put(accountId, uids);
        }
        return uids;
    }
    
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    /**
     * Read states changed during this session take priority. defaultValue is used only for
     * messages not in the cache.
     */
    public static boolean getReadValue(Long evoMessageId, boolean defaultValue) {
    	Boolean readValue = mRecentlyReadEmails.get(evoMessageId);    	
    	return (readValue != null) ? readValue : defaultValue;
    }
    
    public static void setReadValue(Long evoMessageId, boolean value) {
    	mRecentlyReadEmails.put(evoMessageId, value);
    }
    
    /**
     * Empties the override cache, after which getReadValue returns each caller's default again.
     */
    public static void resetReadValues () {
    	mRecentlyReadEmails.clear();
    }
}
