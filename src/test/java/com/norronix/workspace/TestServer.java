package com.norronix.workspace;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norronix.workspace.login.network.ApiClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import standin.backend.MeetingServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in meeting server for tests, and waits that run the main looper while OkHttp and SignalR threads work. */
public final class TestServer {

    private TestServer() {
    }

    /** Starts the stand-in (0 = a free port), points the app's fallback URL at it and returns its URL ("http://localhost:N/"). */
    public static String start(int port) throws Exception {
        String url = "http://localhost:" + MeetingServer.start(port) + "/";
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, url);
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

    /** Signs the user in and hosts a meeting over plain HTTP; returns the meeting (m_Item1: ShortId, ClientPin, ...). */
    public static JsonObject hostMeeting(String url, String email, String password) throws Exception {
        OkHttpClient http = new OkHttpClient();
        String form = "grant_type=password&username=" + email + "&password=" + password;
        String token = JsonParser.parseString(http.newCall(new Request.Builder().url(url + "token")
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form)).build())
                .execute().body().string()).getAsJsonObject().get("access_token").getAsString();
        String body = "{\"UpdateTimeStamp\":1,\"UniquePin\":false,\"SourceId\":\"" + UUID.randomUUID() + "\"}";
        return JsonParser.parseString(http.newCall(new Request.Builder().url(url + "api/service/addplannedmeeting")
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build())
                .execute().body().string()).getAsJsonObject().getAsJsonObject("m_Item1");
    }

    /** Signs in to the meeting at api/auth as the app does; returns the session token for the hub. */
    public static String meetingToken(String url, String meetingId, String pin) throws Exception {
        String auth = "{\"MeetingId\":\"" + meetingId + "\",\"Pin\":\"" + pin + "\",\"UserName\":\"Bob\"}";
        return JsonParser.parseString(new OkHttpClient().newCall(new Request.Builder().url(url + "api/auth")
                .post(RequestBody.create(MediaType.parse("application/json"), auth)).build()).execute().body().string())
                .getAsJsonObject().get("Token").getAsString();
    }

    /** A private field of the app's object (e.g. an activity's whiteboardManager). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** field() for use inside a wait's condition. */
    public static Object field0(Object owner, String name) {
        try {
            return field(owner, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
}
