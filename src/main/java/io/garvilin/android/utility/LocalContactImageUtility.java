package io.garvilin.android.utility;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Utility class for getting the thumbnail related
 * information of a contact using the email address.
 */
public final class LocalContactImageUtility {

    private static final String[] PHOTO_ID_PROJECTION = new String[] {
        ContactsContract.Contacts.PHOTO_ID
    };

    private static final String[] PHOTO_URI_PROJECTION = new String[] {
        ContactsContract.Contacts.PHOTO_URI
    };

    private static final String[] PHOTO_BITMAP_PROJECTION = new String[] {
        ContactsContract.CommonDataKinds.Photo.PHOTO
    };

    private final ContentResolver mContentResolver;

    private final String mEmail;
    private Integer mThumbnailId;
    private Uri mPath;


    /**
     * Creates a new instance of the LocalContactImageUtility class.
     * @param context Context to be associated with the LocalContactImageUtility.
     * @param email The email address of the person to lookup.
     */
    public LocalContactImageUtility(Context context, String email) {
        mEmail = email;
        mContentResolver = context.getContentResolver();
    }

    /**
     * Returns a value indicating if a thumbnail exists.
     * @return True if a thumbnail exists for the contact, otherwise false.
     */
    public boolean thumbnailExists() {

        getThumbnailId();

        return (mThumbnailId != null && mThumbnailId > 0);
    }

    /**
     * Returns the _ID value of the contact's photo thumbnail.
     * @return The id of the thumbnail to be used with ContactsContract.Data.CONTENT_URI.
     */
    private Integer getThumbnailId() {

        if(mThumbnailId == null) {

            Uri emailContactsUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(mEmail));
            Cursor cursor = mContentResolver.query(emailContactsUri, PHOTO_ID_PROJECTION, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

            try {

                if(cursor.moveToFirst()) {
                    mThumbnailId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_ID));
                }
            }
            finally {
                cursor.close();
            }
        }

        return mThumbnailId;
    }

    /**
     * Returns the thumbnail as a bitmap.
     * @return The bitmap of the contact's thumbnail.
     */
    public final Bitmap fetchThumbnail() {

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, getThumbnailId());
        Cursor cursor = mContentResolver.query(contactUri, PHOTO_BITMAP_PROJECTION, null, null, null);

        byte[] thumbnailBytes = null;

        try {

            if (cursor.moveToFirst()) {
                thumbnailBytes = cursor.getBlob(0);
            }
        }
        finally {
            cursor.close();
        }

        Bitmap contactImage = null;

        if (thumbnailBytes != null) {
            contactImage = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
        }

        return contactImage;
    }

    /**
     * Returns the URI path to the image on disk.
     * @return A URI path to the image.
     */
    public final Uri getThumbnailImagePath() {

        if(mPath == null) {

            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, getThumbnailId());
            Cursor cursor = mContentResolver.query(contactUri, PHOTO_URI_PROJECTION, null, null, null);

            try {

                if(cursor.moveToFirst()) {
                    mPath = Uri.parse(cursor.getString(0));
                }
            }
            finally {
                cursor.close();
            }
        }

        return mPath;
    }
}
