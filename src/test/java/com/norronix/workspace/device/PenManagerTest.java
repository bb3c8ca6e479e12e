/*
 * Exercises PenManager against EBeamSPController with StandInPen and StandInPenRadio. A scan timed
 * on the main looper finds the pen, connect plus radio traffic brings it to a connected state, and
 * strokes reach the EventPen listener mapped to screen coordinates. Each test installs the pen in
 * the radio before creating the controller, and PenManager is a singleton shared between tests.
 * Scan timing is driven by idling the main looper's clock, and pen traffic by StandInPenRadio.run.
 */
package com.norronix.workspace.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalvelin.ebeam.pen.sdk.EBeamSPController;
import com.jalvelin.ebeam.pen.standin.StandInPen;
import com.jalvelin.ebeam.pen.standin.StandInPenRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PenManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Keeps only the action and the mapped x and y of each draw; the coordinates passed alongside
     * them are dropped.
     */
    private final List<float[]> draws = new ArrayList<>();
    private final EventPen eventPen = new EventPen() {
        @Override
        public void onPenInfo(float penBattery, float stationBattery) {
        }

        @Override
        public void onPenDraw(int action, float x, float y, float coordinateX, float coordinateY) {
            draws.add(new float[]{action, x, y});
        }
    };

    /** Scans (the pen advertises), picks the one pen found and connects to it. */
    private PenManager scanAndConnect(StandInPen pen) {
        StandInPenRadio.install(pen);
        EBeamSPController.create(context);
        PenManager manager = PenManager.getInstance();
        List<PenDevice> found = new ArrayList<>();
        // found collects the device list the scan reports when it ends.
        manager.startSearching(found::addAll);
        StandInPenRadio.advertise(pen);
        // Ten seconds of looper time let the scan run out and report what it saw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, found.size());
        // The type matches the model number given to the StandInPen constructor.
        assertEquals(2, found.get(0).getType());

        boolean[] connected = {false};
        manager.setEventPenListener(eventPen);
        manager.connect(found.get(0), new EventDeviceConnection() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }

            @Override
            public void onError() {
                fail("connection failed");
            }
        });
        // Radio time for the connection exchange; onConnected must have fired within it, and any
        // onError fails the test at once.
        StandInPenRadio.run(50);
        assertTrue(connected[0]);
        assertTrue(manager.isConnected());
        return manager;
    }

    @Test
    public void connectedPenDrawsCalibratedStrokeAndDisconnects() {
        StandInPen pen = new StandInPen("eSP-stand-in", "00:11:22:33:44:55", 2);
        PenManager manager = scanAndConnect(pen);
        StandInPenRadio.run(700); // configuration, header and status frames
        // The screen size passed here is the target of the mapping checked below.
        manager.initialize(context, 1000, 500);

        pen.stroke(new int[][]{{3000, 3200}, {3010, 3190}, {3020, 3180}});
        StandInPenRadio.run(100);
        // raw (3419, 834) on the pen's board (2000,500)-(6000,4500) -> screen 1000 x 500
        assertEquals(1f, draws.get(0)[0], 0);
        // Trace: (3419 − 2000) / (6000 − 2000) × 1000 = 354.75 and (834 − 500) / (4500 − 500) ×
        // 500 = 41.75.
        assertEquals(354.75f, draws.get(0)[1], 0.01f);
        assertEquals(41.75f, draws.get(0)[2], 0.01f);
        // The last report carries a different action code from the first, so the whole stroke is
        // delivered, including its end.
        assertEquals(3f, draws.get(draws.size() - 1)[0], 0);

        boolean[] disconnected = {false};
        // Disconnect reports through the callback only once its radio exchange has run.
        manager.disconnect(() -> disconnected[0] = true);
        StandInPenRadio.run(20);
        assertTrue(disconnected[0]);
    }

    @Test
    public void aScanStartedAgainWithinTenSecondsRunsItsOwnTenSecondsAndOnlyItReports() {
        StandInPen pen = new StandInPen("eSP-stand-in", "00:11:22:33:44:55", 2);
        StandInPenRadio.install(pen);
        EBeamSPController.create(context);
        PenManager manager = PenManager.getInstance();
        boolean[] firstReported = {false};
        List<PenDevice> found = new ArrayList<>();
        manager.startSearching(devices -> firstReported[0] = true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        manager.startSearching(found::addAll);
        // Clock trace: the first scan starts at 0 s and would end at 10 s, and the second starts
        // at 5 s and ends at 15 s; the pen advertises at 11 s, and the final 4 s reach 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // past the first scan's 10 s
        StandInPenRadio.advertise(pen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The first scan's callback never runs, so starting again replaced that scan rather than
        // running beside it.
        assertFalse(firstReported[0]);
        assertEquals(1, found.size());
    }
}
