// Replaces AsyncHttpResponseHandler of the modified android-async-http: its callbacks run on the main looper.
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.Charset;

public class AsyncHttpResponseHandler {
    static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * This always posts to the main looper, whereas the library posts to the looper of the thread
     * that created the handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void onSuccess(String content) {
    }

    public void onFailure(Throwable error, String content) {
    }

    void handleSuccess(byte[] body) {
        onSuccess(new String(body, UTF_8));
    }

    void sendResult(final int status, final byte[] body, final Throwable error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null && status / 100 == 2) {
                    handleSuccess(body);
                } else {
                    onFailure(error != null ? error : new IOException("HTTP " + status), body == null ? null : new String(body, UTF_8));
                }
            }
        });
    }
}
