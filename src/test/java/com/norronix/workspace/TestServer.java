package com.norronix.workspace;

import android.os.Looper;

import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.transport.WebsocketTransport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.backend.MeetingServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared test set-up: the stand-in meeting server with one hosted meeting, a second client on its hub, waiting. */
public final class TestServer {
    public static String url;
    public static String shortId;
    public static String clientPin;
    public static String moderatorPin;

    /** Starts the stand-in server on a free port and hosts a meeting there (token, then addplannedmeeting). */
    public static void hostMeeting() throws Exception {
        url = "http://localhost:" + MeetingServer.start(0) + "/";
        MeetingServer.addUser("host@example.com", "Host", "secret1");
        JsonObject token = post(new Request.Builder().url(url + "token").post(new FormBody.Builder()
                .add("grant_type", "password").add("username", "host@example.com").add("password", "secret1").build()));
        JsonObject item = post(new Request.Builder().url(url + "api/service/addplannedmeeting")
                .header("Authorization", "Bearer " + token.get("access_token").getAsString())
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"SourceId\":\"test\",\"UniquePin\":false}")))
                .getAsJsonObject("m_Item1");
        shortId = item.get("ShortId").getAsString();
        clientPin = item.get("ClientPin").getAsString();
        moderatorPin = item.get("ModeratorPin").getAsString();
    }

    static JsonObject post(Request.Builder request) throws Exception {
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, for 15 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Another participant of the meeting: a plain hub connection that keeps every event it receives. */
    public static final class Peer {
        public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
        private final HubConnection connection;
        private final HubProxy hub;
        private final String token;

        public Peer(String pin, String name) throws Exception {
            JsonObject auth = post(new Request.Builder().url(url + "api/auth").post(RequestBody.create(MediaType.parse("application/json"),
                    "{\"MeetingId\":\"" + shortId + "\",\"Pin\":\"" + pin + "\",\"UserName\":\"" + name + "\"}")));
            connection = new HubConnection(url, "", true, (message, level) -> { });
            token = auth.get("Token").getAsString();
            connection.setCredentials(r -> r.addHeader("Authorization", "Bearer " + token));
            hub = connection.createHubProxy("MeetingHub");
            connection.received(json -> {
                if (json.isJsonObject() && json.getAsJsonObject().has("M")) events.add(json.getAsJsonObject());
            });
            connection.start(new WebsocketTransport(connection.getLogger())).get();
        }

        public JsonElement call(String method, Object... args) throws Exception {
            return hub.invoke(JsonElement.class, method, args).get();
        }

        /** Uploads the file to api/files; returns its FileId. */
        public String upload(File file) throws Exception {
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(file.getName(), file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file)).build();
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url + "api/files")
                    .header("Authorization", "Bearer " + token).post(body).build()).execute()) {
                return JsonParser.parseString(response.body().string()).getAsJsonArray().get(0).getAsJsonObject().get("FileId").getAsString();
            }
        }

        /** Places a 300x200 element of that file at (x, y) on the page (AddElementToPage, SetPageElementFiles); returns its key. */
        public String place(String page, String name, String fileId, int x, int y) throws Exception {
            String key = java.util.UUID.randomUUID().toString();
            JsonObject element = JsonParser.parseString("{\"Name\":\"" + name + "\",\"Size\":\"300,200\",\"ContainerSize\":\"1920,1080\",\"ZIndex\":1,"
                    + "\"ManipulationData\":{\"X\":" + x + ",\"Y\":" + y + ",\"ScaleX\":1,\"ScaleY\":1,\"Rotation\":0}}").getAsJsonObject();
            element.addProperty("Key", key);
            call("AddElementToPage", page, element);
            call("SetPageElementFiles", page, key, fileId, fileId);
            return key;
        }

        /** The arguments of the last event of that name, or null. */
        public JsonArray last(String event) {
            synchronized (events) {
                for (int i = events.size() - 1; i >= 0; i--)
                    if (event.equals(events.get(i).get("M").getAsString())) return events.get(i).getAsJsonArray("A");
            }
            return null;
        }

        public void stop() {
            connection.stop();
        }
    }
}
