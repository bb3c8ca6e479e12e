package com.norronix.workspace.ui.activities;

import com.norronix.workspace.TestServer;
import com.norronix.workspace.TestServer.Peer;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.OnConnectionEvent;
import com.norronix.workspace.core.WhiteboardManager;
import com.norronix.workspace.network.CommunicationsCenter;

import android.graphics.Paint;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;

import com.norronix.workspace.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import standin.backend.MeetingServer;

import static com.norronix.workspace.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Whiteboard in a meeting: the app (WhiteboardActivity) and a second client (Peer) in one meeting of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MeetingBoardTest {
    private ActivityController<WhiteboardActivity> controller;
    private WhiteboardActivity board;
    private WhiteboardManager wm;
    private Peer peer;

    @Before
    public void join() throws Exception {
        TestServer.hostMeeting();
        final boolean[] open = {false};
        ConnectionManager.processUrl(RuntimeEnvironment.getApplication(), TestServer.url, TestServer.shortId, TestServer.moderatorPin, "App",
                new OnConnectionEvent() {
                    public void openWhiteboard() { open[0] = true; }
                    public void showProgress() { }
                    public void hideProgress() { }
                    public void showError(Throwable t) { throw new AssertionError(t); }
                });
        waitFor("joined", () -> open[0]);
        controller = Robolectric.buildActivity(WhiteboardActivity.class).setup();
        board = controller.get();
        wm = get(board, "whiteboardManager");
        waitFor("page loaded", () -> wm.getSelectedPageKey() != null);
        peer = new Peer(TestServer.clientPin, "Peer");
    }

    @After
    public void leave() {
        if (peer != null) peer.stop();
        CommunicationsCenter.getInstance().disconnect();
        MeetingServer.stop();
    }

    /** Job 1: pen buttons, colour, draw/select/zoom tools; the background menu changes the page on both clients. */
    @Test
    public void toolsColoursAndBackground() throws Exception {
        board.findViewById(R.id.buttonPen2).performClick();
        assertEquals(WhiteboardManager.Pencil.PENCIL_HIGHLIGHTER, get(wm, "selectedPencil"));
        ((Spinner) board.findViewById(R.id.spinnerColorSelected)).setSelection(2);
        idle();
        assertEquals(board.getColor(R.color.pencil_red), ((Paint) get(wm, "paintPencil0")).getColor());
        board.findViewById(R.id.actionSelection).performClick();
        idle();
        assertEquals(WhiteboardManager.Tools.SELECTION, wm.getSelectedTools());
        board.findViewById(R.id.actionZoom).performClick();
        idle();
        assertEquals(WhiteboardManager.Tools.ZOOM, wm.getSelectedTools());
        board.findViewById(R.id.actionDraw).performClick();
        idle();
        assertEquals(WhiteboardManager.Tools.DRAW, wm.getSelectedTools());

        String page = wm.getSelectedPageKey();
        board.findViewById(R.id.panel_option_change_background_layout).performClick();
        ListView colours = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        colours.performItemClick(null, 2, 2);
        waitFor("background sent", () -> peer.last("OnSetPageBackground") != null);
        assertEquals("#FFF9C4", peer.last("OnSetPageBackground").get(1).getAsString());
        assertEquals("#FFF9C4", background(page));
        peer.call("SetPageBackground", page, "#E3F2FD");
        waitFor("background received", () -> "#E3F2FD".equals(background(page)));
    }

    private String background(String page) {
        return (String) ((Map<?, ?>) wm.getPages().get(page)).get("Background");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
