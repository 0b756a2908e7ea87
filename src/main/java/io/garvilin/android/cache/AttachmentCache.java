/*
 * Stores message attachments as files under the app's external files directory, one folder per
 * message, and decodes them back into downscaled bitmaps. Writes go either through a byte array
 * (saveAttachment) or by streaming from the attachment's URL (saveAttachmentFromUrl). Both name
 * the file "<id>-<basename>", record its absolute path and a fetched flag on the attachment, then
 * update its row through the DAO session. fileExists and loadAttachmentImage later open the
 * recorded path. Folder helpers create or recursively remove a message's folder, and the
 * deprecated overloads take their context from EVOActivity instead of a parameter.
 */
package io.garvilin.android.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOAttachment;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.utility.BitmapUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class AttachmentCache {
    
    /**
     * True only when the attachment is marked fetched and its recorded path names a regular file;
     * a null attachment, a false flag, a directory or a deleted file all give false.
     */
    public static boolean fileExists(EVOAttachment attachment) {
        boolean exists = false;
        
        if ( attachment != null && attachment.getFetched() ) {
            File file = new File(attachment.getLocalPath());
            exists = file.isFile();
        }
        
        return exists;
    }
    
    /**
     * Reads the whole file into memory, then decodes it sampled toward a 145 dp square. Returns
     * null for a null attachment, a missing file, a read failure or undecodable bytes; read errors
     * are printed, not thrown.
     */
    public static Bitmap loadAttachmentImage(EVOAttachment attachment) {
        Bitmap image = null;
        
        // If the attachment hasn't been initialized, nothing to display
        if ( attachment == null ) {
            return null;
        }
        
        byte[] attachmentFile = null;
        
        // Get the file path
        try {
            File file = new File(attachment.getLocalPath());
            
            // A missing path or a directory ends here, before any stream is opened.
            if ( !file.isFile() ) {
                return null;
            }
            
            FileInputStream fis = new FileInputStream(file);
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            
            try {
                while ( ( read = fis.read(buffer) ) != -1 ) {
                    bos.write(buffer, 0, read);
                }
            } finally {
                // Runs even when a read throws; the exception still reaches the outer catch,
                // leaving attachmentFile null.
                fis.close();
            }
            
            attachmentFile = bos.toByteArray();
        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        
        // Bitmap factory can't pull out the bitmap from a null array, so quit now.
        if ( attachmentFile == null ) {
            return null;
        }
        
        // Images are sampled down to 145x145 dp
        Context context = EVOActivity.getActivity();
        
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        
        // Converts dp to pixels: at density 2.0 the target is (int)(145 × 2.0) = 290 px per side;
        // at 1.5 it is 217.
        int imageSize = (int)(145.0f * scale);
    
        Bitmap sampledBitmap = BitmapUtility.decodeSampledBitmapFromByteArray(attachmentFile, imageSize, imageSize);
        
        if ( sampledBitmap == null ) {
            return null;
        }
    
        image = sampledBitmap;

        return image;
    }
    
    /**
     * Keeps only the last path segment of the filename, so id 42 with "docs/report.pdf" gives
     * "42-report.pdf"; a null filename is concatenated as the text "null", giving "42-null".
     */
    private static String attachmentFileName(EVOAttachment attachment) {
        String filename = attachment.getFilename();
        
        if ( filename != null ) {
            filename = new File(filename).getName();
        }
        
        return attachment.getId() + "-" + filename;
    }
    
    /**
     * Ensures the message folder exists, opens an output stream that creates or truncates the
     * target file, and records path and fetched=true before any byte is written. Returns the File
     * under "file" and the open stream under "fos"; the caller owns the stream and must close it.
     */
    private static HashMap<String, Object> setupAttachmentFile(EVOAttachment attachment) throws FileNotFoundException {
        String attachmentName = attachmentFileName(attachment);
    
        File evoFolder = new File(getAttachmentFolder(attachment));
        
        if ( !evoFolder.exists() ) {
            evoFolder.mkdirs();
        }
    
        HashMap<String, Object> returnValues = new HashMap<>();
    
        File attachmentFile = new File(evoFolder, attachmentName);
    
        returnValues.put("file", attachmentFile);
    
        FileOutputStream fos = new FileOutputStream(attachmentFile);
        
        returnValues.put("fos", fos);
        
        attachment.setLocalPath(attachmentFile.getAbsolutePath());
        // Marked fetched ahead of the download; saveAttachmentFromUrl clears the flag again if
        // copying fails.
        attachment.setFetched(true);
        
        return returnValues;
    }
    
    /**
     * Streams the attachment's URL into its cache file in 1 KB chunks and persists the attachment
     * only after both streams close without error.
     */
    public static void saveAttachmentFromUrl(EVOAttachment attachment) {
        FileOutputStream fos = null;
        InputStream inputStream = null;
        try {
            HashMap<String, Object> returnValues = setupAttachmentFile(attachment);

            fos = (FileOutputStream)returnValues.get("fos");
            
            inputStream = new BufferedInputStream(attachment.getAttachmentURL().openStream());
    
            byte[] buffer = new byte[1024];
    
            int read;
    
            while ((read = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
    
            inputStream.close();
            fos.close();
    
            // Reached only after a complete copy; on an IOException no row update is made here and
            // the in-memory flag is reset below.
            EVOActivity.getDaoSession().getEVOAttachmentDao().update(attachment);
        } catch (IOException exception) {
            // the file is not complete: download it again next time
            attachment.setFetched(false);
            exception.printStackTrace();
        } finally {
            // Closes whichever stream was open when an exception cut the copy short; after a
            // normal run the second close is harmless.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fos);
        }
    }
    
    /**
     * Writes the bytes in one call, replacing any earlier file of the same name, and only then
     * records path and fetched=true and updates the row. On an I/O error the attachment's fields
     * stay unchanged and the error is printed.
     */
    public static void saveAttachment(byte[] attachmentFile, EVOAttachment attachment) {
        String attachmentName = attachmentFileName(attachment);
    
        try {
            File evoFolder = new File(getAttachmentFolder(attachment));
    
            if ( !evoFolder.exists() ) {
                evoFolder.mkdirs();
            }
    
            File file = new File(evoFolder, attachmentName);
    
            FileOutputStream fos = new FileOutputStream(file);
            
            try {
                fos.write(attachmentFile);
            } finally {
                // Releases the handle even when the write throws, before the catch below prints
                // the error.
                fos.close();
            }
    
            attachment.setLocalPath(file.getAbsolutePath());
            attachment.setFetched(true);
    
            EVOActivity.getDaoSession().getEVOAttachmentDao().update(attachment);
        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * Recursively deletes the message's folder and every file in it, found by message id, the same
     * key used when the files were written; failures are printed and swallowed.
     */
    public static void destroyAttachmentFolder(EVOMessage message) {
        try {
            File file = new File(getAttachmentFolder(message.getId()));
    
            FileUtils.deleteDirectory(file);
        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * Creates the folder with any missing parents; an existing folder is left as is.
     */
    public static void createAttachmentFolder(long evoMessageId) {
        File evo = new File(getAttachmentFolder(evoMessageId));

        if ( !evo.exists() ) {
            evo.mkdirs();
        }
    }

    /**
     * Resolves the same path as the Context-taking overload, with the context taken from
     * EVOActivity.getActivity().
     */
    @Deprecated
    public static String getAttachmentFolder(EVOAttachment attachment) {
        return getAttachmentFolder(attachment.getEVOMessageId());
    }
    
    @Deprecated
    private static String getAttachmentFolder(long evoMessageId) {
        Context context = EVOActivity.getActivity();
        
        // Layout is <external files dir>/attachments/<message id>, so for message 7 every
        // attachment lands in ".../attachments/7".
        return context.getExternalFilesDir(null).getAbsolutePath() + "/attachments/" + evoMessageId;
    }

    public static String getAttachmentFolder(Context context, EVOAttachment attachment) {
        return getAttachmentFolder(context, attachment.getEVOMessageId());
    }
    
    /**
     * Same layout, using the caller's context.
     */
    private static String getAttachmentFolder(Context context, long evoMessageId) {
        return context.getExternalFilesDir(null).getAbsolutePath() + "/attachments/" + evoMessageId;
    }
}
