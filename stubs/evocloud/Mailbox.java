// Stand-in for a mailbox on the EVO cloud's mail host: its password, labels, messages, devices and avatar.
package evocloud;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Mailbox {
    static final String[][] SYSTEM_FOLDERS = {{"INBOX", "Inbox"}, {"Starred", "Starred"}, {"Snoozed", "Snoozed"},
        {"Sent", "Sent"}, {"Drafts", "Drafts"}, {"Spam", "Spam"}, {"Trash", "Trash"}, {"All", "All Mail"}};

    public final String address, password, name, id;
    public final List<String> labels;
    public final Set<String> tokens = new HashSet<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Map<String, String>> devices = new ArrayList<>();
    public Map<String, String> account;
    public byte[] avatar;
    private int mLastUid;

    public Mailbox(String address, String password, String name, List<String> labels) {
        this.address = address;
        this.password = password;
        this.name = name;
        this.labels = labels;
        this.id = String.valueOf(address.toLowerCase().hashCode() & 0x7fffffff);
    }

    public List<String> folders() {
        List<String> folders = new ArrayList<>();
        for (String[] folder : SYSTEM_FOLDERS) {
            folders.add(folder[0]);
        }
        folders.addAll(labels);
        return folders;
    }

    public String folder(String id) {
        return "inbox".equalsIgnoreCase(id) ? "INBOX" : folders().contains(id) ? id : null;
    }

    public String name(String folder) {
        for (String[] system : SYSTEM_FOLDERS) {
            if (system[0].equals(folder)) {
                return system[1];
            }
        }
        return folder;
    }

    public boolean contains(Message message, String folder) {
        return folder.equals("Starred") ? message.starred && message.folders.contains("All") : message.folders.contains(folder);
    }

    // newest first
    public List<Message> messages(String folder) {
        List<Message> list = new ArrayList<>();
        for (Message message : messages) {
            if (contains(message, folder)) {
                list.add(0, message);
            }
        }
        return list;
    }

    public int uid(Message message, String folder) {
        return message.uids.computeIfAbsent(folder, f -> ++mLastUid);
    }

    public Message find(int uid) {
        for (Message message : messages) {
            if (message.uids.containsValue(uid)) {
                return message;
            }
        }
        return null;
    }
}
