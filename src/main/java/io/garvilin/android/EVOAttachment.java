/*
 * EVOAttachment is a greenDAO-backed entity for one file attached to a message, built from either
 * a JSON object or a JAttachment. Within its message a row is identified by filename.
 * setupAttachments and the createOrUpdate overloads find or insert each row and derive its content
 * type from the file extension. They start a download through DownloadAttatchmentFileUtility for
 * unfetched files under one mebibyte. Other methods give a download URL, a readable size, a MIME
 * type, or a copy in the public Downloads folder, using AttachmentCache for the local file.
 */
package io.garvilin.android;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import de.greenrobot.dao.DaoException;

import io.garvilin.android.cache.AttachmentCache;
import io.garvilin.android.json.JAttachment;
import io.garvilin.android.scanner.FileScanner;
import io.garvilin.android.utility.DebugLog;
import io.garvilin.android.utility.DownloadAttatchmentFileUtility;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EVOAttachment {
    /**
     * 1024 * 1024 bytes; unfetched attachments smaller than this are downloaded automatically.
     */
    public final static int MEGABYTE = 1048576;
    private Long id;
    private String contentType;
    /**
     * Both custom constructors start a row with fetched false and localPath "".
     */
    private boolean fetched;
    private String fileId;
    private String filename;
    private String localPath;
    private int size;
    private String url;
    private Long EVOMessageId;

    // KEEP FIELDS - put your custom fields here

    private String[] mImageTypes = {"jpg", "jpeg", "png", "gif"};


    // KEEP FIELDS END

    private EVOMessage evoMessage;
    /**
     * Message id that evoMessage was loaded for; getEvoMessage queries again whenever EVOMessageId
     * differs, and on every call while the key is null.
     */
    private Long evoMessage__resolvedKey;

    /** Used for active entity operations. */
    private transient EVOAttachmentDao myDao;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    public EVOAttachment() {
    }

    public EVOAttachment(Long id) {
        this.id = id;
    }

    public EVOAttachment(Long id, String contentType, boolean fetched, String fileId, String filename, String localPath, int size, String url, Long EVOMessageId) {
        this.id = id;
        this.contentType = contentType;
        this.fetched = fetched;
        this.fileId = fileId;
        this.filename = filename;
        this.localPath = localPath;
        this.size = size;
        this.url = url;
        this.EVOMessageId = EVOMessageId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getEVOAttachmentDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean getFetched() {
        return fetched;
    }

    public void setFetched(boolean fetched) {
        this.fetched = fetched;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getEVOMessageId() {
        return EVOMessageId;
    }

    public void setEVOMessageId(Long EVOMessageId) {
        this.EVOMessageId = EVOMessageId;
    }

    /** To-one relationship, resolved on first access. */
    public EVOMessage getEvoMessage() {
        Long __key = this.EVOMessageId;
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
            // Setting the object also rewrites EVOMessageId and marks it resolved, so no later
            // query is needed for it.
            EVOMessageId = evoMessage == null ? null : evoMessage.getId();
            evoMessage__resolvedKey = EVOMessageId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao comes only from __setDaoSession, so an entity that was never attached throws here.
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

    public static void setupAttachments(List<JAttachment> attachments, EVOMessage message) {
        // An empty list leaves the message untouched; otherwise the flag is set, each attachment
        // is found or inserted, and the message is saved once after the loop.
        if(attachments.size() > 0) {
            message.setHasAttachments(true);
            
            for (JAttachment attachment : attachments) {
                EVOAttachment.createOrUpdate(attachment, message);
            }
            
            message.update();
        }
    }

    public EVOAttachment(EVOActivity activity, JSONObject attachment, EVOMessage message) throws JSONException {
        // Fields are filled from JSON first, so the content type, which reads the filename, is set
        // before insert.
        updateFromJson(attachment);
        this.fetched = false;
        this.localPath = "";
        // Takes EVOMessageId from the message's id, so the message needs an id for the new row to
        // link to it.
        this.setEvoMessage(message);

//        insert single attachment
        DaoSession session = EVOActivity.getDaoSession();
        EVOAttachmentDao dao = session.getEVOAttachmentDao();
        dao.insert(this);
    }
    
    public EVOAttachment(JAttachment attachment, EVOMessage message) {
        updateFromJAttachment(attachment);
        this.fetched = false;
        this.localPath = "";
        this.setEvoMessage(message);

//        insert single attachment
        DaoSession session = EVOActivity.getDaoSession();
        session.insert(this);
    }

    public static EVOAttachment createOrUpdate(JAttachment attachment, EVOMessage message) {
        if (attachment == null) {
            return null;
        }
        
        EVOAttachment evoAttachment;

        // Filename is the match key within a message, so two attachments with the same filename in
        // one message share one row.
        evoAttachment = find(message.getId(), attachment.getFilename());
        
        if (evoAttachment != null) {
            // The update rewrites metadata but keeps fetched and localPath, so an already fetched
            // file is not downloaded again.
            evoAttachment.update(attachment);
        } else {
            evoAttachment = new EVOAttachment(attachment, message);
        }

        // Example: a 500000-byte file not yet fetched starts a download; a 2000000-byte file, or
        // any fetched one, does not.
        if(!evoAttachment.getFetched() && evoAttachment.getSize() < MEGABYTE) {
            evoAttachment.downloadFile();
        }
        
        return evoAttachment;
    }

    public static EVOAttachment createOrUpdate(EVOActivity activity, JSONObject attachment, EVOMessage message) throws JSONException {

        // getString throws JSONException when "filename" is absent, before any lookup or insert
        // happens.
        String filename = attachment.getString("filename");
        EVOAttachment evoAttachment = find(message.getId(), filename);

        if (evoAttachment != null) {
            evoAttachment.update(attachment);
        } else {
            evoAttachment = new EVOAttachment(activity, attachment, message);
        }

        if(!evoAttachment.getFetched() && evoAttachment.getSize() < MEGABYTE) {
            evoAttachment.downloadFile();
        }

        return evoAttachment;
    }

    public static EVOAttachment find(Long messageId, String filename) {
        DaoSession session = EVOActivity.getDaoSession();
        List<EVOAttachment> attachments = session.getEVOAttachmentDao().queryBuilder()
                .where(EVOAttachmentDao.Properties.EVOMessageId.eq(messageId),
                        EVOAttachmentDao.Properties.Filename.eq(filename))
                .list();

        return attachments.size() > 0 ? attachments.get(0) : null;
    }

    public void update(JSONObject attachment) throws JSONException {
        updateFromJson(attachment);
        update();
    }
    
    public void update(JAttachment attachment) {
        updateFromJAttachment(attachment);
        update();
    }

    private void updateFromJAttachment(JAttachment attachment) {
        this.filename = attachment.getFilename();
        this.url = attachment.getUrl();
        this.size = attachment.getSize();
        this.fileId = attachment.getFileId();
        this.contentType = determineContentType();
    }
    
    private void updateFromJson(JSONObject attachment) throws JSONException {
        this.filename = attachment.getString("filename");
        this.url = attachment.getString("url");
        this.size = attachment.getInt("size");
        this.fileId = attachment.getString("id");
        this.contentType = determineContentType();
    }

    public void downloadFile() {
        // Hands this attachment to DownloadAttatchmentFileUtility; downloadFileImmediate instead
        // calls AttachmentCache directly on the calling thread.
        new DownloadAttatchmentFileUtility(this).execute();
    }

    public void downloadFileImmediate() {
        AttachmentCache.saveAttachmentFromUrl(this);
    }

    public URL getAttachmentURL() {
        URL url = null;
        try {
            // The stored url is relative and is appended to the server URL; a malformed result is
            // printed and null is returned, so callers must check for null.
            String downloadUrl = EVOActivity.getServerUrl() + this.url;
            url = new URL(downloadUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    private String determineContentType() {
        // For example, "scan.PNG" gives IMAGE, while "notes.pdf" or a name without a dot gives
        // DOCUMENT.
        return ArrayUtils.contains(mImageTypes, getExtension()) ? Type.IMAGE : Type.DOCUMENT;
    }

    public String getExtension() {
        // substringAfterLast returns an empty string when there is no dot, e.g. "report.PDF" gives
        // "pdf" and "README" gives "".
        return StringUtils.substringAfterLast(filename, ".").toLowerCase();
    }

    public String getAttachmentFolder() {
        return AttachmentCache.getAttachmentFolder(getSelf());
    }

    public String getHumanReadableByteCount() {
        int unit = 1024;
        // Sizes under 1024 are shown as plain bytes, e.g. 500 gives "500 B".
        if (size < unit) {
            return size + " B";
        }
        // exp is the whole power of 1024 that fits in size and indexes "KMGTPE" from K at 1, e.g.
        // 1536 gives exp 1, prefix K and "1.5 KB".
        int exp = (int) (Math.log(size) / Math.log(unit));
        String pre = "KMGTPE".charAt(exp-1) + "";
        // String.format uses the default locale, so the decimal separator may not be a dot.
        return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
    }

    public boolean fileExists() {
        return AttachmentCache.fileExists(getSelf());
    }
    
    private EVOAttachment getSelf() {
        return this;
    }

    public void destroy() {
        // Only the database row is removed; the local file is not touched here.
        this.delete();
    }

    public String getMimeType() {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // MimeTypeMap returns null for an extension it does not know, including the empty one.
        return mime.getMimeTypeFromExtension(getExtension());
    }

    public void copyToDownloadFolder(Context context) {
        try {
            File currentFile = new File(getLocalPath());
            File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Only the last path segment of the filename is kept, so "docs/a.pdf" is written as
            // a.pdf directly in Downloads.
            File outputFile = new File(downloadDirectory, new File(getFilename()).getName());
            // FileUtils.copyFile overwrites a file of the same name and throws IOException when
            // the local file is missing.
            FileUtils.copyFile(currentFile, outputFile);

            // Images are also passed to FileScanner with the new file before the toast is shown.
            if (getContentType().equals(Type.IMAGE)) {
                FileScanner scanner = new FileScanner(context, outputFile);
                scanner.scan();
                Toast.makeText(context, "Image moved to download folder", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Attachment moved to download folder", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            // Any I/O failure ends here with a log line and an error toast; nothing is rethrown to
            // the caller.
            DebugLog.e("Error copying attachment");
            Toast.makeText(context, "Error copying attachment", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * String values stored in contentType by determineContentType.
     */
    public class Type {
        public final static String DOCUMENT = "document";
        public final static String IMAGE = "image";
    }
    // KEEP METHODS END

}
