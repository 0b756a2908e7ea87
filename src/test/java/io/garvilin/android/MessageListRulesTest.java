/*
 * Checks how message and folder JSON from the server becomes stored records, and how those records
 * come back out as list rows. Messages go in through two entry points: a Jackson reader into
 * JMessage, and an org.json JSONObject. The two are compared through a flattened summary string,
 * and list rows are read from the folder's cursor through ListMessage. Folder JSON goes through
 * ProcessNewFoldersTask, and the upsert is checked by internal name. A separate test sorts bare
 * folders with the InternalFolders comparator.
 */
package io.garvilin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.garvilin.android.asyncTasks.ProcessNewFoldersTask;
import io.garvilin.android.comparator.InternalFolders;
import io.garvilin.android.cursor.ListMessage;
import io.garvilin.android.json.JMessage;

/** The parsing and ordering rules the message list rests on. */
public class MessageListRulesTest extends AppTest {

    /**
     * Format arguments, in order: uid, conversation id, read flag, sender name, sender address.
     * %1$d reuses the uid for gmail_message_id, so uid 41 gives "m41" without taking an argument
     * of its own. The single quotes are swapped for double quotes only after formatting.
     */
    private static final String MESSAGE = "{'uid':%d,'account_id':'7','folder_name':'Inbox','message_id':'<m@x>','in_reply_to':null,"
        + "'date':'Tue, 04 Mar 2014 10:15:00 +0000','subject':'Budget','gmail_message_id':'m%1$d','gmail_conversation_id':'%s',"
        + "'snooze_until':null,'body':{'preview':'Figures','plaintext':'Figures','html':'<p>Figures</p>'},"
        + "'flags':{'read':%b,'starred':true,'replied':false,'forwarded':true,'deleted':false,'draft':false,'snoozed':false,'stamp':false},"
        + "'addresses':{'from':[{'name':'%s','address':'%s'}],'to':[{'name':'Alice Archer','address':'alice@example.com'},"
        + "{'name':'Bob Baker','address':'bob@example.com'}],'cc':[{'name':null,'address':'dan@example.com'}],'bcc':[],'reply_to':[]},"
        + "'attachments':[{'id':'f1','file_id':'f1','filename':'q1.pdf','url':'/attachments/f1/q1.pdf','size':2000000,'content_type':'application/pdf'}]}";

    private static String message(int uid, String conversation, boolean read, String fromName, String from) {
        // The quote swap is what turns the template into valid JSON for both parsers.
        return String.format(MESSAGE, uid, conversation, read, fromName, from).replace('\'', '"');
    }

    private static EVOMessage viaJackson(EVOFolder folder, String json) throws Exception {
        // Jackson path: the shared ObjectMapper reads a JMessage, and createOrUpdate stores it in
        // the given folder.
        return EVOMessage.createOrUpdate(folder, (JMessage) EVOActivity.getObjectMapper().reader(JMessage.class).readValue(json));
    }

    private static EVOMessage viaOrgJson(EVOFolder folder, String json) throws Exception {
        // org.json path: the folder is passed as its account id and folder id rather than as an
        // object.
        return EVOMessage.createOrUpdate(EVOActivity.getActivity(), new JSONObject(json), folder.getEVOAccountId(), folder.getId());
    }

    private static String summary(EVOMessage m) {
        // Every checked field goes into one string, so a mismatch between the two parsers shows up
        // as a single string difference.
        String text = m.getSubject() + "|" + m.getUid() + "|" + m.getDate().getTime() + "|" + m.getGmailConversationId() + "|" + m.getBodyPreview()
            + "|read " + m.getIsRead() + "|starred " + m.getIsStarred() + "|replied " + m.getHasReplied() + "|forwarded " + m.getHasForwarded()
            + "|from " + m.getEvoFromAddress().getName() + " <" + m.getEvoFromAddress().getEmail() + ">|attachments " + m.getHasAttachments()
            + " " + m.getEvoAttachments().size() + "|to";
        for (EVOToAddress to : m.getEVOToAddressList()) {
            text += " " + to.getEvoAddress().getName() + " <" + to.getEvoAddress().getEmail() + ">";
        }
        for (EVOCc cc : m.getEVOCcList()) {
            text += "|cc " + cc.getEvoAddress().getName() + " <" + cc.getEvoAddress().getEmail() + ">";
        }
        return text;
    }

    /** The rows a folder's list shows: subject, senders, conversation size, unread. */
    private static List<String> listed(EVOFolder folder) {
        // One row per cursor entry, in the cursor's order; "|unread" is appended only when the row
        // is not read.
        List<String> rows = new ArrayList<>();
        Cursor cursor = folder.getMessagesAsCursor();
        while (cursor.moveToNext()) {
            ListMessage row = new ListMessage(cursor);
            rows.add(row.getSubject() + "|" + row.getFromDisplayNames() + "|" + row.getConversationItemCount() + (row.isRead() ? "" : "|unread"));
        }
        // The cursor is closed only after the loop, so an assertion failure inside it would leave
        // it open.
        cursor.close();
        return rows;
    }

    private EVOAccount signIn() throws Exception {
        // Adds the account through the AppTest helper and takes the active account from the list
        // screen it returns.
        return addYahooAccount("alice@example.com", "alice-pass", "Alice Archer").getActiveAccount();
    }

    @Test
    public void messageParsing() throws Exception {
        EVOAccount account = signIn();
        EVOFolder inbox = EVOFolder.loadInbox(account);
        EVOFolder sent = EVOFolder.loadByInternalName("Sent", account);
        String json = message(41, "t41", false, "Carol Clark", "carol@example.com");

        // both parsers read the same message alike
        EVOMessage parsed = viaOrgJson(inbox, json);
        // 1393928100000 ms is 04 Mar 2014 10:15 UTC. The cc entry has a null name, and the
        // expected summary shows its address in the name's place.
        assertEquals("Budget|41|1393928100000|t41|Figures|read false|starred true|replied false|forwarded true"
            + "|from Carol Clark <carol@example.com>|attachments true 1|to Alice Archer <alice@example.com> Bob Baker <bob@example.com>"
            + "|cc dan@example.com <dan@example.com>", summary(parsed));
        // The Jackson result is stored in Sent, not Inbox, yet must give the same summary.
        assertEquals(summary(parsed), summary(viaJackson(sent, json)));

        // a known uid: the org.json path keeps the stored message, the stream's path stores the new flags
        String read = message(41, "t41", true, "Carol Clark", "carol@example.com");
        // The org.json path returns the very same stored object and ignores the new read flag, so
        // the Inbox row stays unread.
        assertSame(parsed, viaOrgJson(inbox, read));
        assertEquals(Arrays.asList("Budget|Carol Clark|1|unread"), listed(inbox));
        // The Jackson path updates the uid-41 copy in Sent with read=true, so the Sent row loses
        // "|unread".
        viaJackson(sent, read);
        assertEquals(Arrays.asList("Budget|Carol Clark|1"), listed(sent));

        // a message without uid is skipped; one deleted here is not brought back by the stream
        assertNull(viaOrgJson(inbox, json.replace("\"uid\":41", "\"uid\":null")));
        assertNull(viaJackson(inbox, json.replace("\"uid\":41", "\"uid\":null")));
        // The deleted flag must be persisted with update() before the stream path can see it.
        parsed.setIsDeleted(true);
        parsed.update();
        assertNull(viaJackson(inbox, json));

        // a conversation is one row, newest first, with its senders' first names
        viaJackson(sent, message(42, "t41", true, "Dan Dale", "dan@example.com").replace("Mar 2014 10", "Mar 2014 11"));
        // A separate conversation, t43, with a single sender.
        viaJackson(sent, message(43, "t43", true, "Bob Baker", "bob@example.com"));
        // The t41 row counts 2 messages and lists first names newest first ("Dan, Carol"). A
        // single-sender row keeps the full name.
        assertEquals(Arrays.asList("Budget|Dan, Carol|2", "Budget|Bob Baker|1"), listed(sent));
    }

    @Test
    public void folderParsing() throws Exception {
        EVOAccount account = signIn();
        EVOFolder work = EVOFolder.loadByInternalName("Work", account);
        Integer color = work.getColor();
        // The active folder is cleared so that the task's own choice of folder can be checked
        // afterwards.
        EVOActivity.getActivity().setActiveFolder(null);
        String folders = "{'system_folders':[{'name':'Inbox','internal_name':'INBOX','total_count':5,'position':0},"
            + "{'name':'Work','internal_name':'Work','total_count':3,'position':1},"
            + "{'name':'Sent Mail','internal_name':'Sent','total_count':2,'position':2}],"
            + "'folders':[{'name':'Trips','internal_name':'Travel','total_count':1,'position':9}]}";
        // doInBackground runs on the test thread, so its effects are in place before the next line
        // runs.
        new ProcessNewFoldersTask(EVOActivity.getActivity(), account).doInBackground(folders.replace('\'', '"'));

        // upserted by internal name: renamed and recounted in place; a label stays a label; its colour is kept
        assertEquals("INBOX", EVOActivity.getActivity().getActiveFolder().getInternalName());
        // The account is expected to hold 10 folders after the sync.
        assertEquals(10, account.getEvoFolders().size());
        EVOFolder sent = EVOFolder.loadByInternalName("Sent", account);
        // Sent is matched by internal name and takes the new display name, count and position.
        assertEquals("Sent Mail|2|2|true", sent.getName() + "|" + sent.getTotalMessageCount() + "|" + sent.getPosition() + "|" + sent.getIsSystemFolder());
        work = EVOFolder.loadByInternalName("Work", account);
        // Work appears under system_folders here, but it stays non-system.
        assertEquals("3|false", work.getTotalMessageCount() + "|" + work.getIsSystemFolder());
        assertEquals(color, work.getColor());
        assertEquals("Trips", EVOFolder.loadByInternalName("Travel", account).getName());

        // a folder without one of its four keys is not stored
        assertNull(EVOFolder.createOrUpdate(new JSONObject("{\"name\":\"Odd\",\"internal_name\":\"Odd\",\"total_count\":1}"), account, false));
        assertNull(EVOFolder.loadByInternalName("Odd", account));
    }

    @Test
    public void folderOrder() {
        List<EVOFolder> folders = new ArrayList<>();
        // Names vary in case ("TRASH", "inbox") and are fed in shuffled.
        for (String name : new String[] {"Work", "TRASH", "All Mail", "Bulk Mail", "Sent Mail", "inbox", "Travel", "Drafts", "Snoozed", "Starred", "Archive"}) {
            EVOFolder folder = new EVOFolder();
            folder.setName(name);
            folders.add(folder);
        }
        Collections.sort(folders, new InternalFolders());
        List<String> names = new ArrayList<>();
        for (EVOFolder folder : folders) {
            names.add(folder.getName());
        }
        // Known names are ranked regardless of case. Work and Travel keep their input order
        // because Collections.sort is stable.
        assertEquals(Arrays.asList("inbox", "Starred", "Snoozed", "Sent Mail", "Drafts", "Bulk Mail", "TRASH", "All Mail", "Archive", "Work", "Travel"), names);
    }
}
