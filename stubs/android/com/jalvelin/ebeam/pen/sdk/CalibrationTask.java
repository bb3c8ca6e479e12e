// Stand-in for the pen SDK's CalibrationTask (the SDK's own file is not in the repo).
package com.jalvelin.ebeam.pen.sdk;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.jalvelin.ebeam.pen.sdk.listener.CalibrationResultCallback;

/**
 * Writes a new board region to the pen (the left edge with DI command 131, the right edge with
 * 132, the same corner pairs the pen's calibration frames carry) and completes when the pen has
 * acknowledged both (result 32). Fails if the pen is not connected, is lost, or does not answer.
 */
class CalibrationTask {
    private static final long TIMEOUT_MS = 5000;

    private final PenConnection connection;
    private final PointF[] points;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CalibrationResultCallback callback;
    private int step;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(false);
        }
    };

    /** points: top-left, top-right, bottom-right, bottom-left, in pen coordinates. */
    CalibrationTask(PenConnection connection, PointF[] points) {
        this.connection = connection;
        this.points = points;
    }

    void setCallback(CalibrationResultCallback callback) {
        this.callback = callback;
    }

    void start() {
        if (!connection.isPenMode() || points == null || points.length < 4) {
            handler.post(timeout);
            return;
        }
        connection.setCalibrationTask(this);
        step = 1;
        handler.postDelayed(timeout, TIMEOUT_MS);
        connection.getDevice().setRegionA(points[0].x, points[0].y, points[3].x, points[3].y);
    }

    /** Result codes of the pen, on the main thread. */
    void onResult(int what) {
        if (what == 32 && step == 1) {
            step = 2;
            connection.getDevice().setRegionB(points[2].x, points[2].y, points[1].x, points[1].y);
        } else if (what == 32 && step == 2) {
            connection.getDevice().setMappedPoints(points);
            finish(true);
        } else if (what == 1 || what == 2 || what == 11) {
            finish(false);
        }
    }

    private void finish(boolean completed) {
        handler.removeCallbacks(timeout);
        connection.setCalibrationTask(null);
        step = 0;
        if (callback != null) {
            if (completed) {
                callback.onCalibrationCompleted();
            } else {
                callback.onCalibrationFailed();
            }
        }
    }
}
