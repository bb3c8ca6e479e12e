/*
 * Drives the meeting screens under Robolectric against a local test server started with port 0. It
 * covers hosting from the home menu, joining through the manual form, a scanned QR code and a
 * shared link, a rejected PIN, and the hub connection's first event. setUp starts the server,
 * keeps its URL, adds one known user and resets MainSingleton. tearDown disconnects
 * CommunicationsCenter before stopping the server. The join paths end in whiteboardShowingMeeting,
 * which builds the WhiteboardActivity the app asked for and waits until its manager holds the
 * meeting's selected page.
 */
package com.norronix.workspace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.WhiteboardManager;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.login.model.MItem1;
import com.norronix.workspace.network.CommunicationsCenter;
import com.norronix.workspace.network.EventConnection;
import com.norronix.workspace.ui.activities.HomeActivity;
import com.norronix.workspace.ui.activities.JoinAMeetingActivity;
import com.norronix.workspace.ui.activities.ManualSetupActivity;
import com.norronix.workspace.ui.activities.NewHomeActivity;
import com.norronix.workspace.ui.activities.WhiteboardActivity;
import com.norronix.workspace.ui.dialog.HostMeetingDialogFragment;
import com.norronix.workspace.utils.LoginMeetingUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import standin.backend.MeetingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Host from the home menu and connect; join by hand, QR code and rms: link; wrong PIN. */
@RunWith(RobolectricTestRunner.class)
public class MeetingFlowTest {

    /**
     * The server URL returned by TestServer.start, compared as text with what the app shows and
     * stores.
     */
    private String url;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        url = TestServer.start(0);
        MeetingServer.addUser("ann@example.com", "Ann", "secret1");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);
        MainSingleton.resetInstance();
    }

    @After
    public void tearDown() {
        // Disconnects first, so the hub connection is closed before the server it talks to goes
        // away.
        CommunicationsCenter.getInstance().disconnect();
        TestServer.stop();
    }

    /** The whiteboard the join opened, once it shows the meeting's selected page. */
    private WhiteboardManager whiteboardShowingMeeting() throws Exception {
        // Takes the Intent the app started for WhiteboardActivity and builds that activity from
        // it. The private whiteboardManager field is then read by reflection.
        Intent intent = TestServer.started(WhiteboardActivity.class);
        WhiteboardActivity board = Robolectric.buildActivity(WhiteboardActivity.class, intent).setup().get();
        WhiteboardManager manager = ReflectionHelpers.getField(board, "whiteboardManager");
        // Each part is null-checked because this runs from before the manager has any pages. The
        // condition holds only once the selected key is present in the pages map.
        TestServer.await("meeting page", () -> manager.getSelectedPageKey() != null && manager.getPages() != null
                && manager.getPages().containsKey(manager.getSelectedPageKey()));
        assertTrue(manager.getSelectedPageKey().startsWith("001-"));
        assertFalse(TestServer.shows(board, "Error:"));
        return manager;
    }

    @Test
    public void hostFromHomeMenuShowsMeetingAndConnects() throws Exception {
        // An expired token: the host request gets 401, the app signs in again with the stored user and retries.
        prefs.edit().putString(Configuration.BASE_URL, url).putString(Configuration.USERNAME, "ann@example.com")
                .putString(Configuration.TOKEN, "expired").putBoolean(Configuration.LOGIN_STATUS, true).apply();
        LoginMeetingUtil.savePwd(RuntimeEnvironment.getApplication(), "secret1", prefs);
        // Host from the home menu: the name dialog appears as the second fragment, and saving it
        // asks the server for a meeting.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.hostMeeting).performClick();
        TestServer.await("name dialog", () -> home.getSupportFragmentManager().getFragments().size() > 1);
        View name = home.getSupportFragmentManager().getFragments().get(1).getView();
        ((EditText) name.findViewById(R.id.editName)).setText("Ann");
        ((Toolbar) name.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_name_save, 0);

        // Returns the newest HostMeetingDialogFragment among the fragments, since reduce keeps the
        // last match, or null. It is looked up afresh on each poll because the dialog may not
        // exist yet.
        Supplier<HostMeetingDialogFragment> dialog = () -> (HostMeetingDialogFragment) home.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof HostMeetingDialogFragment).reduce((a, b) -> b).orElse(null);
        // The meeting reply MainSingleton last received. Each new host reply replaces this object,
        // which is how the later steps detect a new reply by identity.
        Supplier<MItem1> meeting = () -> MainSingleton.getInstance().hostMeetingResponse.getMItem1();
        TestServer.await("host dialog", () -> dialog.get() != null && meeting.get() != null);
        View v = dialog.get().getView();
        MItem1 first = meeting.get();
        assertEquals(url.replaceAll("/$", ""), ((TextView) v.findViewById(R.id.meetingUrlValue)).getText().toString());
        assertEquals(first.getShortId(), ((TextView) v.findViewById(R.id.meetingIdValue)).getText().toString());
        assertEquals(first.getClientPin(), ((TextView) v.findViewById(R.id.meetingPinValue)).getText().toString());
        assertEquals(first.getModeratorPin(), ((TextView) v.findViewById(R.id.togglePinValue)).getText().toString());
        // With the moderator PIN on, the host PIN and the guest PIN must differ.
        assertNotEquals(first.getClientPin(), first.getModeratorPin());

        // Moderator PIN off: asked again, one PIN for everyone, same meeting (the token has expired: signed in again, retried).
        prefs.edit().putString(Configuration.TOKEN, "expired").apply();
        ((CompoundButton) v.findViewById(R.id.switchBtn)).setChecked(false);
        // Compared by reference: a reply with the same values is still a new object, so this waits
        // for the repeated request rather than for changed data.
        TestServer.await("one PIN", () -> meeting.get() != null && meeting.get() != first);
        assertEquals(first.getShortId(), meeting.get().getShortId());
        assertEquals(meeting.get().getClientPin(), meeting.get().getModeratorPin());
        // The PIN label is awaited rather than asserted once, so the check does not depend on the
        // label updating at the same moment as the stored reply.
        TestServer.await("PIN shown", () -> meeting.get().getClientPin().equals(((TextView) v.findViewById(R.id.meetingPinValue)).getText().toString()));

        // New meeting: asked again with a new source, a new ID (again after signing in anew).
        prefs.edit().putString(Configuration.TOKEN, "expired").apply();
        MItem1 second = meeting.get();
        v.findViewById(R.id.createNewMeeting).setEnabled(true);
        v.findViewById(R.id.createNewMeeting).performClick();
        // The reply was captured before the click so the next reply can be told apart by identity.
        // The new meeting's short ID must differ from the first meeting's.
        TestServer.await("new meeting", () -> meeting.get() != second);
        assertNotEquals(first.getShortId(), meeting.get().getShortId());

        v.findViewById(R.id.shareLink).performClick();
        // The share button starts a chooser. The text of the Intent it wraps must carry the
        // current short ID and guest PIN.
        Intent share = TestServer.started("share", i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(meeting.get().getShortId()) && text.contains(meeting.get().getClientPin()));

        ((Toolbar) v.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_name_connect, 0);
        whiteboardShowingMeeting();
        // Connecting from the host dialog keeps the exact server URL and joins as a moderator who
        // can write.
        assertEquals(url, ConnectionManager.getCurrentUrl());
        assertTrue(ConnectionManager.isModerator() && ConnectionManager.isCanWrite());
    }

    @Test
    public void joinByHandQrCodeAndLinkOpenTheMeeting() throws Exception {
        // Hosted through TestServer. Only the meeting's short ID, guest PIN and shared link are
        // used below.
        MItem1 m = TestServer.hostMeeting(url, false);
        String id = m.getShortId(), pin = m.getClientPin();

        // By hand: the URL goes into the history and is offered again on the next visit. (The form's
        // URL check wants a dotted host or an IP address.)
        String ip = url.replace("localhost", "127.0.0.1");
        ManualSetupActivity manual = Robolectric.buildActivity(ManualSetupActivity.class).setup().get();
        ((EditText) manual.findViewById(R.id.editUrl)).setText(ip);
        ((EditText) manual.findViewById(R.id.editMeetingId)).setText(id.replace("-", ""));
        // The ID was typed without its dashes and must read back with them, so the field reformats
        // input as it is typed.
        assertEquals(id, ((EditText) manual.findViewById(R.id.editMeetingId)).getText().toString());
        ((EditText) manual.findViewById(R.id.editPin)).setText(pin);
        manual.findViewById(R.id.buttonSubmit).performClick();
        whiteboardShowingMeeting();
        assertEquals(ip, ConnectionManager.getCurrentUrl());
        assertTrue(ConnectionManager.isCanWrite() && !ConnectionManager.isModerator());
        CommunicationsCenter.getInstance().disconnect();
        // A fresh form shows the last URL already filled in. After the field is cleared, the first
        // history entry puts that URL back.
        ManualSetupActivity again = Robolectric.buildActivity(ManualSetupActivity.class).setup().get();
        assertEquals(ip, ((EditText) again.findViewById(R.id.editUrl)).getText().toString());
        ((EditText) again.findViewById(R.id.editUrl)).setText("");
        again.findViewById(R.id.buttonHistory).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(ip, ((EditText) again.findViewById(R.id.editUrl)).getText().toString());

        // By QR code: the scanner's result handed to onActivityResult.
        JoinAMeetingActivity qr = Robolectric.buildActivity(JoinAMeetingActivity.class).setup().get();
        // Calls onActivityResult directly with the scanner integration's request code. The
        // SCAN_RESULT extra carries the URL, meeting ID and PIN as query parameters.
        qr.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", url + "?MEETINGID=" + id + "&PIN=" + pin));
        whiteboardShowingMeeting();
        CommunicationsCenter.getInstance().disconnect();

        // By the meeting's shared rms: link, opened with no user signed in.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(java.net.URLDecoder.decode(m.getSharedLink(), "UTF-8")));
        Robolectric.buildActivity(NewHomeActivity.class, link).setup();
        Robolectric.buildActivity(JoinAMeetingActivity.class, TestServer.started(JoinAMeetingActivity.class)).setup();
        whiteboardShowingMeeting();
        CommunicationsCenter.getInstance().disconnect();
        // The same link while the app is open (singleTask): it comes through onNewIntent.
        Robolectric.buildActivity(NewHomeActivity.class).setup().newIntent(link);
        assertEquals(link.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

        // The same link with a stored user: the silent sign-in hands it on to HomeActivity, which joins.
        prefs.edit().putString(Configuration.BASE_URL, url).putString(Configuration.USERNAME, "ann@example.com").apply();
        LoginMeetingUtil.savePwd(RuntimeEnvironment.getApplication(), "secret1", prefs);
        Robolectric.buildActivity(NewHomeActivity.class, link).setup();
        Robolectric.buildActivity(HomeActivity.class, TestServer.started(HomeActivity.class)).setup();
        whiteboardShowingMeeting();
    }

    @Test
    public void wrongPinShowsTheServersError() throws Exception {
        MItem1 m = TestServer.hostMeeting(url, false);
        ManualSetupActivity manual = Robolectric.buildActivity(ManualSetupActivity.class).setup().get();
        ((EditText) manual.findViewById(R.id.editUrl)).setText(url.replace("localhost", "127.0.0.1"));
        ((EditText) manual.findViewById(R.id.editMeetingId)).setText(m.getShortId().replace("-", ""));
        ((EditText) manual.findViewById(R.id.editPin)).setText("0000".equals(m.getClientPin()) ? "1111" : "0000");
        manual.findViewById(R.id.buttonSubmit).performClick();
        TestServer.await("error", () -> TestServer.shows(manual, "Error: The PIN is not valid for this meeting."));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void hubConnectReportsConnectedOnceAfterTheServerVersion() throws Exception {
        MItem1 m = TestServer.hostMeeting(url, false);
        String pin = m.getClientPin();
        String token = TestServer.meetingToken(url, m.getShortId(), pin);
        List<String> events = new CopyOnWriteArrayList<>();
        // connect is called on its own thread while the test thread polls. The callbacks and the
        // polling may therefore run on different threads, hence the CopyOnWriteArrayList.
        new Thread(() -> CommunicationsCenter.getInstance().connect(url, pin, token, new EventConnection() {
            @Override
            public void onConnected() {
                // The server version is read inside onConnected, so the final assertion proves it
                // was known when connected was reported.
                events.add("connected " + CommunicationsCenter.getLastKnownServerVersion());
            }

            @Override
            public void onError(Throwable error) {
                events.add("error " + error);
            }
        })).start();
        TestServer.await("connected", () -> !events.isEmpty());
        // After the first event arrives, waits a further 300 ms so that a second onConnected or a
        // late error would be caught. Exactly one entry, with version 3.1.0, must remain.
        Thread.sleep(300);
        assertEquals(Collections.singletonList("connected 3.1.0"), events);
    }
}
