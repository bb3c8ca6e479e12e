/*
 * Robolectric tests that drive the whiteboard activity while it is joined to a meeting on a local
 * test server, with a second client (Peer) in the same meeting. The Peer sends calls and records
 * each event it receives. Setup starts the server, hosts and joins a meeting, builds the activity
 * and waits for its first page. Teardown drains the activity's static server-event queue before
 * stopping the peer, the connection and the server. Each test acts on one side, through views,
 * menu items, built touch and drag events or peer.call, then polls with await until the effect
 * shows on the other side. The other side is read through peer.events or through the manager's
 * private fields, read by reflection.
 */
package com.norronix.workspace.ui.activities;

import com.norronix.workspace.TestServer;
import com.norronix.workspace.TestServer.Peer;
import com.norronix.workspace.core.WhiteboardManager;
import com.norronix.workspace.network.CommunicationsCenter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.Spinner;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;
import com.norronix.workspace.login.model.MItem1;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.R;
import com.norronix.workspace.core.SessionManager;
import com.norronix.workspace.model.MeetingDocument;
import com.norronix.workspace.model.Page;
import com.norronix.workspace.ui.adapters.FileManagerAdapter;
import com.norronix.workspace.ui.adapters.PagesAdapter;
import com.norronix.workspace.ui.dialog.PlayerDialogFragment;
import com.norronix.workspace.ui.factory.elements.ElementType;
import io.antmedia.webrtcandroidframework.apprtc.CallActivity;
import com.norronix.workspace.ui.factory.elements.ElementLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import standin.backend.MeetingServer;

import static com.norronix.workspace.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.Shadows.shadowOf;

/** Whiteboard in a meeting: the app (WhiteboardActivity) and a second client (Peer) in one meeting of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MeetingBoardTest {
    /**
     * Activity under test, built anew for every test by join.
     */
    private WhiteboardActivity board;
    /**
     * The activity's private whiteboardManager, read by reflection; tests read the selected page,
     * tool, pages map and element layouts from it.
     */
    private WhiteboardManager wm;
    /**
     * Second meeting client; its events list is what state, count and last search.
     */
    private Peer peer;

    @Before
    public void join() throws Exception {
        // Order matters here: the server comes up, a meeting is hosted and joined with the
        // moderator PIN, and only then is the activity built.
        String url = TestServer.start(0);
        MItem1 meeting = TestServer.hostMeeting(url, false);
        TestServer.join(url, meeting.getShortId(), meeting.getModeratorPin());
        board = Robolectric.buildActivity(WhiteboardActivity.class).setup().get();
        wm = getField(board, "whiteboardManager");
        // Tests read wm.getSelectedPageKey() directly, so setup blocks until the first page has
        // been selected.
        await("page loaded", () -> wm.getSelectedPageKey() != null);
        // The peer joins last, with the client PIN rather than the moderator PIN.
        peer = new Peer(url, meeting.getShortId(), meeting.getClientPin());
    }

    @After
    public void leave() throws Exception {
        // The server-event queue is static: a wait left by this board must not hold the next test's board
        ThreadPoolExecutor queue = ReflectionHelpers.getStaticField(WhiteboardActivity.class, "queueServerEvents");
        // unlockServer is private, so it is called by reflection.
        Method unlock = WhiteboardActivity.class.getDeclaredMethod("unlockServer");
        unlock.setAccessible(true);
        // At most 100 rounds of 20 ms, about 2 s in all, each unlocking the board again while a
        // task is active or queued. After the last round teardown goes on even if the queue is
        // still busy.
        for (int i = 0; i < 100 && queue.getActiveCount() + queue.getQueue().size() > 0; i++) {
            unlock.invoke(board);
            Thread.sleep(20);
        }
        // peer is null when join failed before the Peer was made.
        if (peer != null) peer.stop();
        // The singleton's connection is closed here, or it would carry over into the next test.
        CommunicationsCenter.getInstance().disconnect();
        TestServer.stop();
    }

    /** Pen buttons, colour, draw/select/zoom tools; the background menu changes the page on both clients. */
    @Test
    public void toolsColoursAndBackground() throws Exception {
        click(R.id.buttonPen2);
        // buttonPen2 is expected to select the highlighter pencil.
        assertEquals(WhiteboardManager.Pencil.PENCIL_HIGHLIGHTER, getField(wm, "selectedPencil"));
        ((Spinner) board.findViewById(R.id.spinnerColorSelected)).setSelection(2);
        idle();
        // The chosen colour must land on paintPencil0, the paint read by reflection.
        assertEquals(board.getColor(R.color.pencil_red), ((Paint) getField(wm, "paintPencil0")).getColor());
        click(R.id.actionSelection);
        assertEquals(WhiteboardManager.Tools.SELECTION, wm.getSelectedTools());
        click(R.id.actionZoom);
        assertEquals(WhiteboardManager.Tools.ZOOM, wm.getSelectedTools());
        click(R.id.actionDraw);
        assertEquals(WhiteboardManager.Tools.DRAW, wm.getSelectedTools());

        // The key is captured first so that both the sent and the received background refer to the
        // same page.
        String page = wm.getSelectedPageKey();
        click(R.id.panel_option_change_background_layout);
        // The background menu is an AlertDialog list; item 2 is clicked through its ListView.
        ListView colours = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        colours.performItemClick(null, 2, 2);
        // Argument 1 of OnSetPageBackground carries the colour string.
        await("background sent", () -> peer.last("OnSetPageBackground") != null);
        assertEquals("#FFF9C4", peer.last("OnSetPageBackground").get(1).getAsString());
        // The board's own page map changes as well as the peer's view.
        assertEquals("#FFF9C4", background(page));
        // Reverse direction: the peer sets a colour and the board's page map must follow.
        peer.call("SetPageBackground", page, "#E3F2FD");
        await("background received", () -> "#E3F2FD".equals(background(page)));
    }

    /** The other client's stroke is drawn on the canvas; a finger's stroke reaches the other client. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void strokesTravelBetweenTheClients() throws Exception {
        String page = wm.getSelectedPageKey();
        // The canvas bitmap is created after the page loads, so the test waits for it before
        // reading pixels.
        await("canvas", () -> getField(wm, "bitmap") != null);
        Bitmap bitmap = getField(wm, "bitmap");
        // (150, 125) is the midpoint of the first segment, from (100, 100) to (200, 150), so it is
        // transparent before the stroke and inked after it.
        assertEquals(0, Color.alpha(bitmap.getPixel(150, 125)));
        // Each row is {state, x, y}: state 1 opens the stroke, 2 adds points, and 0 closes it at
        // the last point.
        peerStroke(page, "", new int[][]{{1, 100, 100}, {2, 200, 150}, {2, 300, 200}, {0, 300, 200}});
        await("the peer's stroke on the canvas", () -> Color.alpha(bitmap.getPixel(150, 125)) > 0);

        click(R.id.actionDraw);
        // The first touch sets downTime, and the following events of the gesture reuse it.
        touch(MotionEvent.ACTION_DOWN, 400, 400);
        touch(MotionEvent.ACTION_MOVE, 450, 420);
        touch(MotionEvent.ACTION_UP, 500, 440);
        // Earlier OnPageDraw events of the same stroke carry other states, so the wait is for the
        // one whose State is 0.
        await("the app's stroke at the peer", () -> peer.last("OnPageDraw") != null
                && peer.last("OnPageDraw").get(1).getAsJsonObject().get("State").getAsInt() == 0);
        assertEquals(page, peer.last("OnPageDraw").get(0).getAsString());
        // Argument 0 is the page key, matching the page shown.
        assertEquals(4, peer.last("OnPageDraw").size());  // page, stroke, user, timestamp

        // another page's data (a stroke at y 800) arriving while this page shows stays off this page's canvas
        wm.updatePageData("other", (LinkedTreeMap) new Gson().fromJson("{Size:'1920,1080',"
                + "Background:'#FFFFFF',GridType:0,Strokes:[{DrawingAttributes:{Color:'#FF000000',Height:12,IsHighlighter:false},"
                + "StylusPoints:[{X:1000,Y:800},{X:1100,Y:800}]}]}", Object.class), wm::refreshCanvas);
        // idleFor runs main-looper tasks delayed by up to 1.6 s, so any refresh posted by
        // updatePageData has run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(page, wm.getSelectedPageKey());
        assertEquals(0, Color.alpha(((Bitmap) getField(wm, "bitmap")).getPixel(1050, 800)));

        // the other client puts an element in fullscreen and takes it out: the next stroke goes to the page again
        String key = shown(peer.place(page, "i.png", peer.upload(png("i.png")), 60, 60)).getElementInfo().getKey();
        for (boolean fullscreen : new boolean[]{true, false}) {
            // Each round resends the whole element state, with only InFullscreen changed.
            peer.call("UpdatePageElement", page, key, JsonParser.parseString("{Size:'300,200',ZIndex:1,InFullscreen:" + fullscreen
                    + ",ManipulationData:{X:60,Y:60,ScaleX:1,ScaleY:1,Rotation:0}}"));
            // While an element is fullscreen, the canvas view is expected to be invisible.
            int shown = fullscreen ? View.INVISIBLE : View.VISIBLE;
            await("fullscreen " + fullscreen, () -> board.findViewById(R.id.canvasWorkspace).getVisibility() == shown);
        }
        // The count before the stroke lets the wait tell a new OnPageDraw from the earlier ones.
        int sent = count("OnPageDraw");
        touch(MotionEvent.ACTION_DOWN, 400, 600);
        touch(MotionEvent.ACTION_UP, 500, 640);
        await("the next stroke at the peer", () -> count("OnPageDraw") > sent && peer.last("OnPageDraw").get(1).getAsJsonObject().get("State").getAsInt() == 0);
        // An empty Tag marks a stroke on the page rather than on an element, as in peerStroke.
        assertEquals("", peer.last("OnPageDraw").get(1).getAsJsonObject().get("Tag").getAsString());

        // On a PDF, the app's erase and then the peer's stroke over it: paging away and back redraws them in that order
        ElementLayout doc = shown(peer.place(page, "d.pdf", peer.upload(pdf("d.pdf", 2)), 40, 40));
        // SRC_OUT with a 20 px stroke clears along the line from (10, 50) to (150, 50) on the
        // PDF's own canvas.
        Paint erase = new Paint();
        erase.setStyle(Paint.Style.STROKE);
        erase.setStrokeWidth(20);
        erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        Path line = new Path();
        line.moveTo(10, 50);
        line.lineTo(150, 50);
        doc.drawPath(line, erase, WhiteboardManager.Pencil.ERASE);
        // The peer's stroke carries the PDF's key as its tag and follows the same line, so pixel
        // (80, 50) lies under both the erase and the stroke.
        peerStroke(page, doc.getElementInfo().getKey(), new int[][]{{1, 10, 50}, {2, 80, 50}, {2, 150, 50}, {0, 150, 50}});
        await("the peer's stroke on the PDF", () -> Color.alpha(((Bitmap) getField(doc.getCanvasView(), "bitmapElements")).getPixel(80, 50)) > 0);
        // Paging away and back redraws the page's stored strokes. The pixel stays inked only if
        // the erase is replayed before the peer's stroke.
        doc.changePage(1);
        doc.changePage(0);
        assertTrue(Color.alpha(((Bitmap) getField(doc.getCanvasView(), "bitmapElements")).getPixel(80, 50)) > 0);
    }

    /** Text, note, image (picker and camera), PDF and video are uploaded, placed and reach the other client. */
    @Test
    public void addElementsOfEveryKind() throws Exception {
        // Each kind goes through added, which waits for a new onSetPageElementFiles event and
        // checks the element's type and file id.
        added(() -> {
            shadowOf(board).clickMenuItem(R.id.menu_whiteboard_add_text);
            EditText text = getField(board, "editTextForAddTextTool");
            text.setText("Hello");
            // IME_ACTION_DONE on the edit field finishes the text tool.
            text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }, ElementType.TEXT);
        // The note menu item yields a MARKER element.
        added(() -> shadowOf(board).clickMenuItem(R.id.menu_whiteboard_add_note), ElementType.MARKER);
        added(() -> pick(R.id.menu_whiteboard_choose_image, png("picked.png")), ElementType.IMAGE);
        File doc = pdf("doc.pdf", 2);
        added(() -> pick(R.id.menu_whiteboard_choose_file, doc), ElementType.PDF);
        // isOpen reads /proc/self/fd, so this check only works on Linux.
        assertFalse("the picked PDF is closed once placed", isOpen(doc));
        added(() -> {
            shadowOf(board).clickMenuItem(R.id.menu_whiteboard_take_photo);  // first use: the camera opens once allowed
            // Robolectric records the permission request, and the test answers it itself.
            String[] asked = shadowOf(board).getLastRequestedPermission().requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            // Every grant result is 0, which is PackageManager.PERMISSION_GRANTED.
            board.onRequestPermissionsResult(shadowOf(board).getLastRequestedPermission().requestCode, asked, new int[]{0, 0});
            Intent camera = shadowOf(board).getNextStartedActivity();
            // The camera intent's EXTRA_OUTPUT names the file to fill, so the PNG is copied there
            // before the result returns.
            Files.copy(png("camera.png").toPath(), new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            // The result carries no data Intent, so the image can only come from the EXTRA_OUTPUT
            // file.
            shadowOf(board).receiveResult(camera, Activity.RESULT_OK, null);
        }, ElementType.IMAGE);
        ResolveInfo recorder = new ResolveInfo();
        recorder.activityInfo = new ActivityInfo();
        recorder.activityInfo.packageName = "camera";
        recorder.activityInfo.name = "Camera";
        // This registers an activity for video-capture intents with the shadow package manager,
        // which by default resolves none.
        shadowOf(board.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), recorder);
        // The clip's content is not a video; only placement and upload are checked.
        added(() -> pick(R.id.menu_whiteboard_take_video, file("clip.mp4", "not really a video")), ElementType.MP4);
    }

    /** Each type ElementsFactory renders shows here from a file of that type placed by the other client. */
    @Test
    public void showsEveryTypeFromTheOtherClient() throws Exception {
        // The permissions are granted before any element appears; the wait below needs
        // webRTCClient to exist.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CallActivity.MANDATORY_PERMISSIONS);
        String page = wm.getSelectedPageKey();
        ElementLayout text = shown(peer.place(page, "t.txt", peer.upload(file("t.txt", "From peer")), 10, 10));
        // The .url file is in InternetShortcut form; its URL= line is what the WebView must load.
        ElementLayout url = shown(peer.place(page, "l.url", peer.upload(file("l.url", "[InternetShortcut]\nURL=http://localhost/page\n")), 20, 20));
        ElementLayout pdf = shown(peer.place(page, "d.pdf", peer.upload(pdf("d.pdf", 3)), 30, 30));
        ElementLayout mp4 = shown(peer.place(page, "v.mp4", peer.upload(file("v.mp4", "video")), 40, 40));
        ElementLayout marker = shown(peer.place(page, "n.marker", peer.upload(file("n.marker", "600;600")), 50, 50));
        ElementLayout image = shown(peer.place(page, "i.png", peer.upload(png("i.png")), 60, 60));
        // The cast file is JSON naming a server URL and a stream identifier.
        ElementLayout cast = shown(peer.place(page, "c.magocast", peer.upload(file("c.magocast",
                "{\"ServerUrl\":\"ws://localhost:5080/live/\",\"Identifier\":\"stream1\"}")), 70, 70));
        // Contents load asynchronously, so one wait covers every element's content.
        await("files shown", () -> "From peer".contentEquals(((TextView) text.getContentView()).getText())
                && "http://localhost/page".equals(shadowOf((WebView) url.getContentView()).getLastLoadedUrl())
                && ((PDFView) pdf.getContentView()).getPageCount() == 3
                && playerOf(mp4) != null
                && ((ImageView) image.getContentView()).getDrawable() != null
                && getField(wm, "webRTCClient") != null);
        assertEquals(ElementType.MARKER, marker.getElementType());
        assertEquals("ws://localhost:5080/live/websocket", getField(getField(wm, "webRTCClient"), "url"));
        assertEquals(ElementType.MAGOCAST, cast.getElementType());

        // the page shown again: the old video player and stream client are released for the new ones
        Object player = playerOf(mp4);
        Object client = getField(wm, "webRTCClient");
        // Selecting the page already shown renders it anew.
        peer.call("SelectPage", page);
        // The comparison is by identity, so it passes only once a new client object has replaced
        // the old one.
        await("page shown again", () -> getField(wm, "webRTCClient") != client);
        // A null mediaSource and a null url are the marks of release that this test reads.
        assertNull(getField(player, "mediaSource"));
        assertNull(getField(client, "url"));

        // the other client deletes the video: its player is stopped and released with it
        String video = mp4.getElementInfo().getKey();
        // Rendering anew builds a new layout and player for the same key, so the test waits for
        // them.
        await("video shown again", () -> wm.getElementsList().containsKey(video)
                && playerOf(wm.getElementsList().get(video)) != null);
        Object shownPlayer = playerOf(wm.getElementsList().get(video));
        peer.call("DeleteElementFromPage", page, video);
        // The key has left the elements list, and the player taken just before the delete has
        // dropped its media source.
        await("video released", () -> !wm.getElementsList().containsKey(video) && getField(shownPlayer, "mediaSource") == null);
    }

    /** Select, move, scale and rotate by touch, front/back, copy, edit and delete reach the other client. */
    @Test
    public void manipulateElements() throws Exception {
        String page = wm.getSelectedPageKey();
        // The image at (60, 60) and the text at (20, 300) both appear on the board before any
        // touch.
        ElementLayout image = shown(peer.place(page, "i.png", peer.upload(png("i.png")), 60, 60));
        ElementLayout text = shown(peer.place(page, "t.txt", peer.upload(file("t.txt", "Old")), 20, 300));
        String key = image.getElementInfo().getKey();
        click(R.id.actionSelection);
        // centre maps the layout's middle through its current matrix, so it stays right after
        // moves, scaling or rotation.
        PointF c = centre(image);
        touch(MotionEvent.ACTION_DOWN, c.x, c.y);
        // A single DOWN with the selection tool selects the element under the finger.
        assertSame(image, ElementLayout.getSelectedElementLayout());
        assertEquals(key, wm.getSelectedElementKey());
        click(R.id.actionDraw);  // back to the selection tool: the selected element's bar is shown again
        click(R.id.actionSelection);
        assertEquals(View.VISIBLE, board.findViewById(R.id.containerBottomBarSelection).getVisibility());
        // The last state sent to the peer before any move, used as the baseline for the checks
        // below.
        JsonObject before = state(key);
        // The pause puts each move more than SKIP_TIME_FPS after the previous event.
        Thread.sleep(Configuration.SKIP_TIME_FPS + 5);
        touch(MotionEvent.ACTION_MOVE, c.x + 30, c.y + 20);
        touch(MotionEvent.ACTION_UP, c.x + 30, c.y + 20);
        // md returns NaN when no state was sent yet, and NaN fails every comparison, so the wait
        // keeps polling.
        await("moved", () -> md(key, "X") > md(before, "X") && md(key, "Y") > md(before, "Y"));
        c = centre(image);  // a purely horizontal drag moves it too
        double x = image.getElementState().getManipulationData().getX(), y = image.getElementState().getManipulationData().getY();
        touch(MotionEvent.ACTION_DOWN, c.x, c.y);
        Thread.sleep(Configuration.SKIP_TIME_FPS + 5);
        touch(MotionEvent.ACTION_MOVE, c.x + 30, c.y);
        touch(MotionEvent.ACTION_UP, c.x + 30, c.y);
        // A 30 px drag with no vertical part must change X by 30 and leave Y, within half a pixel.
        assertEquals(x + 30, image.getElementState().getManipulationData().getX(), 0.5);
        assertEquals(y, image.getElementState().getManipulationData().getY(), 0.5);

        c = centre(image);  // pinch: the first finger on the element, the second beyond the minimum span
        touch(MotionEvent.ACTION_DOWN, c.x, c.y);
        // pointer sets pointer index 1 into the action, so this DOWN is the second finger's.
        pointer(MotionEvent.ACTION_POINTER_DOWN, c.x, c.y, c.x + 200, c.y);
        for (int i = 1; i <= 5; i++) {
            Thread.sleep(Configuration.SKIP_TIME_FPS + 5);
            // The second finger moves out 20 px per step, from 220 to 300 px from the first, so
            // the span grows from 200 to 300.
            touch(MotionEvent.ACTION_MOVE, c.x, c.y, c.x + 200 + 20 * i, c.y);
        }
        pointer(MotionEvent.ACTION_POINTER_UP, c.x, c.y, c.x + 300, c.y);
        touch(MotionEvent.ACTION_UP, c.x, c.y);
        await("scaled", () -> md(key, "ScaleX") > md(before, "ScaleX"));
        // turned[0] holds the rotation before the twists, and turned[1] and turned[2] hold it
        // after each twist.
        double[] turned = {image.getElementState().getManipulationData().getRotation(), 0, 0};
        for (int twist = 1; twist <= 2; twist++) {  // twice: both fingers on the element; the second twist turns as far as the first
            c = centre(image);
            touch(MotionEvent.ACTION_DOWN, c.x, c.y);
            // The second finger starts 10 px right of the first, close enough that both lie on the
            // element.
            pointer(MotionEvent.ACTION_POINTER_DOWN, c.x, c.y, c.x + 10, c.y);
            for (int i = 1; i <= 3; i++) {
                Thread.sleep(Configuration.SKIP_TIME_FPS + 5);
                // The second finger circles the first at radius 10, at angles of 0.2, 0.4 and 0.6
                // rad.
                touch(MotionEvent.ACTION_MOVE, c.x, c.y, c.x + 10 * (float) Math.cos(i * 0.2), c.y + 10 * (float) Math.sin(i * 0.2));
            }
            // The lift position, straight below the first finger, differs from the last move's
            // position.
            pointer(MotionEvent.ACTION_POINTER_UP, c.x, c.y, c.x, c.y + 10);
            touch(MotionEvent.ACTION_UP, c.x, c.y);
            turned[twist] = image.getElementState().getManipulationData().getRotation();
        }
        // Equal twists must turn equally, within 1, so the second twist may not keep state from
        // the first.
        assertEquals(turned[1] - turned[0], turned[2] - turned[1], 1);
        await("rotated", () -> md(key, "Rotation") != md(before, "Rotation"));

        click(R.id.buttonMoveBack);
        // The image's ZIndex in the last sent state is compared with the text's ZIndex.
        await("sent back", () -> state(key).get("ZIndex").getAsInt() < text.getElementInfo().getZIndex());
        click(R.id.buttonMoveFront);
        await("brought to front", () -> state(key).get("ZIndex").getAsInt() > text.getElementInfo().getZIndex());

        int elements = wm.getElementsList().size();
        click(R.id.buttonCopyElement);
        // The copy's key, argument 1 of onSetPageElementFiles, must differ from the original's.
        await("copied", () -> wm.getElementsList().size() == elements + 1 && peer.last("onSetPageElementFiles") != null
                && !peer.last("onSetPageElementFiles").get(1).getAsString().equals(key));
        String copy = peer.last("onSetPageElementFiles").get(1).getAsString();
        assertEquals(ElementType.IMAGE, wm.getElementsList().get(copy).getElementType());

        // The copy lies on top, so touching its centre selects the copy and not the original.
        c = centre(wm.getElementsList().get(copy));  // the copy lies on top of the original
        touch(MotionEvent.ACTION_DOWN, c.x, c.y);
        touch(MotionEvent.ACTION_UP, c.x, c.y);
        // Listener count before the delete; removing the copy's layout must remove exactly one.
        int callbacks = ElementLayout.Companion.getOnSelectionChangedListeners().size();
        // While this thread holds the hub's monitor the server answers nothing, so the delete's
        // answer arrives only after the text has been selected.
        synchronized (hub()) {  // the text is selected before the server answers the delete
            click(R.id.buttonDeleteElement);
            PointF t = centre(text);
            touch(MotionEvent.ACTION_DOWN, t.x, t.y);
            touch(MotionEvent.ACTION_UP, t.x, t.y);
        }
        await("deleted", () -> peer.last("OnDeleteElementFromPage") != null && !wm.getElementsList().containsKey(copy));
        View container = board.findViewById(R.id.containerWorkspaceElements);
        await("its selection callback gone", () -> {  // the next frame ends the removed layout's matrix animation and detaches it
            // The container's drawing time is set to now before each draw, so the removed layout's
            // animation reaches its end.
            ReflectionHelpers.setField(getField(container, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            // The 1920 x 1080 bitmap matches the page size used in this test's stroke data.
            container.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
            return ElementLayout.Companion.getOnSelectionChangedListeners().size() == callbacks - 1;
        });
        // The removed element is the copy even though the text was selected when the answer came.
        assertEquals(copy, peer.last("OnDeleteElementFromPage").get(1).getAsString());
        // The text keeps its own layout object through the delete.
        assertSame(text, wm.getElementsList().get(text.getElementInfo().getKey()));

        c = centre(text);
        touch(MotionEvent.ACTION_DOWN, c.x, c.y);
        touch(MotionEvent.ACTION_UP, c.x, c.y);
        click(R.id.buttonEditElement);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(edit.getWindow().getDecorView(), EditText.class)).setText("New");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("edited", () -> "New".contentEquals(((TextView) text.getContentView()).getText())
                && text.getElementInfo().getKey().equals(peer.last("onSetPageElementFiles").get(1).getAsString()));
    }

    /**
     * Depth-first, parent before children: returns the first view of the type, or null. A view
     * that is not a ViewGroup ends the search at itself.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** PDF paging by swipe reaches the other client and back; MP4 and MAGOCAST elements play in the player dialog. */
    @Test
    public void pdfPagingAndPlay() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CallActivity.MANDATORY_PERMISSIONS);
        String page = wm.getSelectedPageKey();
        ElementLayout pdf = shown(peer.place(page, "d.pdf", peer.upload(pdf("d.pdf", 3)), 40, 40));
        // The PDF's content view is the PDFView whose page count and current page are checked.
        PDFView view = (PDFView) pdf.getContentView();
        await("pdf loaded", () -> view.getPageCount() == 3);
        click(R.id.actionSelection);
        PointF c = centre(pdf);
        touch(MotionEvent.ACTION_DOWN, c.x, c.y);
        touch(MotionEvent.ACTION_UP, c.x, c.y);
        // The page button switches paging on here and off again further down.
        click(R.id.buttonPageElement);
        assertTrue(wm.isElementPaging());
        // The swipe goes from x 250 to x 50 with y drifting 4 px; the shadow clock advances 20 ms
        // between events so they carry distinct times.
        touch(MotionEvent.ACTION_DOWN, 250, 100);  // swipe left: next page
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        touch(MotionEvent.ACTION_MOVE, 150, 102);
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        touch(MotionEvent.ACTION_UP, 50, 104);
        // Pages count from zero, so 1 is the second page.
        assertEquals(1, view.getCurrentPage());
        String key = pdf.getElementInfo().getKey();
        await("page sent", () -> state(key) != null && state(key).has("CurrentIndex") && state(key).get("CurrentIndex").getAsInt() == 1);
        // The copy keeps the event stored in peer.events unchanged while CurrentIndex is set to 2.
        JsonObject remote = state(key).deepCopy();
        remote.addProperty("CurrentIndex", 2);
        peer.call("UpdatePageElement", page, key, remote);
        await("page received", () -> view.getCurrentPage() == 2);
        click(R.id.buttonPageElement);
        assertFalse(wm.isElementPaging());

        PlayerDialogFragment video = play(shown(peer.place(page, "v.mp4", peer.upload(file("v.mp4", "video")), 400, 40)));
        PlayerView player = video.getView().findViewById(R.id.playerView);
        // The player shows and the progress bar hides once the video is ready.
        await("video ready", () -> player.getVisibility() == View.VISIBLE && video.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertTrue(player.getPlayer().getPlayWhenReady());
        // The player is kept so that its listeners can be checked after the dialog closes.
        Object exo = player.getPlayer();
        video.getView().findViewById(R.id.btnClose).performClick();
        idle();
        // An empty listeners list is the mark of release this test reads.
        assertTrue("released", ((List<?>) getField(exo, "listeners")).isEmpty());
        PlayerDialogFragment cast = play(shown(peer.place(page, "c.magocast", peer.upload(file("c.magocast",
                "{\"ServerUrl\":\"ws://localhost:5080/live/\",\"Identifier\":\"stream1\"}")), 400, 300)));
        // webRTCClient is created asynchronously, so the test waits for it before reading
        // streamId.
        await("stream asked for", () -> getField(cast, "webRTCClient") != null);
        // The streamId comes from the cast file's Identifier.
        assertEquals("stream1", getField(cast.getWebRTCClient(), "streamId"));
        // Back closes the dialog, and the stream client's url must be cleared.
        cast.getDialog().onBackPressed();
        idle();
        assertNull("released", getField(cast.getWebRTCClient(), "url"));
    }

    /** Selects the element by touch and presses Play: the player dialog it opens. */
    private PlayerDialogFragment play(ElementLayout element) {
        PointF c = centre(element);
        touch(MotionEvent.ACTION_DOWN, c.x, c.y);
        touch(MotionEvent.ACTION_UP, c.x, c.y);
        assertSame(element, ElementLayout.getSelectedElementLayout());
        click(R.id.buttonPlayElement);
        // The dialog is found under the tag "playDialog" and must hold the element that was
        // selected.
        PlayerDialogFragment dialog = (PlayerDialogFragment) board.getSupportFragmentManager().findFragmentByTag("playDialog");
        assertSame(element, dialog.getElement());
        return dialog;
    }

    /** Pages added, cloned (with its elements), deleted and selected; thumbnails uploaded and shown; each client follows the other. */
    @Test
    public void pages() throws Exception {
        // The pages panel's adapter, read by reflection; thumb reads page thumbnails from its
        // list.
        PagesAdapter list = getField(board, "pagesAdapter");
        String first = wm.getSelectedPageKey();
        click(R.id.containerButtonPagesPanel);
        // Opening the panel uploads the first page's thumbnail, and the adapter lists it.
        await("thumb sent", () -> peer.last("OnSetPageThumb") != null && thumb(list, first) != null);
        assertEquals(first, peer.last("OnSetPageThumb").get(0).getAsString());

        click(R.id.buttonNewPagePanelPages);
        // A new page is selected on the board and announced to the peer through OnSelectPage.
        await("page added", () -> peer.last("OnSelectPage") != null && !first.equals(wm.getSelectedPageKey()));
        String second = wm.getSelectedPageKey();
        assertEquals(second, peer.last("OnSelectPage").get(0).getAsString());
        // The new page's own thumbnail is sent as well.
        await("new page thumb", () -> thumb(list, second) != null && second.equals(peer.last("OnSetPageThumb").get(0).getAsString()));

        peer.call("SelectPage", first);  // the other client turns the page: this one follows
        // After the peer turns the page, two pages are still listed.
        await("followed", () -> first.equals(wm.getSelectedPageKey()) && list.getPages().size() == 2);
        // An element is placed on the first page so the clone can be checked for it.
        String element = peer.place(first, "t.txt", peer.upload(file("t.txt", "On the first page")), 10, 10);
        shown(element);

        click(R.id.buttonCopyPagePanelPages);
        await("page cloned", () -> peer.last("OnClonePage") != null && !first.equals(wm.getSelectedPageKey()));
        // Argument 1 of OnClonePage is the clone's key, which becomes the selected page.
        String clone = peer.last("OnClonePage").get(1).getAsString();
        assertEquals(clone, wm.getSelectedPageKey());
        // The clone's copy of the element is listed under the same element key.
        shown(element);  // the clone's copy of the element
        await("clone listed", () -> thumb(list, clone) != null);

        click(R.id.buttonDeletePagePanelPages);
        // Deleting the selected clone moves the board to another page, and that page's thumbnail
        // goes out.
        await("page deleted", () -> peer.last("OnDeletePage") != null && list.getPages().size() == 2 && !clone.equals(wm.getSelectedPageKey())
                && wm.getSelectedPageKey().equals(peer.last("OnSetPageThumb").get(0).getAsString()));
        assertEquals(clone, peer.last("OnDeletePage").get(0).getAsString());

        RecyclerView pages = board.findViewById(R.id.recyclerPages);
        // Measuring and laying out the RecyclerView creates its view holders, so a row can be
        // found by position.
        pages.measure(0, 0);
        pages.layout(0, 0, 300, 1000);
        String other = wm.getSelectedPageKey().equals(first) ? second : first;
        // The row of the page not now selected is chosen.
        int row = list.getPages().get(0).getPageKey().equals(other) ? 0 : 1;
        pages.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.item_page_container).performClick();
        await("page selected", () -> other.equals(wm.getSelectedPageKey()) && other.equals(peer.last("OnSelectPage").get(0).getAsString()));

        String thumb = peer.upload(png("thumb.png"));  // a thumbnail from the other client is shown in the list
        peer.call("SetPageThumb", first, thumb);
        // The thumbnail URL ends in the upload's id, so its file name must equal that id.
        await("thumb received", () -> thumb.equals(new File(String.valueOf(thumb(list, first))).getName()));
    }

    /** The file manager's documents and screenshots folders, a document upload reaching the other client, a drag onto the board. */
    @Test
    public void fileManager() throws Exception {
        // The live document list shown by the file manager, read by reflection.
        List<MeetingDocument> shown = getField(board, "listMeetingDocument");
        RecyclerView files = board.findViewById(R.id.recyclerFileManager);
        shadowOf(board).clickMenuItem(R.id.menu_whiteboard_media);
        click(R.id.buttonAddRightBarFileManager);
        assertEquals(View.VISIBLE, board.findViewById(R.id.menuFileManager).getVisibility());
        click(R.id.buttonChooseFileFileManager);
        // The picker answers with a one-page PDF as the chosen document.
        shadowOf(board).receiveResult(shadowOf(board).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(pdf("report.pdf", 1))));
        await("document uploaded", () -> peer.last("OnSetDocumentFile") != null && names(shown).contains("report.pdf"));
        assertEquals("report.pdf", peer.last("OnAddDocument").get(0).getAsString());
        // Argument 1 of OnSetDocumentFile is the folder; a picked PDF goes to "Documents".
        assertEquals("Documents", peer.last("OnSetDocumentFile").get(1).getAsString());

        String shot = peer.upload(png("shot.png"));  // the other client's screenshot and document appear in their folders
        peer.call("AddDocument", "shot.png", "Screenshots");
        peer.call("SetDocumentFile", "shot.png", "Screenshots", shot);
        String photo = peer.upload(png("photo.png"));
        peer.call("AddDocument", "photo.png", "Documents");
        peer.call("SetDocumentFile", "photo.png", "Documents", photo);
        // Only the Documents folder is listed, in arrival order. Width 40 is the PNG's width.
        await("peer's document listed", () -> names(shown).equals(Arrays.asList("report.pdf", "photo.png")) && shown.get(1).getWidth() == 40);
        FileManagerAdapter adapter = (FileManagerAdapter) files.getAdapter();  // a row out of the list (as once scrolled away)
        // Binding a fresh holder for row 1 starts a load of its document's size.
        adapter.onBindViewHolder(adapter.onCreateViewHolder(files, 0), 1);  // gets its document's size
        // Zeroing the width shows that the value comes back from that load and not from an earlier
        // one.
        shown.get(1).setWidth(0);
        await("size of the row's document", () -> shown.get(1).getWidth() == 40);
        // A fixed one-second wait lets the thumbnail loads finish before the folders switch.
        long end = System.currentTimeMillis() + 1000;  // the thumbnails' loads end before the folders switch
        await("thumbnails loaded", () -> System.currentTimeMillis() > end);
        click(R.id.buttonScreenshotsFileManager);
        assertEquals(Collections.singletonList("shot.png"), names(shown));
        click(R.id.buttonDocumentsFileManager);
        assertEquals(Arrays.asList("report.pdf", "photo.png"), names(shown));

        // Argument 2 of the drop's onSetPageElementFiles is the file id, and argument 1 is the
        // element key.
        JsonArray image = dropOnBoard(files, 1, "photo.png", 150);
        assertEquals(photo, image.get(2).getAsString());
        assertEquals(ElementType.IMAGE, wm.getElementsList().get(image.get(1).getAsString()).getElementType());

        // A text document dropped on the board becomes a TEXT element without the text tool being
        // used.
        String note = peer.upload(file("note.txt", "Dropped"));  // a text document, Add text never used
        peer.call("AddDocument", "note.txt", "Documents");
        peer.call("SetDocumentFile", "note.txt", "Documents", note);
        await("text document listed", () -> names(shown).contains("note.txt"));
        assertEquals(ElementType.TEXT, wm.getElementsList().get(dropOnBoard(files, 2, "note.txt", 300).get(1).getAsString()).getElementType());
    }

    /** Touches the file manager's row (a drag starts there) and drops it on the board; the element's onSetPageElementFiles. */
    private JsonArray dropOnBoard(RecyclerView files, int position, String name, float x) throws Exception {
        // Layout creates the row views so that a touch can reach the row's image.
        files.measure(0, 0);
        files.layout(0, 0, 400, 1000);
        files.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageFileManagerItem)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The touch on the row marks its document as the session's current document before any
        // drop.
        assertEquals(name, SessionManager.getInstance().getMeetingDocument().getName());
        // The count before the drop lets the wait see the new event.
        int placed = count("onSetPageElementFiles");
        // The drop is dispatched at (x, 120) to the elements canvas.
        board.findViewById(R.id.canvasWorkspaceElements).dispatchDragEvent(drop(x, 120));
        await(name + " dropped on the board", () -> count("onSetPageElementFiles") > placed);
        return peer.last("onSetPageElementFiles");
    }

    /** A file the server refuses, a failed upload and an empty page answer are shown, and the board stays usable. */
    @Test
    public void errorsLeaveTheBoardUsable() throws Exception {
        File huge = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "huge.mp4");
        // setLength makes a file of 2L << 30 = 2,147,483,648 bytes without writing any data.
        try (RandomAccessFile sparse = new RandomAccessFile(huge, "rw")) {
            sparse.setLength(2L << 30);  // beyond the meeting's quota: CanPostFile answers error code 600
        }
        pick(R.id.menu_whiteboard_choose_file, huge);
        await("refusal shown", () -> shows(R.string.error_check_storage_quota_for_meeting));
        // The file does not exist, so its upload can only fail.
        pick(R.id.menu_whiteboard_choose_file, new File(huge.getParent(), "gone.png"));  // picked, gone before the upload
        await("failure shown", () -> shows(R.string.error_upload));
        // Neither failure may place an element or add a document.
        assertEquals(0, count("onSetPageElementFiles") + count("OnAddDocument"));

        // a page the server does not have (deleted by the other client meanwhile) answers an empty page
        Method load = WhiteboardActivity.class.getDeclaredMethod("loadAndRenderPageItem", String.class, Runnable.class);
        load.setAccessible(true);
        load.invoke(board, "009-deleted", (Runnable) () -> { });
        await("empty page shown", () -> shows(R.string.error_generic));
        // The progress view is hidden and the window no longer blocks touches.
        await("progress gone", () -> board.findViewById(R.id.progress).getVisibility() != View.VISIBLE
                && (board.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        // The board falls back to a page it has data for.
        await("page shown", () -> wm.getPages().containsKey(wm.getSelectedPageKey()));
        String page = wm.getSelectedPageKey();
        // A queued background event still reaches the board, so the event queue is no longer held.
        peer.call("SetPageBackground", page, "#EEEEEE");  // a queued event still reaches the board
        await("event queue released", () -> "#EEEEEE".equals(background(page)));
    }

    /** A page answer that comes while the server-event queue is still busy releases it all the same. */
    @Test
    public void pageAnsweredWhileTheEventQueueIsBusy() throws Exception {
        // The activity's static queue is filled with a task that blocks on the latch until
        // released.
        ThreadPoolExecutor queue = ReflectionHelpers.getStaticField(WhiteboardActivity.class, "queueServerEvents");
        CountDownLatch busy = new CountDownLatch(1);
        queue.submit(() -> { busy.await(); return null; });
        String page = wm.getSelectedPageKey();
        boolean[] loaded = {false};
        Method load = WhiteboardActivity.class.getDeclaredMethod("loadAndRenderPageItem", String.class, Runnable.class);
        load.setAccessible(true);
        // The page load must finish while the queue is still blocked.
        load.invoke(board, page, (Runnable) () -> loaded[0] = true);
        await("page loaded", () -> loaded[0]);
        // Releasing the blocking task lets later events reach the board, as the background check
        // shows.
        busy.countDown();
        peer.call("SetPageBackground", page, "#EEEEEE");
        await("event queue released", () -> "#EEEEEE".equals(background(page)));
    }

    /** The other client draws a stroke point by point ({state, x, y}) on the page, or with a tag on that element. */
    private void peerStroke(String page, String tag, int[][] points) throws Exception {
        // Each point goes out as its own PageDraw call, with the same stroke fields and its own
        // State and Point "x,y".
        for (int[] p : points) {
            JsonObject stroke = JsonParser.parseString("{UID:'peer-1',Size:'1920,1080',Mode:0,Time:'0',PressureFactor:1,"
                    + "DrawingAttributes:{Color:'#FF000000',Height:12,Width:12,IsHighlighter:false}}").getAsJsonObject();
            stroke.addProperty("Tag", tag);
            stroke.addProperty("State", p[0]);
            stroke.addProperty("Point", p[1] + "," + p[2]);
            peer.call("PageDraw", page, stroke);
        }
    }

    /** A video element's player (its layout holds the PlayerView first). */
    private static Object playerOf(ElementLayout video) {
        // Takes the first child of the element's content view as its PlayerView.
        return ((PlayerView) ((ViewGroup) video.getContentView()).getChildAt(0)).getPlayer();
    }

    /** The meeting's hub on the stand-in server: while it is held, the server answers no call. */
    private static Object hub() {
        // Reads the server's static running instance and its meetings map by reflection; each test
        // hosts one meeting, so the first value is taken.
        Map<?, ?> meetings = getField(ReflectionHelpers.getStaticField(MeetingServer.class, "running"), "meetings");
        return meetings.values().iterator().next();
    }

    /** True if this process holds the file open (Linux lists the open files in /proc/self/fd). */
    private static boolean isOpen(File file) throws Exception {
        // Each entry under /proc/self/fd is a link to an open file, compared with the file's
        // canonical path.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath())) return true;
            } catch (java.io.IOException closedMeanwhile) {
            }
        }
        return false;
    }

    /** True if the board's window (a Snackbar) shows the string. */
    private boolean shows(int string) {
        // Delegates to TestServer.shows with the resolved resource text.
        return TestServer.shows(board, board.getString(string));
    }

    /**
     * Document names in list order, for comparing whole folder listings.
     */
    private static List<String> names(List<MeetingDocument> documents) {
        List<String> names = new ArrayList<>();
        for (MeetingDocument d : documents) names.add(d.getName());
        return names;
    }

    /** A drop at (x, y), as the system hands it to the view under the finger. */
    static DragEvent drop(float x, float y) throws Exception {
        for (Method obtain : DragEvent.class.getDeclaredMethods()) {
            // The first declared obtain with at least five parameters is used; parameters are
            // filled with 0, false or null, then action, x and y are set.
            if (!obtain.getName().equals("obtain") || obtain.getParameterCount() < 5) continue;
            Object[] args = new Object[obtain.getParameterCount()];
            Class<?>[] types = obtain.getParameterTypes();
            for (int i = 0; i < args.length; i++)
                args[i] = types[i] == int.class ? 0 : types[i] == float.class ? 0f : types[i] == boolean.class ? false : null;
            args[0] = DragEvent.ACTION_DROP;
            args[1] = x;
            args[2] = y;
            obtain.setAccessible(true);
            return (DragEvent) obtain.invoke(null, args);
        }
        // Thrown only when DragEvent declares no such obtain.
        throw new AssertionError("no DragEvent.obtain");
    }

    /**
     * Returns the image URL of the listed page with that key, or null while its URL is still
     * empty.
     */
    private static String thumb(PagesAdapter list, String page) {
        for (Page p : list.getPages()) if (p.getPageKey().equals(page) && !p.getImageUrl().isEmpty()) return p.getImageUrl();
        return null;
    }

    /** The centre of the element on the board, where a touch selects it. */
    private static PointF centre(ElementLayout element) {
        // The middle of the element's start size, mapped through its matrix, gives board
        // coordinates.
        float[] p = {element.getStartSizeX() / 2f, element.getStartSizeY() / 2f};
        element.getElementMatrix(element.getElementState().getManipulationData()).mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    /**
     * The down time of the current gesture, set on ACTION_DOWN and reused by each later event.
     */
    private long downTime;

    /** A touch on the board with one pointer per (x, y) pair. */
    private void touch(int action, float... xy) {
        // Only ACTION_DOWN starts a gesture, so later events keep the time of that DOWN.
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        // One pointer per (x, y) pair; with an odd count of values the last one is dropped by the
        // integer division.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The event has meta and button state 0, precision 1, and device, edge flags, source and
        // flags 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        // Events go to the workspace container, which routes them to the canvas and the elements.
        board.findViewById(R.id.containerWorkspace).dispatchTouchEvent(event);
        idle();
    }

    private void pointer(int action, float... xy) {
        // 1 << ACTION_POINTER_INDEX_SHIFT puts pointer index 1 into the action, so it refers to
        // the second finger.
        touch(action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xy);
    }

    /** The element state last sent to the other client (OnUpdatePageElement), or null. */
    private JsonObject state(String key) {
        // The events list is locked because the peer adds to it from another thread.
        synchronized (peer.events) {
            // Newest first, so the returned state is the latest sent for the key.
            for (int i = peer.events.size() - 1; i >= 0; i--) {
                JsonObject e = peer.events.get(i);
                if (e.get("M").getAsString().equals("OnUpdatePageElement") && e.getAsJsonArray("A").get(1).getAsString().equals(key))
                    return e.getAsJsonArray("A").get(2).getAsJsonObject();
            }
        }
        return null;
    }

    private double md(String key, String field) {
        // NaN stands for no state sent yet, so any comparison made by the callers fails.
        return state(key) == null ? Double.NaN : md(state(key), field);
    }

    private static double md(JsonObject state, String field) {
        return state.getAsJsonObject("ManipulationData").get(field).getAsDouble();
    }

    private ElementLayout shown(String key) throws Exception {
        // An element counts as shown when it is listed, attached to a parent and has a file id.
        await(key + " shown", () -> wm.getElementsList().containsKey(key) && wm.getElementsList().get(key).getParent() != null
                && wm.getElementsList().get(key).getElementInfo().getFileId() != null);
        return wm.getElementsList().get(key);
    }

    /** Picks the menu item and answers the activity it starts with the file. */
    private void pick(int menuItem, File file) {
        shadowOf(board).clickMenuItem(menuItem);
        // The next started activity is answered with the file's URI as a successful result.
        shadowOf(board).receiveResult(shadowOf(board).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static File file(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        // ISO_8859_1 turns each character into one byte, so the file matches the string byte for
        // byte.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    public static File png(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        // The PNG is 40 x 30 pixels; the file manager test checks width 40.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** A PDF of that many 200x100 pages. */
    static File pdf(String name, int pages) throws Exception {
        // Objects 1 and 2 are the catalog and the page tree, and each page is object 3 + i; for
        // two pages Kids becomes "3 0 R 4 0 R".
        StringBuilder kids = new StringBuilder(), objects = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objects.append(3 + i).append(" 0 obj<</Type/Page/Parent 2 0 R>>endobj\n");
        }
        // The file has no cross-reference table; the reader must accept one without it.
        return file(name, "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[" + kids
                + "]/Count " + pages + "/MediaBox[0 0 200 100]>>endobj\n" + objects + "trailer<</Root 1 0 R>>\n%%EOF\n");
    }

    /** Runs the action and waits until a new element of that type is placed here and its files reach the peer. */
    private ElementLayout added(ThrowingRunnable action, ElementType type) throws Exception {
        // Counting first lets the wait see only the event caused by the action.
        int sent = count("onSetPageElementFiles");
        action.run();
        await(type + " placed", () -> count("onSetPageElementFiles") > sent);
        JsonArray files = peer.last("onSetPageElementFiles");
        ElementLayout layout = wm.getElementsList().get(files.get(1).getAsString());
        assertEquals(type, layout.getElementType());
        // The element's file id must equal argument 2 of its onSetPageElementFiles event.
        assertEquals(files.get(2).getAsString(), layout.getElementInfo().getFileId());
        return layout;
    }

    private int count(String event) {
        synchronized (peer.events) {
            // Counts every event with that method name M received so far, holding the list's lock.
            return (int) peer.events.stream().filter(e -> event.equals(e.get("M").getAsString())).count();
        }
    }

    /**
     * Lets the lambdas passed to added throw checked exceptions.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    private String background(String page) {
        // Each page's data is a map, and its "Background" entry holds the colour string.
        return (String) ((Map<?, ?>) wm.getPages().get(page)).get("Background");
    }

    /** Clicks the view and lets the main looper run (ButterKnife ignores a second click before that). */
    private void click(int id) {
        // performClick returns true only when the view has a click listener, so the assert also
        // checks that the button is wired.
        assertTrue(board.findViewById(id).performClick());
        idle();
    }

    static void idle() {
        // Runs the main-looper tasks that are due now; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
