package com.norronix.workspace;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.EditText;

import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.core.ConnectionManager;
import com.norronix.workspace.core.OnConnectionEvent;
import com.norronix.workspace.ui.activities.HomeActivity;
import com.norronix.workspace.ui.activities.JoinAMeetingActivity;
import com.norronix.workspace.ui.activities.NewHomeActivity;
import com.norronix.workspace.ui.activities.NewHostMeetingActivity;
import com.norronix.workspace.ui.activities.NewLoginActivity;
import com.norronix.workspace.ui.activities.WhiteboardActivity;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.ui.dialog.HostMeetingDialogFragment;
import com.norronix.workspace.ui.dialog.LoginDialogFragment;
import com.norronix.workspace.ui.dialog.NameDialogFragment;
import com.norronix.workspace.utils.LoginMeetingUtil;
import com.norronix.workspace.ui.fragments.menu.HomeMenuFragment;
import com.norronix.workspace.ui.fragments.menu.MyMeetingsMenuFragment;
import com.norronix.workspace.ui.fragments.menu.MyNotesMenuFragment;
import com.norronix.workspace.ui.fragments.menu.SettingsMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.atomic.AtomicReference;

import standin.backend.MeetingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher, the home shell and its menu screens, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {

    private static SharedPreferences prefs() {
        // This is the preferences file the screens write to; the tests read the name from KEY_001
        // and the email from KEY_004.
        return RuntimeEnvironment.getApplication().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);
    }

    /** Clicks a view of the activity and returns the screen it started, after starting that screen too. */
    private static Intent click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs whatever the click posted, so that a startActivity issued from a posted runnable is
        // also captured.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call consumes one recorded intent, so calling click twice in a row returns the
        // intents in the order they were started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherWithNoStoredUserShowsFourButtonsEachOpeningItsScreen() {
        // setup() carries the activity through create, start and resume, so its buttons exist and
        // have listeners.
        NewHomeActivity home = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        assertEquals(JoinAMeetingActivity.class.getName(), click(home, R.id.buttonJoinMeeting).getComponent().getClassName());
        Intent login = click(home, R.id.buttonLogin);
        assertEquals(NewLoginActivity.class.getName(), login.getComponent().getClassName());
        Intent host = click(home, R.id.buttonHostMeeting);
        assertEquals(NewHostMeetingActivity.class.getName(), host.getComponent().getClassName());
        Intent signUp = click(home, R.id.buttonSignUp);
        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        // Sign-up leaves the app for a browser view of an https address instead of opening an app
        // screen.
        assertTrue(signUp.getData().toString().startsWith("https://"));
        // the screens themselves open
        assertNotNull(Robolectric.buildActivity(NewLoginActivity.class, login).setup().get().findViewById(R.id.activity_login_button));
        assertNotNull(Robolectric.buildActivity(NewHostMeetingActivity.class, host).setup().get().findViewById(R.id.activity_host_meeting_verify));
        assertNotNull(Robolectric.buildActivity(JoinAMeetingActivity.class).setup().get().findViewById(R.id.buttonManualSetup));
    }

    /** Waits (running the main looper) for a fragment of the given type to show. */
    private static <T extends Fragment> T await(HomeActivity activity, Class<T> type) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. The sleep gives network threads time to
        // work, and idle() runs the callbacks they post to the main thread.
        for (int i = 0; i < 500; i++) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // A fragment counts only once its view exists, because callers read fields from
                // getView() straight away.
                if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On a timeout the result is null, and the callers' assertNotNull fails with that.
        return null;
    }

    private static Fragment shown(HomeActivity activity) {
        // The menu screens swap one another in this container, so it holds the one currently
        // shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.containerMenuMain);
    }

    @Test
    public void homeOpensWithItsDrawerAndEachMenuScreen() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shown(activity) instanceof HomeMenuFragment);
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        NavigationView nav = activity.findViewById(R.id.navigationView);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals(R.id.nav_home, nav.getCheckedItem().getItemId());
        // The toolbar home button must be handled, returning true, rather than passed on.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Parallel arrays: entry i of items must open screens[i] with title titles[i]. The list
        // ends on home so that switching back to the first screen is checked too.
        int[] items = {R.id.nav_meetings, R.id.nav_note, R.id.nav_settings, R.id.nav_home};
        Class<?>[] screens = {MyMeetingsMenuFragment.class, MyNotesMenuFragment.class, SettingsMenuFragment.class, HomeMenuFragment.class};
        int[] titles = {R.string.my_meetings, R.string.my_notes, R.string.settings, R.string.home};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            // Commits the fragment transaction the menu listener started, before the container is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], shown(activity).getClass());
            assertEquals(items[i], nav.getCheckedItem().getItemId());
            assertEquals(activity.getString(titles[i]), toolbar.getTitle().toString());
        }
    }

    @Test
    public void settingsSaveNameAndEmailAndShowThemAgain() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ((EditText) activity.findViewById(R.id.editName)).setText("Ada");
        ((EditText) activity.findViewById(R.id.editEmail)).setText("ada@example.org");
        // The fields are only saved once the activity pauses or stops; the assertions below would
        // fail if they ran before this line.
        controller.pause().stop();
        assertEquals("Ada", prefs().getString("KEY_001", null));
        assertEquals("ada@example.org", prefs().getString("KEY_004", null));

        // A fresh activity has no saved views, so the values it shows can only come from the
        // preferences.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) again.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertEquals("Ada", ((EditText) again.findViewById(R.id.editName)).getText().toString());
        assertEquals("ada@example.org", ((EditText) again.findViewById(R.id.editEmail)).getText().toString());
    }

    @Test
    public void joinAsksTheNameOnceThenOpensTheJoinScreen() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.findViewById(R.id.buttonJoinAMeeting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NameDialogFragment dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // If several fragments match, the last one in the manager's list is taken.
            if (f instanceof NameDialogFragment) dialog = (NameDialogFragment) f;
        }
        assertNotNull(dialog);
        ((EditText) dialog.getView().findViewById(R.id.editName)).setText("Bob");
        ((EditText) dialog.getView().findViewById(R.id.editEmail)).setText("bob@example.org");
        ((Toolbar) dialog.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_name_save, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Bob", prefs().getString("KEY_001", null));
        assertEquals("bob@example.org", prefs().getString("KEY_004", null));
        // This flag records that the name has been given, so the dialog is not asked for again.
        assertTrue(prefs().getBoolean(Configuration.NAME_FRAGMENT_SHOW, false));
        // Saving the dialog also opens the join screen, with no further click needed.
        assertEquals(JoinAMeetingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myNotesOpensTheWhiteboardOffline() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_note, 0);
        Intent board = click(activity, R.id.buttonOpenNotes);
        assertEquals(WhiteboardActivity.class.getName(), board.getComponent().getClassName());
        assertTrue(board.getBooleanExtra(WhiteboardActivity.OFFLINE, false));
    }

    @Test
    public void signingInFromTheDrawerHeaderHostsAMeeting() throws Exception {
        // The return value is the port the test then passes to the login dialog.
        int port = MeetingServer.start(0);
        try {
            MeetingServer.addUser("ann@example.org", "Ann", "pw1");
            // Clears shared login state so that the hostMeetingResponse read below comes from this
            // sign-in.
            MainSingleton.resetInstance();
            HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            ((NavigationView) activity.findViewById(R.id.navigationView)).getHeaderView(0).performClick();
            LoginDialogFragment login = await(activity, LoginDialogFragment.class);
            assertNotNull(login);
            ((EditText) login.getView().findViewById(R.id.editUrl)).setText("http://localhost:" + port + "/");
            ((EditText) login.getView().findViewById(R.id.editUserName)).setText("ann@example.org");
            ((EditText) login.getView().findViewById(R.id.editPassword)).setText("pw1");
            ((Toolbar) login.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_name_save, 0);

            // The host dialog appears only after the login and host-meeting requests have come
            // back from the server.
            HostMeetingDialogFragment host = await(activity, HostMeetingDialogFragment.class);
            assertNotNull(host);
            assertTrue(LoginMeetingUtil.getLoginStatus(prefs()));
            // The meeting ID on screen must equal the short ID the server returned.
            String id = MainSingleton.getInstance().hostMeetingResponse.getMItem1().getShortId();
            assertEquals(id, ((android.widget.TextView) host.getView().findViewById(R.id.meetingIdValue)).getText().toString());
        } finally {
            // Stopping in finally keeps the server from outliving a failed assertion.
            MeetingServer.stop();
        }
    }

    @Test
    public void joiningAnUnknownMeetingShowsTheServersError() throws Exception {
        int port = MeetingServer.start(0);
        try {
            HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            AtomicReference<String> result = new AtomicReference<>();
            ConnectionManager.processUrl(activity, "http://localhost:" + port, "000-000-000", "1234", "Eve", new OnConnectionEvent() {
                @Override public void openWhiteboard() { result.set("whiteboard"); }
                @Override public void showProgress() { }
                @Override public void hideProgress() { }
                @Override public void showError(Throwable t) { result.set(t.getMessage()); }
            });
            // Polls for up to about five seconds until one of the callbacks has set a result.
            for (int i = 0; i < 500 && result.get() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The server's rejection reaches showError as the app's localized invalid-meeting
            // text, not as a raw HTTP message.
            assertEquals(activity.getString(R.string.invalid_meeting_error), result.get());
        } finally {
            MeetingServer.stop();
        }
    }
}
