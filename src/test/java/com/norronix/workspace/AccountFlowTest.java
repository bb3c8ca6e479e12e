/*
 * Runs the account screens under Robolectric against a local test server. It covers silent sign-in
 * from stored credentials, sign-in from the login screen and from the drawer's login dialog with a
 * wrong and then a right password, sign-out from the drawer header, and registration followed by a
 * resent confirmation mail and confirmation. setUp starts the server, adds one known user and
 * resets MainSingleton; tearDown stops the server. Each step polls with TestServer.await until the
 * expected activity is started or text is shown, then checks the preferences the app wrote.
 */
package com.norronix.workspace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.support.design.widget.NavigationView;
import android.widget.CompoundButton;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norronix.workspace.config.Configuration;
import com.norronix.workspace.login.MainSingleton;
import com.norronix.workspace.ui.activities.HomeActivity;
import com.norronix.workspace.ui.activities.NewConfirmEmailActivity;
import com.norronix.workspace.ui.activities.NewHomeActivity;
import com.norronix.workspace.ui.activities.NewHostMeetingActivity;
import com.norronix.workspace.ui.activities.NewLoginActivity;
import com.norronix.workspace.utils.LoginMeetingUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.MeetingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Silent sign-in, sign-in from the login screen and the drawer, wrong password, sign out; register, confirm, resend. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    /**
     * The app's "DB_KEYS" preferences, which hold the base URL, user name, token, saved password
     * and login status. The tests both seed and inspect them.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestServer.start(5000);  // NewLoginActivity signs in at R.string.default_url_https
        MeetingServer.addUser("ann@example.com", "Ann", "secret1");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DB_KEYS", Context.MODE_PRIVATE);
        // Reset so that state the singleton kept from an earlier test does not carry into this
        // one.
        MainSingleton.resetInstance();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    /**
     * Returns the class name of the next activity this one started, without removing it from the
     * queue, or null when none was started or the Intent names no component. It serves as the
     * await condition.
     */
    private static String started(Activity a) {
        Intent next = shadowOf(a).peekNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void storedUserSignsInSilently() throws Exception {
        // Only a base URL, a user name and a saved password are set up. Opening NewHomeActivity
        // must then sign in by itself, move on to HomeActivity and store a token.
        prefs.edit().putString(Configuration.BASE_URL, "http://localhost:5000/").putString(Configuration.USERNAME, "ann@example.com").apply();
        LoginMeetingUtil.savePwd(RuntimeEnvironment.getApplication(), "secret1", prefs);
        NewHomeActivity start = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        TestServer.await("HomeActivity", () -> HomeActivity.class.getName().equals(started(start)));
        assertNotNull(prefs.getString(Configuration.TOKEN, null));
    }

    @Test
    public void loginScreenShowsWrongPasswordThenSignsIn() throws Exception {
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_new_email_tied)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.activity_login_new_password_tied)).setText("wrong");
        login.findViewById(R.id.activity_login_button).performClick();
        // Polls until the login error text shows. The failed attempt must not have started any
        // activity.
        TestServer.await("error", () -> TestServer.shows(login, login.getString(R.string.error_login)));
        assertNull(started(login));

        ((EditText) login.findViewById(R.id.activity_login_new_password_tied)).setText("secret1");
        login.findViewById(R.id.activity_login_button).performClick();
        TestServer.await("HomeActivity", () -> HomeActivity.class.getName().equals(started(login)));
        assertEquals("ann@example.com", prefs.getString(Configuration.USERNAME, null));
        // The saved password reads back through getPwd, and a plain sign-in leaves PASS_REFRESH
        // unset.
        assertEquals("secret1", LoginMeetingUtil.getPwd(login, prefs));
        assertNull(prefs.getString(Configuration.PASS_REFRESH, null));
    }

    @Test
    public void drawerLoginShowsWrongPasswordAndHeaderSignsOut() throws Exception {
        // (Signing in from the drawer up to the host dialog is in ShellScreensTest.)
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView nav = home.findViewById(R.id.navigationView);
        nav.getHeaderView(0).performClick();
        // Once a second fragment appears, it is taken to be the login dialog opened by the header
        // click.
        TestServer.await("login dialog", () -> home.getSupportFragmentManager().getFragments().size() > 1);
        View dialog = home.getSupportFragmentManager().getFragments().get(1).getView();
        ((EditText) dialog.findViewById(R.id.editUrl)).setText("http://localhost:5000/");
        ((EditText) dialog.findViewById(R.id.editUserName)).setText("ann@example.com");
        ((EditText) dialog.findViewById(R.id.editPassword)).setText("wrong");
        ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_name_save, 0);
        TestServer.await("error", () -> TestServer.shows(home, home.getString(R.string.error_login)));
        assertFalse(LoginMeetingUtil.getLoginStatus(prefs));

        // Signed-in state is written directly, so the next header click asks to confirm sign-out
        // instead of opening the login dialog.
        prefs.edit().putString(Configuration.TOKEN, "t").putString(Configuration.USERNAME, "ann@example.com").commit();
        LoginMeetingUtil.saveLoginStatus(true, prefs);
        nav.getHeaderView(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper's pending work before the preferences and the header label are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LoginMeetingUtil.getLoginStatus(prefs));
        assertNull(prefs.getString(Configuration.TOKEN, null));
        assertEquals(home.getString(R.string.login), ((TextView) nav.getHeaderView(0).findViewById(R.id.loginTv)).getText().toString());
    }

    @Test
    public void registerConfirmAndResendArriveSignedIn() throws Exception {
        // Registration: accept the terms, fill in e-mail and nickname, and verify. The app must
        // then go on to the confirmation screen.
        NewHostMeetingActivity register = Robolectric.buildActivity(NewHostMeetingActivity.class).setup().get();
        ((CompoundButton) register.findViewById(R.id.activity_host_meeting_new_terms_switch)).setChecked(true);
        ((EditText) register.findViewById(R.id.activity_host_meeting_new_email_tied)).setText("bob@example.com");
        ((EditText) register.findViewById(R.id.activity_host_meeting_new_nickname_tied)).setText("Bob");
        register.findViewById(R.id.activity_host_meeting_verify).performClick();
        TestServer.await("confirm screen", () -> NewConfirmEmailActivity.class.getName().equals(started(register)));

        // Unlike peek, getNextStartedActivity removes the Intent. The confirmation screen is built
        // from it, with the same extras the app passed.
        NewConfirmEmailActivity confirm = Robolectric.buildActivity(NewConfirmEmailActivity.class,
                shadowOf(register).getNextStartedActivity()).setup().get();
        // The resend button must show the sent-again message. The confirmed button must then sign
        // the new user in, open HomeActivity and leave the user name and token in the preferences.
        confirm.findViewById(R.id.activity_send_email_button).performClick();
        TestServer.await("resent", () -> TestServer.shows(confirm, confirm.getString(R.string.another_mail_sent)));
        confirm.findViewById(R.id.activity_email_confirmed_button).performClick();
        TestServer.await("HomeActivity", () -> HomeActivity.class.getName().equals(started(confirm)));
        assertEquals("bob@example.com", prefs.getString(Configuration.USERNAME, null));
        assertNotNull(prefs.getString(Configuration.TOKEN, null));
    }
}
