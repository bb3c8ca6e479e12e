/*
 * Callback run when a pen disconnect finishes, or at once if none was connected.
 */
package com.norronix.workspace.device;

public interface EventDeviceDisconnect {
    void onDisconnected();
}
