package com.norronix.workspace;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.transport.WebsocketTransport;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.norronix.workspace.core.WhiteboardManager;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.ui.activities.JoinAMeetingActivity;
import com.norronix.workspace.ui.activities.WhiteboardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.backend.MeetingServer;

import static org.junit.Assert.assertEquals;

/** Issue 7, job 5: two participants in one meeting see each other's strokes through the hub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoClientsTest {

    private HubConnection other;

    @After
    public void tearDown() {
        if (other != null) other.stop();
        CommunicationsCenter.getInstance().disconnect();
        TestServer.stop();
    }

    private static JsonObject stroke(int state, int x, int y) {
        JsonObject s = JsonParser.parseString("{\"UID\":\"other-1\",\"Tag\":\"\",\"Size\":\"1920,1080\",\"Mode\":0,\"Time\":\"0\","
                + "\"PressureFactor\":1,\"DrawingAttributes\":{\"Color\":\"#FF000000\",\"Height\":12,\"Width\":12,\"IsHighlighter\":false}}").getAsJsonObject();
        s.addProperty("State", state);
        s.addProperty("Point", x + "," + y);
        return s;
    }

    @Test
    public void strokesTravelBetweenTwoParticipants() throws Exception {
        String url = TestServer.start(0);
        MeetingServer.addUser("ann@example.com", "Ann", "secret1");
        JsonObject m = TestServer.hostMeeting(url, "ann@example.com", "secret1");

        // The app joins by QR code and shows the meeting.
        JoinAMeetingActivity join = Robolectric.buildActivity(JoinAMeetingActivity.class).setup().get();
        join.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                url + "?MEETINGID=" + m.get("ShortId").getAsString() + "&PIN=" + m.get("ClientPin").getAsString()));
        WhiteboardActivity board = Robolectric.buildActivity(WhiteboardActivity.class, TestServer.started(WhiteboardActivity.class)).setup().get();
        WhiteboardManager manager = TestServer.field(board, "whiteboardManager");
        TestServer.await("meeting page", () -> manager.getSelectedPageKey() != null && TestServer.field0(manager, "bitmap") != null);
        String page = manager.getSelectedPageKey();

        // The second participant: a plain signalr4j client signed in to the meeting at api/auth.
        String token = TestServer.meetingToken(url, m.get("ShortId").getAsString(), m.get("ModeratorPin").getAsString());
        other = new HubConnection(url, "", true, (message, level) -> { });
        other.setCredentials(request -> request.addHeader("Authorization", "Bearer " + token));
        HubProxy hub = other.createHubProxy("MeetingHub");
        List<JsonElement[]> received = new CopyOnWriteArrayList<>();
        hub.subscribe("OnPageDraw").addReceivedHandler(received::add);
        other.start(new WebsocketTransport(other.getLogger())).get(10, TimeUnit.SECONDS);

        // Bob draws: the stroke reaches the app's canvas.
        Bitmap bitmap = TestServer.field(manager, "bitmap");
        assertEquals(0, Color.alpha(bitmap.getPixel(150, 125)));
        int[][] points = {{1, 100, 100}, {2, 200, 150}, {2, 300, 200}, {0, 300, 200}};
        for (int[] p : points) hub.invoke(Boolean.class, "PageDraw", page, stroke(p[0], p[1], p[2])).get(10, TimeUnit.SECONDS);
        TestServer.await("Bob's stroke on the canvas", () -> Color.alpha(bitmap.getPixel(150, 125)) > 0);

        // The app draws with a finger: each point reaches Bob through the hub.
        manager.setSelectedTools(WhiteboardManager.Tools.DRAW);
        View surface = TestServer.field(manager, "containerWorkspace");
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 450, 420, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 500, 440, 0));
        TestServer.await("the app's stroke at Bob", () -> received.stream().anyMatch(a -> a[1].getAsJsonObject().get("State").getAsInt() == 0));
        assertEquals(page, received.get(0)[0].getAsString());
        assertEquals(4, received.get(0).length);  // page, stroke, user, timestamp
    }
}
