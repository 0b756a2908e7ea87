/*
 * Stores a mail account as a greenDAO entity, loads its addresses, folders and messages on demand
 * through the attached DaoSession, and calls the app's HTTP API to create, verify and remove the
 * account, upload its avatar and register the device. An instance must be bound by __setDaoSession
 * before its relation getters or delete, update and refresh are used; the static helpers and save
 * reach the database through EVOActivity.getDaoSession() instead. Server requests identify the
 * account by account_username and account_password values, mostly built by getMemberParams. Some
 * response handlers write back into the entity: loadAccountId stores and saves the server id,
 * while verify only sets the in-memory flag.
 */
package io.garvilin.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import io.garvilin.android.cache.AvatarCache;
import io.garvilin.android.http.NoActionClient;
import io.garvilin.android.utility.DebugLog;
import io.garvilin.android.utility.Strings;
import io.garvilin.android.utility.ToastFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields mirror the entity's columns; Boolean and Integer wrappers allow null, and loadAll treats
 * a null isDeleted as not deleted.
 */
public class EVOAccount {
    /**
     * Database primary key; it stays null until the row is inserted, and save uses that to choose
     * between insert and update.
     */
    private Long id;
    /**
     * Server-side identifier, filled by loadAccountId from the response's id field and looked up
     * by findByAccountId.
     */
    private String accountId;
    private String imapUsername;
    private String authType;
    private String password;
    private Integer fetchCount;
    private String fromName;
    private String hostName;
    private String smtpHostName;
    private String description;
    private Integer port;
    /**
     * verify sets this to false before its request and sets it again in the response handler; it
     * is not saved there.
     */
    private Boolean isVerified;
    /**
     * Soft-delete flag: destroy(Runnable) sets it to true and saves it before the rows are
     * removed, and loadAll hides rows where it is true.
     */
    private Boolean isDeleted;
    private String selectedConversationId;
    /**
     * Only a null value makes getSignatureOrDefault use the default text.
     */
    private String signature;
    private String sslType;
    private String username;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public EVOAccount(Long id, String accountId, String imapUsername, String authType, String password,
            Integer fetchCount, String fromName, String hostName, String smtpHostName, String description, Integer port,
            Boolean isVerified, Boolean isDeleted, String selectedConversationId, String signature, String sslType,
            String username) {
        this.id = id;
        this.accountId = accountId;
        this.imapUsername = imapUsername;
        this.authType = authType;
        this.password = password;
        this.fetchCount = fetchCount;
        this.fromName = fromName;
        this.hostName = hostName;
        this.smtpHostName = smtpHostName;
        this.description = description;
        this.port = port;
        this.isVerified = isVerified;
        this.isDeleted = isDeleted;
        this.selectedConversationId = selectedConversationId;
        this.signature = signature;
        this.sslType = sslType;
        this.username = username;
    }

    public EVOAccount() {
    }

    public EVOAccount(Long id) {
        this.id = id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null also clears myDao, which detaches the entity, so the relation getters and
        // delete, update and refresh then throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getEVOAccountDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getImapUsername() {
        return imapUsername;
    }

    public void setImapUsername(String imapUsername) {
        this.imapUsername = imapUsername;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getFetchCount() {
        return fetchCount;
    }

    public void setFetchCount(Integer fetchCount) {
        this.fetchCount = fetchCount;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getSmtpHostName() {
        return smtpHostName;
    }

    public void setSmtpHostName(String smtpHostName) {
        this.smtpHostName = smtpHostName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Boolean getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(Boolean isVerified) {
        this.isVerified = isVerified;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getSelectedConversationId() {
        return selectedConversationId;
    }

    public void setSelectedConversationId(String selectedConversationId) {
        this.selectedConversationId = selectedConversationId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSslType() {
        return sslType;
    }

    public void setSslType(String sslType) {
        this.sslType = sslType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    private List<EVOAddress> evoAddresses;

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    private List<EVOFolder> evoFolders;

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    private List<EVOMessage> evoMessages;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient EVOAccountDao myDao;

    /** Resolved relationship, specific by the account ID. */
    public List<EVOAddress> getEvoAddresses() {
        // Lazy load with a double check: the query runs outside the lock and only the first list
        // to reach the synchronized block is kept. Two threads may both query, but both then
        // return the same stored list.
        if (evoAddresses == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOAddressDao targetDao = daoSession.getEVOAddressDao();
            List<EVOAddress> evoAddressesNew = targetDao._queryEVOAccount_EvoAddresses(id);
            synchronized (this) {
                if (evoAddresses == null) {
                    evoAddresses = evoAddressesNew;
                }
            }
        }
        return evoAddresses;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetEvoAddresses() {
        // Synchronized on the same monitor the getter uses for its assignment; the next
        // getEvoAddresses call runs the query again.
        evoAddresses = null;
    }

    /** Resolved relationship, specific by the account ID. */
    public List<EVOFolder> getEvoFolders() {
        // Uses the same lazy-load pattern as getEvoAddresses, this time for the account's folders.
        if (evoFolders == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOFolderDao targetDao = daoSession.getEVOFolderDao();
            List<EVOFolder> evoFoldersNew = targetDao._queryEVOAccount_EvoFolders(id);
            synchronized (this) {
                if (evoFolders == null) {
                    evoFolders = evoFoldersNew;
                }
            }
        }
        return evoFolders;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetEvoFolders() {
        evoFolders = null;
    }

    /** Resolved relationship, specific by the account ID. */
    public List<EVOMessage> getEvoMessages() {
        // Uses the same lazy-load pattern as getEvoAddresses, this time for the account's
        // messages.
        if (evoMessages == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOMessageDao targetDao = daoSession.getEVOMessageDao();
            List<EVOMessage> evoMessagesNew = targetDao._queryEVOAccount_EvoMessages(id);
            synchronized (this) {
                if (evoMessages == null) {
                    evoMessages = evoMessagesNew;
                }
            }
        }
        return evoMessages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetEvoMessages() {
        evoMessages = null;
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is set only by __setDaoSession, so an entity built with a constructor has to be
        // attached before this is called.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here
    public static final String GOOGLE_HOST_NAME = "imap.gmail.com";
    public static final String YAHOO_HOST_NAME = "imap.mail.yahoo.com";
    public static final String YAHOO_SMTP_HOST_NAME = "smtp.mail.yahoo.com";

    /**
     * Builds an unsaved account with fixed IMAP defaults: the first host constant above, plain
     * auth, starttls, port 993 and not deleted. id, smtpHostName and accountId stay null.
     */
    public EVOAccount(String password, String username, String fromName) {
        this.password = password;
        this.username = username;
        this.fromName = fromName;

        this.hostName = GOOGLE_HOST_NAME;
        this.authType = "plain";
        this.sslType = "starttls";
        this.port = 993;
        this.isDeleted = false;
    }

    /**
     * Matches on username only. If a row exists, only its password is copied from the argument and
     * saved, and the argument's other fields are dropped. Otherwise the argument itself is
     * inserted and receives an id. Either way the stored object is returned.
     */
    public static EVOAccount createOrUpdate(EVOAccount evoAccount) {
        EVOAccount existingAccount = find(evoAccount.getUsername());
        if (existingAccount != null) {
            existingAccount.setPassword(evoAccount.getPassword());
            existingAccount.update();
        } else {
            EVOActivity.getDaoSession().insert(evoAccount);
            existingAccount = evoAccount;
        }
        return existingAccount;
    }

    /**
     * Returns the first matching row, or null when there is none. Usernames are not forced to be
     * unique, so with duplicates the first row the query returns wins.
     */
    public static EVOAccount find(String username) {
        EVOAccount result = null;
        List<EVOAccount> evoAccounts = EVOActivity.getDaoSession().getEVOAccountDao().queryBuilder().
                where(EVOAccountDao.Properties.Username.eq(username)).
                list();
        if (evoAccounts.size() > 0) {
            result = evoAccounts.get(0);
        }
        return result;
    }

    /**
     * Calls the session's update when id is set and insert when it is not, rather than using
     * myDao, so it works without __setDaoSession.
     */
    public EVOAccount save() {
        if (getId() != null) {
            EVOActivity.getDaoSession().update(this);
        } else {
            EVOActivity.getDaoSession().insert(this);
        }
        return this;
    }

    /**
     * Asks the server for this account's id by sending the stored credentials. On success it
     * stores the response's id string and saves it with update(), which throws if this instance is
     * detached. JSON errors are only printed.
     */
    public void loadAccountId() {
        AsyncHttpClient client = new AsyncHttpClient();
        // Timeout in milliseconds; verify and create use the same 45-second value.
        client.setTimeout(45000);
        RequestParams params = new RequestParams();
        params.put("account_username", getUsername());
        params.put("account_password", getPassword());
        // the credentials go in the body, not the URL; the server reads the request as the GET it is
        params.put("_method", "get");

        client.post(EVOActivity.getApiUrl() + "/accounts/1", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    // A response with no id string throws JSONException, so accountId stays as it
                    // was and nothing is saved.
                    JSONObject jsonResponse = new JSONObject(response);
                    setAccountId(jsonResponse.getString("id"));
                    update();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Finds or creates the address row for the account's own username and fromName. If that
     * address has no avatar, returns the bundled empty avatar. Otherwise it calls loadAvatar with
     * force and reads the bitmap from AvatarCache by the address's email.
     */
    public Bitmap getAvatar(boolean force) {
        EVOAddress evoAddress = EVOAddress.createOrFind(getUsername(), getFromName(), getId());
        Bitmap result = null;
        if (!evoAddress.avatarExists()) {
            result = BitmapFactory.decodeResource(EVOActivity.getActivity().getResources(), R.drawable.avatar_empty);
        } else {
            evoAddress.loadAvatar(null, force);
            result = AvatarCache.loadAvatarByEmail(evoAddress.getEmail());
        }
        return result;
    }

    /**
     * Uses the same find-or-create lookup as getAvatar, so calling it can create the address row.
     */
    public String getAvatarLocalPath() {
        EVOAddress evoAddress = EVOAddress.createOrFind(getUsername(), getFromName(), getId());
        return evoAddress.getAvatarLocalPath();
    }

    /**
     * Registers the device token once for every stored account, soft-deleted ones included,
     * because the DAO's loadAll does not filter. Requests run synchronously on the calling thread.
     * An IOException from any request propagates out and ends the loop before the connection
     * manager is shut down.
     */
    public static void registerDeviceOnServer(EVOActivity mActivity, String registrationId) throws IOException {
        // get list of all local accounts
        List<EVOAccount> allAccounts = EVOActivity.getDaoSession().getEVOAccountDao().loadAll();

        HttpPost httpPost;
        // One HttpPost object serves every account; each loop pass replaces its form body before
        // executing it.
        httpPost = new HttpPost(EVOActivity.getApiUrl() + "/devices");

        HttpClient httpClient = new DefaultHttpClient();
        for (EVOAccount evoAccount : allAccounts) {
            DebugLog.v("Registering device for account: " + evoAccount.getUsername());
            List<NameValuePair> namedValuePairs = new ArrayList<NameValuePair>();
            namedValuePairs.add(new BasicNameValuePair("account_username", evoAccount.getUsername()));
            namedValuePairs.add(new BasicNameValuePair("account_password", evoAccount.getPassword()));
            // Build.DISPLAY and Build.MODEL come from the platform's build properties of the
            // running device.
            namedValuePairs.add(new BasicNameValuePair("device[name]", Build.DISPLAY));
            namedValuePairs.add(new BasicNameValuePair("device[model]", Build.MODEL));
            namedValuePairs.add(new BasicNameValuePair("device[device_token]", registrationId));
            namedValuePairs.add(new BasicNameValuePair("device[bundle_identifier]", "io.garvilin.android"));

            httpPost.setEntity(new UrlEncodedFormEntity(namedValuePairs));

            // execute HTTP post request
            HttpResponse response = httpClient.execute(httpPost);
            // The response body is read only so it can be logged; the status line is logged in
            // either case.
            if (response.getEntity() != null) {
                StringWriter sw = new StringWriter();
                IOUtils.copy(response.getEntity().getContent(), sw, "utf-8");
                DebugLog.v("Registration Repsonse Message: " + sw.toString());
            }
            DebugLog.v("Registration Repsonse Code: " + response.getStatusLine().toString());
        }
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * unique() returns null when no row matches and throws DaoException when more than one row has
     * this accountId.
     */
    public static EVOAccount findByAccountId(String accountId) {
        DaoSession daoSession = EVOActivity.getDaoSession();
        EVOAccount evoAccount = daoSession.getEVOAccountDao().queryBuilder().
                where(EVOAccountDao.Properties.AccountId.eq(accountId)).
                unique();
        return evoAccount;
    }

    public String getSignatureOrDefault() {
        // Only null selects the default, so an empty signature is returned unchanged.
        return (getSignature() == null) ? getDefaultSignature() : getSignature();
    }

    public String getSignatureOrDefaultHTML() {
        // Replaces each line feed with <br> for HTML bodies, so "Hi\nBob" becomes "Hi<br>Bob". A
        // \r\n ending keeps its \r.
        return getSignatureOrDefault().replaceAll("\n", "<br>");
    }

    public String getDefaultSignature() {
        // The default is already HTML and contains no line feeds, so getSignatureOrDefaultHTML
        // returns it unchanged.
        return "Sent from Android (<a href=\"http://mailapp.example\">via Mailapp</a>)";
    }

    /**
     * Returns accounts whose isDeleted is false or null, sorted by username ascending. Unlike the
     * DAO's own loadAll, this hides accounts that destroy(Runnable) has soft-deleted.
     */
    public static List<EVOAccount> loadAll() {
        QueryBuilder<EVOAccount> qb = EVOActivity.getDaoSession().getEVOAccountDao().queryBuilder()
                .whereOr(
                        EVOAccountDao.Properties.IsDeleted.eq(false),
                        EVOAccountDao.Properties.IsDeleted.isNull()
                )
                .orderAsc(EVOAccountDao.Properties.Username);
        return qb.list();
    }

    /**
     * Soft-deletes and saves the account at once, so loadAll hides it right away, then leaves the
     * hard delete to a background task. update() requires an attached entity.
     */
    public void destroy(Runnable callback) {
        setIsDeleted(true);
        update();

        // Called on the result of getActiveAccountId, so that result must not be null. equals
        // compares the Long values, not the references.
        if (EVOActivity.getActivity().getActiveAccountId().equals(getId())) {
            EVOActivity.getActivity().setActiveAccountId(0L);
        }

        // remove the account's data and server registration in the background
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                destroy();
                return null;
            }
        }.execute();

        // The callback runs as soon as the task has been started, so the background removal may
        // still be running when it is called.
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Hard delete: records the id with EVOActivity.addDeletedAccountId, destroys every address,
     * message and folder loaded through the relation getters, sends a DELETE with the credentials
     * to a URL built from the device registration id, and deletes this row last. The relation
     * getters and delete() both require an attached session.
     */
    public void destroy() {
        EVOActivity.addDeletedAccountId(getId());
        for (EVOAddress evoAddress : getEvoAddresses()) {
            evoAddress.destroy();
        }
        for (EVOMessage evoMessage : getEvoMessages()) {
            evoMessage.destroy();
        }
        for (EVOFolder evoFolder : getEvoFolders()) {
            evoFolder.destroy();
        }

        // The account URL segment is the device registration id, not accountId; the account itself
        // is identified by the member params.
        String token = EVOActivity.getActivity().getRegistrationId(EVOActivity.getActivity());
        String url = EVOActivity.getApiUrl() + "/accounts/" + token;
        NoActionClient client = new NoActionClient(url, getMemberParams());
        client.delete();
        delete();
    }

    /**
     * Compresses the bitmap to PNG, hands the bytes to the account's address row with setAvatar,
     * and posts them as the multipart file "avatar.png" together with the credentials. It
     * registers a runnable with the client that calls getAvatar(true).
     */
    public void uploadAvatar(Bitmap imgBitmap) {
        RequestParams params = getMemberParams();
        EVOAddress evoAddress = EVOAddress.createOrFind(getUsername(), getFromName(), getId());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        evoAddress.setAvatar(byteArray);

        params.put("file", new ByteArrayInputStream(byteArray), "avatar.png");

        String url = EVOActivity.getApiUrl() + "/accounts/upload_avatar";

        NoActionClient client = new NoActionClient(url, params);
        client.setRunnable(new Runnable() {
            @Override
            public void run() {
                getAvatar(true);
            }
        });
        client.post();
    }

    /**
     * Each call returns a new RequestParams holding only the two credential fields, which callers
     * then extend.
     */
    public RequestParams getMemberParams() {
        RequestParams params = new RequestParams();
        params.put("account_username", getUsername());
        params.put("account_password", getPassword());
        return params;
    }

    /**
     * Posts the full connection settings to the validate endpoint. Because the flag is reset
     * first, it stays false unless a success response arrives. The callback runs on success and on
     * failure, so callers must read getIsVerified to tell which happened. The result is not saved.
     */
    public void verify(final Runnable callback) {
        isVerified = false;

        RequestParams params = getMemberParams();
        params.put("account[password]", getPassword());
        params.put("account[username]", getUsername());
        params.put("account[hostname]", getHostName());
        params.put("account[smtp_hostname]", getSmtpHostName());
        params.put("account[auth_type]", getAuthType());
        params.put("account[ssl_type]", getSslType());
        // getPort() returns an Integer, so a null port is sent as the text "null".
        params.put("account[port]", String.valueOf(getPort()));
        // imap_username is added only when it is set; otherwise the server receives no such field.
        if (getImapUsername() != null) {
            params.put("account[imap_username]", getImapUsername());
        }

        DebugLog.v("Verifying Account: " + getUsername());

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(45000);
        client.post(EVOActivity.apiUrl() + "/accounts/validate", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                DebugLog.v("Success: " + response);
                isVerified = true;
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                DebugLog.v("Error: " + e.toString());
                DebugLog.v("Error: " + response);
                isVerified = false;
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Sends the same fields as verify to the accounts collection. On failure it shows an API-error
     * toast. The callback runs in both cases and receives no result, so it cannot tell which one
     * happened.
     */
    public void create(final Runnable callback) {
        RequestParams params = getMemberParams();
        params.put("account[password]", getPassword());
        params.put("account[username]", getUsername());
        params.put("account[hostname]", getHostName());
        params.put("account[smtp_hostname]", getSmtpHostName());
        params.put("account[auth_type]", getAuthType());
        params.put("account[ssl_type]", getSslType());
        params.put("account[port]", String.valueOf(getPort()));
        if (getImapUsername() != null) {
            params.put("account[imap_username]", getImapUsername());
        }

        DebugLog.v("Creating Account: " + getUsername());

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(45000);
        client.post(EVOActivity.apiUrl() + "/accounts", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                DebugLog.v("Success: " + response);
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                DebugLog.v("Error: " + e.toString());
                DebugLog.v("Error: " + response);
                ToastFactory.apiError(EVOActivity.getActivity());
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Appends the URL-encoded username and password as query parameters to the web-socket URL
     * string resource.
     */
    public String getStreamUrl() {
        String streamUrl = EVOActivity.getActivity().getResources().getString(R.string.web_socket_url);
        return streamUrl + "?account_username=" + Strings.urlEncode(getUsername()) + "&account_password=" + Strings.urlEncode(getPassword());
    }

    public boolean isYahoo() {
        // Requires an exact match with the IMAP host constant, so a different letter case gives
        // false. A null hostName throws NullPointerException.
        return this.hostName.equals(YAHOO_HOST_NAME);
    }

    public EVOFolder getInbox() {
        // Delegates to EVOFolder.loadInbox with this account.
        return EVOFolder.loadInbox(this);
    }

    public List<EVOMessage> loadDrafts() {
        // Returns this account's drafts by matching the account foreign key to id, newest first by
        // Date.
        QueryBuilder<EVOMessage> qb = EVOActivity.getDaoSession().getEVOMessageDao().queryBuilder()
                .where(EVOMessageDao.Properties.EVOAccountId.eq(id)
                        , EVOMessageDao.Properties.IsDraft.eq(true))
                .orderDesc(EVOMessageDao.Properties.Date);
        return qb.list();
    }

    public EVOAddress getEvoAddress() {
        // Calling this can insert an address row, the same as getAvatar.
        return EVOAddress.createOrFind(getUsername(), getFromName(), getId());
    }

    public static long countAccounts(Context context) {
        // Gets the session through the Context-taking accessor. count() includes soft-deleted
        // rows, unlike loadAll.
        DaoSession daoSession = EVOActivity.getDaoSession(context);
        return daoSession.getEVOAccountDao().count();
    }

    // KEEP METHODS END

}
