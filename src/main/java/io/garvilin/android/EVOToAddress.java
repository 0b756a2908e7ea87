/*
 * Stores one recipient link between an address and a message, with at most one link created per
 * address and message pair by this code. The static setupAddresses takes a message's parsed
 * recipient list, turns each entry into a stored address through EVOAddress.createOrFind and then
 * ensures the link row through createOrFind, so running it again for the same message adds no new
 * links. The lazy getters load the linked address and message through the attached DaoSession and
 * cache each object with the key it was loaded for. setAddressParams then writes the linked
 * address into HTTP request parameters.
 */
package io.garvilin.android;

import com.loopj.android.http.RequestParams;

import de.greenrobot.dao.DaoException;

import io.garvilin.android.json.JAddress;

import java.util.List;

public class EVOToAddress {

    /**
     * Both transient fields are set only by __setDaoSession; while they are null, the lazy
     * getters, delete, update and refresh throw DaoException.
     */
    private transient EVOToAddressDao myDao;
    private transient DaoSession daoSession;

    private Long id;
    private Long addressId;
    private Long messageId;
    private EVOAddress evoAddress;
    /**
     * Holds the addressId value that evoAddress was loaded for, so the getter can tell when the
     * cached object is stale.
     */
    private Long evoAddress__resolvedKey;
    private EVOMessage evoMessage;
    private Long evoMessage__resolvedKey;

    public EVOToAddress() {
    }

    public EVOToAddress(Long id) {
        this.id = id;
    }

    public EVOToAddress(Long id, Long addressId, Long messageId) {
        this.id = id;
        this.addressId = addressId;
        this.messageId = messageId;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity by clearing both the session and the DAO.
        myDao = daoSession != null ? daoSession.getEVOToAddressDao() : null;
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

    /** To-one relationship, resolved on first access. */
    public EVOAddress getEvoAddress() {
        Long __key = this.addressId;
        // Reloads when nothing is cached yet or addressId changed since the last load; for
        // example, after loading for key 5, setAddressId(7) makes the next call load key 7.
        if (evoAddress__resolvedKey == null || !evoAddress__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOAddressDao targetDao = daoSession.getEVOAddressDao();
            // The database load runs outside the lock; only the assignment is synchronized, so the
            // cached object and its key always change together.
            EVOAddress evoAddressNew = targetDao.load(__key);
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
            // Copies the new object's id into addressId and records it as the resolved key, so the
            // next getter call returns this object without a reload; a null address clears the
            // key.
            addressId = evoAddress == null ? null : evoAddress.getId();
            evoAddress__resolvedKey = addressId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public EVOMessage getEvoMessage() {
        Long __key = this.messageId;
        // Uses the same stale-key rule as getEvoAddress, applied to messageId.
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
     * Filters on both ids and returns the first match. When nothing matches, it inserts a new row
     * with a null id so the next call for the same pair finds it. It uses the activity-wide
     * session rather than any instance session, because it is static.
     */
    public static EVOToAddress createOrFind(Long evoAddressId, Long evoMessageId) {
        DaoSession ds = EVOActivity.getDaoSession();
        List<EVOToAddress> result = ds.getEVOToAddressDao().queryBuilder()
                .where(EVOToAddressDao.Properties.AddressId.eq(evoAddressId),
                        EVOToAddressDao.Properties.MessageId.eq(evoMessageId))
                .list();
        EVOToAddress evoToAddress;
        if (result.size() > 0){
            evoToAddress = result.get(0);
        }
        else {
            evoToAddress = new EVOToAddress(null, evoAddressId, evoMessageId);
            ds.getEVOToAddressDao().insert(evoToAddress);
        }
        return evoToAddress;
    }

    /**
     * The message must already be stored, because its id becomes the link's messageId.
     */
    public static void setupAddresses(List<JAddress> toAddresses, EVOMessage message){
        if (toAddresses.size() > 0) {
            for (JAddress address : toAddresses) {
                EVOAddress evoAddress = EVOAddress.createOrFind(address, message.getEVOAccountId());
                createOrFind(evoAddress.getId(), message.getId());
            }
        }
        else {
            // An empty recipient list falls back to the message account's own address as the only
            // recipient.
            EVOAddress evoAddress = message.getEvoAccount().getEvoAddress();
            createOrFind(evoAddress.getId(), message.getId());
        }
    }

    public void setAddressParams(RequestParams params){
        // Throws DaoException if this link is not attached to a session.
        EVOAddress address = getEvoAddress();
        // With a name, the code posts paired name and email fields as one element of the
        // message[to] array. Without a name, it posts the email alone as a bare array element.
        if (address.getName() != null) {
            params.put("message[to][][name]", address.getName());
            params.put("message[to][][email]", address.getEmail());
        }
        else{
            params.put("message[to][]", address.getEmail());
        }
    }

    public void destroy(){
        delete();
    }
}
