/*
 * Robolectric tests that drive the whiteboard activity, the QR code screen and the home screen
 * against a meeting server started inside the test. A second participant, the Peer, calls server
 * methods by name to change roles, pages, elements and the web conference, while the app reacts
 * through its own connection. Six tests start the server, host a meeting and join the app with
 * either the moderator or the client PIN, then use await to wait for server changes to reach the
 * UI, or read the meeting back through GetMeeting. The helpers meeting, documents, elements and
 * users only work after the peer field is set. tearDown runs after every test and closes the peer,
 * the app's connection and the server. The test of My meetings needs no server and fills the recap
 * store directly.
 */
package com.norronix.workspace.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.norronix.workspace.R;
import com.norronix.workspace.core.WhiteboardManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.norronix.workspace.PrintShadows;
import com.norronix.workspace.TestServer;
import com.norronix.workspace.TestServer.Peer;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.DataStore;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.login.model.MItem1;
import com.norronix.workspace.device.Meeting;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.ui.webconference.JitsiFragment;
import com.norronix.workspace.utils.LoginMeetingUtil;

import org.jitsi.meet.sdk.JitsiMeetView;
import org.jitsi.meet.sdk.JitsiMeetViewListener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.backend.MeetingServer;

import static com.norronix.workspace.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Whiteboard in a meeting against the stand-in server: users and roles, share, recap, leaving, web conference. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintShadows.Pdf.class, PrintShadows.Printer.class})
public class MeetingSessionTest {
    // Second participant on the server, set only by tests that need one; meeting, documents,
    // elements and users all call through it, so they fail while it is null.
    private Peer peer;

    @After
    public void tearDown() {
        // The null check is needed because some tests never create a peer.
        if (peer != null) peer.stop();
        // The app's connection comes from a shared getInstance object that lives across tests in
        // the same JVM, so it is disconnected here before the server it points to is stopped.
        CommunicationsCenter.getInstance().disconnect();
        TestServer.stop();
    }

    // Lists the meeting's documents one per line as name, folder and file id, so a test can match
    // the result against a regex.
    private String documents() {
        StringBuilder sb = new StringBuilder();
        for (JsonElement d : meeting().getAsJsonArray("Documents")) {
            JsonObject o = d.getAsJsonObject();
            // FileId is appended as a JsonElement, so a string id keeps its JSON quotes. Name and
            // FolderName come through getAsString and have no quotes.
            sb.append(o.get("Name").getAsString()).append(' ').append(o.get("FolderName").getAsString()).append(' ').append(o.get("FileId")).append('\n');
        }
        // Removing every double quote makes each line plain. For example, a document
        // Screenshots1.jpg in folder Screenshots with id "ab-12" becomes the line Screenshots1.jpg
        // Screenshots ab-12.
        return sb.toString().replace("\"", "");
    }

    // Counts the elements on one page of the meeting as the server holds it now, by reading the
    // page key under Pages and then its Elements object.
    private int elements(String page) {
        return meeting().getAsJsonObject("Pages").getAsJsonObject(page).getAsJsonObject("Elements").size();
    }

    private JsonObject meeting() {
        try {
            // Each call asks the server again, so await lambdas see fresh state. Checked
            // exceptions are wrapped because lambdas passed to await cannot throw them.
            return peer.call("GetMeeting").getAsJsonObject().getAsJsonObject("Item1");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int pdfPages(File pdf) throws IOException {
        // ISO-8859-1 maps every byte to exactly one char, so binary PDF streams decode without
        // error and the markers stay intact.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
        // number of matches. For example, a text ending in two "/Type /Page " markers splits into
        // 3 pieces and gives 2. The trailing space keeps "/Type /Pages" from matching.
        return text.split("/Type /Page ", -1).length - 1;
    }

    /** Name and Read/write label of each row of the users panel. */
    private static List<String> rows(WhiteboardActivity a) {
        RecyclerView list = a.recyclerUsers;
        // RecyclerView creates its child rows only during layout. Measuring with spec 0
        // (unspecified) and then laying out 600 by 2000 px fills the list from the adapter's
        // current data. Without this, getChildCount stays 0.
        list.measure(0, 0);
        list.layout(0, 0, 600, 2000);
        List<String> rows = new ArrayList<>();
        // Only rows that were laid out are read, and each call lays the list out again, so
        // repeated calls inside await see updates.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textNameUsersItem)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.textReadWriteLabel)).getText());
        }
        return rows;
    }

    @Test
    public void moderatorGrantsAndRevokesWriteInTheUsersPanel() throws Exception {
        String url = TestServer.start(0);
        MItem1 m = TestServer.hostMeeting(url, false);
        // The app is the moderator; the other participant joins with the client PIN (Writer).
        WhiteboardActivity a = TestServer.joinWhiteboard(url, m.getShortId(), m.getModeratorPin()).get();
        peer = new Peer(url, m.getShortId(), m.getClientPin());
        shadowOf(a).clickMenuItem(R.id.menu_whiteboard_people);
        // Waits until the peer's join has reached the app's panel. The app's own row comes first
        // and the peer's row second, and the clicks below depend on that order.
        await("two users", () -> rows(a).size() == 2);
        assertEquals("[Tester Write, Bob Write]", rows(a).toString());
        // When the moderator clicks another user's row, that user's Writer role is toggled on the
        // server. The label changes only after the server reports the new role back.
        a.recyclerUsers.getChildAt(1).performClick();   // revoke
        await("revoked", () -> rows(a).contains("Bob Read"));
        assertEquals("[Tester Write, Bob Read]", rows(a).toString());
        a.recyclerUsers.getChildAt(0).performClick();   // a moderator's own row changes nothing
        a.recyclerUsers.getChildAt(1).performClick();   // grant
        await("granted", () -> rows(a).contains("Bob Write"));
        assertEquals("[Tester Write, Bob Write]", rows(a).toString());
        a.findViewById(R.id.buttonCloseRightBarUsers).performClick();  // closed and opened again, it takes the touches
        shadowOf(a).clickMenuItem(R.id.menu_whiteboard_people);
        assertTrue(a.findViewById(R.id.containerRightBarUsers).isClickable());
    }

    @Test
    public void theOtherClientsToolsFollowItsRole() throws Exception {
        String url = TestServer.start(0);
        MItem1 m = TestServer.hostMeeting(url, false);
        WhiteboardActivity a = TestServer.joinWhiteboard(url, m.getShortId(), m.getClientPin()).get();
        // Joining with the client PIN gives write access at the start.
        assertTrue(ConnectionManager.isCanWrite());
        peer = new Peer(url, m.getShortId(), m.getModeratorPin());
        // The role calls take an array of user ids, here just the app's own id.
        String[] me = {ConnectionManager.getCurrentUserId()};
        peer.call("RemoveRoleFromUsers", me, "Writer");
        await("read only", () -> !ConnectionManager.isCanWrite());
        // After the flag flips, the UI is given time to update, and asserting again checks that no
        // later message switches it back.
        TestServer.idle(300);
        assertFalse(ConnectionManager.isCanWrite());
        // While read only, the drawing bar is dimmed to half alpha and its first tool is disabled.
        // Both go back to alpha 1 and enabled once Writer is granted again.
        assertEquals(0.5f, a.containerBottomBarDraw.getAlpha(), 0f);
        assertFalse(a.containerBottomBarDraw.getChildAt(0).isEnabled());
        peer.call("AddRoleToUsers", me, "Writer");
        await("writer", () -> ConnectionManager.isCanWrite());
        TestServer.idle(300);
        assertEquals(1f, a.containerBottomBarDraw.getAlpha(), 0f);
        assertTrue(a.containerBottomBarDraw.getChildAt(0).isEnabled());

        // A participant who is not a moderator changes no one's role.
        shadowOf(a).clickMenuItem(R.id.menu_whiteboard_people);
        await("two users", () -> rows(a).size() == 2);
        // This client is not a moderator, so clicking the other user's row must leave both labels
        // unchanged after the idle.
        a.recyclerUsers.getChildAt(1).performClick();
        TestServer.idle(300);
        assertEquals("[Tester Write, Bob Write]", rows(a).toString());

        // Share needs the meeting this user hosted; the QR screen needs URL, id and PIN.
        MainSingleton.resetInstance();
        a.shareLink();
        assertEquals(a.getString(R.string.share_link_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // This intent gives a URL and a meeting id but no PIN, so the QR screen is expected to
        // finish during setup.
        Intent noPin = new Intent(a, QRCodeActivity.class).putExtra(QRCodeActivity.KEY_MEETING_URL, "http://x/")
                .putExtra(QRCodeActivity.KEY_MEETING_ID, m.getShortId());
        assertTrue(Robolectric.buildActivity(QRCodeActivity.class, noPin).setup().get().isFinishing());
    }

    @Test
    public void shareLinkAndQrCodeCarryTheMeetingsUrlIdAndPin() throws Exception {
        String url = TestServer.start(0);
        MItem1 m = TestServer.hostMeeting(url, false);
        // As the host route leaves them: the moderator-PIN switch on, the share item shown.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DB_KEYS", 0);
        // With this switch on and the share item saved as shown, the app behaves as it does after
        // hosting a meeting.
        prefs.edit().putBoolean(Configuration.UNIQUEPIN, true).apply();
        LoginMeetingUtil.saveShowShareLink(true, prefs);
        WhiteboardActivity a = TestServer.joinWhiteboard(url, m.getShortId(), m.getModeratorPin()).get();
        // Drops the last character of the server URL, its trailing slash, which is the form the
        // share panel displays.
        String base = url.substring(0, url.length() - 1);
        shadowOf(a).clickMenuItem(R.id.menu_whiteboard_share_link);
        assertEquals(base, ((TextView) a.findViewById(R.id.panel_share_url_value)).getText().toString());
        assertEquals(m.getShortId(), ((TextView) a.findViewById(R.id.panel_share_id_value)).getText().toString());
        assertEquals(m.getClientPin(), ((TextView) a.findViewById(R.id.panel_share_pin_value)).getText().toString());

        a.findViewById(R.id.panel_share_link_layout).performClick();
        // The share click starts a chooser, and the real ACTION_SEND intent is wrapped inside it
        // as EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Each value has to stand after a space and end its own line, which shows it is a labelled
        // line of its own in the message. The shared link must appear anywhere in the text.
        assertTrue(text, text.contains(" " + base + "\n") && text.contains(" " + m.getShortId() + "\n")
                && text.contains(" " + m.getClientPin() + "\n") && text.contains(m.getSharedLink()));

        TestServer.idle(100);  // ButterKnife takes one click per frame
        a.findViewById(R.id.panel_share_qr_layout).performClick();
        // The QR click starts QRCodeActivity with the meeting data as extras. That intent is used
        // to build the screen here.
        Intent qr = shadowOf(a).getNextStartedActivity();
        QRCodeActivity q = Robolectric.buildActivity(QRCodeActivity.class, qr).setup().get();
        Bitmap b = ((BitmapDrawable) q.qrContainer.getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource expects.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // ZXing turns the pixels into black and white with HybridBinarizer, and MultiFormatReader
        // tries the supported barcode formats to decode it.
        Result decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))));
        // The code must hold the URL without its trailing slash, then /?MEETINGID= with the short
        // id and &PIN= with the client PIN, not the moderator PIN.
        assertEquals(base + "/?MEETINGID=" + m.getShortId() + "&PIN=" + m.getClientPin(), decoded.getText());
        q.findViewById(R.id.qrcode_close).performClick();
        assertTrue(q.isFinishing());
    }

    @Test
    public void exportRecapPrintAndScreenshots() throws Exception {
        String url = TestServer.start(0);
        MItem1 m = TestServer.hostMeeting(url, false);
        // Before the app joins, the other participant puts an image on the first page and adds a second page.
        peer = new Peer(url, m.getShortId(), m.getModeratorPin());
        // The currently selected page is the first page, and later the cropped screenshot is
        // placed on it.
        String page = meeting().get("SelectedPageKey").getAsString();
        // The image is uploaded first, and the id the server returns is then placed on the page at
        // (10, 10).
        peer.place(page, "pic.png", peer.upload(MeetingBoardTest.png("pic.png")), 10, 10);
        peer.call("SelectPage", "002-second");
        // Selecting the first page again means the app opens on the page that already has the
        // image.
        peer.call("SelectPage", page);

        WhiteboardActivity a = TestServer.joinWhiteboard(url, m.getShortId(), m.getModeratorPin()).get();
        // Placed on the second page after the app loaded it: the recap renders the page as it is now.
        String late = peer.place("002-second", "late.png", peer.upload(MeetingBoardTest.png("late.png")), 50, 50);
        // The recap PDF is written to Downloads, so the folder and the write permission are set up
        // first; without the grant the export would ask for permission instead.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.panel_option_export_layout).performClick();
        // The export asks for a recap name, and the positive button accepts the default.
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The name dialog is a support AlertDialog, so the wait ends only once the framework
        // AlertDialog that reports the saved recap appears.
        await("recap saved", () -> android.app.AlertDialog.class.isInstance(ShadowDialog.getLatestDialog()));
        // One recap with two pages is stored, and its PDF holds two page objects, one for each
        // whiteboard page.
        List<Meeting> recaps = DataStore.load(a, "KEY_DS_003", new TypeToken<List<Meeting>>() {}.getType());
        assertEquals(1, recaps.size());
        assertEquals(2, recaps.get(0).getPages());
        assertEquals(2, pdfPages(new File(recaps.get(0).getFilename())));
        // whiteboardManager is private and is read by reflection to check that the element placed
        // after loading reached the app's page map.
        WhiteboardManager wm = ReflectionHelpers.getField(a, "whiteboardManager");
        assertTrue(wm.getPages().get("002-second").toString().contains(late));
        // Closes the saved dialog before the screenshot options are used.
        ShadowDialog.getLatestDialog().dismiss();

        a.findViewById(R.id.panel_option_screenshot_print_layout).performClick();
        // PrintShadows records the name of the last print job, and the app names it whiteboard-
        // followed by more text.
        assertTrue(PrintShadows.lastPrintJob.startsWith("whiteboard-"));

        // Whole page: uploaded into the meeting's Screenshots folder.
        TestServer.idle(100);  // ButterKnife takes one click per frame
        a.findViewById(R.id.panel_option_screenshot_whole_page_layout).performClick();
        await("screenshot uploaded", () -> documents().contains("Screenshots"));
        // (?s) lets . match across line breaks. The document must be named Screenshots plus digits
        // and .jpg, sit in folder Screenshots, and have a 36-char id of hex digits and dashes.
        assertTrue(documents(), documents().matches("(?s).*Screenshots[0-9]+\\.jpg Screenshots [0-9a-f-]{36}.*"));

        // A cropped selection: dragged over the page, then placed on it as an image element.
        TestServer.idle(100);
        a.findViewById(R.id.panel_option_screenshot_selection_layout).performClick();
        TestServer.idle(100);
        // Uptime serves as the down time so the three events form one gesture with increasing
        // event times.
        long t = android.os.SystemClock.uptimeMillis();
        // Dragging from (200, 200) to (260, 240) selects a 60 by 40 px area of the workspace.
        a.containerWorkspace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        a.containerWorkspace.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 260, 240, 0));
        a.containerWorkspace.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 260, 240, 0));
        // The first page held one image, so a count of 2 means the cropped selection was added as
        // a new element.
        await("selection placed", () -> elements(page) == 2);
    }

    // Counts the users the server lists in the meeting, read from the Item1 array of GetUsers.
    private int users() {
        try {
            return peer.call("GetUsers").getAsJsonObject().getAsJsonArray("Item1").size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void leaveWithoutRecapGoesHomeAndTheServersDisconnectLeavesWithARecap() throws Exception {
        String url = TestServer.start(0);
        MItem1 m = TestServer.hostMeeting(url, false);
        // The peer joins first with the client PIN, so the count below is the peer plus the app.
        peer = new Peer(url, m.getShortId(), m.getClientPin());
        WhiteboardActivity a = TestServer.joinWhiteboard(url, m.getShortId(), m.getModeratorPin()).get();
        assertEquals(2, users());
        // Back asks whether to leave, with a list whose single box for creating a recap starts
        // ticked.
        a.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        TestServer.idle(50);  // the list is shown, its box ticked
        // Clicking position 0 unticks the box, so leaving creates no recap.
        ask.getListView().performItemClick(null, 0, 0);  // untick "create a recap"
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle(50);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The server count drops to 1 once the app has left, which shows that leaving also
        // disconnects.
        await("left", () -> users() == 1);

        // Back in; the moderator closes the meeting: the server's Disconnect asks to leave, with a recap.
        WhiteboardActivity b = TestServer.joinWhiteboard(url, m.getShortId(), m.getModeratorPin()).get();
        // Closing the meeting on the server makes it send Disconnect to the app, which asks the
        // user to leave.
        MeetingServer.closeMeeting(m.getShortId());
        // The new dialog must be a different object from the earlier leave dialog and must be
        // showing.
        await("asked to leave", () -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle(50);
        // The storage permission is asked for first; once granted, the recap goes on.
        assertEquals(107, shadowOf(b).getLastRequestedPermission().requestCode);
        shadowOf(b.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED. The permission and folder are
        // set up before the callback because the callback writes the PDF.
        b.onRequestPermissionsResult(107, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The app finishes only after the recap is saved and the home screen is started.
        await("finishing", b::isFinishing);
        Intent home = shadowOf(b).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        List<Meeting> recaps = DataStore.load(b, "KEY_DS_003", new TypeToken<List<Meeting>>() {}.getType());
        assertEquals(1, recaps.size());
        // The board has only its first page here, so the recap PDF has exactly one page.
        assertEquals(1, pdfPages(new File(recaps.get(0).getFilename())));

        // Listed in My meetings.
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ((NavigationView) h.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_meetings, 0);
        TestServer.idle(300);
        RecyclerView list = h.findViewById(R.id.recyclerMyMeetings);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(recaps.get(0).getName(), ((TextView) list.getChildAt(0).findViewById(R.id.textNameItem)).getText().toString());
    }

    @Test
    public void myMeetingsListsOpensSharesAndDeletesRecaps() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A small file with a PDF header is enough for the list to open, share and delete it.
        File pdf = new File(context.getFilesDir(), "recap-1.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        List<Meeting> saved = new ArrayList<>();
        // A recap entry named Weekly with three pages, stored under the same key the whiteboard
        // uses, so the home screen reads it.
        saved.add(new Meeting("Weekly", pdf.getAbsolutePath(), new java.util.GregorianCalendar(2026, 0, 2).getTime(), 3));
        DataStore.save(context, "KEY_DS_003", saved);
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) h.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_meetings, 0);
        TestServer.idle(300);
        RecyclerView list = h.findViewById(R.id.recyclerMyMeetings);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        android.view.View row = list.getChildAt(0);
        // A row shows the name, the page count as "3 pages", and the date as two-digit day, short
        // month name and year.
        assertEquals("Weekly 3 pages 02 Jan 2026", ((TextView) row.findViewById(R.id.textNameItem)).getText() + " "
                + ((TextView) row.findViewById(R.id.textPageItem)).getText() + " " + ((TextView) row.findViewById(R.id.textDateItem)).getText());

        // Open: with no PDF viewer on the device an alert says so; with one, the file is handed to it.
        row.findViewById(R.id.buttonOpenItem).performClick();
        TestServer.idle(50);
        assertEquals(h.getString(R.string.no_pdf), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The viewer is registered for exactly the intent the app builds, ACTION_VIEW on the file
        // URI with type application/pdf, so the package manager now reports a handler and the
        // second click starts it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(pdf), "application/pdf");
        android.content.pm.ResolveInfo viewer = new android.content.pm.ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(h.getPackageManager()).addResolveInfoForIntent(view, viewer);
        row.findViewById(R.id.buttonOpenItem).performClick();
        Intent opened = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(android.net.Uri.fromFile(pdf), opened.getData());

        row.findViewById(R.id.buttonShareItem).performClick();
        // Share starts a chooser that wraps a send intent, and the file URI travels as
        // EXTRA_STREAM.
        Intent shared = shadowOf(h).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(android.net.Uri.fromFile(pdf), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        row.findViewById(R.id.buttonDeleteItem).performClick();
        // After confirming, the file, the stored entry and the row are all removed, and the empty
        // placeholder is shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.idle(300);
        assertFalse(pdf.exists());
        assertTrue(((List<?>) DataStore.load(context, "KEY_DS_003", new TypeToken<List<Meeting>>() {}.getType())).isEmpty());
        assertEquals(android.view.View.VISIBLE, h.findViewById(R.id.placeholderNoMeetings).getVisibility());
    }

    // The conference counts as open only when a JitsiFragment is in the wrapper, its view has been
    // created, and the wrapper is visible. All three are needed because closing hides the wrapper
    // as well as removing the fragment.
    private static boolean conferenceOpen(WhiteboardActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.webConferenceWrapper);
        return f instanceof JitsiFragment && f.getView() != null && a.webConferenceWrapper.getVisibility() == android.view.View.VISIBLE;
    }

    @Test
    public void webConferenceOpensWhenTheModeratorSwitchesItOnAndClosesWhenOff() throws Exception {
        String url = TestServer.start(0);
        MItem1 m = TestServer.hostMeeting(url, false);
        // The app joins with the client PIN while the peer, as moderator, switches the conference
        // on and off.
        WhiteboardActivity a = TestServer.joinWhiteboard(url, m.getShortId(), m.getClientPin()).get();
        peer = new Peer(url, m.getShortId(), m.getModeratorPin());
        peer.call("SetWebConferenceStatus", true);
        // Turning the conference on asks the app whether to join, instead of opening it directly.
        await("asked to join", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog join = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.enter_in_web_conference_dialog_message),
                ((TextView) join.findViewById(android.R.id.message)).getText().toString());
        join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("conference open", () -> conferenceOpen(a));
        android.view.ViewGroup parent = (android.view.ViewGroup) a.webConferenceWrapper.getParent();  // a finger drags the small view
        float x = a.webConferenceWrapper.getX(), y = a.webConferenceWrapper.getY();
        // Both events go to the parent, which moves the small view by how far the finger travels.
        // From (x+20, y+20) to (x-40, y+50) the finger moves -60 and +30, so the view should end
        // at x-60 and y+30, within 1 px.
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + 20, y + 20, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x - 40, y + 50, 0));
        TestServer.idle(100);
        assertEquals(x - 60, a.webConferenceWrapper.getX(), 1);
        assertEquals(y + 30, a.webConferenceWrapper.getY(), 1);
        JitsiMeetView view = ((JitsiFragment) a.getSupportFragmentManager().findFragmentById(R.id.webConferenceWrapper)).getJitsiView();
        // A one-element array, so the anonymous listener can record that termination happened.
        boolean[] left = {false};
        view.setListener(new JitsiMeetViewListener() {
            public void onConferenceJoined(java.util.Map<String, Object> data) {
            }

            public void onConferenceTerminated(java.util.Map<String, Object> data) {
                left[0] = true;
            }

            public void onConferenceWillJoin(java.util.Map<String, Object> data) {
            }
        });
        // Switching it off from the server must end the Jitsi conference, which the listener
        // records, remove the fragment and set the wrapper to GONE.
        peer.call("SetWebConferenceStatus", false);
        await("conference closed", () -> !conferenceOpen(a));
        assertTrue(left[0]);
        assertEquals(android.view.View.GONE, a.webConferenceWrapper.getVisibility());

        // A writer switches it on from the menu, and off again.
        shadowOf(a).clickMenuItem(R.id.menu_whiteboard_camera_start);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("conference open", () -> conferenceOpen(a));
        assertTrue(meeting().get("WebConferenceActive").getAsBoolean());
        // The stop item closes the view and clears WebConferenceActive on the server.
        shadowOf(a).clickMenuItem(R.id.menu_whiteboard_camera_stop);
        await("conference closed", () -> !conferenceOpen(a));
        assertFalse(meeting().get("WebConferenceActive").getAsBoolean());
    }
}
