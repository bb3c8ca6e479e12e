// Stand-in for the pen SDK's UartService (the SDK's own file is not in the repo): a BLE "UART"
// client over Android's GATT API. The pen's own UUIDs are not in the repo; the usual BLE UART
// service layout (Nordic UART Service UUIDs) is used.
package com.jalvelin.ebeam.pen.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * Writes commands to the RX characteristic and receives the pen's frames as notifications of the
 * TX characteristic.
 */
class UartService {
    static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** What the connection hears from the link. */
    interface Listener {
        void onServicesReady();

        void onData(byte[] data);

        /** wasConnected is false when the link never came up (connect failure). */
        void onDisconnected(boolean wasConnected);
    }

    BluetoothAdapter mBluetoothAdapter;
    private final Context context;
    private final Listener listener;
    private BluetoothGatt gatt;
    private boolean connected;

    UartService(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager != null ? manager.getAdapter() : null;
    }

    boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        gatt = device.connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    void close() {
        connected = false;
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    boolean enableTXNotification() {
        BluetoothGattCharacteristic tx = characteristic(TX_CHAR_UUID);
        if (tx == null) {
            return false;
        }
        gatt.setCharacteristicNotification(tx, true);
        BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD_UUID);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    boolean writeRXCharacteristic(byte[] value) {
        BluetoothGattCharacteristic rx = characteristic(RX_CHAR_UUID);
        if (rx == null) {
            Log.e("UartService", "RX characteristic not found");
            return false;
        }
        rx.setValue(value);
        return gatt.writeCharacteristic(rx);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        return service != null ? service.getCharacteristic(uuid) : null;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                boolean wasConnected = connected;
                connected = false;
                listener.onDisconnected(wasConnected);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && g.getService(SERVICE_UUID) != null) {
                listener.onServicesReady();
            } else {
                Log.e("UartService", "UART service not found, status " + status);
                connected = false;
                g.disconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                listener.onData(value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                listener.onData(characteristic.getValue());
            }
        }
    };
}
