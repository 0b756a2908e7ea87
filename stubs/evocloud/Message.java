// Stand-in for a message as the EVO cloud keeps it: one copy in one mailbox, with its folders, flags and uids.
package evocloud;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Message {
    public long seq, time;
    public String gmailMessageId, conversationId, messageId, inReplyTo, subject, html;
    public Address from;
    public List<Address> to = new ArrayList<>(), cc = new ArrayList<>(), bcc = new ArrayList<>();
    public boolean read, starred, replied, forwarded, snoozed;
    public Integer snoozeUntil;
    // the folders and labels it is in (Starred is the starred flag); uids stay fixed per folder
    public Set<String> folders = new LinkedHashSet<>();
    public Map<String, Integer> uids = new HashMap<>();
    public List<Attachment> attachments = new ArrayList<>();

    public static class Address {
        public String name, address;

        public Address(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    public static class Attachment {
        public String id, filename, contentType;
        public byte[] data;

        public String url() {
            return "/attachments/" + id + "/" + URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
        }
    }
}
