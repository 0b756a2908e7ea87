// Stand-in for the EVO cloud, the maker's backend that cannot be had: its REST API under /api/v1, the mail
// host behind it, attachments, avatars, a plain page in place of Google's sign-in, and the websocket stream.
// Everything is kept in memory. Run: mvn -B -q compile exec:java -Dexec.mainClass=evocloud.EvoCloudServer
package evocloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EvoCloudServer {
    private static final String API = "/api/v1";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final List<String> ACTIONS = List.of("read", "unread", "star", "unstar", "replied", "forwarded", "archive", "trash", "snooze", "copy", "move");

    private final int mHttpPort, mWsPort;
    private final Map<String, Mailbox> mMailboxes = new LinkedHashMap<>();
    private final Map<String, Message.Attachment> mAttachments = new HashMap<>();
    // the request lines, as a web server's access log keeps them
    public final List<String> requestLines = Collections.synchronizedList(new ArrayList<>());
    private final ObjectMapper mMapper = new ObjectMapper();
    private HttpServer mHttp;
    private WebSocketServer mWs;
    private ExecutorService mExecutor;
    private long mSeq, mBackdate;

    public EvoCloudServer(int httpPort, int wsPort) {
        mHttpPort = httpPort;
        mWsPort = wsPort;
    }

    public static void main(String[] args) throws Exception {
        EvoCloudServer server = new EvoCloudServer(8089, 8090);
        server.load(new File(args.length > 0 ? args[0] : "stubs/mailboxes.json"));
        server.start();
        System.out.println("EVO cloud stand-in listening on http://localhost:8089" + API + " and ws://localhost:8090/stream");
    }

    public synchronized void start() throws IOException, InterruptedException {
        InetAddress host = InetAddress.getLoopbackAddress();
        mHttp = HttpServer.create(new InetSocketAddress(host, mHttpPort), 0);
        mHttp.createContext("/", this::handle);
        mHttp.setExecutor(mExecutor = Executors.newCachedThreadPool());
        mHttp.start();
        CountDownLatch started = new CountDownLatch(1);
        Exception[] failed = {null};
        mWs = new WebSocketServer(new InetSocketAddress(host, mWsPort)) {
            @Override
            public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
                if (!request.getResourceDescriptor().startsWith("/stream") || streamMailbox(request) == null) {
                    throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "bad credentials");
                }
                return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            }

            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.setAttachment(streamMailbox(handshake).address);
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
            }

            public void onError(WebSocket conn, Exception e) {
                e.printStackTrace();
                if (conn == null) {
                    failed[0] = e;
                    started.countDown();
                }
            }

            public void onStart() {
                started.countDown();
            }
        };
        mWs.setReuseAddr(true);
        mWs.start();
        started.await(10, TimeUnit.SECONDS);
        if (failed[0] != null) {
            mHttp.stop(0);
            mExecutor.shutdown();
            throw new IOException("websocket port " + mWsPort, failed[0]);
        }
    }

    public void stop() throws InterruptedException {
        mWs.stop(1000);
        mHttp.stop(0);
        mExecutor.shutdown();
    }

    public synchronized void load(File file) throws IOException {
        JsonNode root = mMapper.readTree(file);
        for (JsonNode box : root.path("mailboxes")) {
            List<String> labels = new ArrayList<>();
            for (JsonNode label : box.path("labels")) {
                labels.add(label.getTextValue());
            }
            addMailbox(box.get("address").getTextValue(), box.get("password").getTextValue(), box.get("name").getTextValue(), labels.toArray(new String[0]));
        }
        mBackdate = 3600000L * root.path("messages").size();
        for (JsonNode mail : root.path("messages")) {
            mBackdate -= 3600000L;
            Mailbox sender = mMailboxes.get(mail.get("from").getTextValue());
            send(sender, sender.name, addresses(mail.path("to")), addresses(mail.path("cc")), new ArrayList<>(),
                mail.get("subject").getTextValue(), mail.get("html").getTextValue(), null, new ArrayList<>());
        }
    }

    public synchronized Mailbox addMailbox(String address, String password, String name, String... labels) {
        Mailbox mailbox = new Mailbox(address, password, name, new ArrayList<>(Arrays.asList(labels)));
        mMailboxes.put(address.toLowerCase(), mailbox);
        return mailbox;
    }

    public synchronized Mailbox mailbox(String address) {
        return mMailboxes.get(address.toLowerCase());
    }

    public synchronized List<Message> messages(String address, String folder) {
        return mailbox(address).messages(folder);
    }

    public Message deliver(String to, String fromName, String fromAddress, String subject, String html) {
        return deliver(to, fromName, fromAddress, subject, html, null, null);
    }

    // mail from outside into the INBOX of mailbox "to"; attachment optional (filename null)
    public synchronized Message deliver(String to, String fromName, String fromAddress, String subject, String html, String filename, byte[] data) {
        Mailbox mailbox = mailbox(to);
        List<Message.Attachment> files = new ArrayList<>();
        if (filename != null) {
            files.add(attachment(filename, null, data));
        }
        Message message = message(mailbox, new Message.Address(fromName, fromAddress), List.of(new Message.Address(mailbox.name, mailbox.address)),
            List.of(), List.of(), subject, html, null, "<" + UUID.randomUUID() + "@" + fromAddress.replaceAll(".*@", "") + ">", files);
        put(mailbox, message, "INBOX");
        return message;
    }

    private List<Message.Address> addresses(JsonNode list) {
        List<Message.Address> addresses = new ArrayList<>();
        for (JsonNode address : list) {
            Mailbox mailbox = mMailboxes.get(address.getTextValue());
            addresses.add(new Message.Address(mailbox == null ? null : mailbox.name, address.getTextValue()));
        }
        return addresses;
    }

    private Message.Attachment attachment(String filename, String type, byte[] data) {
        Message.Attachment attachment = new Message.Attachment();
        attachment.id = "a" + ++mSeq;
        attachment.filename = filename;
        String guess = URLConnection.guessContentTypeFromName(filename);
        attachment.contentType = guess != null ? guess : type != null ? type : "application/octet-stream";
        attachment.data = data;
        mAttachments.put(attachment.id, attachment);
        return attachment;
    }

    private Message message(Mailbox mailbox, Message.Address from, List<Message.Address> to, List<Message.Address> cc, List<Message.Address> bcc,
                            String subject, String html, String inReplyTo, String messageId, List<Message.Attachment> files) {
        Message message = new Message();
        message.seq = ++mSeq;
        message.time = System.currentTimeMillis() - mBackdate;
        message.gmailMessageId = "m" + message.seq;
        message.conversationId = "t" + message.seq;
        for (Message original : mailbox.messages) {
            if (inReplyTo != null && inReplyTo.equals(original.messageId)) {
                message.conversationId = original.conversationId;
            }
        }
        message.messageId = messageId;
        message.inReplyTo = inReplyTo;
        message.subject = subject == null ? "" : subject;
        message.html = html == null ? "" : html;
        message.from = from;
        message.to.addAll(to);
        message.cc.addAll(cc);
        message.bcc.addAll(bcc);
        message.attachments.addAll(files);
        mailbox.messages.add(message);
        return message;
    }

    private Message send(Mailbox sender, String fromName, List<Message.Address> to, List<Message.Address> cc, List<Message.Address> bcc,
                         String subject, String html, String inReplyTo, List<Message.Attachment> files) {
        Message.Address from = new Message.Address(fromName, sender.address);
        String messageId = "<" + UUID.randomUUID() + "@" + sender.address.replaceAll(".*@", "") + ">";
        Message sent = message(sender, from, to, cc, bcc, subject, html, inReplyTo, messageId, files);
        sent.read = true;
        put(sender, sent, "Sent");
        List<Mailbox> done = new ArrayList<>(List.of(sender));
        List<Message.Address> all = new ArrayList<>(to);
        all.addAll(cc);
        all.addAll(bcc);
        for (Message.Address address : all) {
            Mailbox mailbox = mMailboxes.get(address.address.toLowerCase());
            if (mailbox == sender) {
                put(sender, sent, "INBOX");
            } else if (mailbox != null && !done.contains(mailbox)) {
                done.add(mailbox);
                put(mailbox, message(mailbox, from, to, cc, List.of(), subject, html, inReplyTo, messageId, files), "INBOX");
            }
        }
        return sent;
    }

    // puts a message into a folder (and All, unless it is Trash or Spam) and tells the mailbox's streams
    private void put(Mailbox mailbox, Message message, String folder) {
        boolean bin = folder.equals("Trash") || folder.equals("Spam");
        if (bin) {
            message.folders.clear();
        } else {
            message.folders.removeAll(List.of("Trash", "Spam"));
        }
        for (String f : bin ? List.of(folder) : List.of(folder, "All")) {
            if (message.folders.add(f) && mailbox.contains(message, f)) {
                push(mailbox, map("message", json(mailbox, message, f)));
            }
        }
    }

    private void take(Message message, String folder) {
        message.folders.remove("All".equals(folder) || "Starred".equals(folder) ? "INBOX" : folder);
    }

    private void wake() {
        long now = System.currentTimeMillis() / 1000;
        for (Mailbox mailbox : mMailboxes.values()) {
            for (Message message : mailbox.messages) {
                if (message.folders.contains("Snoozed") && message.snoozeUntil != null && message.snoozeUntil <= now) {
                    message.folders.remove("Snoozed");
                    message.snoozed = true;
                    put(mailbox, message, "INBOX");
                }
            }
        }
    }

    private void push(Mailbox mailbox, Object frame) {
        if (mWs == null) {
            return;
        }
        byte[] data = bytes(frame);
        for (WebSocket conn : mWs.getConnections()) {
            if (mailbox.address.equals(conn.getAttachment()) && conn.isOpen()) {
                conn.send(data);
            }
        }
    }

    private synchronized Mailbox streamMailbox(ClientHandshake handshake) {
        Request request = new Request();
        request.form(handshake.getResourceDescriptor().replaceFirst("^[^?]*\\??", ""), StandardCharsets.UTF_8);
        return auth(request.get("account_username"), request.get("account_password"));
    }

    private Mailbox auth(String username, String password) {
        Mailbox mailbox = username == null ? null : mMailboxes.get(username.toLowerCase());
        return mailbox != null && (mailbox.password.equals(password) || mailbox.tokens.contains(password)) ? mailbox : null;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private byte[] bytes(Object json) {
        try {
            return mMapper.writeValueAsBytes(json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> flags(Message message) {
        return map("read", message.read, "starred", message.starred, "replied", message.replied, "forwarded", message.forwarded,
            "deleted", false, "draft", false, "snoozed", message.snoozed, "stamp", false);
    }

    private static List<Object> addresses(List<Message.Address> addresses) {
        List<Object> list = new ArrayList<>();
        for (Message.Address address : addresses) {
            list.add(map("name", address.name, "address", address.address));
        }
        return list;
    }

    private Map<String, Object> json(Mailbox mailbox, Message message, String folder) {
        String text = message.html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        List<Object> attachments = new ArrayList<>();
        for (Message.Attachment a : message.attachments) {
            attachments.add(map("id", a.id, "file_id", a.id, "filename", a.filename, "url", a.url(), "size", a.data.length, "content_type", a.contentType));
        }
        return map("uid", mailbox.uid(message, folder), "account_id", mailbox.id, "folder_name", mailbox.name(folder),
            "message_id", message.messageId, "in_reply_to", message.inReplyTo, "date", DATE.format(Instant.ofEpochMilli(message.time)),
            "subject", message.subject, "gmail_message_id", message.gmailMessageId, "gmail_conversation_id", message.conversationId,
            "snooze_until", message.snoozeUntil, "body", map("preview", text.substring(0, Math.min(100, text.length())), "plaintext", text, "html", message.html),
            "flags", flags(message), "addresses", map("from", addresses(List.of(message.from)), "to", addresses(message.to),
            "cc", addresses(message.cc), "bcc", addresses(message.bcc), "reply_to", addresses(List.of(message.from))), "attachments", attachments);
    }

    // one page of a folder's messages, with the counts and every uid of the folder
    private Map<String, Object> page(Mailbox mailbox, String folder, List<Message> list, Request request, boolean stream) {
        int perPage = request.get("per_page") == null ? 20 : Integer.parseInt(request.get("per_page"));
        int page = request.get("page") == null ? 1 : Integer.parseInt(request.get("page"));
        List<Object> messages = new ArrayList<>();
        List<Object> uids = new ArrayList<>();
        int unread = 0;
        for (int i = 0; i < list.size(); i++) {
            Message message = list.get(i);
            if (i >= (page - 1) * perPage && i < page * perPage) {
                messages.add(json(mailbox, message, folder));
                if (stream) {
                    push(mailbox, map("message", messages.get(messages.size() - 1)));
                }
            }
            unread += message.read ? 0 : 1;
            uids.add(map("folder", folder, "uid", mailbox.uid(message, folder), "flags", flags(message)));
        }
        if (stream) {
            contents(mailbox, folder);
        }
        return map("messages", messages, "total_count", list.size(), "unread_count", unread, "recent_uids", uids);
    }

    // tells the mailbox's streams every uid of a folder
    private void contents(Mailbox mailbox, String folder) {
        List<Object> uids = new ArrayList<>();
        for (Message message : mailbox.messages(folder)) {
            uids.add(map("folder", folder, "uid", mailbox.uid(message, folder), "flags", flags(message)));
        }
        push(mailbox, map("folder_contains_uids", uids.isEmpty() ? List.of(map("folder", folder, "uid", null)) : uids));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request();
            String path = exchange.getRequestURI().getRawPath();
            request.form(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            Matcher charset = Pattern.compile("charset=([^;\\s]+)").matcher(type == null ? "" : type);
            if (boundary.find()) {
                request.multipart(new String(body, StandardCharsets.ISO_8859_1), boundary.group(1));
            } else {
                request.form(new String(body, StandardCharsets.ISO_8859_1),
                    charset.find() ? Charset.forName(charset.group(1)) : path.endsWith("/devices") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
            }
            synchronized (this) {
                requestLines.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                wake();
                route(exchange, exchange.getRequestMethod(), path, request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, "text/plain", "error".getBytes());
        }
        exchange.close();
    }

    private void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private void json(HttpExchange exchange, int status, Object json) throws IOException {
        respond(exchange, status, "application/json; charset=utf-8", bytes(json));
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private void route(HttpExchange exchange, String method, String path, Request request) throws IOException {
        Matcher matcher;
        if ((matcher = Pattern.compile("/attachments/([^/]+)/.*").matcher(path)).matches() && mAttachments.containsKey(matcher.group(1))) {
            Message.Attachment attachment = mAttachments.get(matcher.group(1));
            respond(exchange, 200, attachment.contentType, attachment.data);
        } else if (path.equals("/auth/google/done")) {
            respond(exchange, 200, "text/html; charset=utf-8", "<html><body><p>Signed in</p></body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/auth/google")) {
            Mailbox mailbox = auth(request.get("email"), request.get("password"));
            if (mailbox == null || method.equals("GET")) {
                String error = method.equals("GET") ? "" : "<p>Wrong email or password.</p>";
                respond(exchange, 200, "text/html; charset=utf-8", ("<html><body><h3>Sign in with Google</h3>" + error
                    + "<form method=\"post\" action=\"/auth/google\"><p>Email <input type=\"email\" name=\"email\"></p>"
                    + "<p>Password <input type=\"password\" name=\"password\"></p><p><input type=\"submit\" value=\"Sign in\"></p></form></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
            } else {
                String token = UUID.randomUUID().toString();
                mailbox.tokens.add(token);
                exchange.getResponseHeaders().set("Location", "/auth/google/done?email=" + encode(mailbox.address) + "&token=" + encode(token) + "&name=" + encode(mailbox.name));
                respond(exchange, 302, "text/plain", new byte[0]);
            }
        } else if (path.startsWith(API + "/avatars/")) {
            Mailbox mailbox = mMailboxes.get(decode(path.substring((API + "/avatars/").length())).toLowerCase());
            if (mailbox == null || mailbox.avatar == null) {
                respond(exchange, 404, "text/plain", "no avatar".getBytes());
            } else {
                respond(exchange, 200, "image/png", mailbox.avatar);
            }
        } else if (!path.startsWith(API + "/")) {
            respond(exchange, 404, "text/plain", "not found".getBytes());
        } else {
            Mailbox mailbox = auth(request.get("account_username"), request.get("account_password"));
            if (mailbox == null) {
                json(exchange, 401, map("error", "Invalid email or password"));
            } else {
                Object json = api(mailbox, method, path.substring(API.length()), request);
                if (json == null) {
                    json(exchange, 404, map("error", "not found"));
                } else {
                    json(exchange, 200, json);
                }
            }
        }
    }

    private Object api(Mailbox mailbox, String method, String path, Request request) {
        Matcher matcher;
        if (path.equals("/accounts/validate")) {
            return map();
        } else if (path.equals("/accounts/upload_avatar")) {
            mailbox.avatar = request.files.get("file").get(0).data;
            return map();
        } else if (path.matches("/accounts(/.*)?")) {
            if ("delete".equals(request.get("_method"))) {
                String token = path.replaceFirst("/accounts/?", "");
                mailbox.devices.removeIf(device -> token.equals(device.get("device_token")));
            } else if (!method.equals("GET") && !"get".equals(request.get("_method"))) {
                mailbox.account = request.with("account[");
            }
            return map("id", mailbox.id);
        } else if (path.equals("/devices")) {
            Map<String, String> device = request.with("device[");
            mailbox.devices.removeIf(d -> Objects.equals(d.get("device_token"), device.get("device_token")));
            mailbox.devices.add(device);
            return map();
        } else if (path.equals("/folders/list")) {
            List<Object> system = new ArrayList<>();
            List<Object> labels = new ArrayList<>();
            for (String folder : mailbox.folders()) {
                (system.size() < Mailbox.SYSTEM_FOLDERS.length ? system : labels).add(map("name", mailbox.name(folder),
                    "internal_name", folder, "total_count", mailbox.messages(folder).size(), "position", system.size() + labels.size()));
            }
            return map("system_folders", system, "folders", labels);
        } else if (path.equals("/folders/search")) {
            List<Message> found = new ArrayList<>(mailbox.messages("All"));
            for (String word : decode(request.get("query")).toLowerCase().split("\\s+")) {
                found.removeIf(message -> !(message.subject + " " + message.html + " " + message.from.name + " " + message.from.address + " "
                    + addresses(message.to)).toLowerCase().contains(word));
            }
            return page(mailbox, "All", found, request, false);
        } else if (path.equals("/folders/conversation")) {
            List<Object> messages = new ArrayList<>();
            for (Message message : mailbox.messages("All")) {
                if (message.conversationId.equals(request.get("gmail_conversation_id"))) {
                    messages.add(json(mailbox, message, "All"));
                }
            }
            return map("messages", messages, "total_count", messages.size());
        } else if ((matcher = Pattern.compile("/folders/([^/]+)/messages").matcher(path)).matches()) {
            String folder = mailbox.folder(decode(decode(matcher.group(1))));
            return folder == null ? null : page(mailbox, folder, mailbox.messages(folder), request, "true".equals(request.get("stream")));
        } else if (path.equals("/messages")) {
            List<Message.Attachment> files = new ArrayList<>();
            for (Message.Attachment file : request.files.getOrDefault("message[attachments][]", List.of())) {
                files.add(attachment(file.filename, file.contentType, file.data));
            }
            String name = request.get("message[from][name]");
            Message sent = send(mailbox, name == null ? mailbox.name : name, request.recipients("to"), request.recipients("cc"), request.recipients("bcc"),
                request.get("message[subject]"), request.get("message[body][html]"), request.get("message[in_reply_to][]"), files);
            return map("message", json(mailbox, sent, "Sent"));
        } else if ((matcher = Pattern.compile("/messages/([\\d,]*)/(\\w+)").matcher(path)).matches() && ACTIONS.contains(matcher.group(2))) {
            String action = matcher.group(2);
            String folder = mailbox.folder(request.get("folder_id"));
            String to = mailbox.folder(request.get("to_folder_id"));
            for (String uid : matcher.group(1).split(",")) {
                Message message = uid.isEmpty() ? null : mailbox.find(Integer.parseInt(uid));
                if (message == null) {
                    continue;
                }
                List<String> was = new ArrayList<>(mailbox.folders());
                was.removeIf(f -> !mailbox.contains(message, f));
                switch (action) {
                    case "read", "unread" -> message.read = action.equals("read");
                    case "star", "unstar" -> message.starred = action.equals("star");
                    case "replied" -> message.replied = true;
                    case "forwarded" -> message.forwarded = true;
                    case "archive" -> take(message, folder);
                    case "trash" -> put(mailbox, message, "Trash");
                    case "snooze" -> {
                        take(message, folder);
                        message.snoozeUntil = Integer.valueOf(request.get("snooze_until"));
                        put(mailbox, message, "Snoozed");
                    }
                    default -> {
                        if (action.equals("move") && to != null && !to.equals(folder)) {
                            take(message, folder);
                        }
                        if (to != null) {
                            put(mailbox, message, to);
                        }
                    }
                }
                if (ACTIONS.indexOf(action) < 6) {
                    for (String f : mailbox.folders()) {
                        if (mailbox.contains(message, f)) {
                            push(mailbox, map("flag", map("folder", f, "uid", mailbox.uid(message, f), "flags", flags(message))));
                        }
                    }
                }
                // the folders the message left, told to the streams when another client moved it: the app's own calls
                // (they carry last_known_uid) keep the message marked deleted, for undo
                for (String f : request.get("last_known_uid") == null ? was : List.<String>of()) {
                    if (!mailbox.contains(message, f)) {
                        contents(mailbox, f);
                    }
                }
            }
            return map();
        }
        return null;
    }

    // the parameters of a request (query, urlencoded or multipart body) in their order, and its file parts
    private static class Request {
        final List<String[]> params = new ArrayList<>();
        final Map<String, List<Message.Attachment>> files = new HashMap<>();

        void form(String query, Charset charset) {
            for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.add(new String[] {URLDecoder.decode(kv[0], charset), kv.length > 1 ? URLDecoder.decode(kv[1], charset) : ""});
            }
        }

        // body as ISO-8859-1, one char per byte
        void multipart(String body, String boundary) {
            String delimiter = "\r\n--" + boundary;
            body = "\r\n" + body;
            for (int i = body.indexOf(delimiter); i >= 0 && !body.startsWith("--", i + delimiter.length()); ) {
                int start = body.indexOf("\r\n\r\n", i) + 4;
                int end = body.indexOf(delimiter, start);
                String head = body.substring(i, start);
                byte[] data = body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(head);
                Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^;\\s]+)").matcher(head);
                name.find();
                if (filename.find()) {
                    Message.Attachment file = new Message.Attachment();
                    file.filename = new String(filename.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    file.contentType = type.find() ? type.group(1) : null;
                    file.data = data;
                    files.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(file);
                } else {
                    params.add(new String[] {name.group(1), new String(data, StandardCharsets.UTF_8)});
                }
                i = end;
            }
        }

        String get(String name) {
            for (String[] param : params) {
                if (param[0].equals(name)) {
                    return param[1];
                }
            }
            return null;
        }

        // "prefix[key]" parameters as key -> value
        Map<String, String> with(String prefix) {
            Map<String, String> map = new LinkedHashMap<>();
            for (String[] param : params) {
                if (param[0].startsWith(prefix)) {
                    map.put(param[0].substring(prefix.length()).replace("]", ""), param[1]);
                }
            }
            return map;
        }

        // message[to][][name] / message[to][][email] groups in order, or plain message[to][]=email
        List<Message.Address> recipients(String kind) {
            List<Message.Address> list = new ArrayList<>();
            Message.Address address = null;
            String prefix = "message[" + kind + "][";
            for (String[] param : params) {
                if (param[0].equals(prefix + "]")) {
                    list.add(new Message.Address(null, param[1]));
                    address = null;
                } else if (param[0].startsWith(prefix) && (param[0].endsWith("[email]") || param[0].endsWith("[name]"))) {
                    boolean email = param[0].endsWith("[email]");
                    if (address == null || (email ? address.address : address.name) != null) {
                        list.add(address = new Message.Address(null, null));
                    }
                    if (email) {
                        address.address = param[1];
                    } else {
                        address.name = param[1];
                    }
                }
            }
            list.removeIf(a -> a.address == null);
            return list;
        }
    }
}
