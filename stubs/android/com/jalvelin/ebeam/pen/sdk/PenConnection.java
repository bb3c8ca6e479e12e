// Stand-in for the pen SDK's PenConnection (the SDK's own file is not in the repo).
package com.jalvelin.ebeam.pen.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Owns the BLE link (UartService) and the frame parser (PenBluetoothDevice), wires the device's
 * handlers to the dispatchers and the router, and maps pen coordinates to screen coordinates with
 * the four-point projective transform given by setCalibrationData.
 */
class PenConnection {
    private final PenBluetoothDevice device;
    private final UartService uartService;

    private PenMessageDispatcher messageDispatcher;
    private CalibrationTask calibrationTask;

    private int projectiveLevel = 4;
    private int calibrationLevel;
    /** Pen-to-screen homography (row-major 3x3), null until calibration data is set. */
    private double[] homography;

    PenConnection(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        device = new PenBluetoothDevice(appContext);
        uartService = new UartService(appContext, new UartService.Listener() {
            @Override
            public void onServicesReady() {
                device.start();
            }

            @Override
            public void onData(byte[] data) {
                device.onRxData(data);
            }

            @Override
            public void onDisconnected(boolean wasConnected) {
                if (wasConnected) {
                    device.onDeviceLost();
                } else {
                    uartService.close();
                    device.sendResult(3);
                }
            }
        });
        device.uartService = uartService;
        device.resultHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                CalibrationTask task = calibrationTask;
                if (task != null) {
                    task.onResult(msg.what);
                }
                if (messageDispatcher != null) {
                    messageDispatcher.handleMessage(msg);
                }
            }
        };
    }

    void setEventDispatcher(PenEventDispatcher eventDispatcher) {
        device.penEventHandler = eventDispatcher;
    }

    void setMessageDispatcher(PenMessageDispatcher messageDispatcher) {
        this.messageDispatcher = messageDispatcher;
    }

    void setMessageRouter(MessageRouter messageRouter) {
        device.penDataHandler = messageRouter;
    }

    void connect(String deviceName, String deviceAddress) {
        PenCapabilities.dualPen = deviceName != null && deviceName.contains("EquilSM");
        if (!device.connect(deviceName, deviceAddress)) {
            device.sendResult(3);
        }
    }

    void disconnect() {
        uartService.disconnect();
    }

    BluetoothAdapter getBluetoothAdapter() {
        return device.getBluetoothAdapter();
    }

    boolean isBluetoothEnabled() {
        return device.isBluetoothEnabled();
    }

    boolean isPenMode() {
        return PenCapabilities.state == 5;
    }

    int getConnectionState() {
        return PenCapabilities.state;
    }

    String getDeviceAddress() {
        return device.deviceAddress;
    }

    String getDeviceName() {
        return device.deviceName;
    }

    void setDeviceName(String deviceName) {
        device.setUserName(deviceName);
    }

    int getModelCode() {
        return PenCapabilities.modelCode;
    }

    PenBluetoothDevice getDevice() {
        return device;
    }

    void setCalibrationTask(CalibrationTask calibrationTask) {
        this.calibrationTask = calibrationTask;
    }

    /**
     * The board corners in pen coordinates (top-left, top-right, bottom-right, bottom-left), as the
     * pen reported them, or the model's defaults before it has.
     */
    PointF[] getCalibrationPoint() {
        PointF[] points = device.mappedPoints;
        for (PointF point : points) {
            if (point == null) {
                points = PenCapabilities.modelCode == 5 ? device.calibPointsA : device.calibPointsB;
                break;
            }
        }
        PointF[] copy = new PointF[points.length];
        for (int i = 0; i < points.length; i++) {
            copy[i] = new PointF(points[i].x, points[i].y);
        }
        return copy;
    }

    RectF getCalibrationRect() {
        PointF[] points = getCalibrationPoint();
        RectF rect = new RectF(points[0].x, points[0].y, points[0].x, points[0].y);
        for (PointF point : points) {
            rect.union(point.x, point.y);
        }
        return rect;
    }

    /**
     * Maps screenPoints[i] to the pen's penPoints[i] (four corners each); getCoordinatePosition then
     * takes pen coordinates to screen coordinates.
     */
    void setCalibrationData(PointF[] screenPoints, int level, PointF[] penPoints) {
        calibrationLevel = level;
        homography = solveHomography(penPoints, screenPoints);
    }

    void setProjectiveLevel(int projectiveLevel) {
        this.projectiveLevel = projectiveLevel;
    }

    /**
     * Pen coordinates to screen coordinates; null until calibration data is set. isPhoria is
     * accepted for the SDK's signature; the pens of this SDK use the same projective map.
     */
    PointF getCoordinatePosition(float x, float y, boolean isPhoria) {
        double[] h = homography;
        if (h == null) {
            return null;
        }
        double w = h[6] * x + h[7] * y + h[8];
        if (w == 0) {
            return null;
        }
        return new PointF((float) ((h[0] * x + h[1] * y + h[2]) / w), (float) ((h[3] * x + h[4] * y + h[5]) / w));
    }

    /** Solves the 8 unknowns of the homography src[i] -> dst[i] (h33 = 1); null if degenerate. */
    static double[] solveHomography(PointF[] src, PointF[] dst) {
        if (src == null || dst == null || src.length < 4 || dst.length < 4) {
            return null;
        }
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = src[i].x, y = src[i].y, u = dst[i].x, v = dst[i].y;
            a[2 * i] = new double[]{x, y, 1, 0, 0, 0, -u * x, -u * y, u};
            a[2 * i + 1] = new double[]{0, 0, 0, x, y, 1, -v * x, -v * y, v};
        }
        for (int col = 0; col < 8; col++) {
            int pivot = col;
            for (int row = col + 1; row < 8; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            if (Math.abs(a[pivot][col]) < 1e-12) {
                return null;
            }
            double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            for (int row = 0; row < 8; row++) {
                if (row != col) {
                    double factor = a[row][col] / a[col][col];
                    for (int k = col; k < 9; k++) {
                        a[row][k] -= factor * a[col][k];
                    }
                }
            }
        }
        double[] h = new double[9];
        for (int i = 0; i < 8; i++) {
            h[i] = a[i][8] / a[i][i];
        }
        h[8] = 1;
        return h;
    }
}
