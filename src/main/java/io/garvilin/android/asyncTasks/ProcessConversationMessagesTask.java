/*
 * Background task that parses a JSON response for one conversation and stores its messages.
 * doInBackground reads response[0] with the shared Jackson factory and requires it to open with an
 * object. If the first field is named messages, its array is bound to JMessages, and each entry is
 * created or updated under the account's all-folder, flagged as fetched by conversation, and
 * saved. The conversation count is then set to the number of parsed entries. An IOException is
 * printed and swallowed, and onPostExecute does nothing.
 */
package io.garvilin.android.asyncTasks;

import android.os.AsyncTask;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectReader;

import io.garvilin.android.EVOActivity;
import io.garvilin.android.EVOFolder;
import io.garvilin.android.EVOMessage;
import io.garvilin.android.json.JMessage;
import io.garvilin.android.json.JMessages;

import java.io.IOException;
import java.util.ArrayList;

public class ProcessConversationMessagesTask extends AsyncTask<String, Void, Void> {

    private String mGmailConversationId;
    private Long mEvoAccountId;

    public ProcessConversationMessagesTask(String gmailConversationId, Long evoAccountId) {
        mEvoAccountId = evoAccountId;
        mGmailConversationId = gmailConversationId;
    }

    @Override
    public Void doInBackground(String... response) {
        try {
            JsonParser jp = EVOActivity.getJsonFactory().createJsonParser(response[0]);
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Expected data to start with an Object");
            }

            // Iterate through the elements of the object
            jp.nextToken();
            // Only the object's first field is examined, so a response whose messages key comes
            // later stores nothing.
            String fieldname = jp.getCurrentName();
            jp.nextToken(); // Moving on to value
            // Loaded before the field name is checked, so this query runs even when no messages
            // are stored.
            EVOFolder allFolder = EVOFolder.loadAllFolder(mEvoAccountId);
            if ("messages".equals(fieldname)) {
                // At this point, jp points to the start of the JSON array,
                // at the first object.
                ObjectReader reader = EVOActivity.getObjectMapper().reader(JMessages.class);
                // The reader continues from the parser's current position, the start of the array,
                // and consumes the whole array.
                ArrayList<JMessage> jmessages = reader.readValue(jp);
                for (JMessage jmessage : jmessages) {
                    EVOMessage message = EVOMessage.createOrUpdate(allFolder, jmessage);
                    if (message != null) {
                        message.setIsFectchedByConversation(true);
                        message.update();
                    }
                }

                // The count uses every parsed entry, including entries for which createOrUpdate
                // returned null.
                EVOMessage.updateConverstaionCount(mGmailConversationId, mEvoAccountId, jmessages.size());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(Void results) {
    }
}
