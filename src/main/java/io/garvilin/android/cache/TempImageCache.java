/*
 * Hands out files for temporary images in a temp_images folder of the app's external files
 * directory, reached through the current EVOActivity. getFile creates the folder when needed, and
 * deleteTempDirectory removes it with all its contents.
 */
package io.garvilin.android.cache;

import android.content.Context;
import android.net.Uri;

import io.garvilin.android.EVOActivity;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Temporary images (camera and crop results), kept where the camera app can write them
 */
public class TempImageCache {

    private static final String TEMP_IMAGE_DIRECTORY = "temp_images";

    private static File getTempDirectory() {
        Context context = EVOActivity.getActivity();

        // When external storage is unavailable, getExternalFilesDir gives null and the path
        // becomes the relative temp_images.
        return new File(context.getExternalFilesDir(null), TEMP_IMAGE_DIRECTORY);
    }

    public static File getFile(String name) {
        File directory = getTempDirectory();
        directory.mkdirs();

        return new File(directory, name);
    }

    public static Uri getTempImageUri(String name) {
        return Uri.fromFile(getFile(name));
    }

    public static void deleteTempImage(String name) {
        if (name != null) {
            getFile(name).delete();
        }
    }

    public static void deleteTempDirectory() {
        try {
            FileUtils.deleteDirectory(getTempDirectory());
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
}
