/*
 * Asks the platform media scanner to index one file: scan() opens a MediaScannerConnection with
 * this object as client, the connected callback submits the file's path, and the completion
 * callback closes the connection.
 */
package io.garvilin.android.scanner;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class FileScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private File mFile;
    private MediaScannerConnection mConnection;
    private Context mContext;

    public FileScanner(Context context, File file) {
        mFile = file;
        mContext = context;
    }

    public void scan() {
        mConnection = new MediaScannerConnection(mContext, this);
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file itself.
        mConnection.scanFile(mFile.getPath(), null);
    }

    @Override
    public void onScanCompleted(String s, Uri uri) {
        mConnection.disconnect();
    }
}
