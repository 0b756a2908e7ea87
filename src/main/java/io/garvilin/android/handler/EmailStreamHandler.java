/*
 * Websocket listener tied to an email list activity, which is told when the socket connects or
 * disconnects. Binary frames are parsed as in the account stream, with the first field name
 * choosing the branch. Only "message" frames change storage: the decoded message is stored in its
 * named folder and refreshList runs.
 */
package io.garvilin.android.handler;

import android.util.Log;

import com.bravotec.android_websockets.WebSocketClient;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectReader;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.EmailListActivity;
import io.garvilin.android.json.JFlag;
import io.garvilin.android.json.JMessage;

import java.io.IOException;
import java.util.Date;

public class EmailStreamHandler implements WebSocketClient.Listener {

    private EmailListActivity mActivity;
    private Date mLastRefreshTime;

    public EmailStreamHandler(EmailListActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onConnect() {
        Log.d("io.garvilin.android.mylogs", "Connected!");
        mActivity.webSocketsConnected();
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onMessage(byte[] data) {
        // A bad frame, including one that is not an object, is only logged, and the activity is
        // not told.
        try {
            JsonParser jp = EVOActivity.getJsonFactory().createJsonParser(data);

            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Expected data to start with an Object");
            }

            jp.nextToken(); // FIELD_NAME - message, folder_contains_uids or flag
            String fieldName = jp.getCurrentName();
            jp.nextToken();

            if ("message".equals(fieldName)) {
                ObjectReader reader = EVOActivity.getObjectMapper().reader(JMessage.class);
                JMessage message = reader.readValue(jp);

                // The parser is closed once the message object is read, so later fields in the
                // frame are ignored.
                jp.close();

                if (shouldUpdate(message.getFolderName())) {
                    // The folder is found by the message's own folder name and account id.
                    EVOFolder folder = EVOFolder.loadByName(message.getFolderName(), message.getAccountId());
                    EVOMessage.createOrUpdate(folder, message);
                    refreshList();
                }
            } else if ("folder_contains_uids".equals(fieldName)) {
                // Not handled by this stream
            } else if ("flag".equals(fieldName)) {
                ObjectReader reader = EVOActivity.getObjectMapper().reader(JFlag.class);
                JFlag flag = reader.readValue(jp);
            }
        } catch (IOException ex) {
            Log.e("io.garvilin.android.mylogs", ex.toString());
        }
    }

    @Override
    public void onDisconnect(int code, String reason) {
        // Example log: "Disconnected! Code: 1000 Reason: bye".
        Log.d("io.garvilin.android.mylogs", String.format("Disconnected! Code: %d Reason: %s", code, reason));
        mActivity.webSocketsDisconnected();
    }

    @Override
    public void onError(Exception error) {
        // Unlike connects and disconnects, errors are only logged and the activity is not told.
        Log.e("io.garvilin.android.mylogs", "Error!", error);
    }

    private boolean shouldUpdate(String folderName) {
        // Accepts every folder
        return true;
    }

    private void refreshList() {
    }

}
