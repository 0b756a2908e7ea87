// Replaces the android-websockets fork's WebSocketClient: hands the protocol to Java-WebSocket and calls the listener from its thread.
package com.bravotec.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSocketClient {
    private final URI mURI;
    private final Listener mListener;
    private final List<BasicNameValuePair> mExtraHeaders;
    private org.java_websocket.client.WebSocketClient mSocket;

    public interface Listener {
        void onConnect();
        void onMessage(String message);
        void onMessage(byte[] data);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        mURI = uri;
        mListener = listener;
        mExtraHeaders = extraHeaders;
    }

    public Listener getListener() {
        return mListener;
    }

    public synchronized void connect() {
        if (mSocket != null && !mSocket.isClosed()) {
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        if (mExtraHeaders != null) {
            for (BasicNameValuePair header : mExtraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
        mSocket = new org.java_websocket.client.WebSocketClient(mURI, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mListener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                mListener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                mListener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                mListener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                mListener.onError(ex);
            }
        };
        mSocket.connect();
    }

    public synchronized void disconnect() {
        if (mSocket != null) {
            mSocket.close();
        }
    }

    public boolean isConnected() {
        return mSocket != null && mSocket.isOpen();
    }
}
