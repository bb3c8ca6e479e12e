package com.jalvelin.ebeam.pen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PenBluetoothDeviceTest {

    /** A 16-byte frame: the given bytes from index 0, the two end markers 0xFF. */
    static byte[] frame(int... bytes) {
        byte[] frame = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        frame[14] = (byte) 0xFF;
        frame[15] = (byte) 0xFF;
        return frame;
    }

    @Test
    public void coordinateFrameBecomesPenDownThenMoveAtTrilateratedPoints() {
        PenBluetoothDevice device = new PenBluetoothDevice(RuntimeEnvironment.getApplication());
        List<int[]> events = new ArrayList<>();
        device.penEventHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(new int[]{msg.what, msg.arg1, msg.arg2});
            }
        };

        device.handlePacket(frame(0, 0, 0x7F, 2));   // info frame, model 2 (sensors 1141 apart)
        device.headerSeen = true;
        device.handlePacket(frame(0, 0, 0xC0));      // status frame
        // two records: R=3000 L=3200 down, R=3010 L=3190 down; index 1
        device.handlePacket(frame(0, 0xB8, 0x0B, 0x80, 0x0C, 1, 0, 0xC2, 0x0B, 0x76, 0x0C, 1, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, events.size());
        assertArrayEquals(new int[]{1, 3419, 834}, events.get(0));
        assertArrayEquals(new int[]{2, 3429, 835}, events.get(1));
    }
}
