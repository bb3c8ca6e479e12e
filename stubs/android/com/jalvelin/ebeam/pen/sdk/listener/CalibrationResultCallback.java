// Stand-in for the pen SDK's CalibrationResultCallback (the SDK's own file is not in the repo).
package com.jalvelin.ebeam.pen.sdk.listener;

/**
 * Result of a calibration request; called on the main thread.
 */
public interface CalibrationResultCallback {
    void onCalibrationCompleted();

    void onCalibrationFailed();
}
