/*
 * Represents one stored mail message as a greenDAO entity and adds the app's message logic on top
 * of it. Server data arrives as a JSONObject or a JMessage. That data is copied into the fields,
 * the row is inserted or updated, recipient and attachment rows are linked by the message id, a
 * sender avatar is requested, and the summary columns shared by the conversation are recomputed
 * through updateLatestMessageInConversation. User actions such as read, star, archive, trash,
 * move, snooze and label first change local rows, then post to a member URL built from message
 * uids, with account and folder parameters from getParams. Compose screens are built by filling
 * placeholders in asset HTML templates and loading the result into an EVOWebView prepared by
 * configureWebview. Most static helpers reach the database and the current activity through
 * EVOActivity, so that activity and its session must already exist.
 */
package io.garvilin.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import io.garvilin.android.asyncTasks.ProcessConversationMessagesTask;
import io.garvilin.android.cache.AttachmentCache;
import io.garvilin.android.cache.AvatarCache;
import io.garvilin.android.comparator.EVOMessagesByDateAsc;
import io.garvilin.android.comparator.EVOMessagesByDateDesc;
import io.garvilin.android.fragments.ComposeEmailFragment;
import io.garvilin.android.http.NoActionClient;
import io.garvilin.android.interf.IAvatar;
import io.garvilin.android.javascript.EmailMessageJavascript;
import io.garvilin.android.json.JAddress;
import io.garvilin.android.json.JAddresses;
import io.garvilin.android.json.JFlag;
import io.garvilin.android.json.JFlags;
import io.garvilin.android.json.JMessage;
import io.garvilin.android.pojo.Address;
import io.garvilin.android.span.CustomTypefaceSpan;
import io.garvilin.android.utility.Asset;
import io.garvilin.android.utility.DebugLog;
import io.garvilin.android.utility.Font;
import io.garvilin.android.utility.MixpanelUtility;
import io.garvilin.android.utility.MyDateFormat;
import io.garvilin.android.utility.ToastFactory;
import io.garvilin.android.webviewClients.EVOWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
/**
 * Entity mapped to table EVOMESSAGE.
 */
public class EVOMessage {

    private Long id;
    private String bodyHtml;
    private String bodyPlain;
    private String bodyPreview;
    /**
     * Send time of the message; conversation queries sort by it newest first, and getDisplayTime
     * renders it relative to the start of today.
     */
    private java.util.Date date;
    /**
     * Both updateAttributes paths set this to false, and loadByFolderId lists only rows where it
     * is false.
     */
    private Boolean isFectchedByConversation;
    /**
     * Groups messages into a conversation; conversation queries pair it with a folder id, or with
     * an account id in updateConverstaionCount.
     */
    private String gmailConversationId;
    private String gmailMessageId;
    private Boolean hasAttachments;
    private Boolean hasForwarded;
    private Boolean hasReplied;
    private String inReplyTo;
    private Boolean isChild;
    private Boolean isDeleted;
    private Boolean isDraft;
    private Boolean isSnoozed;
    private Integer draftType;
    /**
     * Number of messages in the conversation; bulkUpdateGmailConversation and
     * updateConverstaionCount write it to every row of the conversation.
     */
    private Integer conversationItemCount;
    private Boolean isHidden;
    /**
     * Set to true only on the newest row of a conversation within its folder; loadByFolderId uses
     * it to show one row per conversation.
     */
    private Boolean isLatestMessage;
    private Boolean isRead;
    private Boolean isStarred;
    private String messageId;
    private String subject;
    /**
     * Comma-separated sender summary built by detectFromDisplayName and written to every row of
     * the conversation.
     */
    private String fromDisplayNames;
    /**
     * Server uid; together with EVOFolderId it locates the row in find and createOrUpdate, and it
     * is the path segment used by getMemberUrl.
     */
    private Integer uid;
    /**
     * Only the JMessage path sets this field, from JMessage.getSnoozeUntil.
     */
    private Integer snoozeUntil;
    private String folderName;
    private Long EVOFolderId;
    private Long EVOFromAddressId;
    private Long EVOAccountId;
    /**
     * Key of the parent message row, read by getParent; getChildren queries the rows whose key
     * points at this row's id.
     */
    private Long parentId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient EVOMessageDao myDao;

    // KEEP FIELDS - put your custom fields here
    public final static String ACTION_TRASH = "trash";
    /**
     * Each ACTION_ constant is appended to a member URL as the last path segment of the server
     * request.
     */
    public final static String ACTION_MOVE = "move";
    public final static String ACTION_ARCHIVE = "archive";
    public final static String ACTION_SNOOZE = "snooze";
    // the sender's content is cleaned of script, keeping its look: the page runs its own with the android bridge
    public final static Safelist SENDER_HTML = Safelist.relaxed().addAttributes(":all", "style");
    // KEEP FIELDS END

    private EVOAddress evoFromAddress;
    /**
     * Foreign key value that evoFromAddress was last loaded or set for; when it differs from
     * EVOFromAddressId, the getter loads again.
     */
    private Long evoFromAddress__resolvedKey;


    private EVOFolder evoFolder;
    private Long evoFolder__resolvedKey;


    private EVOAccount evoAccount;
    private Long evoAccount__resolvedKey;


    private EVOMessage parent;
    private Long parent__resolvedKey;

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    private List<EVOMessage> children;

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    private List<EVOAttachment> evoAttachments;

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    private List<LabelsMessages> labelsMessagesList;

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    private List<EVOBcc> eVOBccList;

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    private List<EVOCc> eVOCcList;

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    private List<EVOToAddress> eVOToAddressList;

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    private List<EVOReplyToAddress> eVOReplyToAddressList;

    /**
     * Creates an entity with every field null; saveAsDraft fills one in and inserts it.
     */
    public EVOMessage() {
    }

    public EVOMessage(Long id) {
        this.id = id;
    }

    /**
     * Sets every column field in one call, without touching relations, the session or the
     * database.
     */
    public EVOMessage(Long id, String bodyHtml, String bodyPlain, String bodyPreview, java.util.Date date, Boolean isFectchedByConversation, String gmailConversationId, String gmailMessageId, Boolean hasAttachments, Boolean hasForwarded, Boolean hasReplied, String inReplyTo, Boolean isChild, Boolean isDeleted, Boolean isDraft, Boolean isSnoozed, Integer draftType, Integer conversationItemCount, Boolean isHidden, Boolean isLatestMessage, Boolean isRead, Boolean isStarred, String messageId, String subject, String fromDisplayNames, Integer uid, Integer snoozeUntil, String folderName, Long EVOFolderId, Long EVOFromAddressId, Long EVOAccountId, Long parentId) {
        this.id = id;
        this.bodyHtml = bodyHtml;
        this.bodyPlain = bodyPlain;
        this.bodyPreview = bodyPreview;
        this.date = date;
        this.isFectchedByConversation = isFectchedByConversation;
        this.gmailConversationId = gmailConversationId;
        this.gmailMessageId = gmailMessageId;
        this.hasAttachments = hasAttachments;
        this.hasForwarded = hasForwarded;
        this.hasReplied = hasReplied;
        this.inReplyTo = inReplyTo;
        this.isChild = isChild;
        this.isDeleted = isDeleted;
        this.isDraft = isDraft;
        this.isSnoozed = isSnoozed;
        this.draftType = draftType;
        this.conversationItemCount = conversationItemCount;
        this.isHidden = isHidden;
        this.isLatestMessage = isLatestMessage;
        this.isRead = isRead;
        this.isStarred = isStarred;
        this.messageId = messageId;
        this.subject = subject;
        this.fromDisplayNames = fromDisplayNames;
        this.uid = uid;
        this.snoozeUntil = snoozeUntil;
        this.folderName = folderName;
        this.EVOFolderId = EVOFolderId;
        this.EVOFromAddressId = EVOFromAddressId;
        this.EVOAccountId = EVOAccountId;
        this.parentId = parentId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity; myDao then becomes null too, so delete, update and
        // refresh throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getEVOMessageDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public void setBodyHtml(String bodyHtml) {
        this.bodyHtml = bodyHtml;
    }

    public String getBodyPlain() {
        return bodyPlain;
    }

    public void setBodyPlain(String bodyPlain) {
        this.bodyPlain = bodyPlain;
    }

    public String getBodyPreview() {
        return bodyPreview;
    }

    public void setBodyPreview(String bodyPreview) {
        this.bodyPreview = bodyPreview;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public Boolean getIsFectchedByConversation() {
        return isFectchedByConversation;
    }

    public void setIsFectchedByConversation(Boolean isFectchedByConversation) {
        this.isFectchedByConversation = isFectchedByConversation;
    }

    public String getGmailConversationId() {
        return gmailConversationId;
    }

    public void setGmailConversationId(String gmailConversationId) {
        this.gmailConversationId = gmailConversationId;
    }

    public String getGmailMessageId() {
        return gmailMessageId;
    }

    public void setGmailMessageId(String gmailMessageId) {
        this.gmailMessageId = gmailMessageId;
    }

    public Boolean getHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(Boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public Boolean getHasForwarded() {
        return hasForwarded;
    }

    public void setHasForwarded(Boolean hasForwarded) {
        this.hasForwarded = hasForwarded;
    }

    public Boolean getHasReplied() {
        return hasReplied;
    }

    public void setHasReplied(Boolean hasReplied) {
        this.hasReplied = hasReplied;
    }

    public String getInReplyTo() {
        return inReplyTo;
    }

    public void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    public Boolean getIsChild() {
        return isChild;
    }

    public void setIsChild(Boolean isChild) {
        this.isChild = isChild;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Boolean getIsDraft() {
        return isDraft;
    }

    public void setIsDraft(Boolean isDraft) {
        this.isDraft = isDraft;
    }

    public Boolean getIsSnoozed() {
        return isSnoozed;
    }

    public void setIsSnoozed(Boolean isSnoozed) {
        this.isSnoozed = isSnoozed;
    }

    public Integer getDraftType() {
        return draftType;
    }

    public void setDraftType(Integer draftType) {
        this.draftType = draftType;
    }

    public Integer getConversationItemCount() {
        return conversationItemCount;
    }

    public void setConversationItemCount(Integer conversationItemCount) {
        this.conversationItemCount = conversationItemCount;
    }

    public Boolean getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(Boolean isHidden) {
        this.isHidden = isHidden;
    }

    public Boolean getIsLatestMessage() {
        return isLatestMessage;
    }

    public void setIsLatestMessage(Boolean isLatestMessage) {
        this.isLatestMessage = isLatestMessage;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public Boolean getIsStarred() {
        return isStarred;
    }

    public void setIsStarred(Boolean isStarred) {
        this.isStarred = isStarred;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFromDisplayNames() {
        return fromDisplayNames;
    }

    public void setFromDisplayNames(String fromDisplayNames) {
        this.fromDisplayNames = fromDisplayNames;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public Integer getSnoozeUntil() {
        return snoozeUntil;
    }

    public void setSnoozeUntil(Integer snoozeUntil) {
        this.snoozeUntil = snoozeUntil;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public Long getEVOFolderId() {
        return EVOFolderId;
    }

    public void setEVOFolderId(Long EVOFolderId) {
        this.EVOFolderId = EVOFolderId;
    }

    public Long getEVOFromAddressId() {
        return EVOFromAddressId;
    }

    public void setEVOFromAddressId(Long EVOFromAddressId) {
        this.EVOFromAddressId = EVOFromAddressId;
    }

    public Long getEVOAccountId() {
        return EVOAccountId;
    }

    public void setEVOAccountId(Long EVOAccountId) {
        this.EVOAccountId = EVOAccountId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /** To-one relationship, resolved on first access. */
    public EVOFolder getEvoFolder() {
        // Loads again when nothing is cached yet or when the foreign key changed after the last
        // load. Example: resolved key 4 and EVOFolderId later set to 9 leads to load(9) on the
        // next call.
        Long __key = this.EVOFolderId;
        if (evoFolder__resolvedKey == null || !evoFolder__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOFolderDao targetDao = daoSession.getEVOFolderDao();
            EVOFolder evoFolderNew = targetDao.load(__key);
            // The database load runs outside the lock; the lock only keeps the cached object and
            // its key in step.
            synchronized (this) {
                evoFolder = evoFolderNew;
            	evoFolder__resolvedKey = __key;
            }
        }
        return evoFolder;
    }

    public void setEvoFolder(EVOFolder evoFolder) {
        synchronized (this) {
            this.evoFolder = evoFolder;
            // Sets the foreign key and the resolved key to the same value, so the next
            // getEvoFolder returns this object without a query; null clears both.
            EVOFolderId = evoFolder == null ? null : evoFolder.getId();
            evoFolder__resolvedKey = EVOFolderId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public EVOAddress getEvoFromAddress() {
        // Resolves the sender lazily, in the same way as getEvoFolder. Many display methods call
        // getEvoFromAddress().getName() directly, so they throw when the entity is detached and
        // the key is unresolved.
        Long __key = this.EVOFromAddressId;
        if (evoFromAddress__resolvedKey == null || !evoFromAddress__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOAddressDao targetDao = daoSession.getEVOAddressDao();
            EVOAddress evoFromAddressNew = targetDao.load(__key);
            synchronized (this) {
                evoFromAddress = evoFromAddressNew;
            	evoFromAddress__resolvedKey = __key;
            }
        }
        return evoFromAddress;
    }

    public void setEvoFromAddress(EVOAddress evoFromAddress) {
        synchronized (this) {
            this.evoFromAddress = evoFromAddress;
            EVOFromAddressId = evoFromAddress == null ? null : evoFromAddress.getId();
            evoFromAddress__resolvedKey = EVOFromAddressId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public EVOAccount getEvoAccount() {
        // Resolves the owning account lazily; display and reply code compare its username against
        // sender and recipient emails.
        Long __key = this.EVOAccountId;
        if (evoAccount__resolvedKey == null || !evoAccount__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOAccountDao targetDao = daoSession.getEVOAccountDao();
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
            EVOAccountId = evoAccount == null ? null : evoAccount.getId();
            evoAccount__resolvedKey = EVOAccountId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public EVOMessage getParent() {
        // Resolves the parent message row lazily, keyed by parentId.
        Long __key = this.parentId;
        if (parent__resolvedKey == null || !parent__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOMessageDao targetDao = daoSession.getEVOMessageDao();
            EVOMessage parentNew = targetDao.load(__key);
            synchronized (this) {
                parent = parentNew;
            	parent__resolvedKey = __key;
            }
        }
        return parent;
    }

    public void setParent(EVOMessage parent) {
        synchronized (this) {
            this.parent = parent;
            parentId = parent == null ? null : parent.getId();
            parent__resolvedKey = parentId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<EVOMessage> getChildren() {
        // Queries by this row's id once and caches the result until resetChildren. The null check
        // is repeated inside the lock, so two threads loading at the same time still end up with
        // one list.
        if (children == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOMessageDao targetDao = daoSession.getEVOMessageDao();
            List<EVOMessage> childrenNew = targetDao._queryEVOMessage_Children(id);
            synchronized (this) {
                if(children == null) {
                    children = childrenNew;
                }
            }
        }
        return children;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetChildren() {
        children = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<EVOAttachment> getEvoAttachments() {
        // Cached after the first query; destroy walks this list to remove every attachment row.
        if (evoAttachments == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOAttachmentDao targetDao = daoSession.getEVOAttachmentDao();
            List<EVOAttachment> evoAttachmentsNew = targetDao._queryEVOMessage_EvoAttachments(id);
            synchronized (this) {
                if(evoAttachments == null) {
                    evoAttachments = evoAttachmentsNew;
                }
            }
        }
        return evoAttachments;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetEvoAttachments() {
        evoAttachments = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<LabelsMessages> getLabelsMessagesList() {
        if (labelsMessagesList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LabelsMessagesDao targetDao = daoSession.getLabelsMessagesDao();
            List<LabelsMessages> labelsMessagesListNew = targetDao._queryEVOMessage_LabelsMessagesList(id);
            synchronized (this) {
                if(labelsMessagesList == null) {
                    labelsMessagesList = labelsMessagesListNew;
                }
            }
        }
        return labelsMessagesList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetLabelsMessagesList() {
        labelsMessagesList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<EVOBcc> getEVOBccList() {
        // Cached after the first query; setAddresses calls resetEVOBccList after deleting the link
        // rows, so the next call queries again.
        if (eVOBccList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOBccDao targetDao = daoSession.getEVOBccDao();
            List<EVOBcc> eVOBccListNew = targetDao._queryEVOMessage_EVOBccList(id);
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
            List<EVOCc> eVOCcListNew = targetDao._queryEVOMessage_EVOCcList(id);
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
        // A cached list is refreshed only through resetEVOToAddressList, which setAddresses calls
        // after deleting the link rows.
        if (eVOToAddressList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOToAddressDao targetDao = daoSession.getEVOToAddressDao();
            List<EVOToAddress> eVOToAddressListNew = targetDao._queryEVOMessage_EVOToAddressList(id);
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
        // Cached after the first query; getReplyToAllAddresses reads it first, so reply-to
        // addresses lead the reply-all list.
        if (eVOReplyToAddressList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EVOReplyToAddressDao targetDao = daoSession.getEVOReplyToAddressDao();
            List<EVOReplyToAddress> eVOReplyToAddressListNew = targetDao._queryEVOMessage_EVOReplyToAddressList(id);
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

    /**
    * Convenient call for {@link AbstractDao#delete(Object)}.
    * Entity must attached to an entity context.
    */
    public void delete() {
        // myDao is set through __setDaoSession; an entity that was never inserted or loaded
        // through a DAO has none, so this throws.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /**
    * Convenient call for {@link AbstractDao#update(Object)}.
    * Entity must attached to an entity context.
    */
    public void update() {
        // Writes every column of this object back by primary key; the flag actions rely on it
        // right after changing a field.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /**
    * Convenient call for {@link AbstractDao#refresh(Object)}.
    * Entity must attached to an entity context.
    */
    public void refresh() {
        // Overwrites the fields with the stored row, which discards unsaved changes.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

    // KEEP METHODS - put your custom methods here

    public EVOMessage(JSONObject message, Long evoAccountId, Long evoFolderId) throws JSONException {
        // updateAttributes also assigns daoSession, which the insert needs. The insert must come
        // before the address and attachment steps, because their link rows are keyed by the new
        // id.
        updateAttributes(message, evoAccountId, evoFolderId);
        daoSession.insert(this);
        updateAddresses(message);
        updateAttachments(message);
        // Requests an avatar refresh for the sender, with no callback.
        loadAvatar(null);
    }

    /**
     * Finds a row by uid and folder and returns it as found, or builds and inserts a new one from
     * the JSON; either way, the conversation summary is then recomputed. Returns null when the
     * message, its uid, the account or the folder is missing, and also after a JSONException,
     * which is only logged.
     */
    public static EVOMessage createOrUpdate(EVOActivity activity, JSONObject message, Long accountId, Long folderId) {
        EVOMessage evoMessage = null;
        List<EVOMessage> messageList;
        try {
            if (message != null && !message.isNull("uid") && accountId != null && folderId != null) {
                messageList = EVOActivity.getDaoSession().getEVOMessageDao().queryBuilder()
                    .where(EVOMessageDao.Properties.Uid.eq(message.getInt("uid")),
                        EVOMessageDao.Properties.EVOFolderId.eq(folderId))
                    .list();
                // When several rows share the uid and folder, the first one returned is used.
                if (messageList.size() > 0) {
                    evoMessage = messageList.get(0);
                } else {
                    evoMessage = new EVOMessage(message, accountId, folderId);
                }
                // Runs for existing rows too, so the count and latest flag follow any new rows
                // stored since the last call.
                evoMessage.updateLatestMessageInConversation();
            }
        } catch (JSONException e) {
            Log.e("io.garvilin.android.mylogs", e.toString());
        }
        return evoMessage;
    }

    /**
     * Recomputes the count, sender summary and latest flag for this message's conversation in its
     * folder, and saves only when one of them changed.
     */
    public void updateLatestMessageInConversation() {
        // the conversation is ordered newest first
        List<EVOMessage> messageSet = loadConversation(gmailConversationId, this.EVOFolderId);
        int totalMessages = messageSet.size();
        // When no rows of the conversation are stored in this folder, nothing is changed.
        if (totalMessages == 0) {
            return;
        }
        // Index 0 is the newest message, because loadConversation sorts by date descending.
        boolean isLatest = messageSet.get(0).getId().equals(id);

        boolean needUpdate = false;
        // The summary columns are rebuilt when they are missing or when the conversation has grown
        // past the stored count. Example: a stored count of 2 with three rows now sets needUpdate,
        // writes new names to all rows and sets the count to 3. A smaller row count does not enter
        // this branch.
        if (this.conversationItemCount == null || this.fromDisplayNames == null || (this.conversationItemCount < totalMessages)) {
            needUpdate = true;
            String displayNames = detectFromDisplayName(messageSet);
            // Writes the new summary to the conversation's rows in SQL; this row's own values are
            // set on the next two lines and saved by update below.
            bulkUpdateGmailConversation(totalMessages, displayNames, isLatest);
            setFromDisplayNames(displayNames);
            setConversationItemCount(totalMessages);
        }
        // When the first branch ran, needUpdate also forces the latest flag to be assigned again,
        // so a single update call saves both changes.
        if (this.isLatestMessage == null || isLatestMessage.equals(isLatest) == false || needUpdate) {
            needUpdate = true;
            this.setIsLatestMessage(isLatest);
        }
        if (needUpdate) {
            update();
        }
    }

    /**
     * Walks the conversation newest first, and each message appends its own sender to the growing
     * string, so names appear in the order of their newest appearance.
     */
    private static String detectFromDisplayName(List<EVOMessage> messages) {
        String previousDisplayNames = "";
        for (int i=0; i<messages.size(); ++i) {
            EVOMessage message = messages.get(i);
            previousDisplayNames = message.detectNewFromNames(previousDisplayNames, messages.size());
        }
        return previousDisplayNames;
    }

    /**
     * Updates every row sharing this conversation id and folder in one SQL statement. When this
     * message is the newest, the statement also sets IsLatestMessage to false and leaves this row
     * out through the Id <> ? condition.
     */
    private void bulkUpdateGmailConversation(int conversationCount, String fromNames, boolean isLatest) {
        String whereArguments = EVOMessageDao.Properties.GmailConversationId.columnName + " = ?  AND " + EVOMessageDao.Properties.EVOFolderId.columnName + " = ? ";
        String[] whereValues = new String[] {this.gmailConversationId, String.valueOf(this.EVOFolderId)};
        ContentValues whereColumns = new ContentValues();
        whereColumns.put(EVOMessageDao.Properties.ConversationItemCount.columnName, conversationCount);
        whereColumns.put(EVOMessageDao.Properties.FromDisplayNames.columnName, fromNames);
        if (isLatest == true) {
            whereArguments += " AND " + EVOMessageDao.Properties.Id.columnName + " <> ? ";
            whereValues = ArrayUtils.add(whereValues, String.valueOf(id));
            whereColumns.put(EVOMessageDao.Properties.IsLatestMessage.columnName, false);
        }
        // Writes to the database directly, not through entity objects, so objects already in
        // memory keep their old column values until they are reloaded.
        myDao.getDatabase().update("EVOMESSAGE", whereColumns, whereArguments, whereValues);
    }

    /**
     * Appends this message's sender to fromNames unless the sender already appears there, and
     * returns the result. Both the sender address relation and the account relation must resolve.
     */
    private String detectNewFromNames(String fromNames, int conversationCount) {
        String fromName = this.getEvoFromAddress().getName().trim();
        String fromAddress =  this.getEvoFromAddress().getEmail();
        String accountAddress = this.getEvoAccount().getUsername().trim();
        String firstName = null;
        // Picks the first name: with a comma it is the part before the comma ("Y, X" gives "Y");
        // otherwise it is the first space-separated word ("X Y" gives "X").
        if (fromName.contains(",")) {
            firstName = fromName.split(",")[0];
        } else {
            firstName = fromName.split(" ")[0];
        }
        firstName = firstName.trim();
        // The duplicate test is a substring check of the whole accumulated string against either
        // the full name or the first name.
        if (fromNames.contains(fromName) == false && fromNames.contains(firstName) == false) { // check for duplicates
            // Messages from the account owner add "me" only once.
            if (fromAddress.equals(accountAddress) && fromNames.contains("me")) {
                // do nothing
            } else {
                // The separator goes only between entries, never before the first one.
                if (fromNames.length() > 0) {
                    fromNames += ", ";
                }

                if (fromAddress.equals(accountAddress)) {
                    fromNames += "me";
                } else if (fromName.equals("null")) {
                    fromNames += getEvoFromAddress().getEmail();
                } else if (conversationCount > 1) {
                    fromNames += firstName;
                } else {
                    fromNames += fromName;
                }
            }
        }
        return fromNames;
    }

    /**
     * Follows the same steps as the JSON constructor but writes with update instead of insert, so
     * the row must already exist with an id.
     */
    public void update(JSONObject message, Long evoAccountId, Long evoFolderId) throws JSONException {
        updateAttributes(message, evoAccountId, evoFolderId);
        daoSession.update(this);
        updateAddresses(message);
        updateAttachments(message);
        loadAvatar(null);
    }

    /**
     * All four arrays must be present under "addresses"; getJSONArray throws JSONException on a
     * missing key, and the remaining steps are skipped.
     */
    private void updateAddresses(JSONObject message) throws JSONException {
        JSONObject addresses = message.getJSONObject("addresses");
        setToAddresses(addresses.getJSONArray("to"));
        setCCAddresses(addresses.getJSONArray("cc"));
        setBCCAddresses(addresses.getJSONArray("bcc"));
        setReplyToAddresses(addresses.getJSONArray("reply_to"));
    }

    private void updateAttachments(JSONObject message) throws JSONException {
        JSONArray attachments = message.getJSONArray("attachments");
        // hasAttachments becomes true when the array is non-empty; an empty array leaves the
        // previous value in place.
        if (attachments.length() > 0) {
            hasAttachments = true;
            for (int i = 0; i < attachments.length(); i++) {
                // Each attachment is linked to this message, so the message must already have an
                // id.
                EVOAttachment.createOrUpdate(EVOActivity.getActivity(), attachments.getJSONObject(i), this);
            }
        }
    }

    private void updateAttributes(JSONObject message, Long evoAccountId, Long evoFolderId) throws JSONException {
        // The session comes from the activity here, because the JSON constructor runs this before
        // the entity is attached to any DAO.
        daoSession = EVOActivity.getDaoSession();
        JSONObject body = message.getJSONObject("body");
        JSONObject flags = message.getJSONObject("flags");
        JSONObject addresses = message.getJSONObject("addresses");
        // The three body parts are optional; a missing key or a JSON null keeps the field's
        // current value.
        if (!body.isNull("plaintext")) {
            bodyPlain = body.getString("plaintext");
        }
        if (!body.isNull("preview")) {
            bodyPreview = body.getString("preview");
        }
        if (!body.isNull("html")) {
            bodyHtml = body.getString("html");
        }
        // A date that does not parse is printed, and the previous date is kept, which is null for
        // a new message.
        try {
            date = EVOActivity.jsonDateFormat().parse(message.getString("date"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The keys from here on are required; getString and getInt throw JSONException when a key
        // is absent.
        gmailMessageId = message.getString("gmail_message_id");
        gmailConversationId = message.getString("gmail_conversation_id");
        subject = message.getString("subject");
        uid = message.getInt("uid");
        messageId = message.getString("message_id");
        inReplyTo = message.getString("in_reply_to");
        folderName = message.getString("folder_name");

        isFectchedByConversation = false;
        // The account id must be set before the sender lookup below, which finds or creates the
        // address under getEVOAccountId().
        setEVOAccountId(evoAccountId);
        EVOFolderId = evoFolderId;
        isStarred = flags.getBoolean("starred");
        isRead = flags.getBoolean("read");

        hasReplied = flags.getBoolean("replied");
        hasForwarded = flags.getBoolean("forwarded");
        isDeleted = flags.getBoolean("deleted");
        isDraft = flags.getBoolean("draft");
        // The sender is the first entry of "from"; an empty array throws.
        JSONObject jsonFromAddress = addresses.getJSONArray("from").getJSONObject(0);
        EVOAddress fromAddress = EVOAddress.createOrFind(jsonFromAddress, getEVOAccountId());
        // Sets EVOFromAddressId and caches the address, so getEvoFromAddress does not query again.
        setEvoFromAddress(fromAddress);
    }

    /**
     * Builds the recipient list for reply-all and leaves out the account's own address. Reply-to
     * entries come first as TO, then To entries unless their email is already listed, then Cc as
     * CC and Bcc as BCC, which are not checked for duplicates. Example: reply-to A, To A and B,
     * and Cc the owner give [A TO, B TO].
     */
    public List<Address> getReplyToAllAddresses() {
        List<Address> addresses = new ArrayList<Address>();
        for (EVOReplyToAddress reply : this.getEVOReplyToAddressList()) {
            EVOAddress ad = reply.getEvoAddress();
            if (!ad.getEmail().equals(this.getEvoAccount().getUsername())) {
                addresses.add(new Address(ad.getName(), ad.getEmail(), Address.TO));
            }
        }

        for (EVOToAddress to : this.getEVOToAddressList()) {
            EVOAddress ad = to.getEvoAddress();
            if (!ad.getEmail().equals(this.getEvoAccount().getUsername())) {
                if (!Address.exists(addresses, ad.getEmail())) {
                    addresses.add(new Address(ad.getName(), ad.getEmail(), Address.TO));
                }
            }
        }

        for (EVOCc cc : this.getEVOCcList()) {
            EVOAddress ad = cc.getEvoAddress();
            if (!ad.getEmail().equals(this.getEvoAccount().getUsername())) {
                addresses.add(new Address(ad.getName(), ad.getEmail(), Address.CC));
            }
        }
        for (EVOBcc bcc : this.getEVOBccList()) {
            EVOAddress ad = bcc.getEvoAddress();
            if (!ad.getEmail().equals(this.getEvoAccount().getUsername())) {
                addresses.add(new Address(ad.getName(), ad.getEmail(), Address.BCC));
            }
        }

        // When every address was the owner's, the reply goes back to the owner under the account's
        // from name.
        if (addresses.size() == 0) {
            addresses.add(new Address(this.getEvoAccount().getFromName(), this.getEvoAccount().getUsername(), Address.TO));
        }

        return addresses;
    }

    /**
     * Copies every To, Cc and Bcc link without filtering.
     */
    public List<Address> getDraftAddresses() {
        List<Address> addresses = new ArrayList<Address>();
        for (EVOToAddress to : this.getEVOToAddressList()) {
            EVOAddress ad = to.getEvoAddress();
            Address a = new Address(ad.getName(), ad.getEmail(), Address.TO);
            addresses.add(a);
        }

        for (EVOCc cc: this.getEVOCcList()) {
            EVOAddress ad = cc.getEvoAddress();
            Address a = new Address(ad.getName(), ad.getEmail(), Address.CC);
            addresses.add(a);
        }

        for (EVOBcc bcc: this.getEVOBccList()) {
            EVOAddress ad = bcc.getEvoAddress();
            Address a = new Address(ad.getName(), ad.getEmail(), Address.BCC);
            addresses.add(a);
        }
        return addresses;
    }

    /**
     * Returns the sender as a single TO address.
     */
    public Address getReplyAddress() {
        return new Address(this.getEvoFromAddress().getName(), this.getEvoFromAddress().getEmail(), Address.TO);
    }

    public List<Address> getToAddresses() {
        List<Address> addresses = new ArrayList<Address>();

        for (EVOToAddress to : this.getEVOToAddressList()) {
            // Compares against the active account, not this message's account, and drops the
            // signed-in user's own address.
            if (!to.getEvoAddress().getEmail().equals(EVOActivity.getActivity().getActiveAccount().getUsername())) {
                Address a = new Address(to.getEvoAddress().getName(), to.getEvoAddress().getEmail(), Address.TO);
                addresses.add(a);
            }
        }

        return addresses;
    }

    /**
     * Returns every Cc address, without filtering.
     */
    public List<Address> getCCAddresses() {
        List<Address> addresses = new ArrayList<Address>();

        for (EVOCc cc : this.getEVOCcList()) {
            Address a = new Address(cc.getEvoAddress().getName(), cc.getEvoAddress().getEmail(), Address.CC);
            addresses.add(a);
        }

        return addresses;
    }

    public void loadReply() {
        internalLoadComposeWithMessage(ComposeEmailFragment.REPLY);
    }

    public void loadReplyAll() {
        internalLoadComposeWithMessage(ComposeEmailFragment.REPLY_ALL);
    }

    public void loadForward() {
        internalLoadComposeWithMessage(ComposeEmailFragment.FORWARD);
    }

    /**
     * Opens the compose screen for a result, passing this row's id and the compose type as extras;
     * the result comes back under EVOActivity.COMPOSE_EMAIL_REQUEST.
     */
    private void internalLoadComposeWithMessage(int type) {
        Intent intent = new Intent(EVOActivity.getActivity(), ComposeActivity.class);
        intent.putExtra("evo_message_id", this.id);
        intent.putExtra("type", type);
        EVOActivity.getActivity().startActivityForResult(intent, EVOActivity.COMPOSE_EMAIL_REQUEST);
    }

    /**
     * A new message carries no message id, and the screen is started without asking for a result.
     */
    public static void loadCompose() {
        Intent intent = new Intent(EVOActivity.getActivity(), ComposeActivity.class);
        intent.putExtra("type", ComposeEmailFragment.NEW);
        EVOActivity.getActivity().startActivity(intent);
    }

    /**
     * The view must contain a child with the id divider, or this call throws.
     */
    public void hideMessageDivider(View view) {
        view.findViewById(R.id.divider).setVisibility(View.GONE);
    }

    /**
     * Builds the header text as the sender name, a space, then the recipient phrase, with the
     * sender in bold blue and the rest in regular grey. Example: the owner sending to one
     * recipient Z gives "Me" + " " + " to Z". The grey span starts at 2 and its end adds 1 so that
     * it also covers the joining space.
     */
    public SpannableStringBuilder getToFromSpan() {
        String sentToToString = this.getDisplaySentTo();

        String nameString = null;
        // The account's own messages show the sender as "Me".
        if (getEvoFromAddress().getEmail().equals(this.getEvoAccount().getUsername())) {
            nameString = "Me";
        } else {
            nameString = getEvoFromAddress().getName();
        }

        // Falls back to the email when the name is null or the literal text "null".
        if (nameString == null || nameString.equals("null")) {
            nameString = getEvoFromAddress().getEmail();
        }

        int nameLength = nameString.length();
        int sentToLength = sentToToString.length();
        SpannableStringBuilder SS = new SpannableStringBuilder(nameString + " " + sentToToString);
        int blueColor = EVOActivity.getActivity().getResources().getColor(R.color.blue_2);
        int greyColor = EVOActivity.getActivity().getResources().getColor(R.color.light_grey_4);
        SS.setSpan(new CustomTypefaceSpan("", Font.getProximaNovaBold(EVOActivity.getActivity()), blueColor), 0, nameLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        SS.setSpan(new CustomTypefaceSpan("", Font.getProximaNovaReg(EVOActivity.getActivity()), greyColor), nameLength, nameLength + sentToLength + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return SS;
    }

    /**
     * JavaScript must be enabled for the compose templates; the EmailMessageJavascript object is
     * exposed to page script under the name "android".
     */
    public static void configureWebview(EVOWebView myWebview) {
        myWebview.getSettings().setJavaScriptEnabled(true);
        myWebview.getSettings().setLightTouchEnabled(true);
        myWebview.addJavascriptInterface(new EmailMessageJavascript(myWebview), "android");
    }

    /**
     * Returns the phrase shown after the sender name; the recipient count includes To and Cc but
     * not Bcc.
     */
    public String getDisplaySentTo() {
        int totalTo = this.getEVOToAddressList().size();
        int totalCc = this.getEVOCcList().size();
        int totalRecipents = totalTo + totalCc;
        // Only messages the owner sent name a recipient: the first To entry by name, or by email
        // when the name is missing. Example: 2 To and 1 Cc give " to <first> and 2 others".
        if (this.getEvoFromAddress().getEmail().equals(this.getEvoAccount().getUsername())) {
            String sentTo = null;
            for (EVOToAddress to: getEVOToAddressList()) {
                EVOAddress ad = to.getEvoAddress();
                if (ad.getName() == null || ad.getName().equals("null")) {
                    sentTo = ad.getEmail();
                } else {
                    sentTo = ad.getName();
                }
                break;
            }

            // An owner-sent message with no To entries falls through to the " to me" text below.
            if (sentTo != null) {
                if (totalRecipents > 1) {
                    return " to " + sentTo + " and " + (totalRecipents - 1) + " others";
                }
                return " to " + sentTo;
            }
        }

        // Received messages are described from the owner's side. Example: 3 recipients give " to
        // me and 2 others", and one recipient gives " to me".
        if (totalRecipents > 1) {
            return " to me and " + (totalRecipents - 1) + " others";
        }
        return " to me";
    }

    /**
     * Renders this message's own date through getDisplayTime.
     */
    public String getDisplaytime() {
        return getDisplayTime(date);
    }

    /**
     * Picks a label by comparing against the start of today: the clock time for today,
     * "Yesterday", the weekday name within the last week, and the app's date format for anything
     * older. A null date is treated as now and therefore shows a time.
     */
    public static String getDisplayTime(Date date) {
        Calendar today = Calendar.getInstance();
        // Sets the hour and minute to zero to mark the start of the current day; the cutoffs below
        // are moved back from this point.
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0);
        Date modifiedDate = date == null? new Date() : date;

        String displayDate;

        if(modifiedDate.after(today.getTime())) {
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(EVOActivity.getActivity());
            displayDate = timeFormat.format(modifiedDate);
        } else {
            // Moves the cutoff back to the start of yesterday.
            today.add(Calendar.DAY_OF_MONTH, -1);
            if(modifiedDate.after(today.getTime())) {
                displayDate = "Yesterday";
            } else {
                // Moves six more days back, to seven days before today's start. Example: a message
                // from three days ago shows its weekday, and one from eight days ago falls into
                // the date-format branch.
                today.add(Calendar.DAY_OF_MONTH, -6);
                if(modifiedDate.after(today.getTime())){
                    // The pattern EEEE gives the full weekday name in the default locale.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE");
                    displayDate = simpleDateFormat.format(modifiedDate);
                } else {
                    SimpleDateFormat simpleDateFormat = MyDateFormat.getDateFormat(EVOActivity.getActivity());
                    displayDate = simpleDateFormat.format(modifiedDate);
                }
            }
        }
        return displayDate;
    }

    /**
     * Replaces this message's To links: the existing link rows are deleted in SQL first, then each
     * JSON address is found or created under the message's account and linked by id.
     */
    public void setToAddresses(JSONArray addressArray) throws JSONException {
        // delete the old ones first, the given list replaces them
        daoSession.getEVOToAddressDao().queryBuilder().where(
            EVOToAddressDao.Properties.MessageId.eq(this.id))
            .buildDelete().executeDeleteWithoutDetachingEntities();


        for (int i = 0; i < addressArray.length(); i++) {
            EVOAddress address = EVOAddress.createOrFind(addressArray.getJSONObject(i), getEVOAccountId());
            EVOToAddress.createOrFind(address.getId(), id);
        }
    }

    /**
     * Links each JSON address through EVOCc.createOrFind; no rows are deleted beforehand.
     */
    public void setCCAddresses(JSONArray addressArray) throws JSONException {
        for (int i = 0; i < addressArray.length(); i++) {
            EVOAddress address = EVOAddress.createOrFind(addressArray.getJSONObject(i), getEVOAccountId());
            EVOCc.createOrFind(address.getId(), id);
        }
    }

    /**
     * Links each JSON address through EVOBcc.createOrFind; no rows are deleted beforehand.
     */
    public void setBCCAddresses(JSONArray addressArray) throws JSONException {
        for (int i = 0; i < addressArray.length(); i++) {
            EVOAddress address = EVOAddress.createOrFind(addressArray.getJSONObject(i), getEVOAccountId());
            EVOBcc.createOrFind(address.getId(), id);
        }
    }

    /**
     * Links each JSON address through EVOReplyToAddress.createOrFind; no rows are deleted
     * beforehand.
     */
    public void setReplyToAddresses(JSONArray addressArray) throws JSONException {
        for (int i = 0; i < addressArray.length(); i++) {
            EVOAddress address = EVOAddress.createOrFind(addressArray.getJSONObject(i), getEVOAccountId());
            EVOReplyToAddress.createOrFind(address.getId(), id);
        }
    }

    /**
     * Folder list query: one row per conversation (the latest), leaving out rows fetched by
     * conversation, sorted newest first.
     */
    public static List<EVOMessage> loadByFolderId(Long evoFolderId) {
        EVOMessageDao evoMessageDao = EVOActivity.getDaoSession().getEVOMessageDao();
        List<EVOMessage> messages = evoMessageDao.queryBuilder()
            .where(EVOMessageDao.Properties.EVOFolderId.eq(evoFolderId),
                EVOMessageDao.Properties.IsLatestMessage.eq(true),
                EVOMessageDao.Properties.IsFectchedByConversation.eq(false))
            .orderDesc(EVOMessageDao.Properties.Date)
            .list();
        return messages;
    }

    /**
     * Counts every row in the folder, whatever its flags, and logs the count.
     */
    public static Long countAllByFolderId(Long evoFolderId) {
        EVOMessageDao evoMessageDao = EVOActivity.getDaoSession().getEVOMessageDao();

        Long count = evoMessageDao.queryBuilder()
            .where(EVOMessageDao.Properties.EVOFolderId.eq(evoFolderId))
            .count();

        DebugLog.v("Message Count: " + count.toString());

        return count;
    }

    /**
     * Loads the rows of a conversation in one folder, newest first; when no folder id is given, it
     * uses the active folder.
     */
    public static List<EVOMessage> loadConversation(String gmailConversationId, Long EVOFolderId) {
        EVOActivity activity = EVOActivity.getActivity();
        Long folderId = EVOFolderId != null ? EVOFolderId : activity.getActiveFolderId();

        EVOMessageDao evoMessageDao = EVOActivity.getDaoSession().getEVOMessageDao();
        List<EVOMessage> messages = evoMessageDao.queryBuilder()
            .where(EVOMessageDao.Properties.GmailConversationId.eq(gmailConversationId), EVOMessageDao.Properties.EVOFolderId.eq(folderId))
            .orderDesc(EVOMessageDao.Properties.Date)
            .list();
        // messages with an already seen uid are duplicates and get destroyed
        List<Integer> uids = new ArrayList<Integer>();
        Iterator<EVOMessage> messageIterator = messages.iterator();
        EVOMessage message;
        // Walks the rows newest first and keeps the first row seen for each uid. Any later row
        // with the same uid is removed from the list and destroyed in the database, so this load
        // can delete rows. Example: uids 7, 7, 5 keep the first 7 and the 5.
        while (messageIterator.hasNext()) {
            message = messageIterator.next();
            if (!uids.contains(message.getUid())) {
                uids.add(message.getUid());
            } else {
                messageIterator.remove();
                message.destroy();
            }
        }
        return messages;
    }

    /**
     * Gathers this conversation from its own folder and from the account's all-mail folder, then
     * sorts it by date in the requested direction.
     */
    public List<EVOMessage> loadCompleteConversation(boolean orderedDesc) {
        List<EVOMessage> messages = EVOMessage.loadConversation(gmailConversationId, EVOFolderId);

        // Adds this object itself when no row in the list has its uid.
        if (!existsInSet(messages)) {
            messages.add(this);
        }

        EVOFolder allEmailsFolder = EVOFolder.loadAllFolder(EVOAccountId);
        if (allEmailsFolder != null) {
            List<EVOMessage> allMessages = EVOMessage.loadConversation(gmailConversationId, allEmailsFolder.getId());
            // Rows from the all-mail folder are added only when their gmailMessageId is not
            // already in the list.
            mergeConversationLists(messages, allMessages);
        }

        if (orderedDesc) {
            // The comparators replace the per-folder order, because rows from the two folders were
            // appended one after the other.
            Collections.sort(messages, new EVOMessagesByDateDesc());
        } else {
            Collections.sort(messages, new EVOMessagesByDateAsc());
        }

        return messages;
    }

    /**
     * Fetches this message's conversation from the server; finish runs after processing ends or
     * after the request fails.
     */
    public void fetchConversationFromServer(final Runnable finish) {
        fetchConversationFromServer(gmailConversationId, finish);
    }

    /**
     * Appends each source row whose gmailMessageId is absent from destList; destList is changed in
     * place.
     */
    private static void mergeConversationLists(List<EVOMessage> destList, List<EVOMessage> sourceList) {
        for (EVOMessage message : sourceList) {
            if (!existsInSetByGmailMessageId(destList, message)) {
                destList.add(message);
            }
        }
    }

    /**
     * Matches rows by uid only.
     */
    private boolean existsInSet(List<EVOMessage> set) {
        for (EVOMessage message : set) {
            if (message.getUid().equals(this.uid)) {
                return true;
            }
        }

        return false;
    }

    private static boolean existsInSetByGmailMessageId(List<EVOMessage> set, EVOMessage message) {
        String gmailId = message.getGmailMessageId();
        for (EVOMessage msg : set) {
            if (msg.getGmailMessageId().equals(gmailId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Posts the active account's username and password and the conversation id to the conversation
     * endpoint, with a 45000 ms timeout. On success the response text goes to
     * ProcessConversationMessagesTask, and finish runs in that task's onPostExecute.
     */
    private static void fetchConversationFromServer(final String conversationId, final Runnable finish) {
        EVOActivity activity = EVOActivity.getActivity();
        final EVOAccount account = activity.getActiveAccount();
        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(45000);
        RequestParams params = new RequestParams();
        params.put("account_username", account.getUsername());
        params.put("account_password", account.getPassword());
        params.put("gmail_conversation_id", conversationId);
        params.put("last_known_uid", "0");

        Uri.Builder builder = Uri.parse(EVOActivity.getApiUrl() + "/folders/conversation").buildUpon();
        Uri url = builder.build();
        Log.d("URL", url.toString());
        client.post(
            url.toString(),
            params,
            new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    Log.d("LOAD", "LOAD COMPLETE");
                    ProcessConversationMessagesTask task = new ProcessConversationMessagesTask(conversationId, account.getId()) {
                        @Override
                        public void onPostExecute(Void result) {
                            finish.run();
                        }
                    };
                    task.execute(response);
                }

                public void onFailure(Throwable e, String response) {
                    // A failure also runs finish, so a caller waiting on it is notified on both
                    // outcomes; finish must be non-null.
                    super.onFailure(e, response);
                    finish.run();
                }
            });
    }

    /**
     * Builds the quote header for replies and forwards in the form: On <Month d, yyyy, at h:mm a,>
     * "<sender name>" wrote:. Returns an empty string when the sender or the date is missing.
     */
    public String getByLine() {
        String displayDate = "";
        if (getEvoFromAddress() != null && getDate() != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy, 'at' h:mm a,");
            displayDate = "On " + simpleDateFormat.format(getDate()) + " \"" + getEvoFromAddress().getName() + "\" wrote:";
        }
        return displayDate;
    }

    /**
     * Builds a fresh compose page with no quoted part, the given body or an empty one, and the
     * active account's signature; the subject field is set only when a subject is given. Returns
     * the HTML that was loaded.
     */
    public static String setupNew(View parentView, String body, String subject) {
        EVOWebView myWebview = ((EVOWebView) parentView.findViewById(R.id.compose_email));
        configureWebview(myWebview);
        String fileData = Asset.readFile("compose_view.html");
        fileData = fileData.replace("[[QUOTED_VIEW]]", "");

        if (body != null) {
            fileData = fileData.replace("[[MESSAGE]]", body);
        } else {
            fileData = fileData.replace("[[MESSAGE]]", "");
        }

        if (subject != null) {
            TextView subjectView = (TextView) parentView.findViewById(R.id.subject);
            subjectView.setText(subject);
        }

        fileData = fileData.replace("[[SIGNATURE]]", EVOActivity.getActivity().getActiveAccount().getSignatureOrDefaultHTML());
        // The asset base URL lets relative references in the template resolve against the app's
        // assets folder.
        myWebview.loadDataWithBaseURL("file:///android_asset/compose_view.html", fileData, "text/html", "utf-8", null);
        return fileData;
    }

    /**
     * Adds "Fwd: " in front unless the subject already contains "Fwd:" anywhere, in any case; a
     * null or "null" subject becomes just "Fwd: ". Example: "Re: plan" becomes "Fwd: Re: plan".
     */
    public String setupForward(View parentView) {
        String subjectText = this.subject;
        if (StringUtils.containsIgnoreCase(subjectText, "Fwd:") == false) {
            if (subjectText == null || subjectText.equals("null") == true) {
                subjectText = "Fwd: ";
            } else {
                subjectText = "Fwd: " + subjectText;
            }
        }
        return setupComposeView(parentView, subjectText);
    }

    /**
     * Applies the same rule with "Re:", so "RE: plan" is kept as it is. When parentView is null,
     * returns an empty string and touches no view.
     */
    public String setupReply(View parentView) {
        if (parentView != null) {
            String subjectText = this.subject;
            if (StringUtils.containsIgnoreCase(subjectText, "Re:") == false) {
                if (subjectText == null || subjectText.equals("null")) {
                    subjectText = "Re: ";
                } else {
                    subjectText = "Re: " + subjectText;
                }
            }
            return setupComposeView(parentView, subjectText);
        } else {
            return "";
        }
    }

    /**
     * Reopens a draft: its own HTML body, or the plain body with <br> breaks, goes into the
     * editable message slot without quoting. Returns that body, not the whole page.
     */
    public String setupDraft(View parentView) {
        EVOWebView myWebview = ((EVOWebView) parentView.findViewById(R.id.compose_email));

        TextView subjectView = (TextView) parentView.findViewById(R.id.subject);
        subjectView.setText(subject);

        configureWebview(myWebview);
        String fileData = Asset.readFile("compose_view.html");
        String body = (bodyHtml != null) ? bodyHtml : getPlainMessageWithBreaks();
        fileData = fileData.replace("[[MESSAGE]]", body);
        fileData = fileData.replace("[[SIGNATURE]]", getEvoAccount().getSignatureOrDefaultHTML());
        fileData = fileData.replace("[[QUOTED_VIEW]]", "");
        myWebview.loadDataWithBaseURL("file:///android_asset/compose_view.html", fileData, "text/html", "utf-8", null);
        return body;
    }

    /**
     * Loads already prepared HTML as given; a null subject keeps the message's own subject.
     */
    public String setupContent(View parentView, String content, String subject) {
        EVOWebView myWebview = ((EVOWebView) parentView.findViewById(R.id.compose_email));

        TextView subjectView = (TextView) parentView.findViewById(R.id.subject);
        if (subject == null) {
            subjectView.setText(this.subject);
        } else {
            subjectView.setText(subject);
        }

        myWebview.loadDataWithBaseURL("file:///android_asset/compose_view.html", content, "text/html", "utf-8", null);
        return content;
    }

    /**
     * Builds a reply or forward page with an empty message slot, the account signature, and the
     * original message inside the quoted template under its byline. Returns the full page HTML.
     */
    private String setupComposeView(View parentView, String subject) {
        EVOWebView myWebview = ((EVOWebView) parentView.findViewById(R.id.compose_email));

        TextView subjectView = (TextView) parentView.findViewById(R.id.subject);
        subjectView.setText(subject);

        configureWebview(myWebview);
        String fileData = Asset.readFile("compose_view.html");
        String quotedView = Asset.readFile("quoted_view.html");

        if (this.bodyHtml != null) {
            // The original body passes through Jsoup.clean with SENDER_HTML before insertion; a
            // plain-only body is first turned into <br> lines.
            quotedView = quotedView.replace("[[BODY]]", Jsoup.clean(bodyHtml, SENDER_HTML));
        } else {
            quotedView = quotedView.replace("[[BODY]]", Jsoup.clean(getPlainMessageWithBreaks(), SENDER_HTML));
        }

        fileData = fileData.replace("[[MESSAGE]]", "");
        quotedView = quotedView.replace("[[BYLINE]]", getByLine());

        fileData = fileData.replace("[[SIGNATURE]]", getEvoAccount().getSignatureOrDefaultHTML());
        fileData = fileData.replace("[[QUOTED_VIEW]]", quotedView);
        myWebview.loadDataWithBaseURL("file:///android_asset/compose_view.html", fileData, "text/html", "utf-8", null);
        return fileData;
    }

    /**
     * Marks the message replied and saves it, then posts to the member URL ending in "replied"
     * without waiting for the outcome.
     */
    public void replied() {
        this.hasReplied = true;
        this.update();

        NoActionClient client = new NoActionClient(getMemberUrl() + "replied", getParams());
        client.post();
    }

    /**
     * Marks the message forwarded and saves it, then posts to the member URL ending in
     * "forwarded".
     */
    public void forwarded() {
        this.hasForwarded = true;
        this.update();

        NoActionClient client = new NoActionClient(getMemberUrl() +  "forwarded", getParams());
        client.post();
    }

    /**
     * Flips isRead, saves it, records the new value with EVOActivity.setReadValue, and posts
     * "read" or "unread". updateFlags later passes server read values through
     * EVOActivity.getReadValue with the same id.
     */
    public void toggleRead() {
        this.isRead = !this.isRead;
        this.update();
        EVOActivity.setReadValue(this.id, this.isRead);

        String flag = (this.isRead == true) ? "read" : "unread";
        NoActionClient client = new NoActionClient(getMemberUrl() +  flag, getParams());
        client.post();
    }

    /**
     * After the toggle, updates the button: a TextView shows "Read" or "Unread", an ImageView gets
     * the matching eye icon, and other views are left alone. parentView must contain the
     * unread_icon view.
     */
    public void toggleRead(View readButton, View parentView) {
        toggleRead();
        // This toggles everything for user action
        if (readButton != null && (readButton instanceof TextView)) {
            if (this.isRead) {
                ((TextView) readButton).setText("Read");
            } else {
                ((TextView) readButton).setText("Unread");
            }
        } else if (readButton != null && readButton instanceof ImageView) {
            if (this.isRead) {
                ((ImageView) readButton).setImageResource(R.drawable.quick_eye);
            } else {
                ((ImageView) readButton).setImageResource(R.drawable.quick_eye_disabled);
            }
        }

        ImageView unreadDot = (ImageView) parentView.findViewById(R.id.unread_icon);
        if (this.isRead) {
            unreadDot.setVisibility(View.GONE);
        } else {
            unreadDot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when the message is already read; otherwise sets it read, saves it, records the
     * value with EmailListActivity.setReadValue, and posts "read".
     */
    public void markRead() {
        if (!this.isRead) {
            this.isRead = !this.isRead;
            this.update();
            EmailListActivity.setReadValue(this.id, this.isRead);

            String flag = "read";
            NoActionClient client = new NoActionClient(getMemberUrl() +  flag, getParams());
            client.post();
        }
    }

    /**
     * Toggles the star and updates the button, then shows the list row's star icon only while the
     * message is starred.
     */
    public void toggleStarred(View starButton, View parentView) {
        toggleStarred(starButton);

        ImageView message_starred = ((ImageView) parentView.findViewById(R.id.list_starred));
        if (this.isStarred) {
            message_starred.setVisibility(View.VISIBLE);
        } else {
            message_starred.setVisibility(View.GONE);
        }
    }

    /**
     * Variant for the light star icons; only an ImageView button changes.
     */
    public void toggleStarredLight(View starButton) {
        toggledStarred();

        if (starButton instanceof ImageView) {
            if (this.isStarred) {
                ((ImageView) starButton).setImageResource(R.drawable.ic_star_marked_active);
            } else {
                ((ImageView) starButton).setImageResource(R.drawable.ic_star_marked);
            }
        }
    }

    /**
     * After the toggle, a TextView shows "Starred" or "Not Starred" and an ImageView shows the
     * active or plain star; a null button is ignored.
     */
    public void toggleStarred(View starButton) {
        toggledStarred();

        // This toggles everything for user action
        if (starButton != null && (starButton instanceof TextView)) {
            if (this.isStarred) {
                ((TextView) starButton).setText("Starred");
            } else {
                ((TextView) starButton).setText("Not Starred");
            }
        } else if (starButton != null && (starButton instanceof ImageView)) {
            if (this.isStarred) {
                ((ImageView) starButton).setImageResource(R.drawable.quick_star_active);
            } else {
                ((ImageView) starButton).setImageResource(R.drawable.quick_star);
            }
        }
    }

    /**
     * Shared by every star method: flips isStarred, saves it, then posts "star" or "unstar".
     */
    private void toggledStarred() {
        this.isStarred = !this.isStarred;
        this.update();

        String flag = (this.isStarred == true) ? "star" : "unstar";

        NoActionClient client = new NoActionClient(getMemberUrl() + flag, getParams());
        client.post();
    }

    /**
     * Labels only this message, through the shared list path.
     */
    public void addLabel(Long evoLabelFolderId) {
        List<EVOMessage> messages = new ArrayList<EVOMessage>();
        messages.add(this);

        addLabelInternal(messages, evoLabelFolderId);
    }

    /**
     * Copies the messages into a label folder on the server and records a LabelsMessages row for
     * each one locally. The request parameters come from the first message, so its folder is sent
     * as folder_id, and to_folder_id is the label folder's internal name. An empty list does
     * nothing.
     */
    private static void addLabelInternal(List<EVOMessage> messages, Long evoLabelFolderId) {
        if (messages.size() > 0) {
            EVOFolder folder = EVOActivity.getDaoSession().getEVOFolderDao().load(evoLabelFolderId);

            RequestParams params = messages.get(0).getParams();
            params.put("to_folder_id", folder.getInternalName());

            NoActionClient client = new NoActionClient(getMemberUrl(messages) + "copy", params);
            client.post();
            for (EVOMessage message : messages) {
                LabelsMessages.createOrUpdate(EVOActivity.getActivity(), evoLabelFolderId, message.getId());
            }
        }
    }

    /**
     * Labels every stored row of the given conversations in one folder.
     */
    public static void addLabelToSet(List<String> gmailConversationIds, Long evoFolderId, Long evoLabelFolderId) {
        List<EVOMessage> messages = EVOMessage.loadBySet(gmailConversationIds, evoFolderId);
        addLabelInternal(messages, evoLabelFolderId);
    }

    /**
     * Returns the row linking this message to a label, or null; greenDAO's unique() throws when
     * more than one row matches.
     */
    public LabelsMessages getLabelsMessages(Long evoFolderId)  {
        LabelsMessagesDao labelsMessagesDao  = daoSession.getLabelsMessagesDao();
        LabelsMessages labelsMessage = labelsMessagesDao.queryBuilder().where(
            LabelsMessagesDao.Properties.LabelId.eq(evoFolderId),
            LabelsMessagesDao.Properties.MessageId.eq(this.id))
            .unique();
        return labelsMessage;
    }

    /**
     * Archives the whole conversation in this message's folder, not only this row. The flag is set
     * here in memory; the stored IsDeleted values are written by actionSetInternal.
     */
    public void archive() {
        this.setIsDeleted(true);
        List<EVOMessage> messages = loadConversation(gmailConversationId, this.getEVOFolderId());
        actionSetInternal(ACTION_ARCHIVE, messages);
    }

    /**
     * Archives every stored row of the listed conversations in one folder, in a single request.
     */
    public static void archiveSetByIds(List<String> gmailConversationIds, Long evoFolderId) {
        List<EVOMessage> messages = EVOMessage.loadBySet(gmailConversationIds, evoFolderId);
        actionSetInternal(ACTION_ARCHIVE, messages);
    }

    /**
     * Returns all rows of the listed conversations in one folder, in no particular order.
     */
    public static List<EVOMessage> loadBySet(List<String> gmailConversationIds, Long evoFolderId) {
        List<EVOMessage> messages = EVOActivity.getDaoSession().getEVOMessageDao().queryBuilder()
            .where(EVOMessageDao.Properties.GmailConversationId.in(gmailConversationIds), EVOMessageDao.Properties.EVOFolderId.eq(evoFolderId))
            .list();
        return messages;
    }

    /**
     * Trashes the whole conversation in this message's folder, in the same way as archive.
     */
    public void trash() {
        this.setIsDeleted(true);
        List<EVOMessage> messages = loadConversation(gmailConversationId, this.getEVOFolderId());
        actionSetInternal(ACTION_TRASH, messages);
    }

    public static void trashSetByIds(List<String> gmailConversationIds, Long evoFolderId) {
        List<EVOMessage> messages = EVOMessage.loadBySet(gmailConversationIds, evoFolderId);
        actionSetInternal(ACTION_TRASH, messages);
    }

    /**
     * Posts a move of the whole conversation to the target folder's internal name, then writes
     * isDeleted false on each row.
     */
    public void moveToFolder(long evoFolderId) {
        List<EVOMessage> messages = loadConversation(gmailConversationId, this.getEVOFolderId());
        EVOFolder toFolder = EVOActivity.getDaoSession().getEVOFolderDao().load(evoFolderId);

        RequestParams params = this.getParams();
        params.put("to_folder_id", toFolder.getInternalName());
        NoActionClient client = new NoActionClient(getMemberUrl(messages) + ACTION_MOVE, params);
        client.post();

        for (EVOMessage message : messages) {
            message.setIsDeleted(false);
            message.update();
        }
    }

    /**
     * An empty id list returns before any query or request.
     */
    public static void snoozeSetByIds(List<String> gmailConversationIds, Long evoFolderId, Date epoch) {
        if (gmailConversationIds.size() == 0) {
            return;
        }
        List<EVOMessage> messages = EVOMessage.loadBySet(gmailConversationIds, evoFolderId);
        snoozeInternal(messages, epoch);
    }

    /**
     * Snoozes the whole conversation in this message's folder.
     */
    public void snooze(Date epoch) {
        this.setIsDeleted(true);
        List<EVOMessage> messages = loadConversation(gmailConversationId, this.getEVOFolderId());
        snoozeInternal(messages, epoch);
    }

    /**
     * Flags the rows deleted, posts snooze_until in whole seconds (epoch.getTime() / 1000, so
     * 90500 ms gives 90), then destroys the rows in the background without waiting for the server.
     * Does nothing for an empty list.
     */
    private static void snoozeInternal(List<EVOMessage> messages, Date epoch) {
        if (messages.size() == 0) {
            return;
        }

        MixpanelUtility.action();
        deleteSqlQuery(true, messages);

        RequestParams params = messages.get(0).getParams();
        params.put("snooze_until", String.valueOf(epoch.getTime()/1000));

        NoActionClient client = new NoActionClient(getMemberUrl(messages) + ACTION_SNOOZE, params);
        client.post();

        deleteMessages(messages);
    }

    /**
     * Applies the action optimistically: the rows are flagged deleted before the request, and on
     * failure an error toast is shown and the flag is written back to false. Empty lists are
     * skipped, which also keeps deleteSqlQuery from receiving an empty list.
     */
    private static void actionSetInternal(final String type, final List<EVOMessage> messages) {
        if (messages.size() > 0) {
            MixpanelUtility.action();
            deleteSqlQuery(true, messages);

            // The parameters come from the first message, so every message is sent with that
            // message's folder.
            NoActionClient client = new NoActionClient(getMemberUrl(messages) + type, messages.get(0).getParams()) {
                public void onFailure(Throwable error, String content) {
                    DebugLog.v("Error: " + error.toString());
                    if (content != null) {
                        DebugLog.v("Error: " + content);
                    }
                    ToastFactory.apiError(EVOActivity.getActivity());
                    deleteSqlQuery(false, messages);
                }
            };
            client.post();
        }
    }

    /**
     * Destroys each message on a background thread, and the caller returns at once.
     */
    private static void deleteMessages(final List<EVOMessage> messages) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (EVOMessage message : messages) {
                    message.destroy();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns every row flagged deleted, across all accounts and folders, using the session for
     * the given context.
     */
    public static List<EVOMessage> loadDeletedMessages(Context context) {
        DaoSession session = EVOActivity.getDaoSession(context);
        List<EVOMessage> deletedMessages = session.getEVOMessageDao().queryBuilder()
            .where(EVOMessageDao.Properties.IsDeleted.eq(true))
            .list();
        return deletedMessages;
    }

    /**
     * Writes IsDeleted as 1 or 0 on the given rows in one SQL update. Several rows use an inline
     * IN list of quoted ids from getMessageIdString, and a single row uses a bound parameter. The
     * list must not be empty, since the single-row case reads element 0.
     */
    private static void deleteSqlQuery(boolean value, List<EVOMessage> messages) {
        String[] whereValues = new String[0];
        String whereArguments = EVOMessageDao.Properties.Id.columnName;
        if (messages.size() > 1) {
            whereArguments +=  " IN ( " + getMessageIdString(messages) + ");";
        } else {
            whereArguments += " = ?; ";
            whereValues = ArrayUtils.add(whereValues, String.valueOf(messages.get(0).getId()));
        }

        ContentValues whereColumns = new ContentValues();
        whereColumns.put(EVOMessageDao.Properties.IsDeleted.columnName, (value == true) ? 1 : 0);
        EVOActivity.getDaoSession().getDatabase().update("EVOMESSAGE", whereColumns, whereArguments, whereValues);
    }

    /**
     * Sets the count on every row of the conversation in all folders of the account.
     */
    public static void updateConverstaionCount(String gmailConversationId, Long evoAccountId, int totalMessages) {
        String whereArguments = EVOMessageDao.Properties.GmailConversationId.columnName + " =  ?  AND " + EVOMessageDao.Properties.EVOAccountId.columnName + " = ? ";
        String[] whereValues = new String[] {gmailConversationId, String.valueOf(evoAccountId)};

        ContentValues whereColumns = new ContentValues();
        whereColumns.put(EVOMessageDao.Properties.ConversationItemCount.columnName, totalMessages);
        EVOActivity.getDaoSession().getDatabase().update("EVOMESSAGE", whereColumns, whereArguments, whereValues);
    }

    /**
     * Builds the base request parameters: the active account's username and password, the folder's
     * internal name ("All" for INTERNAL_SEARCH_FOLDER), and last_known_uid 0. The folder relation
     * must resolve.
     */
    public RequestParams getParams() {
        RequestParams params = new RequestParams();
        params.put("account_username", EVOActivity.getActivity().getActiveAccount().getUsername());
        params.put("account_password", EVOActivity.getActivity().getActiveAccount().getPassword());
        if (this.getEvoFolder().getInternalName().equals("INTERNAL_SEARCH_FOLDER")) {
            params.put("folder_id", "All");
        } else {
            params.put("folder_id", this.getEvoFolder().getInternalName());
        }
        params.put("last_known_uid", "0");
        return params;
    }

    /**
     * URL for this message alone, ending in a slash so that an action name can be appended.
     */
    public String getMemberUrl() {
        return EVOActivity.getApiUrl() + "/messages/" + this.getUid() + "/";
    }

    /**
     * Joins the uids with commas into one path segment. Example: uids 12 and 15 give
     * /messages/12,15/.
     */
    public static String getMemberUrl(List<EVOMessage> messages) {
        String ids = "";
        for (int i=0; i<messages.size(); ++i) {
            EVOMessage message = messages.get(i);
            if (i != 0) {
                ids += ",";
            }
            ids += message.getUid();
        }
        return EVOActivity.getApiUrl() + "/messages/" + ids + "/";
    }

    /**
     * Renders ids as a quoted, comma-separated list for SQL IN clauses. Example: ids 3 and 7 give
     * '3','7'. Accepts EVOMessage, Long or Integer elements; any other element, null included, is
     * written as '0'.
     */
    public static String getMessageIdString(List<?> list) {
        String output = "";
        for (int i=0; i<list.size(); ++i) {
            Object object = list.get(i);

            Long idValue = 0L;
            if (object instanceof EVOMessage) {
                EVOMessage message = (EVOMessage)object;
                idValue = message.getId();
            } else if (object instanceof Long) {
                idValue = (Long)object;
            }  else if (object instanceof Integer) {
                idValue = new Long((Integer)object);
            }

            if (i != 0) {
                output += ",";
            }
            output += "'" + idValue + "'";
        }
        return output;
    }

    /**
     * Loads the message by id in the background, then calls the instance loadAvatar on the main
     * thread. When the callback is null or the message is missing, nothing further happens.
     */
    public static void loadAvatar(Long messageId, IAvatar iavatar) {
        new AsyncTask<Long, Void, EVOMessage>() {
            @Override
            protected EVOMessage doInBackground(Long... messageIds) {
                Long evoMessageId = messageIds[0];
                EVOMessage evoMessage = EVOActivity.getDaoSession().getEVOMessageDao().load(evoMessageId);
                return evoMessage;
            }

            @Override
            public void onPostExecute(EVOMessage result) {
                if (result != null) {
                    if (iavatar != null) {
                        result.loadAvatar(iavatar);
                    }
                }
            }
        }.execute(messageId);
    }

    /**
     * Refreshes the sender's avatar when it has no local path, no update time, or a last update
     * more than one day old; otherwise it returns without calling the callback. The image is
     * downloaded, saved under the address id, recorded on the address, then decoded and passed to
     * iavatar when one was given.
     */
    public void loadAvatar(final IAvatar iavatar) {
        final EVOAddress fromAddress = getEvoFromAddress();
        if (fromAddress != null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            Boolean updateRequired = StringUtils.isBlank(fromAddress.getAvatarLocalPath()) || fromAddress.getAvatarUpdatedAt() == null || fromAddress.getAvatarUpdatedAt().before(cal.getTime());
            if (updateRequired) {
                AsyncHttpClient client = new AsyncHttpClient();
                String fromEmail = "";
                try {
                    // The email is URL-encoded because it becomes a path segment; if encoding
                    // fails, the segment stays empty.
                    fromEmail = URLEncoder.encode(fromAddress.getEmail(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    DebugLog.v(e.toString());
                }

                client.get(EVOActivity.getApiUrl() + "/avatars/" + fromEmail, new BinaryHttpResponseHandler() {
                    public void onSuccess(byte[] response) {
                        // The file is named after the address id, which is also the value stored
                        // as the avatar's local path below.
                        final String fileName = String.valueOf(fromAddress.getId());
                        final String fromEmail = String.valueOf(fromAddress.getEmail());
                        AvatarCache.saveAvatarOnBackground task = new AvatarCache.saveAvatarOnBackground(fileName) {
                            public void onPostExecute(Boolean result) {
                                // When saving fails, nothing is recorded and the callback is not
                                // called.
                                if (result != null && result == true) {
                                    fromAddress.setAvatarLocalPath(String.valueOf(fromAddress.getId()));
                                    fromAddress.setAvatarUpdatedAt(new Date());
                                    fromAddress.update();

                                    AvatarCache.loadAvatarOnBackground finishTask = new AvatarCache.loadAvatarOnBackground() {
                                        @Override
                                        public void onPostExecute(Bitmap icon) {
                                            if (iavatar != null) {
                                                iavatar.doneLoading(icon);
                                            }
                                        }
                                    };
                                    finishTask.execute(fromEmail, fileName);
                                }
                            }
                        };
                        task.execute(response);
                    }
                });
            }
        }
    }

    /**
     * Destroys the folder's rows whose uid is not in the given list; cleanList first removes nulls
     * from uids, in place.
     */
    @Deprecated
    public static void deleteMessagesNotInUids(final EVOActivity activity, final List<Integer> uids, final Long evoFolderId) {
        // OLD METHOD DONT USE
        List<?> messageList = cleanList(uids);
        List<EVOMessage> messages = EVOActivity.getDaoSession().getEVOMessageDao().queryBuilder()
            .where(EVOMessageDao.Properties.Uid.notIn(messageList),
                EVOMessageDao.Properties.EVOFolderId.eq(evoFolderId))
            .list();
        for (EVOMessage message : messages) {
            message.destroy();
        }
    }

    /**
     * Makes the same selection as the method above, but with string uids and without removing
     * nulls.
     */
    public static void deleteMessagesNotInUids(final List<String> uids, final Long evoFolderId) {
        List<EVOMessage> messages = EVOActivity.getDaoSession().getEVOMessageDao().queryBuilder()
            .where(EVOMessageDao.Properties.Uid.notIn(uids),
                EVOMessageDao.Properties.EVOFolderId.eq(evoFolderId))
            .list();
        for (EVOMessage message : messages) {
            message.destroy();
        }
    }

    /**
     * Flags the matching rows deleted right away, with one SQL update on the calling thread, then
     * destroys them on a background thread. The uid list is written inline as quoted values, and
     * the background step also removes nulls from the caller's list.
     */
    public static void deleteMessageNotInUidsOnBackground(final EVOActivity activity, final List<Integer> uids, final Long evoFolderId) {
        ContentValues whereColumns = new ContentValues();
        whereColumns.put(EVOMessageDao.Properties.IsDeleted.columnName, true);
        String args = EVOMessageDao.Properties.Uid.columnName + " NOT IN (" + getMessageIdString(uids) + ")  AND " + EVOMessageDao.Properties.EVOFolderId.columnName + " = ? ";
        String[] values = new String[] {String.valueOf(evoFolderId)};
        EVOActivity.getDaoSession().getDatabase().update("EVOMESSAGE", whereColumns, args, values);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                EVOMessage.deleteMessagesNotInUids(activity, uids, evoFolderId);
                return null;
            }
        };
        task.execute();
    }

    /**
     * Removes null elements in place and returns the same list, so the list must be modifiable.
     */
    private static List<?> cleanList(List<?> list) {
        for (final Iterator<?> iter = list.listIterator(); iter.hasNext();) {
            if (iter.next() == null) {
                iter.remove();
            }
        }
        return list;
    }

    /**
     * Returns the attachments whose content type is exactly "image".
     */
    public List<EVOAttachment> getImageAttachments() {
        return getAttachmentQuery("image").list();
    }

    public long getImageAttachmentsCount() {
        return getAttachmentQuery("image").count();
    }

    public List<EVOAttachment> getDocumentAttachments() {
        return getAttachmentQuery("document").list();
    }

    /**
     * Builds the query for this message's attachments with an exact content type match; callers
     * either list or count it.
     */
    private QueryBuilder<EVOAttachment> getAttachmentQuery(String contentType) {
        QueryBuilder<EVOAttachment> attachmentQuery = daoSession.getEVOAttachmentDao().queryBuilder()
            .where(EVOAttachmentDao.Properties.EVOMessageId.eq(this.id),
                EVOAttachmentDao.Properties.ContentType.eq(contentType));
        return attachmentQuery;
    }

    /**
     * Counts all attachment rows of this message, whatever their type.
     */
    public long getAttachmentCount() {
        QueryBuilder<EVOAttachment> attachmentQuery = daoSession.getEVOAttachmentDao().queryBuilder()
            .where(EVOAttachmentDao.Properties.EVOMessageId.eq(this.id));
        return attachmentQuery.count();
    }

    /**
     * Builds a plain-text summary: the sender, a comma-separated To list, and a Cc section only
     * when Cc entries exist, with blank lines between sections.
     */
    public String getContactDetails() {
        String contactDetails = "";
        contactDetails += "From: " + this.getEvoFromAddress().getEmail();

        int count = 0;
        contactDetails += "\n\nSent to: ";
        for (EVOToAddress toAddress : getEVOToAddressList()) {
            if (count != 0) {
                contactDetails += ", ";
            }
            contactDetails += toAddress.getEvoAddress().getEmail();
            count++;
        }

        if (getEVOCcList().size() > 0) {
            contactDetails += "\n\nCc'd to: ";
            count = 0;
            for (EVOCc cc : getEVOCcList()) {
                if (count != 0) {
                    contactDetails += ", ";
                }
                contactDetails += cc.getEvoAddress().getEmail();
                count++;
            }
        }
        return contactDetails;
    }

    /**
     * Converts the uid to a string and delegates to findMessage.
     */
    public static EVOMessage find(Long folderId, Integer uid) {
        return findMessage(folderId, String.valueOf(uid));
    }

    /**
     * Returns the first row with the given folder and uid, or null.
     */
    public static EVOMessage findMessage(Long folderId, String uid) {
        List<EVOMessage> messages = EVOActivity.getDaoSession().getEVOMessageDao().queryBuilder()
            .where(EVOMessageDao.Properties.EVOFolderId.eq(folderId),
                EVOMessageDao.Properties.Uid.eq(uid)).list();
        if (messages.size() > 0) {
            return messages.get(0);
        }
        return null;
    }

    /**
     * Removes this message and its dependent rows. The uid is registered with
     * EVOActivity.addRecentlyDeletedUID, every recipient and attachment row is destroyed, the
     * attachment folder is removed, and the row itself is deleted last. The relation getters need
     * an attached session.
     */
    public void destroy() {
        EVOActivity.addRecentlyDeletedUID(EVOFolderId, uid);

        for (EVOToAddress to : getEVOToAddressList()) {
            to.destroy();
        }

        for (EVOCc cc : getEVOCcList()) {
            cc.destroy();
        }

        for (EVOBcc bcc : getEVOBccList()) {
            bcc.destroy();
        }

        for (EVOReplyToAddress replyTo : getEVOReplyToAddressList()) {
            replyTo.destroy();
        }

        for (EVOAttachment attachment : getEvoAttachments()) {
            attachment.destroy();
        }

        AttachmentCache.destroyAttachmentFolder(this);
        delete();
    }



    /**
     * Puts a single TO address into the activity, using the stored address when one is found and
     * the raw string as both name and email otherwise.
     */
    public static void setupEmailAddress(String emailAddress, EmailListActivity activity) {
        EVOAddress evoAddress = EVOAddress.createOrFind(emailAddress, emailAddress, activity.getActiveAccountId());
        List<Address> addresses = new ArrayList<Address>();
        if (evoAddress != null) {
            addresses.add(new Address(evoAddress.getName(), evoAddress.getEmail(), Address.TO));
        } else {
            addresses.add(new Address(emailAddress, emailAddress, Address.TO));
        }
        activity.setEmailAddresses(addresses);
    }

    /**
     * Turns line feeds into <br> for use in HTML; a null body gives an empty string. Example:
     * "a\nb" gives "a<br>b".
     */
    public String getPlainMessageWithBreaks() {
        String plainMessage = getBodyPlain();
        if (plainMessage == null) {
            plainMessage = "";
        } else {
            plainMessage = plainMessage.replace("\n", "<br>");
        }
        return plainMessage;
    }

    /**
     * Copies the six flags from the JSON without saving; every key is required.
     */
    public void processFlagJSON(JSONObject flag) throws JSONException {
        boolean isDraft = flag.getBoolean("draft");
        boolean isRead = flag.getBoolean("read");
        boolean isForwarded = flag.getBoolean("forwarded");
        boolean isReplied = flag.getBoolean("replied");
        boolean isDeleted = flag.getBoolean("deleted");
        boolean isStarred = flag.getBoolean("starred");

        this.setIsDraft(isDraft);
        this.setIsRead(isRead);
        this.setIsDeleted(isDeleted);
        this.setIsStarred(isStarred);
        this.setHasForwarded(isForwarded);
        this.setHasReplied(isReplied);
    }

    /**
     * Builds a row from a parsed JMessage. Fields are copied first, then the folder and account
     * ids, which the sender lookup needs. The insert follows and gives the id that the address,
     * attachment and avatar steps link to.
     */
    public EVOMessage(JMessage message, Long evoFolderId, Long accountId) {
        updateAttributes(message);
        this.EVOFolderId = evoFolderId;
        this.EVOAccountId = accountId;
        setupFromAddress(message.getAddresses());
        EVOActivity.getDaoSession().insert(this);
        updateBackgroundInfo(message);
    }

    /**
     * Inserts new messages and refreshes known ones found by folder and uid. A known row flagged
     * deleted is left untouched and null is returned; in the other cases the conversation summary
     * is recomputed.
     */
    public static EVOMessage createOrUpdate(EVOFolder evoFolder, JMessage message) {
        EVOMessage evoMessage = null;
        if (message.getUid() != null && evoFolder != null) {
            evoMessage = EVOMessage.find(evoFolder.getId(), message.getUid());
            if (evoMessage == null) {
                evoMessage = new EVOMessage(message, evoFolder.getId(), evoFolder.getEVOAccountId());
            } else {
                // A locally deleted row is not refreshed from the server data.
                if (evoMessage.getIsDeleted()) {
                    return null;
                }
                evoMessage.updateAttributes(message);
                evoMessage.update();
                evoMessage.updateBackgroundInfo(message);
            }
            evoMessage.updateLatestMessageInConversation();
        }
        return evoMessage;
    }

    /**
     * When the from list is empty, the sender is skipped and EVOFromAddressId is left unchanged.
     */
    private void setupFromAddress(JAddresses addresses) {
        if (addresses.getFrom().size() > 0) {
            JAddress jsonAddress = addresses.getFrom().get(0);
            EVOAddress address = EVOAddress.createOrFind(jsonAddress, this.EVOAccountId);
            setEvoFromAddress(address);
        }
    }

    /**
     * Hands each recipient list to its link class together with this message.
     */
    private void setupAddresses(JMessage message) {
        JAddresses addresses = message.getAddresses();
        EVOToAddress.setupAddresses(addresses.getTo(), this);
        EVOCc.setupAddresses(addresses.getCc(), this);
        EVOBcc.setupAddresses(addresses.getBcc(), this);
        EVOReplyToAddress.setupAddresses(addresses.getReplyTo(), this);
    }

    /**
     * Runs the steps that need the row id: recipient links, then attachments, then the avatar
     * request.
     */
    private void updateBackgroundInfo(JMessage message) {
        setupAddresses(message);
        EVOAttachment.setupAttachments(message.getAttachments(), this);
        loadAvatar(null);
    }

    /**
     * Copies the JMessage fields; unlike the JSON path, body parts are copied even when null.
     */
    private void updateAttributes(JMessage message) {
        this.bodyHtml = message.getBody().getHtml();
        this.bodyPlain = message.getBody().getPlaintext();
        this.bodyPreview = message.getBody().getPreview();

        updateFlags(message.getFlags());
        this.gmailMessageId = message.getGmailMessageId();
        this.gmailConversationId  = message.getGmailConversationId();
        this.subject = message.getSubject();
        this.uid = message.getUid();
        this.messageId = message.getMessageId();
        this.inReplyTo = message.getInReplyTo();
        this.folderName = message.getFolderName();

        this.isFectchedByConversation = false;
        this.snoozeUntil = message.getSnoozeUntil();
        // An absent date keeps the stored date, and a message that still has none gets the current
        // time.
        if (message.getDate() != null) {
            try {
                this.date = EVOActivity.jsonDateFormat().parse(message.getDate());
            } catch (ParseException e) {
                // unparseable dates are logged and the old date is kept
                Log.e("io.garvilin.android.mylogs", "DATE PARSE ERROR - " + e.toString() + " _ " + message.getDate());
                e.printStackTrace();
            }
        } else if (this.date == null) {
            this.date = new Date();
        }
    }

    /**
     * Applies the flags only when at least one differs, returns whether it did, and does not save.
     */
    public boolean processFlag(JFlag flagJson) {
        boolean updated = false;
        if (flagsHaveChanged(flagJson.getFlags())) {
            updateFlags(flagJson.getFlags());
            updated = true;
        }
        return updated;
    }

    /**
     * A snoozed value counts as a change only when the server sends one.
     */
    private boolean flagsHaveChanged(JFlags flags) {
        return !this.isRead.equals(flags.getRead()) ||
            !this.isStarred.equals(flags.getStarred()) ||
            !this.hasReplied.equals(flags.getReplied()) ||
            !this.hasForwarded.equals(flags.getForwarded()) ||
            !this.isDeleted.equals(flags.getDeleted()) ||
            !this.isDraft.equals(flags.getDraft()) ||
            ((flags.getSnoozed() != null) && !flags.getSnoozed().equals(this.isSnoozed));
    }

    /**
     * isSnoozed is overwritten only when a value is present, and the read value is passed through
     * EVOActivity.getReadValue with this id.
     */
    private void updateFlags(JFlags flags) {
        this.isRead = EVOActivity.getReadValue(this.id, flags.getRead());
        this.isStarred = flags.getStarred();
        this.hasReplied = flags.getReplied();
        this.hasForwarded = flags.getForwarded();
        this.isDeleted = flags.getDeleted();
        this.isDraft = flags.getDraft();
        if (flags.getSnoozed() != null) {
            this.isSnoozed = flags.getSnoozed();
        }
    }

    /**
     * Creates and inserts a draft for the account, then links the addresses; the insert comes
     * first so the links have an id to use.
     */
    public static void saveAsDraft(List<Address> addresses, String subject, String messageText, Long evoAccountId) {
        EVOMessage draft = new EVOMessage();
        draft.setEVOAccountId(evoAccountId);
        draft.setBodyHtml(messageText);
        draft.setSubject(subject);
        draft.setIsDraft(true);
        draft.setDate(new Date());
        EVOActivity.getDaoSession().insert(draft);
        draft.setAddresses(addresses);
    }

    /**
     * Replaces the To, Cc and Bcc links with the given list: deletes the existing link rows,
     * resets the cached lists, then links each address by its type. Reply-to links are untouched,
     * and addresses of any other type are skipped.
     */
    public void setAddresses(List<Address> addresses) {
        EVOActivity.getDaoSession().getEVOToAddressDao().queryBuilder()
            .where(EVOToAddressDao.Properties.MessageId.eq(id))
            .buildDelete().executeDeleteWithoutDetachingEntities();
        EVOActivity.getDaoSession().getEVOCcDao().queryBuilder()
            .where(EVOCcDao.Properties.MessageId.eq(id))
            .buildDelete().executeDeleteWithoutDetachingEntities();
        EVOActivity.getDaoSession().getEVOBccDao().queryBuilder()
            .where(EVOBccDao.Properties.MessageId.eq(id))
            .buildDelete().executeDeleteWithoutDetachingEntities();
        resetEVOToAddressList();
        resetEVOCcList();
        resetEVOBccList();

        for (Address address : addresses) {
            EVOAddress evoAddress = EVOAddress.createOrFind(address.getAddress(), address.getName(), this.getEVOAccountId());
            if (address.getType() == Address.TO) {
                EVOToAddress.createOrFind(evoAddress.getId(), id);
            } else if (address.getType() == Address.CC) {
                EVOCc.createOrFind(evoAddress.getId(), id);
            } else if (address.getType() == Address.BCC) {
                EVOBcc.createOrFind(evoAddress.getId(), id);
            }
        }
    }

    /**
     * Builds the text for draft lists: the HTML body as plain text on one line, trimmed. A body
     * with no text shows a fixed message, and a missing body gives an empty string.
     */
    public String getDraftPreview() {
        String previewText = "";
        if (this.bodyHtml == null) {
            previewText = "";
        } else {
            previewText =  Html.fromHtml(bodyHtml).toString().replace("\n", " ").trim();
            if (previewText.length() == 0) {
                previewText = "This message has no content.";
            }
        }
        return previewText;
    }

    /**
     * Flags the row deleted and saves it on the calling thread, then runs the full destroy in the
     * background. A null or unknown id is ignored.
     */
    public static void destroy(Long emailId) {
        if (emailId != null) {
            final EVOMessage message = EVOActivity.getDaoSession().getEVOMessageDao().load(emailId);
            if (message != null) {
                message.setIsDeleted(true);
                message.update();
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        message.destroy();
                        return null;
                    }
                };
                task.execute();
            }
        }
    }
    // KEEP METHODS END

}
