/*
 * Drives the home, join and whiteboard screens under Robolectric and checks that each of three
 * ways into ultrasonic pairing ends with the Chirp engine refusing its config. A refusal shows as
 * a "config refused" line under the ConnectCore log tag, with the engine left in
 * CHIRP_CONNECT_STATE_NOT_CREATED; on the whiteboard, the app's own send error also appears on
 * screen. Before each test the microphone permission is granted and the music stream turned up.
 * After each test MainSingleton is reset, so a meeting stored by one test is not seen by the next.
 */
package com.norronix.workspace.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norronix.workspace.R;
import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.login.model.HostMeetingResponse;
import com.norronix.workspace.login.model.MItem1;

import io.chirp.connect.models.ChirpConnectState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Through the screens, ultrasonic pairing runs to the Chirp engine's licence refusal. */
@RunWith(RobolectricTestRunner.class)
public class UltrasonicScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void microphoneGrantedAndVolumeUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    @After
    public void meetingForgotten() {
        MainSingleton.resetInstance();
    }

    static boolean refused() {
        // ShadowLog keeps every Log call made during the test, so any item under ConnectCore whose
        // message starts with "config refused" counts, wherever in the run it was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ConnectCore")) {
            if (item.msg.startsWith("config refused")) return true;
        }
        return false;
    }

    static boolean shows(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches too; the search
        // is depth first and stops at the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void settingsSwitchOnMakesJoinListenUntilTheEngineRefusesTheConfig() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SwitchCompat pairing = home.findViewById(R.id.switchUltrasonicPairing);
        pairing.performClick();
        assertTrue(pairing.isChecked());
        // The toast is the app's report of the new switch state, showing that the listener ran and
        // not only that the view toggled.
        assertEquals("STATO: true", ShadowToast.getTextOfLatestToast());

        // With the switch on, building the join screen is enough: no button is pressed before the
        // refusal is checked.
        ActivityController<JoinAMeetingActivity> controller = Robolectric.buildActivity(JoinAMeetingActivity.class).setup();
        JoinAMeetingActivity join = controller.get();
        assertTrue(refused());
        assertEquals(ChirpConnectState.CHIRP_CONNECT_STATE_NOT_CREATED, join.chirpConnect.getState());

        join.onBackPressed(); // stops and closes the refused engine, then goes home
        controller.pause().stop().destroy(); // the closed engine is not stopped or closed again
        // The back press must have started HomeActivity; getNextStartedActivity returns the
        // recorded start intent.
        assertEquals(HomeActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void joinButtonListensWithTheSettingsSwitchOff() {
        JoinAMeetingActivity join = Robolectric.buildActivity(JoinAMeetingActivity.class).setup().get();
        // With the switch off, creating the screen alone logs no refusal; it takes the button
        // click below.
        assertFalse(refused());
        join.findViewById(R.id.buttonUltrasonicPairing).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes clicks again after this
        assertTrue(refused());
    }

    @Test
    public void whiteboardShareByUltrasoundShowsTheAppsSendErrorWhenTheEngineRefuses() {
        // what hosting a meeting leaves behind (HomeActivity.connect): the meeting's share data, share panel on
        MItem1 meeting = new MItem1();
        meeting.setServerUrl("https://meet.example/");
        meeting.setShortId("123-456-789");
        meeting.setModeratorPin("1234");
        meeting.setClientPin("5678");
        meeting.setSharedLink("https://meet.example/?MEETINGID=123-456-789");
        MainSingleton.getInstance().hostMeetingResponse = new HostMeetingResponse();
        MainSingleton.getInstance().hostMeetingResponse.setMItem1(meeting);
        // commit() writes synchronously, so the flag is stored before WhiteboardActivity is built.
        app.getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE).edit().putBoolean(Configuration.SHOW_SHARE_LINK, true).commit();

        WhiteboardActivity board = Robolectric.buildActivity(WhiteboardActivity.class,
                new Intent().putExtra(WhiteboardActivity.OFFLINE, true)).setup().get();
        // Runs main-looper work scheduled up to two seconds ahead, so delayed startup posts are
        // done before the menu is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(board).clickMenuItem(R.id.menu_whiteboard_share_link);
        board.findViewById(R.id.panel_share_ultrasound_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(refused());
        assertEquals(ChirpConnectState.CHIRP_CONNECT_STATE_NOT_CREATED, board.chirpConnect.getState());
        // Searched from the decor view, so the text counts wherever it appears in this activity's
        // window.
        assertTrue(shows(board.getWindow().getDecorView(), "Could not send messages though Ultrasonic Pairing"));
    }
}
