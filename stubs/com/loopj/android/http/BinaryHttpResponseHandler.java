// Replaces BinaryHttpResponseHandler of the modified android-async-http: hands a 2xx body over as bytes.
package com.loopj.android.http;

public class BinaryHttpResponseHandler extends AsyncHttpResponseHandler {

    public void onSuccess(byte[] binaryData) {
    }

    @Override
    void handleSuccess(byte[] body) {
        onSuccess(body);
    }
}
