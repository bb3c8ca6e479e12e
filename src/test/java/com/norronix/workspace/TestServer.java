package com.norronix.workspace;

import android.os.Looper;

import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.transport.WebsocketTransport;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.OnConnectionEvent;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.login.model.HostMeetingResponse;
import com.norronix.workspace.login.model.MItem1;
import com.norronix.workspace.ui.activities.WhiteboardActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import butterknife.internal.DebouncingOnClickListener;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import standin.backend.MeetingServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: the stand-in server on a free port, a hosted meeting, the app joined to it, a second hub client. */
public final class TestServer {
    private static final OkHttpClient HTTP = new OkHttpClient();
    /** The meeting token of the last second client (for api/files). */
    public static String lastToken;

    private TestServer() {
    }

    /** Starts the server and points the app's fallback URL at it; returns its base URL ("http://localhost:port/"). */
    public static String start() throws IOException {
        String url = "http://localhost:" + MeetingServer.start(0) + "/";
        System.setProperty("workspace.server.url", url);
        return url;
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
    public static ActivityController<WhiteboardActivity> joinWhiteboard(String url, String meetingId, String pin) {
        join(url, meetingId, pin);
        // ButterKnife's one-click-per-frame gate is static; a test that ended right after a click leaves it shut.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        ActivityController<WhiteboardActivity> controller = Robolectric.buildActivity(WhiteboardActivity.class).setup();
        idle(1500);
        return controller;
    }

    /** Signs in to the meeting and connects the hub through ConnectionManager, as the join screens do. */
    public static void join(String url, String meetingId, String pin) {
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
        waitUntil(() -> open[0] || error[0] != null);
        assertTrue("join failed: " + error[0], open[0]);
    }

    /** A second participant: a plain hub connection signed in at api/auth with the given PIN. */
    public static HubProxy secondClient(String url, String meetingId, String pin, HubConnection[] connection) throws Exception {
        JsonObject auth = new Gson().fromJson(post(url + "api/auth", RequestBody.create(MediaType.parse("application/json"),
                "{\"MeetingId\":\"" + meetingId + "\",\"Pin\":\"" + pin + "\",\"UserName\":\"Other\"}"), null), JsonObject.class);
        String token = auth.get("Token").getAsString();
        lastToken = token;
        HubConnection hub = new HubConnection(url, "", true, (m, l) -> { });
        hub.setCredentials(r -> r.addHeader("Authorization", "Bearer " + token));
        HubProxy proxy = hub.createHubProxy("MeetingHub");
        connection[0] = hub;
        hub.start(new WebsocketTransport(hub.getLogger())).get();
        return proxy;
    }

    /** Runs the main looper (and lets the server's threads work) until the condition holds or 10 s pass. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(20);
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

    /** Uploads a small PNG to api/files as the given participant's bearer; returns its file id. */
    public static String uploadPng(String url, String bearer, int w, int h) throws IOException {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("attachment",
                "pic.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build();
        return new Gson().fromJson(post(url + "api/files", body, bearer), com.google.gson.JsonArray.class)
                .get(0).getAsJsonObject().get("FileId").getAsString();
    }

    private static String post(String url, RequestBody body, String bearer) throws IOException {
        Request.Builder request = new Request.Builder().url(url).post(body);
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        try (okhttp3.Response response = HTTP.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }
}
