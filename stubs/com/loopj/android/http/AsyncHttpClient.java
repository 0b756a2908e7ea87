// Replaces AsyncHttpClient of the modified android-async-http: real requests with HttpURLConnection on a background thread.
package com.loopj.android.http;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncHttpClient {
    private int mTimeout = 10 * 1000;

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public void get(String url, AsyncHttpResponseHandler responseHandler) {
        sendRequest("GET", url, null, responseHandler);
    }

    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String query = params.toString();
        sendRequest("GET", query.length() == 0 ? url : url + "?" + query, null, responseHandler);
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        sendRequest("POST", url, params, responseHandler);
    }

    private void sendRequest(final String method, final String url, final RequestParams params, final AsyncHttpResponseHandler responseHandler) {
        // Each request gets its own new thread, whereas the library's AsyncHttpClient runs
        // requests on a shared thread pool.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(mTimeout);
                    connection.setReadTimeout(mTimeout);
                    connection.setRequestMethod(method);
                    if (params != null) {
                        connection.setDoOutput(true);
                        params.writeBody(connection);
                    }
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    responseHandler.sendResult(status, in == null ? null : IOUtils.toByteArray(in), null);
                } catch (IOException e) {
                    responseHandler.sendResult(0, null, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
