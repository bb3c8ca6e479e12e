// Stand-in for the meeting server's SignalR hub "MeetingHub" (that server can't be had): one meeting's state
// in memory (pages, elements, strokes, documents, web conference flag) and the hub methods the app invokes,
// each changing that state, answering the caller and relaying its On... event to the meeting's other connections.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls run one at a time, since invoke and close lock the hub, whereas SignalR can run calls from
 * different connections at once; replies and relayed events are built by hand in the classic
 * SignalR JSON format.
 */
final class MeetingHub {
    /** Compared part by part as numbers by the app: at least "2.0.7002.32924" (GetMeetingPage) and "3.1" (CanPostFile). */
    static final String VERSION = "3.1.0";
    static final String HUB = "MeetingHub";
    static final String PAGE_SIZE = "1920,1080";
    private static final SecureRandom RANDOM = new SecureRandom();

    final String id;
    final String shortId;
    final String owner;
    final String sourceId;
    String moderatorPin;
    String clientPin;
    boolean uniquePin;
    long storedBytes;
    final List<MeetingServer.Conn> conns = new CopyOnWriteArrayList<>();
    private final JsonObject state = new JsonObject();
    /** Points of the strokes being drawn, per page and stroke UID, until their State 0 message. */
    private final Map<String, JsonArray> drawing = new HashMap<>();
    private long messageId;

    MeetingHub(String id, String shortId, String owner, String sourceId) {
        this.id = id;
        this.shortId = shortId;
        this.owner = owner;
        this.sourceId = sourceId;
        state.addProperty("MeetingId", id);
        state.addProperty("ShortId", shortId);
        state.addProperty("CreationDate", Instant.now().toString());
        state.add("Pages", new JsonObject());
        state.add("Documents", new JsonArray());
        state.addProperty("WebConferenceActive", false);
        state.addProperty("WebConferenceJoinUrl", "/conference?room=" + shortId.replace("-", ""));
        String first = "001-" + randomLetters(22);
        pages().add(first, newPage());
        state.addProperty("SelectedPageKey", first);
    }

    /** Runs one hub invocation {"I","H","M","A"} from a connection and answers {"I","R"} or {"I","E"}. */
    synchronized void invoke(MeetingServer.Conn from, JsonObject call) {
        JsonObject reply = new JsonObject();
        reply.add("I", call.get("I"));
        try {
            reply.add("R", run(from, call.get("M").getAsString(), call.has("A") ? call.getAsJsonArray("A") : new JsonArray()));
        } catch (Exception e) {
            // When a hub method throws, its own exception message goes back to the caller, whereas
            // SignalR by default sends a generic error text unless detailed errors are enabled.
            reply.addProperty("E", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        from.send(reply.toString());
    }

    private JsonElement run(MeetingServer.Conn from, String method, JsonArray a) {
        JsonObject user = from.session.toJson();
        JsonObject page = a.size() > 0 && a.get(0).isJsonPrimitive() ? pages().getAsJsonObject(a.get(0).getAsString()) : null;
        // Method names are matched case-sensitively, unlike SignalR's hub method lookup, so a name
        // in other casing falls to the default error.
        switch (method) {
            case "Version":
                return new JsonPrimitive(VERSION);
            case "GetMeeting":
                return item1(state);
            case "GetMeetingPage":
                return item1(page);
            case "GetUsers": {
                JsonArray users = new JsonArray();
                LinkedHashSet<String> seen = new LinkedHashSet<>();
                for (MeetingServer.Conn c : conns) if (seen.add(c.session.userId)) users.add(c.session.toJson());
                return item1(users);
            }
            case "PageDraw": {
                JsonObject s = a.get(1).getAsJsonObject();
                String key = str(a, 0) + "|" + str(s, "UID");
                if (s.get("State").getAsInt() == 1 || !drawing.containsKey(key)) drawing.put(key, new JsonArray());
                JsonArray points = drawing.get(key);
                String[] xy = str(s, "Point").split(",");
                JsonObject point = new JsonObject();
                point.addProperty("X", Double.parseDouble(xy[0]));
                point.addProperty("Y", Double.parseDouble(xy[1]));
                points.add(point);
                // A finished stroke is kept on its page; eraser strokes (Mode 13) and strokes inside an
                // element (Tag set) are only relayed, as the page render would draw them as ink.
                if (s.get("State").getAsInt() == 0) {
                    drawing.remove(key);
                    if (page != null && (s.get("Mode") == null || s.get("Mode").getAsInt() != 13) && isEmpty(str(s, "Tag"))) {
                        JsonObject attributes = s.has("DrawingAttributes") ? s.getAsJsonObject("DrawingAttributes").deepCopy() : new JsonObject();
                        if (!attributes.has("Height")) attributes.add("Height", attributes.has("Width") ? attributes.get("Width") : new JsonPrimitive(2));
                        if (!attributes.has("IsHighlighter")) attributes.addProperty("IsHighlighter", false);
                        JsonObject stroke = new JsonObject();
                        stroke.add("DrawingAttributes", attributes);
                        stroke.add("StylusPoints", points);
                        page.getAsJsonArray("Strokes").add(stroke);
                    }
                }
                return relay(from, "OnPageDraw", a.get(0), s, user);
            }
            case "AddElementToPage": {
                JsonObject e = a.get(1).getAsJsonObject();
                if (page == null || isEmpty(str(e, "Key"))) return new JsonPrimitive(false);
                page.getAsJsonObject("Elements").add(str(e, "Key"), e.deepCopy());
                return relay(from, "OnAddElementToPage", a.get(0), e, user);
            }
            case "SetPageElementFiles": {
                JsonObject e = element(page, str(a, 1));
                if (e == null) return new JsonPrimitive(false);
                e.add("FileId", a.get(2));
                e.add("PdfFileId", a.get(3));
                return relay(from, "onSetPageElementFiles", a.get(0), a.get(1), a.get(2), a.get(3), user);
            }
            case "UpdatePageElement": {
                JsonObject e = element(page, str(a, 1));
                if (e == null) return new JsonPrimitive(false);
                for (Map.Entry<String, JsonElement> field : a.get(2).getAsJsonObject().entrySet()) e.add(field.getKey(), field.getValue());
                return relay(from, "OnUpdatePageElement", a.get(0), a.get(1), a.get(2), user);
            }
            case "DeleteElementFromPage":
                if (page != null) page.getAsJsonObject("Elements").remove(str(a, 1));
                return relay(from, "OnDeleteElementFromPage", a.get(0), a.get(1), user);
            case "SetPageBackground":
                if (page == null) return new JsonPrimitive(false);
                page.add("Background", a.get(1));
                return relay(from, "OnSetPageBackground", a.get(0), a.get(1), user);
            case "SelectPage":
                if (page == null) pages().add(str(a, 0), newPage());
                state.add("SelectedPageKey", a.get(0));
                return relay(from, "OnSelectPage", a.get(0), user);
            case "ClonePage":
                if (page == null) return new JsonPrimitive(false);
                pages().add(str(a, 1), page.deepCopy());
                state.add("SelectedPageKey", a.get(1));  // the clone is shown: others re-render the selected page
                return relay(from, "OnClonePage", a.get(0), a.get(1), user);
            case "DeletePage":
                if (page == null) return new JsonPrimitive(false);
                pages().remove(str(a, 0));
                if (str(a, 0).equals(str(state, "SelectedPageKey")))
                    state.add("SelectedPageKey", pages().size() > 0 ? new JsonPrimitive(pages().keySet().iterator().next()) : JsonNull.INSTANCE);
                return relay(from, "OnDeletePage", a.get(0), user);
            case "ClearPage":
                if (page == null) return new JsonPrimitive(false);
                page.add("Strokes", new JsonArray());
                return relay(from, "OnClearPage", a.get(0), user);
            case "SetPageThumb":
                if (page == null) return new JsonPrimitive(false);
                page.add("ThumbFileId", a.get(1));
                return relay(from, "OnSetPageThumb", a.get(0), a.get(1), user);
            case "AddDocument": {
                JsonObject doc = new JsonObject();
                doc.add("Name", a.get(0));
                doc.add("FolderName", a.get(1));
                doc.add("FileId", JsonNull.INSTANCE);
                documents().add(doc);
                return relay(from, "OnAddDocument", a.get(0), a.get(1), user);
            }
            case "SetDocumentFile": {
                boolean found = false;
                for (JsonElement d : documents()) {
                    if (str(a, 0).equals(str(d.getAsJsonObject(), "Name")) && str(a, 1).equals(str(d.getAsJsonObject(), "FolderName"))) {
                        d.getAsJsonObject().add("FileId", a.get(2));
                        found = true;
                    }
                }
                if (!found) {
                    JsonObject doc = new JsonObject();
                    doc.add("Name", a.get(0));
                    doc.add("FolderName", a.get(1));
                    doc.add("FileId", a.get(2));
                    documents().add(doc);
                }
                return relay(from, "OnSetDocumentFile", a.get(0), a.get(1), a.get(2), user);
            }
            case "DeleteDocument":
                for (int i = documents().size() - 1; i >= 0; i--) {
                    JsonObject d = documents().get(i).getAsJsonObject();
                    if (str(a, 0).equals(str(d, "Name")) && str(a, 1).equals(str(d, "FolderName"))) {
                        documents().remove(i);
                        break;
                    }
                }
                return relay(from, "OnDeleteDocument", a.get(0), a.get(1), user);
            case "SetWebConferenceStatus":
                state.add("WebConferenceActive", a.get(0));
                return relay(from, "OnSetWebConferenceStatus", a.get(0), user);
            case "AddRoleToUsers":
            case "RemoveRoleFromUsers": {
                List<String> ids = new ArrayList<>();
                for (JsonElement e : a.get(0).getAsJsonArray()) ids.add(e.getAsString());
                for (MeetingServer.Conn c : conns) {
                    if (!ids.contains(c.session.userId)) continue;
                    if (method.equals("AddRoleToUsers")) c.session.roles.add(str(a, 1));
                    else c.session.roles.remove(str(a, 1));
                }
                // These two events carry no user object: ids, role name, timestamp.
                return relayBare(from, "On" + method, a.get(0), a.get(1), new JsonPrimitive(Instant.now().toString()));
            }
            default:
                throw new IllegalArgumentException("'" + method + "' method could not be resolved.");
        }
    }

    /** Ends the meeting for everyone: each of its connections gets the hub's Disconnect event (leave the meeting). */
    synchronized void close() {
        relayBare(null, "Disconnect");
    }

    /** Sends the event with the given arguments plus the timestamp to the other connections; answers true. */
    private JsonElement relay(MeetingServer.Conn from, String event, JsonElement... args) {
        JsonElement[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = new JsonPrimitive(Instant.now().toString());
        return relayBare(from, event, all);
    }

    private JsonElement relayBare(MeetingServer.Conn from, String event, JsonElement... args) {
        JsonObject message = new JsonObject();
        message.addProperty("H", HUB);
        message.addProperty("M", event);
        JsonArray list = new JsonArray();
        for (JsonElement arg : args) list.add(arg == null ? JsonNull.INSTANCE : arg);
        message.add("A", list);
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("C", "d-" + id.substring(0, 8) + "," + (++messageId));
        envelope.add("M", messages);
        String text = envelope.toString();
        for (MeetingServer.Conn c : conns) if (c != from) c.send(text);
        return new JsonPrimitive(true);
    }

    private JsonObject pages() {
        return state.getAsJsonObject("Pages");
    }

    private JsonArray documents() {
        return state.getAsJsonArray("Documents");
    }

    private static JsonObject element(JsonObject page, String key) {
        return page == null || key == null ? null : page.getAsJsonObject("Elements").getAsJsonObject(key);
    }

    private static JsonObject newPage() {
        JsonObject page = new JsonObject();
        page.addProperty("Size", PAGE_SIZE);
        page.addProperty("Background", "#FFFFFF");
        page.addProperty("GridType", 0);
        page.add("ThumbFileId", JsonNull.INSTANCE);
        page.add("Elements", new JsonObject());
        page.add("Strokes", new JsonArray());
        return page;
    }

    private static JsonObject item1(JsonElement value) {
        JsonObject o = new JsonObject();
        o.add("Item1", value == null ? JsonNull.INSTANCE : value.deepCopy());
        return o;
    }

    private static String str(JsonArray a, int i) {
        return i < a.size() && !a.get(i).isJsonNull() ? a.get(i).getAsString() : null;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static String randomLetters(int n) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return sb.toString();
    }

    static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }
}
