package com.jalvelin.ebeam.pen.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalvelin.ebeam.pen.sdk.listener.CalibrationResultCallback;
import com.jalvelin.ebeam.pen.sdk.listener.PenEventListener;
import com.jalvelin.ebeam.pen.sdk.listener.PenMessageListener;

/**
 * Pen controller for the SP pen interface.
 * <p/>
 * create and connect with the pen.
 * <pre>
 * EBeamSPController pen = EBeamSPController.create(context);
 * pen.connect(deviceName, macAddress);
 * </pre>
 * receiving pen events and messages.
 * <pre>
 * pen.setPenEventListener(penEventListener);
 * pen.setPenMessageListener(penMessageListener);
 * </pre>
 * requesting two-point calibration
 * <pre>
 * pen.requestCalibrationChanging(pointF1, pointF2, null);
 * </pre>
 * closing the pen with disconnecting.
 * <pre>
 * pen.disconnect();
 * </pre>
 */
public final class EBeamSPController
{
    /**
     * Volatile so that getInstance on any thread sees the controller most recently assigned by
     * create.
     */
    private static volatile EBeamSPController instance;

    /**
     * Listeners live here rather than in the connection, so setPenMessageListener can swap them at
     * any time without re-wiring the connection.
     */
    private PenMessageDispatcher messageDispatcher = new PenMessageDispatcher();
    private PenEventDispatcher eventDispatcher = new PenEventDispatcher();
    private MessageRouter messageRouter;

    private PenConnection penConnection;

    /**
     * instantiate {@link EBeamSPController}
     *
     * @param context context for instantiate.
     * @return EBeamSPController instance
     */
    public static EBeamSPController create(Context context)
    {
        // Each call builds a new controller with its own connection and dispatchers, replacing the
        // shared instance. Earlier references keep working on the old connection.
        synchronized (EBeamSPController.class)
        {
            instance = new EBeamSPController(context);
        }
        return instance;
    }

    /**
     * returns the instance of {@link EBeamSPController}
     *
     * @return EBeamSPController instance
     */
    public static EBeamSPController getInstance()
    {
        // Null until create has been called at least once.
        return instance;
    }

    private EBeamSPController(Context context)
    {
        penConnection = new PenConnection(context);
        // The connection and the router share these dispatcher instances, so a listener set later
        // is used by both paths.
        penConnection.setEventDispatcher(eventDispatcher);

        penConnection.setMessageDispatcher(messageDispatcher);

        messageRouter = new MessageRouter();
        messageRouter.setCallback(new PenMessageCallback()
        {
            // Only message 13 is forwarded, and only when PenCapabilities allows forwarding. All
            // other messages are dropped here.
            @Override
            public void onMessage(int what, int arg1, int arg2, Object obj)
            {
                // only message 13 is forwarded to the message dispatcher
                if (what == 13 && PenCapabilities.isMessageForwardingEnabled())
                {
                    // Only what and obj are copied into the Message, so arg1 and arg2 never reach
                    // the listener. The Message is handed straight to the dispatcher instead of
                    // being posted to a Handler.
                    Message message = new Message();
                    message.what = what;
                    message.obj = obj;

                    messageDispatcher.handleMessage(message);
                }
            }
        });

        // The router is attached only after its callback is set, so the connection never holds a
        // router without a callback.
        penConnection.setMessageRouter(messageRouter);
    }


    //region Methods
    //-------------

    /**
     * connecting with the pen via Bluetooth.
     *
     * @param deviceName    for the name of Bluetooth device.
     * @param deviceAddress for the address of Bluetooth device.
     */
    public void connect(String deviceName, String deviceAddress)
    {
        penConnection.connect(deviceName, deviceAddress);
    }

    /**
     * disconnecting with the pen via Bluetooth.
     */
    public void disconnect()
    {
        penConnection.disconnect();
    }

    /**
     * returns {@link BluetoothAdapter} instance.
     *
     * @return instance of {@link BluetoothAdapter}
     */
    public BluetoothAdapter getBluetoothAdapter()
    {
        return penConnection.getBluetoothAdapter();
    }

    /**
     * returns previous Calibration Points.
     *
     * @return previous calibration pointFs.
     */
    public PointF[] getCalibrationPoint()
    {
        return penConnection.getCalibrationPoint();
    }

    /**
     * returns previous Calibration Rectangle.
     *
     * @return previous calibration rectangle.
     */
    public RectF getCalibrationRect()
    {
        return penConnection.getCalibrationRect();
    }

    /**
     * returns the state of the connection to the pen.
     *
     * @return connection state
     */
    public int getConnectionState()
    {
        return penConnection.getConnectionState();
    }

    /**
     * convert the coordinates to the calibrated coordinates.
     *
     * @param x        positional variable to convert.
     * @param y        positional variable to convert.
     * @param isPhoria conversion flag passed to the connection.
     * @return Point F
     */
    public PointF getCoordinatePosition(float x, float y, boolean isPhoria)
    {
        // isPhoria is passed through unchanged and selects how the connection converts the
        // coordinates.
        return penConnection.getCoordinatePosition(x, y, isPhoria);
    }

    /**
     * returns the address of the connected device.
     *
     * @return device address
     */
    public String getDeviceAddress()
    {
        return penConnection.getDeviceAddress();
    }

    /**
     * returns the name of the connected device.
     *
     * @return device name
     */
    public String getDeviceName()
    {
        return penConnection.getDeviceName();
    }

    /**
     * returns the model code of the pen.
     *
     * @return modelCode modelCode of the pen.
     */
    public int getModelCode()
    {
        return penConnection.getModelCode();
    }

    /**
     * lets you get the {@link PenEventListener} instance assigned to {@link PenEventDispatcher}.
     *
     * @return {@link PenEventListener}
     */
    public PenEventListener getPenEventListener()
    {
        return eventDispatcher.getListener();
    }

    /**
     * lets you get the {@link PenMessageListener} instance assigned to {@link PenMessageDispatcher}.
     *
     * @return {@link PenMessageListener}
     */
    public PenMessageListener getPenMessageListener()
    {
        return messageDispatcher.getListener();
    }

    /**
     * checks whether Bluetooth is enabled.
     *
     * @return whether Bluetooth is enabled
     */
    public boolean isBluetoothEnabled()
    {
        return penConnection.isBluetoothEnabled();
    }

    /**
     * checks whether hovering is available.
     *
     * @return whether hovering is available.
     */
    public boolean isHoveringAvailable()
    {
        // Read from PenCapabilities rather than the connection, so the result does not depend on
        // which pen is connected.
        return PenCapabilities.isHoveringAvailable();
    }

    /**
     * checks whether a pen is connected in pen mode.
     *
     * @return whether the product is in pen mode.
     */
    public boolean isPenMode()
    {
        return penConnection.isPenMode();
    }

    /**
     * make to create a rectangle by using coordinates by screen point.
     *
     * @param leftTopPoint      screen point coordinate.
     * @param rightBottomPoint  screen point coordinate.
     * @param calibrationResult receives the result of the calibration.
     */
    public void requestCalibrationChanging(@NonNull PointF leftTopPoint, @NonNull PointF rightBottomPoint, @Nullable CalibrationResultCallback calibrationResult)
    {
        // corners in order: left-top, right-top, right-bottom, left-bottom
        PointF[] points = new PointF[]{
                leftTopPoint,
                new PointF(rightBottomPoint.x, leftTopPoint.y),
                rightBottomPoint,
                new PointF(leftTopPoint.x, rightBottomPoint.y)
        };
        // The points follow the corner order left-top, right-top, right-bottom, left-bottom. A new
        // task is created for every request. A null callback is accepted.
        CalibrationTask calibrationTask = new CalibrationTask(penConnection, points);
        calibrationTask.setCallback(calibrationResult);
        calibrationTask.start();
    }

    /**
     * make to create a rectangle by using coordinates by screen point.
     *
     * @param screenPoints      screen point coordinates.
     * @param calibrationResult receives the result of the calibration.
     */
    @Deprecated
    public void requestCalibrationChanging(@NonNull PointF[] screenPoints, @Nullable CalibrationResultCallback calibrationResult)
    {
        // The array is passed through unchanged. Its length and corner order are not checked here.
        CalibrationTask calibrationTask = new CalibrationTask(penConnection, screenPoints);
        calibrationTask.setCallback(calibrationResult);
        calibrationTask.start();
    }


    /**
     * set Calibration Data such as Points and calibration level using parameter
     *
     * @param screenPoints screen points.
     * @param level        calibration level.
     * @param penPoints    recorded points.
     */
    public void setCalibrationData(PointF[] screenPoints, int level, PointF[] penPoints)
    {
        // Writes the calibration data straight to the connection without checking how the two
        // arrays relate to each other.
        penConnection.setCalibrationData(screenPoints, level, penPoints);
    }

    /**
     * sets the device name.
     *
     * @param deviceName device Name.
     */
    public void setDeviceName(String deviceName)
    {
        penConnection.setDeviceName(deviceName);
    }

    /**
     * lets you assign {@link PenEventListener} instance to {@link PenEventDispatcher}.
     *
     * @param listener {@link PenEventListener}instance.
     */
    public void setPenEventListener(PenEventListener listener)
    {
        eventDispatcher.setListener(listener);
    }

    /**
     * lets you assign {@link PenMessageListener} instance to {@link PenMessageDispatcher}.
     *
     * @param listener {@link PenMessageListener} instance.
     */
    public void setPenMessageListener(PenMessageListener listener)
    {
        messageDispatcher.setListener(listener);
    }

    /**
     * sets the projective level of the pen.
     */
    public void setProjectiveLevel(int projectiveLevel)
    {
        penConnection.setProjectiveLevel(projectiveLevel);
    }
    //-------------
    //endregion
}
