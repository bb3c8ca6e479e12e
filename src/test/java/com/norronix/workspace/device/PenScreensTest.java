/*
 * Tests the pen features through the real screens: the whiteboard's toolbar menu and the Settings
 * fragment of HomeActivity drive PenManager and EBeamSPController, with StandInPen over
 * StandInPenRadio. The static helpers chain together: settings or whiteboardConnectedTo install
 * the pen and open a screen, scanAndPick waits out the scan and picks the first listed device, and
 * menu items or click then drive connect, disconnect and calibration. Native graphics mode gives
 * bitmaps real pixels, which inkedPixels reads to see that a stroke reached the canvas. Each test
 * starts and ends with a freshly created SDK controller, and location is granted up front so a
 * scan can start without asking.
 */
package com.norronix.workspace.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvelin.ebeam.pen.sdk.EBeamSPController;
import com.jalvelin.ebeam.pen.standin.StandInPen;
import com.jalvelin.ebeam.pen.standin.StandInPenRadio;
import com.norronix.workspace.R;
import com.norronix.workspace.ui.activities.HomeActivity;
import com.norronix.workspace.ui.activities.PenCalibrationActivity;
import com.norronix.workspace.ui.activities.WhiteboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Through the screens: the whiteboard's menu and Settings, PenManager, the SDK and the stand-in pen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenScreensTest {

    @Before
    public void freshAppWithLocationGranted() {
        // Recreating the controller before each test keeps SDK state from one test out of the
        // next.
        EBeamSPController.create(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void penForgotten() {
        EBeamSPController.create(RuntimeEnvironment.getApplication());
    }

    /** The scan runs its 10 s while the pen advertises; the dialog lists it; picking it connects. */
    static void scanAndPick(StandInPen pen) {
        StandInPenRadio.advertise(pen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // When the scan ends its results appear as a list dialog, which is the latest dialog
        // shown.
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(pen.name, list.getListView().getAdapter().getItem(0));
        // Position 0 is the only pen advertised; clicking it starts the connection.
        list.getListView().performItemClick(null, 0, 0);
    }

    static WhiteboardActivity whiteboardConnectedTo(StandInPen pen) {
        StandInPenRadio.install(pen);
        WhiteboardActivity board = Robolectric.buildActivity(WhiteboardActivity.class,
                new Intent().putExtra(WhiteboardActivity.OFFLINE, true)).setup().get();
        // Two seconds of looper time let the activity finish setting up before its menu is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(board).clickMenuItem(R.id.menu_connect_magic_pen);
        scanAndPick(pen);
        return board;
    }

    static Menu menu(Activity activity) {
        // The toolbar's menu holds the connect and disconnect items, whose visibility follows the
        // pen's state.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static int inkedPixels(ImageView canvas) {
        Bitmap bitmap = ((BitmapDrawable) canvas.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int inked = 0;
        for (int p : pixels) {
            // A pixel counts as inked when its value is not zero, which means anything other than
            // fully transparent black.
            if (p != 0) inked++;
        }
        return inked;
    }

    @Test
    public void whiteboardMenuConnectsPenThatDrawsThenCalibrateOpensAndDisconnectCloses() throws Exception {
        StandInPen pen = new StandInPen("eSP-stand-in", "00:11:22:33:44:55", 2);
        WhiteboardActivity board = whiteboardConnectedTo(pen);
        // waitForInit polls the base battery for 20 s (a model-2 pen reports none), then the progress goes
        for (int i = 0; i < 45 && (board.getWindow().getAttributes().flags & FLAG_NOT_TOUCHABLE) != 0; i++) {
            // Each round runs the radio briefly and sleeps 490 ms of real time; 45 rounds cap the
            // wait near 22 s, past the 20 s poll, and the loop ends early once FLAG_NOT_TOUCHABLE
            // is cleared.
            StandInPenRadio.run(10);
            Thread.sleep(490);
        }
        assertTrue(PenManager.getInstance().isConnected());
        assertTrue(menu(board).findItem(R.id.menu_disconnect_magic_pen).isVisible());

        ImageView canvas = board.findViewById(R.id.canvasWorkspace);
        int before = inkedPixels(canvas);
        pen.stroke(new int[][]{{3000, 3200}, {3010, 3190}, {3020, 3180}, {3030, 3170}});
        StandInPenRadio.run(200);
        // More inked pixels than before show that the stroke reached the canvas bitmap.
        assertTrue(inkedPixels(canvas) > before);

        shadowOf(board).clickMenuItem(R.id.menu_calibrate_magic_pen);
        Intent calibration = shadowOf(board).getNextStartedActivity();
        assertEquals(PenCalibrationActivity.class.getName(), calibration.getComponent().getClassName());
        // The calibration screen receives a positive width from the whiteboard.
        assertTrue(calibration.getIntExtra("width", 0) > 0);

        shadowOf(board).clickMenuItem(R.id.menu_disconnect_magic_pen);
        StandInPenRadio.run(50);
        assertFalse(PenManager.getInstance().isConnected());
        // After the disconnect the menu offers connect again.
        assertTrue(menu(board).findItem(R.id.menu_connect_magic_pen).isVisible());
    }

    static HomeActivity settings(StandInPen pen) {
        StandInPenRadio.install(pen);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Selecting the drawer item switches HomeActivity to Settings, and idling lets that
        // fragment transaction run.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two taps on the markers, the second one 0.5 s after the first. */
    static void tapTwice(StandInPen pen) {
        StandInPenRadio.run(600);
        pen.stroke(new int[][]{{3000, 3200}});
        StandInPenRadio.run(600);
        pen.stroke(new int[][]{{4000, 4200}});
        StandInPenRadio.run(600);
    }

    @Test
    public void settingsConnectsDisconnectsAndReconnectsFromTheListThenCalibrationReachesTheHiddenHeader() {
        StandInPen pen = new StandInPen("eSP-stand-in", "00:11:22:33:44:55", 2);
        // Location is denied here so the connect button has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity home = settings(pen);
        // Taking that intent off the started-activity queue lets getNextStartedActivity return the
        // calibration intent later in the test.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_CANCELED, null); // storage asked at start: dismissed
        click(home, R.id.buttonConnectMagicTools); // asks for location first; the grant reaches the fragment, which scans
        ShadowActivity.PermissionsRequest ask = shadowOf(home).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric does not deliver permission answers by itself, so the test calls
        // onRequestPermissionsResult with the request's own code and permissions.
        home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        scanAndPick(pen);
        StandInPenRadio.run(300);
        // panelSettingConnected becomes visible once the radio has carried the connection through.
        assertEquals(View.VISIBLE, home.findViewById(R.id.panelSettingConnected).getVisibility());

        click(home, R.id.buttonDisconnectMagicPen);
        StandInPenRadio.run(50);
        assertEquals(View.VISIBLE, home.findViewById(R.id.panelSettingConnect).getVisibility());

        click(home, R.id.buttonConnectMagicTools); // the pen found before is listed at once
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        StandInPenRadio.run(300);
        assertTrue(PenManager.getInstance().isConnected());

        click(home, R.id.buttonCalibrateMagicPen);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The calibration screen is built from the fragment's own intent, so the taps below reach
        // a screen set up as the app sets it up.
        Robolectric.buildActivity(PenCalibrationActivity.class, intent).setup();
        // the second tap hands both corners to the SDK, whose region command starts with a hidden literal
        ArrayIndexOutOfBoundsException stop = assertThrows(ArrayIndexOutOfBoundsException.class, () -> tapTwice(pen));
        // Pinning the frame where the exception is thrown means any other failure during the taps
        // fails the test.
        assertEquals("PenBluetoothDevice.java:1164", stop.getStackTrace()[0].getFileName() + ":" + stop.getStackTrace()[0].getLineNumber());
    }

    @Test
    public void settingsDisconnectAnsweredAfterTheScreenIsGoneStillDisconnects() {
        StandInPen pen = new StandInPen("eSP-stand-in", "00:11:22:33:44:55", 2);
        StandInPenRadio.install(pen);
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = screen.get();
        ((NavigationView) home.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        click(home, R.id.buttonConnectMagicTools);
        scanAndPick(pen);
        StandInPenRadio.run(300);
        assertTrue(PenManager.getInstance().isConnected());

        home.findViewById(R.id.buttonDisconnectMagicPen).performClick();
        // The lifecycle ends before the radio runs, so the pen's answer is handled with no screen
        // left to update.
        screen.pause().stop().destroy(); // the user leaves before the pen's answer is handled
        StandInPenRadio.run(50);
        // PenManager still ends disconnected, so the disconnect does not depend on the fragment
        // being alive.
        assertFalse(PenManager.getInstance().isConnected());
    }

    @Test
    public void batteryPenShowsBothBatteriesThenStopsAtTheHiddenHeaderOnItsFirstStatus() {
        // Model 3 with its own address; unlike the model-2 pen it reports a base battery too.
        StandInPen pen = new StandInPen("eSP-stand-in", "00:11:22:33:44:66", 3);
        HomeActivity home = settings(pen);
        click(home, R.id.buttonConnectMagicTools);
        scanAndPick(pen);
        // The first status frame ends in the exception, yet the battery values have been handed on
        // by then, as the checks below show.
        ArrayIndexOutOfBoundsException stop = assertThrows(ArrayIndexOutOfBoundsException.class, () -> StandInPenRadio.run(400));
        assertEquals("PenBluetoothDevice.java:1220", stop.getStackTrace()[0].getFileName() + ":" + stop.getStackTrace()[0].getLineNumber());
        // Idling runs the UI updates that were posted before the exception, so the battery texts
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pen battery: 50%", ((TextView) home.findViewById(R.id.textPenBattery)).getText().toString());
        assertEquals("Base battery: 100%", ((TextView) home.findViewById(R.id.textBaseBattery)).getText().toString());
    }
}
