package com.norronix.workspace;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norronix.workspace.login.network.ApiClient;

import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.transport.WebsocketTransport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.OnConnectionEvent;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.login.model.HostMeetingResponse;
import com.norronix.workspace.login.model.MItem1;
import com.norronix.workspace.ui.activities.WhiteboardActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import butterknife.internal.DebouncingOnClickListener;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import standin.backend.MeetingServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in meeting server for tests, and waits that run the main looper while OkHttp and SignalR threads work. */
public final class TestServer {
    private static final OkHttpClient HTTP = new OkHttpClient();

    private TestServer() {
    }

    /** Starts the stand-in (0 = a free port), points the app's fallback URL at it and returns its URL ("http://localhost:N/"). */
    public static String start(int port) throws Exception {
        String url = "http://localhost:" + MeetingServer.start(port) + "/";
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, url);
        // A device has an Android id and an installed app is signed; the encrypted password store reads both.
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("00")};
        return url;
    }

    public static void stop() {
        MeetingServer.stop();
        System.clearProperty(ApiClient.SERVER_URL_PROPERTY);
    }

    /** Runs the main looper, its clock 50 ms on per round, until the condition holds (at most ~10 s). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 200; i++) {
            looper.idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        looper.idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Waits until an activity of the class is started (from anywhere in the app) and returns its intent. */
    public static Intent started(Class<? extends Activity> type) throws InterruptedException {
        return started(type.getSimpleName(), i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
    }

    public static Intent started(String what, Predicate<Intent> match) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(what, () -> {
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (match.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Signs in to the meeting at api/auth as the app does; returns the session token for the hub. */
    public static String meetingToken(String url, String meetingId, String pin) throws Exception {
        String auth = "{\"MeetingId\":\"" + meetingId + "\",\"Pin\":\"" + pin + "\",\"UserName\":\"Bob\"}";
        return JsonParser.parseString(new OkHttpClient().newCall(new Request.Builder().url(url + "api/auth")
                .post(RequestBody.create(MediaType.parse("application/json"), auth)).build()).execute().body().string())
                .getAsJsonObject().get("Token").getAsString();
    }

    /** True if a TextView in the activity's window (a Snackbar, an error) or the last toast shows the text. */
    public static boolean shows(Activity activity, String text) {
        return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())) || find(activity.getWindow().getDecorView(), text);
    }

    private static boolean find(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (find(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Another participant of a meeting: a plain hub connection (signalr4j) that keeps every event it receives. */
    public static final class Peer {
        public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
        private final String url;
        private final String token;
        private final HubConnection connection;
        private final HubProxy hub;

        public Peer(String url, String meetingId, String pin) throws Exception {
            this.url = url;
            token = meetingToken(url, meetingId, pin);
            connection = new HubConnection(url, "", true, (message, level) -> { });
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
            String key = UUID.randomUUID().toString();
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

    /** Signs in a fresh host and hosts a meeting as the app's host dialog does (the answer kept in MainSingleton). */
    public static MItem1 hostMeeting(String url, boolean uniquePin) throws IOException {
        MeetingServer.addUser("host@example.com", "Host", "secret");
        String token = new Gson().fromJson(post(url + "token", new FormBody.Builder().add("grant_type", "password")
                .add("username", "host@example.com").add("password", "secret").build(), null), JsonObject.class)
                .get("access_token").getAsString();
        String body = "{\"UniquePin\":" + uniquePin + ",\"SourceId\":\"test\",\"UpdateTimeStamp\":1}";
        HostMeetingResponse response = new Gson().fromJson(post(url + "api/service/addplannedmeeting",
                RequestBody.create(MediaType.parse("application/json"), body), token), HostMeetingResponse.class);
        MainSingleton.getInstance().hostMeetingResponse = response;
        return response.getMItem1();
    }

    /** Joins the meeting through ConnectionManager and starts the whiteboard once the hub is connected. */
    public static ActivityController<WhiteboardActivity> joinWhiteboard(String url, String meetingId, String pin) throws InterruptedException {
        join(url, meetingId, pin);
        // ButterKnife's one-click-per-frame gate is static; a test that ended right after a click leaves it shut.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        ActivityController<WhiteboardActivity> controller = Robolectric.buildActivity(WhiteboardActivity.class).setup();
        idle(1500);
        return controller;
    }

    /** Signs in to the meeting and connects the hub through ConnectionManager, as the join screens do. */
    public static void join(String url, String meetingId, String pin) throws InterruptedException {
        boolean[] open = {false};
        Throwable[] error = {null};
        ConnectionManager.processUrl(RuntimeEnvironment.getApplication(), url, meetingId, pin, "Tester", new OnConnectionEvent() {
            public void showProgress() {
            }

            public void hideProgress() {
            }

            public void openWhiteboard() {
                open[0] = true;
            }

            public void showError(Throwable e) {
                error[0] = e;
            }
        });
        await("joined", () -> open[0] || error[0] != null);
        assertTrue("join failed: " + error[0], open[0]);
    }

    /** Runs the main looper for about the given time, in real time. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    private static String post(String url, RequestBody body, String bearer) throws IOException {
        Request.Builder request = new Request.Builder().url(url).post(body);
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        try (okhttp3.Response response = HTTP.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }
}
