/*
 * Stores one row joining a label to a message by labelId and messageId. Both lazy getters resolve
 * through the folder DAO of the attached DaoSession. Each getter caches the loaded object with the
 * key it came from and reloads only when that key changes. The setters store an object and copy
 * its id into the matching key, so no reload follows. delete, update and refresh forward to this
 * row's own DAO and need __setDaoSession to have run with a non-null session. The static
 * createOrUpdate returns the existing row for a pair or inserts a new one.
 */
package io.garvilin.android;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

public class LabelsMessages {

    /**
     * Both transient fields are filled by __setDaoSession and stay null on entities that have not
     * been attached.
     */
    private transient LabelsMessagesDao myDao;
    private transient DaoSession daoSession;

    private Long id;
    private Long labelId;
    private Long messageId;
    private EVOFolder evoLabel;
    /**
     * Holds the labelId value that evoLabel was loaded for; a mismatch with labelId triggers a
     * reload.
     */
    private Long evoLabel__resolvedKey;
    private EVOFolder evoMessage;
    /**
     * Holds the messageId value that evoMessage was loaded for.
     */
    private Long evoMessage__resolvedKey;

    public LabelsMessages() {
    }

    public LabelsMessages(Long id) {
        this.id = id;
    }

    public LabelsMessages(Long id, Long labelId, Long messageId) {
        this.id = id;
        this.labelId = labelId;
        this.messageId = messageId;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getLabelsMessagesDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }


    /** To-one relationship, resolved on first access. */
    public EVOFolder getEvoLabel() {
        Long __key = this.labelId;
        // Reloads when nothing is cached or labelId changed; for example, after a load for key 3,
        // setLabelId(4) makes the next call load key 4.
        if (evoLabel__resolvedKey == null || !evoLabel__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOFolderDao targetDao = daoSession.getEVOFolderDao();
            // The load happens outside the lock; only the object and key assignment is
            // synchronized, so the two stay paired.
            EVOFolder evoLabelNew = targetDao.load(__key);
            synchronized (this) {
                evoLabel = evoLabelNew;
            	evoLabel__resolvedKey = __key;
            }
        }
        return evoLabel;
    }

    public void setEvoLabel(EVOFolder evoLabel) {
        synchronized (this) {
            this.evoLabel = evoLabel;
            // A null label clears labelId, and the resolved key follows it, so the cache and the
            // key stay consistent.
            labelId = evoLabel == null ? null : evoLabel.getId();
            evoLabel__resolvedKey = labelId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public EVOFolder getEvoMessage() {
        Long __key = this.messageId;
        // Looks up messageId in EVOFolderDao and caches the result as an EVOFolder, using the same
        // stale-key rule as getEvoLabel.
        if (evoMessage__resolvedKey == null || !evoMessage__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOFolderDao targetDao = daoSession.getEVOFolderDao();
            EVOFolder evoMessageNew = targetDao.load(__key);
            synchronized (this) {
                evoMessage = evoMessageNew;
            	evoMessage__resolvedKey = __key;
            }
        }
        return evoMessage;
    }

    public void setEvoMessage(EVOFolder evoMessage) {
        synchronized (this) {
            this.evoMessage = evoMessage;
            // Keeps messageId and the resolved key equal to the new object's id, so the getter
            // will not reload it.
            messageId = evoMessage == null ? null : evoMessage.getId();
            evoMessage__resolvedKey = messageId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Throws DaoException when the row was never attached, instead of failing later inside the
        // DAO.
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
     * A matching row is returned unchanged; nothing on an existing row is updated.
     */
    public static LabelsMessages createOrUpdate(EVOActivity evoActivity, Long labelId, Long messageId) {
        DaoSession session = EVOActivity.getDaoSession();
        QueryBuilder<LabelsMessages> query =
                session.getLabelsMessagesDao().queryBuilder().where(LabelsMessagesDao.Properties.LabelId.eq(labelId),
                        LabelsMessagesDao.Properties.MessageId.eq(messageId));
        LabelsMessages labelsMessages;
        // Runs two queries when a match exists: a count, then a fetch of that single row with
        // unique().
        if(query.buildCount().count() > 0){
            labelsMessages = query.build().unique();
        }
        else {
            labelsMessages = new LabelsMessages(null, labelId, messageId);
            // The session's insert chooses the DAO by entity class, and the null id lets the
            // database assign the key.
            EVOActivity.getDaoSession().insert(labelsMessages);
        }
        return labelsMessages;
    }

}
