/*
 * Stores one blind-copy link between an address row and a message row, as an entity managed
 * through a DaoSession. Relation getters load the linked address or message lazily and cache it.
 * The cache is reused until the matching id field changes. Static helpers attach the links for
 * incoming address lists, reusing existing rows where they can. setAddressParams writes the linked
 * address into form parameters for an outgoing request. Delete, update, refresh and both relation
 * getters need an attached session, or they throw DaoException.
 */
package io.garvilin.android;

import com.loopj.android.http.RequestParams;

import de.greenrobot.dao.DaoException;

import io.garvilin.android.json.JAddress;

import java.util.List;

public class EVOBcc {

    private Long id;
    private Long addressId;
    private Long messageId;
    /**
     * Set through __setDaoSession; while it is null, getEvoAddress and getEvoMessage throw instead
     * of loading.
     */
    private transient DaoSession daoSession;

    private EVOAddress evoAddress;
    /**
     * Holds the addressId that the cached evoAddress was loaded for, so a changed addressId
     * triggers a reload.
     */
    private Long evoAddress__resolvedKey;

    private EVOMessage evoMessage;
    private Long evoMessage__resolvedKey;

    /**
     * Derived from daoSession and used only by delete, update and refresh.
     */
    private transient EVOBccDao myDao;

    public EVOBcc() {
    }

    public EVOBcc(Long id) {
        this.id = id;
    }

    public EVOBcc(Long id, Long addressId, Long messageId) {
        this.id = id;
        this.addressId = addressId;
        this.messageId = messageId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches both fields at once, so the relation getters and the write methods
        // all throw afterwards.
        myDao = daoSession != null ? daoSession.getEVOBccDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAddressId() {
        return addressId;
    }

    public void setAddressId(Long addressId) {
        this.addressId = addressId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public EVOAddress getEvoAddress() {
        // Example: with addressId 7 but a resolved key of 5, left over from before a
        // setAddressId(7) call, the keys differ and address 7 is loaded. A second call then
        // returns the cached value.
        Long __key = this.addressId;
        if (evoAddress__resolvedKey == null || !evoAddress__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOAddressDao targetDao = daoSession.getEVOAddressDao();
            EVOAddress evoAddressNew = targetDao.load(__key);
            // The object and its key are assigned together, so other synchronized code never sees
            // one without the other.
            synchronized (this) {
                evoAddress = evoAddressNew;
            	evoAddress__resolvedKey = __key;
            }
        }
        return evoAddress;
    }

    public void setEvoAddress(EVOAddress evoAddress) {
        synchronized (this) {
            this.evoAddress = evoAddress;
            // Keeps the foreign key and the cache in step, so the next getEvoAddress returns this
            // object without a load. A null argument clears both, and the null resolved key then
            // forces a load on the next get.
            addressId = evoAddress == null ? null : evoAddress.getId();
            evoAddress__resolvedKey = addressId;
        }
    }

    public EVOMessage getEvoMessage() {
        // Follows the same cache rule as getEvoAddress, keyed on messageId.
        Long __key = this.messageId;
        if (evoMessage__resolvedKey == null || !evoMessage__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOMessageDao targetDao = daoSession.getEVOMessageDao();
            EVOMessage evoMessageNew = targetDao.load(__key);
            synchronized (this) {
                evoMessage = evoMessageNew;
            	evoMessage__resolvedKey = __key;
            }
        }
        return evoMessage;
    }

    public void setEvoMessage(EVOMessage evoMessage) {
        synchronized (this) {
            this.evoMessage = evoMessage;
            messageId = evoMessage == null ? null : evoMessage.getId();
            evoMessage__resolvedKey = messageId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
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

    /**
     * Returns the link row for this address and message pair, inserting one if the query finds
     * none. This keeps repeated setup from adding duplicate rows.
     */
    public static EVOBcc createOrFind(Long evoAddressId, Long evoMessageId) {

        // Uses the session held by EVOActivity, not the entity's own daoSession, so it works on
        // entities that are not attached.
        DaoSession mDaoSession = EVOActivity.getDaoSession();

        List<EVOBcc> childBccs = mDaoSession.getEVOBccDao().queryBuilder()
                .where(
                        EVOBccDao.Properties.AddressId.eq(evoAddressId),
                        EVOBccDao.Properties.MessageId.eq(evoMessageId)
                ).list();
        EVOBcc bcc;
        // If earlier data holds several matching rows, the first one in the list is returned.
        if(childBccs.size() > 0) {
            bcc = childBccs.get(0);
        } else {
            // The null id leaves key assignment to the insert.
            bcc = new EVOBcc(null, evoAddressId, evoMessageId);
            mDaoSession.getEVOBccDao().insert(bcc);
        }

        return bcc;
    }
    public static void setupAddresses(List<JAddress> bccAddresses, EVOMessage mMessage) {

        for (JAddress newAddress : bccAddresses) {
            EVOAddress mAddress;

            // The address row is found or created per account, so the same email under another
            // account is a separate row.
            mAddress = EVOAddress.createOrFind(newAddress,
                    mMessage.getEVOAccountId());

            /* create the bcc relationship unless it already exists */
            createOrFind(mAddress.getId(), mMessage.getId());
        }
    }


    /**
     * Adds this link's address to request params as a bracketed bcc array entry.
     */
    public void setAddressParams(RequestParams params) {

        EVOAddress mAddress = getEvoAddress();

        // Example: an address with a name adds two keys, the name and the email entries. An
        // address with a null name adds only the plain email under message[bcc][].
        if(mAddress.getName() != null) {
            params.put("message[bcc][][name]", mAddress.getName());
            params.put("message[bcc][][email]", mAddress.getEmail());
        } else {
            params.put("message[bcc][]", mAddress.getEmail());
        }
    }
    /**
     * Same as delete, so it throws DaoException when the entity is detached.
     */
    public void destroy() {
        delete();
    }
}
