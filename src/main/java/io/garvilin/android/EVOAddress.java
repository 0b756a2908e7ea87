/*
 * EVOAddress is a greenDAO-backed entity for one email address within one account. It has a to-one
 * link to its account and lazily loaded lists of messages and recipient rows that point to it. The
 * static createOrFind overloads look an address up in the session from
 * EVOActivity.getDaoSession(), then update it or insert a new row, and finally call loadAvatar.
 * loadAvatar downloads an avatar over HTTP and stores it through AvatarCache under the row id. The
 * active operations (update, delete, refresh) and every relation getter need an attached session.
 * destroy removes the recipient rows, then the avatar file, then the row itself.
 */
package io.garvilin.android;

import org.codehaus.jackson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import de.greenrobot.dao.DaoException;

import io.garvilin.android.cache.AvatarCache;
import io.garvilin.android.json.JAddress;
import io.garvilin.android.utility.Strings;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EVOAddress {

    private Long id;
    private String email;
    private Boolean isFavorite;
    private String name;
    /**
     * Key passed to AvatarCache; setAvatar sets it to the row id as text, and blank means no
     * avatar has been saved.
     */
    private String avatarLocalPath;
    /**
     * Time of the last successful avatar save; loadAvatar compares it with a one-day cutoff to
     * decide whether to fetch again.
     */
    private java.util.Date avatarUpdatedAt;
    private Long EVOAccountId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient EVOAddressDao myDao;

    private EVOAccount evoAccount;
    /**
     * Account id that evoAccount was loaded for; getEvoAccount loads again whenever EVOAccountId
     * differs from it.
     */
    private Long evoAccount__resolvedKey;

    /**
     * Null means not yet loaded; each getter fills its list once and keeps it until the matching
     * reset method sets it back to null.
     */
    private List<EVOMessage> sentEvoMessages;
    private List<EVOBcc> eVOBccList;
    private List<EVOCc> eVOCcList;
    private List<EVOToAddress> eVOToAddressList;
    private List<EVOReplyToAddress> eVOReplyToAddressList;

    public EVOAddress() {
    }

    public EVOAddress(Long id) {
        this.id = id;
    }

    public EVOAddress(Long id, String email, Boolean isFavorite, String name, String avatarLocalPath, java.util.Date avatarUpdatedAt, Long EVOAccountId) {
        this.id = id;
        this.email = email;
        this.isFavorite = isFavorite;
        this.name = name;
        this.avatarLocalPath = avatarLocalPath;
        this.avatarUpdatedAt = avatarUpdatedAt;
        this.EVOAccountId = EVOAccountId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // myDao is taken from the session here, so passing null detaches the entity and makes
        // delete, update and refresh throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getEVOAddressDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(Boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarLocalPath() {
        return avatarLocalPath;
    }

    public void setAvatarLocalPath(String avatarLocalPath) {
        this.avatarLocalPath = avatarLocalPath;
    }

    public java.util.Date getAvatarUpdatedAt() {
        return avatarUpdatedAt;
    }

    public void setAvatarUpdatedAt(java.util.Date avatarUpdatedAt) {
        this.avatarUpdatedAt = avatarUpdatedAt;
    }

    public Long getEVOAccountId() {
        return EVOAccountId;
    }

    public void setEVOAccountId(Long EVOAccountId) {
        this.EVOAccountId = EVOAccountId;
    }

    /** To-one relationship, resolved on first access. */
    public EVOAccount getEvoAccount() {
        Long __key = this.EVOAccountId;
        // The cached account is reused only while the resolved key equals the current
        // EVOAccountId. For example, after a load for 5 and then setEVOAccountId(7), the next call
        // queries for 7; while the key is null the lookup repeats on every call.
        if (evoAccount__resolvedKey == null || !evoAccount__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOAccountDao targetDao = daoSession.getEVOAccountDao();
            // The load runs outside the lock, so two threads may both query; the lock only keeps
            // the entity and its key assigned together.
            EVOAccount evoAccountNew = targetDao.load(__key);
            synchronized (this) {
                evoAccount = evoAccountNew;
            	evoAccount__resolvedKey = __key;
            }
        }
        return evoAccount;
    }

    public void setEvoAccount(EVOAccount evoAccount) {
        synchronized (this) {
            this.evoAccount = evoAccount;
            // Setting the object also rewrites the foreign key and marks it resolved, so the next
            // getEvoAccount returns this object without a query.
            EVOAccountId = evoAccount == null ? null : evoAccount.getId();
            evoAccount__resolvedKey = EVOAccountId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<EVOMessage> getSentEvoMessages() {
        if (sentEvoMessages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOMessageDao targetDao = daoSession.getEVOMessageDao();
            // Rows are matched by this entity's id, so the address must already be stored with an
            // id before the list is read.
            List<EVOMessage> sentEvoMessagesNew = targetDao._queryEVOAddress_SentEvoMessages(id);
            synchronized (this) {
                // The inner null check keeps whichever list was stored first, so concurrent
                // callers that both queried end up sharing one list.
                if(sentEvoMessages == null) {
                    sentEvoMessages = sentEvoMessagesNew;
                }
            }
        }
        return sentEvoMessages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSentEvoMessages() {
        sentEvoMessages = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<EVOBcc> getEVOBccList() {
        // Same lazy pattern as getSentEvoMessages, here for the Bcc rows tied to this address's
        // id.
        if (eVOBccList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOBccDao targetDao = daoSession.getEVOBccDao();
            List<EVOBcc> eVOBccListNew = targetDao._queryEVOAddress_EVOBccList(id);
            synchronized (this) {
                if(eVOBccList == null) {
                    eVOBccList = eVOBccListNew;
                }
            }
        }
        return eVOBccList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetEVOBccList() {
        eVOBccList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<EVOCc> getEVOCcList() {
        if (eVOCcList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOCcDao targetDao = daoSession.getEVOCcDao();
            List<EVOCc> eVOCcListNew = targetDao._queryEVOAddress_EVOCcList(id);
            synchronized (this) {
                if(eVOCcList == null) {
                    eVOCcList = eVOCcListNew;
                }
            }
        }
        return eVOCcList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetEVOCcList() {
        eVOCcList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<EVOToAddress> getEVOToAddressList() {
        if (eVOToAddressList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOToAddressDao targetDao = daoSession.getEVOToAddressDao();
            List<EVOToAddress> eVOToAddressListNew = targetDao._queryEVOAddress_EVOToAddressList(id);
            synchronized (this) {
                if(eVOToAddressList == null) {
                    eVOToAddressList = eVOToAddressListNew;
                }
            }
        }
        return eVOToAddressList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetEVOToAddressList() {
        eVOToAddressList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<EVOReplyToAddress> getEVOReplyToAddressList() {
        if (eVOReplyToAddressList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOReplyToAddressDao targetDao = daoSession.getEVOReplyToAddressDao();
            List<EVOReplyToAddress> eVOReplyToAddressListNew = targetDao._queryEVOAddress_EVOReplyToAddressList(id);
            synchronized (this) {
                if(eVOReplyToAddressList == null) {
                    eVOReplyToAddressList = eVOReplyToAddressListNew;
                }
            }
        }
        return eVOReplyToAddressList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetEVOReplyToAddressList() {
        eVOReplyToAddressList = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is only set by __setDaoSession, so an entity that was never attached throws here.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }


    // KEEP METHODS - put your custom methods here
    public static EVOAddress read(JsonParser jp) {
        return null;
    }

    public EVOAddress(JSONObject address, long accountId) throws JSONException {
        this.daoSession = EVOActivity.getDaoSession();
        setEVOAccountId(accountId);
        updateAttributes(address);
        // Forced to false after the JSON is applied, so an address created from the server is
        // stored as not a favourite.
        this.isFavorite = false;
        // Insert comes before loadAvatar because setAvatar uses the id as the cache key and calls
        // update on the stored row.
        this.daoSession.insert(this);
        // force is true, so a new address always requests its avatar whatever is cached.
        this.loadAvatar(null, true);
    }


    /**
     * Requires an attached entity, since update() throws otherwise; with force false the avatar is
     * fetched again only when the stored one is missing or more than a day old.
     */
    public void update(JSONObject address) throws JSONException {
        updateAttributes(address);
        update();
        loadAvatar(null, false);
    }

    private void updateAttributes(JSONObject address) throws JSONException {
        // getString throws JSONException when a key is absent; if only "name" is missing, email
        // has already been overwritten.
        this.email = address.getString("address");
        this.name = address.getString("name");
        if (this.name == null || this.name.equals("null")) {
            this.name = this.email;
        }
    }

    public static EVOAddress createOrFind(JSONObject address, long accountId) throws JSONException {
        DaoSession session = EVOActivity.getDaoSession();

        // The lookup uses email and account only and ignores the name, so the same email under two
        // accounts gives two rows.
        String email = address.getString("address");

        List<EVOAddress> query = session.getEVOAddressDao().queryBuilder()
                .where(EVOAddressDao.Properties.Email.eq(email),
                EVOAddressDao.Properties.EVOAccountId.eq(accountId)
                ).list();
        
        EVOAddress evoAddress;
        // When several rows match, only the first one returned is updated.
        if (query.size() > 0) {
            // Update current
            evoAddress = query.get(0);
            evoAddress.update(address);
        } else {
            evoAddress = new EVOAddress(address, accountId);
        }
        
        return evoAddress;
    }

    public static EVOAddress createOrFind(String emailAddress, String name, long accountId) {
        // Find address
        
        DaoSession session = EVOActivity.getDaoSession();

        // The name is normalised before querying so that the query and any new row use the same
        // value.
        if (name == null || name.equals("null")) {
            name = emailAddress;
        }

        List<EVOAddress> addresses = session.getEVOAddressDao().queryBuilder()
                .where(EVOAddressDao.Properties.Email.eq(emailAddress),
                name.equals(emailAddress) ? EVOAddressDao.Properties.Name.eq(name) : EVOAddressDao.Properties.Name.notEq(emailAddress),
                EVOAddressDao.Properties.EVOAccountId.eq(accountId))
                .list();

        EVOAddress address;
        // If present
        if (addresses.size() > 0) {
            address =  addresses.get(0);
            // Writes only when the name actually changed, so repeated lookups issue no update.
            if (!address.getName().equals(name)) {
                // Set the name
                address.setName(name);
                address.update();
            }
        } else {
            // If not in DB - create and save
            address = new EVOAddress();
            address.setName(name);
            address.setEmail(emailAddress);
            address.setIsFavorite(false);
            address.setEVOAccountId(accountId);
            // Inserted before loadAvatar, which needs the assigned id; the avatar is then
            // requested with force set.
            session.insert(address);
            address.loadAvatar(null, true);
        }
        
        return address;
    }

    public static EVOAddress createOrFind(JAddress address, Long accountId) {
        EVOAddress evoAddress;
        // A null name or the text "null" falls back to the address, which sends the String
        // overload down its name-equals-email branch.
        if (!(address.getName() == null || address.getName().equals("null"))) {            
            evoAddress = createOrFind(address.getAddress(), address.getName(), accountId);
        } else {
            evoAddress = createOrFind(address.getAddress(), address.getAddress(), accountId);
        }

        return evoAddress;
    }

    /**
     * Only rows whose name differs from the bare email match, so an address stored without a
     * display name is not found. Returns the first match or null.
     */
    public static EVOAddress findByAddress(String emailAddress, Long evoAccountId) {
        DaoSession session = EVOActivity.getDaoSession();
        List<EVOAddress> addresses = session.getEVOAddressDao().queryBuilder()
                .where(EVOAddressDao.Properties.Email.eq(emailAddress),
                        EVOAddressDao.Properties.Name.notEq(emailAddress),
                        EVOAddressDao.Properties.EVOAccountId.eq(evoAccountId))
                .list();

        return addresses.size() > 0 ? addresses.get(0) : null;
    }

    public void loadAvatar(final Runnable runnable, boolean force) {
        // The cutoff is one calendar day before now, e.g. with force false an avatar saved 10
        // hours ago returns early, and one saved 2 days ago is fetched again.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);

        // Skipping needs all four: a non-blank path, a known save time, a time not before the
        // cutoff, and force false.
        if (!StringUtils.isBlank(this.avatarLocalPath) && this.avatarUpdatedAt != null && !this.avatarUpdatedAt.before(cal.getTime()) && !force) {
            return;
        }

        // The request is asynchronous, so this method returns before the avatar arrives; the
        // runnable is the only completion signal and is called only from onSuccess.
        AsyncHttpClient avatarClient = new AsyncHttpClient();
        // The email is URL-encoded because it becomes a path segment of the avatar endpoint.
        avatarClient.get(EVOActivity.getActivity().getApiUrl() + "/avatars/" + Strings.urlEncode(this.email), new BinaryHttpResponseHandler() {
            @Override
            public void onSuccess(byte[] data) {
                // setAvatar writes through update, so the entity must still be attached when the
                // response arrives.
                EVOAddress.this.setAvatar(data);

                if(runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    public void setAvatar(byte[] data) {
        // The row id as text is both the cache key and the stored path; if the save fails, no
        // field changes and no update is issued.
        if (AvatarCache.saveAvatar(data, String.valueOf(this.id))) {
            this.setAvatarLocalPath(String.valueOf(this.id));
            this.setAvatarUpdatedAt(new Date());
            this.update();
        }
    }

    public void destroy() {
        // Each relation getter throws when detached, so destroy needs an attached session.
        // Recipient rows are destroyed before the address row is deleted.
        for(EVOCc cc: this.getEVOCcList()) {
            cc.destroy();
        }

        for(EVOToAddress to: this.getEVOToAddressList()) {
            to.destroy();
        }

        for(EVOBcc bcc: this.getEVOBccList()) {
            bcc.destroy();
        }

        for(EVOReplyToAddress replyTo: this.getEVOReplyToAddressList()) {
            replyTo.destroy();
        }

        AvatarCache.deleteAvatar(this.getAvatarLocalPath());

        this.delete();
    }

    public boolean avatarExists() {
        // The null check comes first, so AvatarCache is only asked about a path that was set.
        return this.avatarLocalPath != null && AvatarCache.avatarExists(this.avatarLocalPath);
    }

}
