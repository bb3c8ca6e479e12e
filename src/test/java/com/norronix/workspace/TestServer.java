package com.norronix.workspace;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norronix.workspace.login.network.ApiClient;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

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

    /** Runs the main looper until the condition holds (at most ~10 s). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 200; i++) {
            looper.idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        looper.idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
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
