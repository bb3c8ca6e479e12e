/*
 * Callback told whether a pen connection attempt succeeded or failed.
 */
package com.norronix.workspace.device;

public interface EventDeviceConnection {
    void onConnected();
    void onError();
}
