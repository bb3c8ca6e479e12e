// Stand-in for the meeting server that can't be had: a plain sign-in/registration service (/token,
// /rest/V1/valarea/user...), meeting hosting (/api/service/addplannedmeeting), meeting sign-in (api/auth),
// files (api/files...) and the SignalR 2 endpoint (/signalr/negotiate, connect over WebSocket, start, abort,
// ping) of the hub MeetingHub, all in memory, on localhost. Run alone: java standin.backend.MeetingServer [port].
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoWSD;

public final class MeetingServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final long MEETING_QUOTA_BYTES = 1L << 30;
    private static MeetingServer running;

    static final class User {
        final String email;
        final String nickname;
        final String password;

        User(String email, String nickname, String password) {
            this.email = email;
            this.nickname = nickname;
            this.password = password;
        }
    }

    /** One sign-in to a meeting (api/auth): its token is the bearer of the hub connection and of api/files. */
    static final class Session {
        final MeetingHub meeting;
        final String userId = UUID.randomUUID().toString();
        final String nickname;
        final LinkedHashSet<String> roles = new LinkedHashSet<>();

        Session(MeetingHub meeting, String nickname) {
            this.meeting = meeting;
            this.nickname = nickname;
        }

        /** The MeetingUser shape: UserUniqueId, UserNickname, Roles. */
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("UserUniqueId", userId);
            o.addProperty("UserNickname", nickname);
            JsonArray r = new JsonArray();
            for (String role : roles) r.add(role);
            o.add("Roles", r);
            return o;
        }
    }

    static final class StoredFile {
        final String name;
        final String mime;
        final byte[] bytes;

        StoredFile(String name, String mime, byte[] bytes) {
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    /** One hub connection over WebSocket, bound at negotiate time to the session of its bearer token. */
    final class Conn extends NanoWSD.WebSocket {
        final Session session;
        final String connectionToken;

        Conn(IHTTPSession handshake, Session session, String connectionToken) {
            super(handshake);
            this.session = session;
            this.connectionToken = connectionToken;
        }

        @Override
        public void send(String text) {
            try {
                if (isOpen()) super.send(text);
            } catch (IOException ignored) {
            }
        }

        @Override
        protected void onOpen() {
            if (session == null) {
                try {
                    close(NanoWSD.WebSocketFrame.CloseCode.PolicyViolation, "Unknown connection token", false);
                } catch (IOException ignored) {
                }
                return;
            }
            conns.put(connectionToken, this);
            session.meeting.conns.add(this);
            send("{\"C\":\"s-0,0\",\"S\":1,\"M\":[]}");
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame frame) {
            JsonElement call = JsonParser.parseString(frame.getTextPayload());
            if (call.isJsonObject() && call.getAsJsonObject().has("M")) session.meeting.invoke(this, call.getAsJsonObject());
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            conns.remove(connectionToken, this);
            if (session != null) session.meeting.conns.remove(this);
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> userTokens = new ConcurrentHashMap<>();
    private final Map<String, MeetingHub> meetings = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> connectionTokens = new ConcurrentHashMap<>();
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "meeting-server-keepalive");
        t.setDaemon(true);
        return t;
    });
    private final NanoWSD http;

    private MeetingServer(int port) {
        http = new NanoWSD("localhost", port) {
            @Override
            protected WebSocket openWebSocket(IHTTPSession handshake) {
                String token = param(handshake, "connectionToken");
                return new Conn(handshake, token == null ? null : connectionTokens.get(token), token);
            }

            @Override
            protected Response serveHttp(IHTTPSession s) {
                return MeetingServer.this.serve(s);
            }

            @Override
            protected boolean useGzipWhenAccepted(Response r) {
                return false;
            }
        };
    }

    /** Starts the server on localhost (port 0 = a free port) in place of any running one; returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        MeetingServer server = new MeetingServer(port);
        server.http.start(0, true);
        server.keepAlive.scheduleAtFixedRate(() -> {
            for (Conn c : server.conns.values()) c.send("{}");
        }, 10, 10, TimeUnit.SECONDS);
        running = server;
        return server.http.getListeningPort();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.keepAlive.shutdownNow();
            running.http.stop();
            running = null;
        }
    }

    /** The bound port of the running server, or -1. */
    public static synchronized int getPort() {
        return running == null ? -1 : running.http.getListeningPort();
    }

    /** Adds a confirmed user who can sign in at /token at once (tests seed a known user with it). */
    public static synchronized void addUser(String email, String nickname, String password) {
        running.users.put(email.toLowerCase(Locale.ROOT), new User(email, nickname, password));
    }

    /** Closes a meeting (long or short id) as its moderator ends it: the hub asks every participant to leave. */
    public static synchronized void closeMeeting(String meetingId) {
        running.find(meetingId).close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 5000);
        start(port);
        System.out.println("Stand-in meeting server listening on http://localhost:" + getPort() + "/");
        Thread.currentThread().join();
    }

    private Response serve(IHTTPSession s) {
        String path = s.getUri();
        String p = path.toLowerCase(Locale.ROOT).replaceAll("/+$", "");
        String type = s.getHeaders().getOrDefault("content-type", "");
        boolean post = s.getMethod() == NanoHTTPD.Method.POST;
        try {
            String body = type.startsWith("multipart/") ? "" : new String(readBody(s), StandardCharsets.UTF_8);
            if (p.endsWith("/signalr/negotiate")) return negotiate(s);
            // Unlike ASP.NET SignalR 2, which checks the connectionToken and transport of a start
            // request before it answers, this stub answers started to any request on this path,
            // with or without a known token; the only token check here is the one the WebSocket
            // itself gets when it opens.
            if (p.endsWith("/signalr/start")) return json(Status.OK, "{\"Response\":\"started\"}");
            if (p.endsWith("/signalr/ping")) return json(Status.OK, "{\"Response\":\"pong\"}");
            if (p.endsWith("/signalr/abort")) {
                Conn c = conns.remove(String.valueOf(param(s, "connectionToken")));
                if (c != null) c.close(NanoWSD.WebSocketFrame.CloseCode.NormalClosure, "aborted", false);
                return json(Status.OK, "");
            }
            if (post && p.equals("/token")) return token(s, fields(type, body));
            if (post && p.equals("/rest/v1/valarea/user")) return createUser(fields(type, body));
            if (post && p.equals("/rest/v1/valarea/user/confirmation/check")) return confirmation(fields(type, body), true);
            if (post && p.equals("/rest/v1/valarea/user/confirmation/resend")) return confirmation(fields(type, body), false);
            if (post && p.equals("/api/service/addplannedmeeting")) return hostMeeting(s, fields(type, body));
            if (post && p.endsWith("/api/auth")) return auth(fields(type, body));
            int f = p.indexOf("/api/files");
            if (f >= 0) return files(s, path.substring(f + "/api/files".length()).replaceAll("^/+|/+$", ""), post);
            return error(Status.NOT_FOUND, "NotFound", "No route for " + s.getMethod() + " " + path);
        } catch (Exception e) {
            return error(Status.BAD_REQUEST, "BadRequest", String.valueOf(e.getMessage()));
        }
    }

    private Response negotiate(IHTTPSession s) {
        Session session = sessions.get(bearer(s));
        if (session == null) return error(Status.UNAUTHORIZED, "Unauthorized", "A meeting session token is required.");
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        connectionTokens.put(token, session);
        JsonObject o = new JsonObject();
        o.addProperty("Url", "/signalr");
        o.addProperty("ConnectionToken", token);
        o.addProperty("ConnectionId", UUID.randomUUID().toString());
        o.addProperty("KeepAliveTimeout", 20.0);
        o.addProperty("DisconnectTimeout", 30.0);
        o.addProperty("ConnectionTimeout", 110.0);
        o.addProperty("TryWebSockets", true);
        o.addProperty("ProtocolVersion", "1.3");
        o.addProperty("TransportConnectTimeout", 5.0);
        o.addProperty("LongPollDelay", 0.0);
        return json(Status.OK, o.toString());
    }

    /** OAuth password grant: a token for a known user and password, 400 invalid_grant otherwise. */
    private Response token(IHTTPSession s, Map<String, String> form) {
        if (!"password".equals(form.get("grant_type"))) return oauthError("unsupported_grant_type", "Only grant_type=password is supported.");
        User user = form.get("username") == null ? null : users.get(form.get("username").toLowerCase(Locale.ROOT));
        if (user == null || !user.password.equals(form.get("password")))
            return oauthError("invalid_grant", "The user name or password is incorrect.");
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        userTokens.put(token, user);
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", 1209599);
        o.addProperty("userName", user.email);
        o.addProperty("roles", "Host");
        o.addProperty("meetingServerUrl", baseUrl(s) + "/");
        o.addProperty("subscription", "Standard");
        o.addProperty(".issued", now.format(DateTimeFormatter.RFC_1123_DATE_TIME));
        o.addProperty(".expires", now.plusDays(14).format(DateTimeFormatter.RFC_1123_DATE_TIME));
        return json(Status.OK, o.toString());
    }

    private Response createUser(Map<String, String> body) {
        String email = body.get("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) return message(Status.BAD_REQUEST, "A valid e-mail address is required.");
        if (users.containsKey(email.toLowerCase(Locale.ROOT))) return message(Status.CONFLICT, "A user with this e-mail address already exists.");
        String password = MeetingHub.randomLetters(8) + MeetingHub.randomDigits(4);
        String nickname = body.getOrDefault("nickname", email);
        users.put(email.toLowerCase(Locale.ROOT), new User(email, nickname, password));
        JsonObject o = new JsonObject();
        o.addProperty("email", email);
        o.addProperty("nickname", nickname);
        o.addProperty("password", password);
        return json(Status.OK, o.toString());
    }

    /** The stand-in sends no e-mail: every registered address counts as confirmed. */
    private Response confirmation(Map<String, String> body, boolean check) {
        String email = body.get("email");
        if (email == null || !users.containsKey(email.toLowerCase(Locale.ROOT))) return message(Status.NOT_FOUND, "No user with this e-mail address.");
        return json(Status.OK, check ? "true" : "");
    }

    /** Creates a meeting for the signed-in user, or renews the PINs of the one with the same SourceId. */
    private Response hostMeeting(IHTTPSession s, Map<String, String> body) {
        User user = userTokens.get(bearer(s));
        if (user == null) return json(Status.UNAUTHORIZED, "{\"Message\":\"Authorization has been denied for this request.\"}");
        String sourceId = body.getOrDefault("sourceid", UUID.randomUUID().toString());
        boolean uniquePin = Boolean.parseBoolean(body.get("uniquepin"));
        MeetingHub meeting = null;
        for (MeetingHub m : meetings.values()) if (m.owner.equals(user.email) && m.sourceId.equals(sourceId)) meeting = m;
        boolean created = meeting == null;
        if (created) {
            String shortId;
            do shortId = MeetingHub.randomDigits(3) + "-" + MeetingHub.randomDigits(3) + "-" + MeetingHub.randomDigits(3);
            while (find(shortId) != null);
            meeting = new MeetingHub(UUID.randomUUID().toString(), shortId, user.email, sourceId);
            meetings.put(meeting.id, meeting);
        }
        meeting.uniquePin = uniquePin;
        meeting.clientPin = MeetingHub.randomDigits(4);
        do meeting.moderatorPin = uniquePin ? meeting.clientPin : MeetingHub.randomDigits(4);
        while (!uniquePin && meeting.moderatorPin.equals(meeting.clientPin));
        String url = baseUrl(s);
        JsonObject item = new JsonObject();
        item.addProperty("AuthorizationServerUrl", url);
        item.addProperty("ServerUrl", url);
        item.addProperty("MeetingId", meeting.id);
        item.addProperty("ShortId", meeting.shortId);
        item.addProperty("ModeratorPin", meeting.moderatorPin);
        item.addProperty("ClientPin", meeting.clientPin);
        item.addProperty("SharedLink", URLEncoder.encode("rms://join?ServerUrl=" + url + "&MeetingId=" + meeting.shortId
                + "&PIN=" + meeting.clientPin, StandardCharsets.UTF_8));
        item.addProperty("SourceId", sourceId);
        item.addProperty("Provider", "StandIn");
        item.addProperty("UpdateTimeStamp", body.getOrDefault("updatetimestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        item.addProperty("Organizer", user.email);
        item.addProperty("UniquePin", uniquePin);
        JsonObject o = new JsonObject();
        o.add("m_Item1", item);
        o.addProperty("m_Item2", true);
        o.addProperty("m_Item3", created);
        return json(Status.OK, o.toString());
    }

    /** Meeting sign-in by meeting id (long or short) and PIN: the moderator PIN gives Moderator and Writer, the client PIN Writer. */
    private Response auth(Map<String, String> body) {
        MeetingHub meeting = find(body.get("meetingid"));
        if (meeting == null) return error(Status.NOT_FOUND, "InvalidMeeting", "The meeting ID is not valid.");
        String pin = body.get("pin");
        boolean moderator = meeting.moderatorPin.equals(pin);
        if (!moderator && !meeting.clientPin.equals(pin)) return error(Status.FORBIDDEN, "InvalidPin", "The PIN is not valid for this meeting.");
        String name = body.get("username");
        Session session = new Session(meeting, name == null || name.isEmpty() ? "Guest" : name);
        if (moderator) session.roles.add("Moderator");
        session.roles.add("Writer");
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, session);
        JsonObject o = session.toJson();
        o.addProperty("Token", token);
        o.addProperty("MeetingId", meeting.id);
        o.addProperty("ShortId", meeting.shortId);
        return json(Status.OK, o.toString());
    }

    private Response files(IHTTPSession s, String rest, boolean post) throws Exception {
        Session session = sessions.get(bearer(s));
        if (session == null) return error(Status.UNAUTHORIZED, "Unauthorized", "A meeting session token is required.");
        MeetingHub meeting = session.meeting;
        if (post && rest.isEmpty()) {
            Map<String, String> temp = new HashMap<>();
            s.parseBody(temp);
            JsonArray result = new JsonArray();
            for (Map.Entry<String, String> part : temp.entrySet()) {
                byte[] bytes = Files.readAllBytes(Paths.get(part.getValue()));
                String name = String.valueOf(s.getParms().getOrDefault(part.getKey(), part.getKey()));
                String id = UUID.randomUUID().toString();
                files.put(id, new StoredFile(name, NanoHTTPD.getMimeTypeForFile(name), bytes));
                synchronized (meeting) {
                    meeting.storedBytes += bytes.length;
                }
                JsonObject o = new JsonObject();
                o.addProperty("FileId", id);
                o.addProperty("Name", name);
                o.addProperty("Length", bytes.length);
                o.addProperty("UserUniqueId", session.userId);
                result.add(o);
            }
            if (result.size() == 0) return error(Status.BAD_REQUEST, "NoFile", "No file part in the request.");
            return json(Status.OK, result.toString());
        }
        if (rest.toLowerCase(Locale.ROOT).startsWith("canpostfile/")) {
            long bytes = Long.parseLong(rest.substring("canpostfile/".length()));
            synchronized (meeting) {
                if (meeting.storedBytes + bytes > MEETING_QUOTA_BYTES)
                    return error(Status.BAD_REQUEST, "600", "The meeting's storage quota would be exceeded.");
            }
            return json(Status.OK, "true");
        }
        StoredFile file = files.get(rest);
        if (file == null) return error(Status.NOT_FOUND, "NotFound", "No file " + rest);
        return NanoHTTPD.newFixedLengthResponse(Status.OK, file.mime, new ByteArrayInputStream(file.bytes), file.bytes.length);
    }

    private MeetingHub find(String id) {
        if (id == null) return null;
        String digits = id.replaceAll("[^0-9]", "");
        for (MeetingHub m : meetings.values())
            if (m.id.equalsIgnoreCase(id.trim()) || m.shortId.replace("-", "").equals(digits)) return m;
        return null;
    }

    private static byte[] readBody(IHTTPSession s) throws IOException {
        String length = s.getHeaders().get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        new DataInputStream(s.getInputStream()).readFully(body);
        return body;
    }

    /** A JSON object's or a url-encoded form's fields; JSON keys lower-cased (the app's bodies vary in case). */
    private static Map<String, String> fields(String contentType, String body) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (contentType.contains("json") || body.trim().startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                if (e.getValue().isJsonPrimitive()) map.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().getAsString());
            return map;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        // The OAuth form keeps its own names (grant_type, username, password); others are read lower-cased.
        Map<String, String> lower = new HashMap<>(map);
        for (Map.Entry<String, String> e : map.entrySet()) lower.putIfAbsent(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        return lower;
    }

    private static String param(IHTTPSession s, String name) {
        List<String> values = s.getParameters().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String bearer(IHTTPSession s) {
        String h = s.getHeaders().get("authorization");
        return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : "";
    }

    private String baseUrl(IHTTPSession s) {
        String host = s.getHeaders().get("host");
        return "http://" + (host != null ? host : "localhost:" + http.getListeningPort());
    }

    private static Response json(Status status, String body) {
        return NanoHTTPD.newFixedLengthResponse(status, JSON, body);
    }

    /** Error body of the meeting API (the app's CodeError): ErrorCode and Message. */
    private static Response error(Status status, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ErrorCode", code);
        o.addProperty("Message", message);
        return json(status, o.toString());
    }

    /** Error body of the registration service: message. */
    private static Response message(Status status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return json(status, o.toString());
    }

    private static Response oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return json(Status.BAD_REQUEST, o.toString());
    }
}
