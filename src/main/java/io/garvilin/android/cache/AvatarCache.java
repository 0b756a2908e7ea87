/*
 * Keeps circular avatar bitmaps for email addresses in an in-memory LRU cache sized from the heap,
 * backed by private app files named "avatars-" plus a local path. loadAvatarByEmail checks memory
 * first, then a device contact thumbnail, then the address row's saved avatar file through
 * loadAvatar. Each bitmap decoded on the way is cropped to a circle and cached under the email.
 * saveAvatar writes a file and evicts the cached bitmap of the address whose id equals that name,
 * so the next load reads the new file. Two AsyncTask wrappers run loading and saving off the main
 * thread.
 */
package io.garvilin.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.util.LruCache;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOAddress;
import io.garvilin.android.utility.LocalContactImageUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class AvatarCache {

    /**
     * Prefix for names in the app's private files directory; the stored name is this prefix
     * followed by avatarLocalPath, e.g. "avatars-15".
     */
    private static final String AVATAR_CACHE_DIRECTORY = "avatars-";

    /**
     * Shared by every caller and null until initCache runs; the loaders insert entries keyed by
     * email address.
     */
    private static LruCache<String, Bitmap> mCache;

    private static void initCache() {
        if (mCache == null) {
            // maxMemory is in bytes and is turned into KB to match sizeOf; a 256 MB heap gives
            // 262144 KB and a cache of 16384 KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/16th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 16;

            mCache = new LruCache<String, Bitmap>(cacheSize) {
                // Weighs each entry by its pixel bytes: a 100×100 ARGB_8888 bitmap is 40000 bytes,
                // counted as 39 KB.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    /**
     * Does not create the cache, so before any load it reports false for every address.
     */
    public static boolean inCache(String email) {
        if (mCache == null || email == null) {
            return false;
        }

        Bitmap avatar = mCache.get(email);

        if (avatar == null) {
            return false;
        }

        return true;
    }

    /**
     * Checks only the private file named by prefix plus path; the memory cache is not consulted.
     */
    public static boolean avatarExists(String avatarLocalPath) {
        EVOActivity activity = EVOActivity.getActivity();

        File file = activity.getFileStreamPath(AVATAR_CACHE_DIRECTORY + avatarLocalPath);

        return file.exists();
    }

    /**
     * Returns null for a null address, a contact thumbnail that fails to load, an address with no
     * row under the active account, or a row without a saved avatar.
     */
    public static Bitmap loadAvatarByEmail(String address) {
        if (address == null) {
            return null;
        }

        Bitmap image = null;

        initCache();

        image = mCache.get(address);

        // Cache hit
        if (image != null) {
            return image;
        }

        // A device contact photo takes priority over any saved avatar file for the same address.
        LocalContactImageUtility localContactImageUtility = new LocalContactImageUtility(EVOActivity.getActivity(),
                address);

        if (localContactImageUtility.thumbnailExists()) {
            Bitmap avatar = localContactImageUtility.fetchThumbnail();

            if (avatar == null) {
                return null;
            }

            image = roundBitmap(avatar);

            // Cached under the email, so the next call for this address returns at the cache-hit
            // check without reading contacts.
            mCache.put(address, image);

            return image;
        }

        // No local contact image, try to load a saved one
        long accountId = EVOActivity.getActivity().getActiveAccountId();

        // Scoped to the active account, so the same email under another account is looked up as
        // its own row.
        EVOAddress evoAddress = EVOAddress.findByAddress(address, accountId);

        if (evoAddress == null) {
            return null;
        }

        // If it doesn't exist, quit now.
        if (!evoAddress.avatarExists()) {
            return null;
        }

        image = loadAvatar(address, evoAddress.getAvatarLocalPath());

        return image;
    }

    /**
     * Reads the private file whole into memory, decodes it, rounds it and caches it under the
     * address. Returns null for a null path, a missing or unreadable file, or bytes BitmapFactory
     * cannot decode.
     */
    private static Bitmap loadAvatar(String address, String avatarLocalPath) {
        if (avatarLocalPath == null) {
            return null;
        }

        Bitmap image = null;

        initCache();

        image = mCache.get(avatarLocalPath);

        // Cache hit
        if (image != null) {
            return image;
        }

        byte[] avatarFile = null;

        Context context = EVOActivity.getActivity();

        try {
            FileInputStream fis = context.openFileInput(AVATAR_CACHE_DIRECTORY + avatarLocalPath);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;

            while ((read = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }

            avatarFile = bos.toByteArray();

            fis.close();
        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        // avatarFile stays null when opening or reading the file failed.
        if (avatarFile == null || avatarLocalPath == null) {
            return null;
        }

        // Decoded without sampling, so the rounded bitmap keeps the stored image's full
        // dimensions.
        Bitmap avatar = BitmapFactory.decodeByteArray(avatarFile, 0, avatarFile.length);

        if (avatar == null) {
            return null;
        }

        image = roundBitmap(avatar);

        mCache.put(address, image);

        return image;
    }

    /**
     * MODE_PRIVATE replaces any earlier content of the file. Returns true only when write and
     * close succeed; I/O errors are printed and give false.
     */
    public static boolean saveAvatar(byte[] avatarImage, String avatarLocalPath) {
        if (avatarImage == null || avatarLocalPath == null) {
            return false;
        }

        Context context = EVOActivity.getActivity();

        try {
            FileOutputStream fos = context.openFileOutput(AVATAR_CACHE_DIRECTORY + avatarLocalPath, Context.MODE_PRIVATE);

            try {
                fos.write(avatarImage);
            } finally {
                fos.close();
            }

            // Expunge the cache if it exists
            EVOAddress address = EVOActivity.getDaoSession().getEVOAddressDao().load(Long.valueOf(avatarLocalPath));
            // The name is read as an address row id, so avatarLocalPath must hold a decimal number
            // such as "15"; eviction uses that row's email, the key the loaders cache under.
            if (address != null && inCache(address.getEmail())) {
                mCache.remove(address.getEmail());
            }

            return true;
        } catch (FileNotFoundException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * The result of delete is ignored and the memory cache is not touched, so a bitmap cached
     * earlier can still be returned by the loaders.
     */
    public static void deleteAvatar(String avatarLocalPath) {
        Context context = EVOActivity.getActivity();

        File filesDir = context.getFilesDir();

        // getFilesDir is where openFileOutput writes, so this names the same file saveAvatar
        // created.
        File file = new File(filesDir, AVATAR_CACHE_DIRECTORY + avatarLocalPath);

        file.delete();
    }

    /**
     * Paints the input through a clamped shader onto a new transparent ARGB_8888 bitmap of equal
     * size, leaving only a circle. Centre and radius are integer halves: a 100×80 image gets
     * centre (50,40) and radius 50, so the edges cut the circle's top and bottom.
     */
    private static Bitmap roundBitmap(Bitmap bitmap) {
        // create the output bitmap
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // create the shader (needed later in paint) - the shader will crop the original picture to the desired shader
        // size
        final BitmapShader shader = new BitmapShader(bitmap,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        // additional configurations
        final Paint paint = new Paint();
        paint.setShader(shader);
        // Smooths the circle's border; without it the edge shows jagged pixels.
        paint.setAntiAlias(true);

        // actually draw the circle
        Canvas c = new Canvas(output);
        c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

        // The input is recycled, so callers must not use the bitmap they passed in after this
        // returns.
        bitmap.recycle();

        return output;
    }

    public static class loadAvatarOnBackground extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            // Execute with two strings, the address first and the avatar path second.
            String address = params[0];
            String avatarLocalPath = params[1];

            return AvatarCache.loadAvatar(address, avatarLocalPath);
        }
    }

    /**
     * The file name is fixed at construction and the bytes come as the first execute argument; the
     * Boolean result is saveAvatar's success flag.
     */
    public static class saveAvatarOnBackground extends AsyncTask<byte[], Void, Boolean> {

        private String mName;

        public saveAvatarOnBackground(String name) {
            mName = name;
        }

        @Override
        protected Boolean doInBackground(byte[]... params) {
            byte[] image = params[0];

            return AvatarCache.saveAvatar(image, mName);
        }
    }

}
