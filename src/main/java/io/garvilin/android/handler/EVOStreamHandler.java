/*
 * Handles one account's websocket stream. Each binary frame is parsed as a JSON object, and its
 * first field name picks one of three branches: a message, a folder UID list or a flag update.
 * Each branch updates local folder and message storage and may push a fresh cursor to the
 * callbacks. Every frame stamps mLastMessageTime. isLoading counts the stream as busy while a
 * frame arrived within the last 500 ms. checkLoading polls every 100 ms on the main looper until
 * that quiet period passes, then signals done loading. shouldRefresh limits message-driven
 * refreshes to one per second.
 */
package io.garvilin.android.handler;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bravotec.android_websockets.WebSocketClient;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectReader;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.asyncTasks.ProcessFolderContainsUids;
import io.garvilin.android.fragments.EmailListFragment;
import io.garvilin.android.interf.IWebSocket;
import io.garvilin.android.json.JFlag;
import io.garvilin.android.json.JMessage;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EVOStreamHandler implements WebSocketClient.Listener {

    /**
     * Written in onMessage and read by isLoading from runnables on the main looper, so volatile
     * makes the newest stamp visible across threads.
     */
    private volatile Date mLastMessageTime;
    private IWebSocket mCallbacks;
    /**
     * Only shouldRefresh reads and writes this; while null, the next refresh check passes.
     */
    private Date mLastRefreshTime;
    private EVOAccount mAccount;

    public EVOStreamHandler(IWebSocket callbacks, EVOAccount account) {
        mCallbacks = callbacks;
        mAccount = account;
    }

    @Override
    public void onConnect() {
        Log.d("io.garvilin.android.mylogs", mAccount.getId() + " - Connected ");
        mCallbacks.webSocketsConnected();

        // Load the first page of the inbox once connected
        mAccount.getInbox().loadMessages(1, 20, null, null, true);
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onMessage(byte[] data) {
        // Stamped before parsing, so even a frame that fails to parse extends the loading window.
        mLastMessageTime = new Date();

        try {
            JsonParser jp = EVOActivity.getJsonFactory().createJsonParser(data);

            // A payload that starts with an array, for example, ends in the catch below and is
            // only logged.
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Expected data to start with an Object");
            }

            jp.nextToken(); // FIELD_NAME - message, folder_contains_uids or flag
            String fieldName = jp.getCurrentName();
            // After this the parser sits on the first field's value, which the handlers read; only
            // that first field is looked at, and an unknown name schedules no loading check.
            jp.nextToken();

            if ("message".equals(fieldName)) {
                handleMessage(jp);
            } else if ("folder_contains_uids".equals(fieldName)) {
                handleFolderUids(jp);
                checkLoading(null);
            } else if ("flag".equals(fieldName)) {
                handleFlags(jp);
                checkLoading(null);
            }
        } catch (IOException ex) {
            Log.e("io.garvilin.android.mylogs", ex.toString());
        }
    }

    private void loading() {
        // Callbacks are posted to the main thread; mCallbacks is checked for null when the
        // runnable runs.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallbacks != null) {
                    mCallbacks.webSocketLoading();
                }
            }
        });
    }

    /**
     * Every call starts its own chain; a chain ends on the first poll that finds no frame in the
     * last 500 ms. Example: last frame at t=0, so polls at 100 to 500 ms repost and a later poll
     * finishes. Only then is the given UID list cleared.
     */
    private void checkLoading(final List<Integer> uids) {
        // Re-checks on the main thread until no message arrived for a while
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isLoading()) {
                    if (uids != null) {
                        uids.clear();
                    }
                    EVOActivity.resetReadValues();
                    mCallbacks.webSocketDoneLoading();
                } else {
                    checkLoading(uids);
                }
            }
        }, 100);
    }

    @Override
    public void onDisconnect(int code, String reason) {
        Log.d("io.garvilin.android.mylogs", mAccount.getId() + " - Disconnected ");
        mCallbacks.webSocketsDisconnected();
    }

    @Override
    public void onError(Exception error) {
        Log.e("io.garvilin.android.mylogs", mAccount.getId() + " - Error - " + error.toString());

        error.printStackTrace();

        mCallbacks.webSocketErrored();
    }

    private void handleMessage(JsonParser jp) throws IOException {
        ObjectReader reader = EVOActivity.getObjectMapper().reader(JMessage.class);

        JMessage message = reader.readValue(jp);
        jp.close();

        // With no matching folder nothing is stored, but the quiet check is still scheduled.
        EVOFolder folder = EVOFolder.loadByName(message.getFolderName(), message.getAccountId());
        if (folder == null) {
            checkLoading(null);
        } else {
            List<Integer> uids = EVOActivity.getRecentlyDeletedUID(folder.getId());

            // In search mode, messages for the folder named "All" go to the search folder and skip
            // the recently-deleted check.
            if (EmailListFragment.isSearch() && folder.getInternalName().equals("All")) {
                folder = EVOFolder.loadSearchFolder(mAccount);
            } else if (uids.contains(message.getUid())) {
                checkLoading(uids);
                return;
            }

            EVOMessage.createOrUpdate(folder, message);
            // shouldRefresh runs before the folder tests and resets its timer whenever it passes,
            // so a message for an inactive folder still uses up that second's refresh.
            if (folder != null && shouldRefresh() && (folder.getId().equals(getActiveFolderId()) || folder.getInternalName().equals("INTERNAL_SEARCH_FOLDER"))) {
                mCallbacks.webSocketsRefresh(folder.getMessagesAsCursor());
            }

            checkLoading(uids);
        }
    }

    private Long getActiveFolderId() {
        return EVOActivity.getActivity().getActiveFolderId();
    }

    /**
     * Unlike handleMessage, this refresh for the active folder has no one-second limit.
     */
    private void handleFolderUids(JsonParser jp) {
        // Takes the results and sets them to folder uids.
        EVOFolder folder = ProcessFolderContainsUids.process(mAccount, jp, true);

        if (folder != null && folder.getId().equals(EVOActivity.getActivity().getActiveFolderId())) {
            mCallbacks.webSocketsRefresh(folder.getMessagesAsCursor());
        }
    }

    private void handleFlags(JsonParser jp) throws IOException {
        ObjectReader reader = EVOActivity.getObjectMapper().reader(JFlag.class);
        JFlag flag = reader.readValue(jp);

        // Looks up by internal name with mAccount's id, whereas handleMessage uses the folder name
        // and account id carried in the message.
        EVOFolder folder = EVOFolder.loadByInternalName(flag.getFolder(), mAccount.getAccountId());
        if (folder == null) {
            return;
        }
        EVOMessage message = EVOMessage.find(folder.getId(), flag.getUid());

        // Deleted messages ignore flags, and the message is saved only when processFlag reports a
        // change.
        if (message != null && !message.getIsDeleted()) {
            if (message.processFlag(flag)) {
                message.update();
            }
        }
    }

    /**
     * Example: last refresh at 00.000 and a call at 00.800 gives a cutoff of -0.200, which is not
     * after it, so false; a call at 01.200 gives a cutoff of 00.200, so true and the stamp resets.
     */
    private boolean shouldRefresh() {
        Calendar ago = Calendar.getInstance();
        ago.add(Calendar.MILLISECOND, -1000);

        if (mLastRefreshTime == null || ago.getTime().after(mLastRefreshTime)) {
            mLastRefreshTime = new Date();
            return true;
        }

        return false;
    }

    /**
     * Example: last frame 300 ms ago gives true, 600 ms ago gives false, and no frame yet gives
     * false.
     */
    public boolean isLoading() {
        Calendar ago = Calendar.getInstance();
        ago.add(Calendar.MILLISECOND, -500);

        return (mLastMessageTime != null && !ago.getTime().after(mLastMessageTime));
    }
}
