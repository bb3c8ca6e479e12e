// Stand-in for the Bluetooth pen itself (a device, not code): a plain BLE peripheral that lets the
// pen SDK run without hardware. It offers a BLE UART service, answers a connection with its
// configuration frames and then a status frame every 200 ms, and sends coordinate frames for the
// strokes it is asked to draw, all in the 16-byte layout PenBluetoothDevice parses. It ignores
// whatever the app writes to it.
package com.jalvelin.ebeam.pen.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class StandInPen {
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long CONFIG_DELAY_MS = 100;
    private static final long STATUS_PERIOD_MS = 200;

    public final String name;
    public final String address;
    private final int modelCode;
    /** Board corners in pen coordinates: top-left, top-right, bottom-right, bottom-left. */
    private final int[][] corners = {{2000, 500}, {6000, 500}, {6000, 4500}, {2000, 4500}};
    /** Raw battery readings of the pen and of its base (station). */
    private int penBatteryRaw = 1319;
    private int baseBatteryRaw = 1259;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service;
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    private int index;

    public StandInPen(String name, String address, int modelCode) {
        this.name = name;
        this.address = address;
        this.modelCode = modelCode;
        service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
    }

    /** The GATT service the pen offers. */
    public BluetoothGattService getService() {
        return service;
    }

    /** One advertisement heard by a scan: the pen's complete local name in the scan record. */
    public void advertise(BluetoothAdapter.LeScanCallback scanCallback, BluetoothDevice device) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        scanCallback.onLeScan(device, -50, record);
    }

    /** A central has connected: answer with the configuration frames, then report status. */
    public void onConnected(BluetoothGatt gatt, BluetoothGattCallback callback) {
        this.gatt = gatt;
        this.callback = callback;
        index = 0;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::sendConfiguration, CONFIG_DELAY_MS);
    }

    /** The link is gone: the pen stops sending. */
    public void onDisconnected() {
        handler.removeCallbacksAndMessages(null);
        gatt = null;
        callback = null;
    }

    /**
     * Draws one stroke: each point is the pair of distances (right, left sensor) to the pen tip;
     * every point is sent pen-down, then the last one again pen-up, two records per frame.
     */
    public void stroke(int[][] lengths) {
        int records = lengths.length + 1;
        for (int r = 0; r < records; r += 2) {
            byte[] frame = frame();
            record(frame, 1, lengths[Math.min(r, lengths.length - 1)], r < lengths.length);
            int second = Math.min(r + 1, lengths.length - 1);
            record(frame, 7, lengths[second], r + 1 < lengths.length);
            frame[13] = (byte) (++index % 254);
            notify(frame);
        }
    }

    private void record(byte[] frame, int offset, int[] rl, boolean down) {
        frame[offset] = (byte) rl[0];
        frame[offset + 1] = (byte) ((rl[0] >> 8) & 0x3F);
        frame[offset + 2] = (byte) rl[1];
        frame[offset + 3] = (byte) ((rl[1] >> 8) & 0x3F);
        frame[offset + 4] = (byte) (down ? 1 : 0);
    }

    private void sendConfiguration() {
        byte[] info = config(0);
        info[10] = 1; // firmware 1.0, hardware 1
        info[12] = 1;
        notify(info);
        byte[] position = config(1);
        position[5] = 1;   // top
        position[6] = 100; // queue size
        notify(position);
        byte[] left = config(2);
        point(left, 5, corners[0]);
        point(left, 9, corners[3]);
        notify(left);
        byte[] right = config(3);
        point(right, 5, corners[2]);
        point(right, 9, corners[1]);
        notify(right);
        handler.postDelayed(this::sendStatus, STATUS_PERIOD_MS);
    }

    private void sendStatus() {
        byte[] status = frame();
        status[2] = (byte) 0xC0;
        status[7] = (byte) penBatteryRaw;
        status[8] = (byte) (penBatteryRaw >> 8);
        status[9] = (byte) baseBatteryRaw;
        status[10] = (byte) (baseBatteryRaw >> 8);
        notify(status);
        handler.postDelayed(this::sendStatus, STATUS_PERIOD_MS);
    }

    private byte[] config(int kind) {
        byte[] frame = frame();
        frame[1] = (byte) kind;
        frame[2] = 0x7F;
        frame[3] = (byte) modelCode;
        return frame;
    }

    private static void point(byte[] frame, int offset, int[] xy) {
        frame[offset] = (byte) xy[0];
        frame[offset + 1] = (byte) (xy[0] >> 8);
        frame[offset + 2] = (byte) xy[1];
        frame[offset + 3] = (byte) (xy[1] >> 8);
    }

    private static byte[] frame() {
        byte[] frame = new byte[16];
        frame[14] = (byte) 0xFF;
        frame[15] = (byte) 0xFF;
        return frame;
    }

    private void notify(byte[] frame) {
        if (callback == null) {
            return;
        }
        BluetoothGattCharacteristic tx = service.getCharacteristic(TX_CHAR_UUID);
        tx.setValue(frame);
        callback.onCharacteristicChanged(gatt, tx, frame);
    }
}
