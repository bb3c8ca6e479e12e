package com.jalvelin.ebeam.pen.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Puts a StandInPen within the app's reach under Robolectric: Bluetooth is on, a running LE scan
 * hears the pen, and a GATT connection to its address comes up and reaches it; frames stop when
 * the app disconnects.
 */
public final class StandInPenRadio {

    private StandInPenRadio() {
    }

    public static void install(StandInPen pen) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(pen.address);
        shadowOf(device).setName(pen.name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = Shadow.extract(gatt);
            link.addDiscoverableService(pen.getService());
            link.allowCharacteristicNotification(pen.getService().getCharacteristic(StandInPen.TX_CHAR_UUID));
            new Handler(Looper.getMainLooper()).post(() -> {
                gatt.connect();
                BluetoothGattCallback app = link.getGattCallback();
                pen.onConnected(gatt, new BluetoothGattCallback() {
                    @Override
                    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                        if (link.isConnected()) {
                            app.onCharacteristicChanged(g, c, value);
                        } else {
                            pen.onDisconnected();
                        }
                    }
                });
            });
        });
    }

    /** The pen advertises once to every running LE scan. */
    public static void advertise(StandInPen pen) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            pen.advertise(callback, adapter.getRemoteDevice(pen.address));
        }
    }

    /** Lets real time (the SDK's 10 ms packet timer) and the main looper run together for ms. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
