/*
 * Callback reporting whether a calibration request completed or failed.
 */
package com.norronix.workspace.device;

public interface EventCalibration {
    void onCompleted();
    void onError();
}
