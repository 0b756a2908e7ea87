/*
 * Saves an attachment off the UI thread: the background step passes the attachment to
 * AttachmentCache.saveAttachmentFromUrl and prints any exception rather than rethrowing it. A
 * static helper reads a URL's whole response body into a byte array.
 */
package io.garvilin.android.utility;

import android.os.AsyncTask;

import io.garvilin.android.EVOAttachment;
import io.garvilin.android.cache.AttachmentCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class DownloadAttatchmentFileUtility extends AsyncTask<Void, Integer, Void> {

    private EVOAttachment mAttachment;

    public DownloadAttatchmentFileUtility(EVOAttachment attachment) {
        mAttachment = attachment;
    }

	@Override
	protected Void doInBackground(Void... params) {
		try {
            AttachmentCache.saveAttachmentFromUrl(mAttachment);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The task always yields null, so callers cannot tell success from failure through its
		// result.
		return null;
	}

    public static byte[] downloadFile(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.connect();
        int fileLength = connection.getContentLength();

        // download the file
        InputStream input = new BufferedInputStream(url.openStream());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte data[] = new byte[1024];

        long total = 0;
        int count;
        try {
            // Each read fills at most 1024 bytes until -1 marks the end; a 2500-byte body arrives
            // as 1024, 1024 and 452.
            while ((count = input.read(data)) != -1) {
                total += count;
                bos.write(data, 0, count);
            }
        } finally {
            // Closing in finally releases the stream even when a read throws.
            input.close();
        }

        byte[] ret = bos.toByteArray();
        bos.close();

        return ret;
    }
}
