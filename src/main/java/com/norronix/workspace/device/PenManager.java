/*
 * Wraps a singleton pen SDK controller to find, connect, calibrate and stream input from Bluetooth
 * pens. A search runs a Bluetooth LE scan for ten seconds, filling a shared device list filtered
 * by name and deduplicated by address. connect installs a message listener that, on success,
 * records the connected pen and calls listen, which installs listeners forwarding battery and draw
 * events to the registered EventPen. initialize maps the four calibration corners that calibrate
 * saved under the pen's address onto a projective screen rectangle, switching to a portrait layout
 * with a right margin when the stored area is taller than wide. connect, disconnect and listen
 * each install their own message listener on the controller, and waitForInit polls the cached
 * station battery on a background thread.
 */
package com.norronix.workspace.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.jalvelin.ebeam.pen.sdk.EBeamSPController;
import com.jalvelin.ebeam.pen.sdk.PenDataClass;
import com.jalvelin.ebeam.pen.sdk.listener.CalibrationResultCallback;
import com.jalvelin.ebeam.pen.sdk.listener.PenEventListener;
import com.jalvelin.ebeam.pen.sdk.listener.PenMessageListener;
import com.norronix.workspace.core.DataStore;

import java.util.ArrayList;
import java.util.List;

public class PenManager {

    /** Pen device for connection **/
    private PenDevice penDeviceConnected;

    /**
     * Horizontal offset added to mapped x in portrait mode; initialize sets it to half the width
     * left over after narrowing the target area.
     */
    private int marginRight;
    /**
     * Width and height of the stored calibration rectangle, taken from its top-left and
     * bottom-right corners in initialize.
     */
    private float paperWidth;
    private float paperHeight;
    /**
     * True when the stored height exceeds the width; the draw listener then shifts x by
     * marginRight.
     */
    private boolean portraitMode;

    /** Controller for pens **/
    private static EBeamSPController penController;

    /** Event for pen draw **/
    private EventPen eventPen;

    /** Singleton for pen manager **/
    private static PenManager penManager;

    /** Minimum SDK for enable pen manager **/
    private final static int PEN_MIN_SDK = Build.VERSION_CODES.LOLLIPOP;

    /**
     * Indexes into the four-corner calibration list, in the order calibrate saves it: clockwise
     * from top-left.
     */
    private final static int TOP_LEFT = 0;
    private final static int TOP_RIGHT = 1;
    private final static int BOTTOM_RIGHT = 2;
    private final static int BOTTOM_LEFT = 3;

    /**
     * Creates the manager lazily but reassigns the static controller reference on every call;
     * instance methods use penController, which is only assigned here.
     */
    public static PenManager getInstance() {
        if(penManager == null) {
            penManager = new PenManager();
        }
        penController = EBeamSPController.getInstance();
        return penManager;
    }

    /**
     * Flag for check connection
     */
    public boolean isConnected() {
        // Asks the SDK singleton directly; on devices below Lollipop it reports false whatever the
        // pen state.
        return isCompatible() && EBeamSPController.getInstance().isPenMode();
    }

    /**
     * Returns if manager can be used
     */
    public boolean isCompatible() {
        return (Build.VERSION.SDK_INT >= PEN_MIN_SDK);
    }

    /**
     * Filled by the scan callback and passed to EventSearch when the scan window ends; cleared at
     * the start of each search.
     */
    private final List<PenDevice> devices = new ArrayList<>();
    /**
     * Bound to the looper of the thread that builds the manager; it runs the delayed scan stop.
     */
    private final Handler handler = new Handler();

    /**
     * Start search for available devices
     */
    public void startSearching(final EventSearch eventSearch) {
        // Stopping any running LE scan and discovery first keeps repeated searches from stacking
        // scans on the same callback.
        devices.clear();
        if(penController.getBluetoothAdapter() != null) {
            penController.getBluetoothAdapter().stopLeScan(bluetoothScanCallback);
            penController.getBluetoothAdapter().cancelDiscovery();
            penController.getBluetoothAdapter().startLeScan(bluetoothScanCallback);
        }
        // Drops a pending timeout from an earlier search so only the latest search's callback
        // fires.
        handler.removeCallbacksAndMessages(null);
        // After 10000 ms the scan stops and the caller receives the manager's own list, which the
        // next startSearching clears.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(penController.getBluetoothAdapter() != null) {
                    penController.getBluetoothAdapter().stopLeScan(bluetoothScanCallback);
                }
                if(eventSearch != null) {
                    eventSearch.onComplete(devices);
                }
            }
        }, 10000);
    }

    /**
     * Scan pen callback
     */
    private BluetoothAdapter.LeScanCallback bluetoothScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Unnamed devices are skipped because both the filter and the PenDevice type depend on
            // the name.
            if(device != null && !TextUtils.isEmpty(device.getName())) {
                String nameEsp = "eSP";
                String nameEbp = "eBP";
                String nameEquil = "EquilSM";

                // Accepts names containing any of the three substrings; String.contains is
                // case-sensitive.
                if(device.getName().contains(nameEsp) || device.getName().contains(nameEbp) || device.getName().contains(nameEquil)) {
                    // LE scans report a device repeatedly, so entries are deduplicated by address;
                    // three adverts from one pen yield one entry.
                    boolean isFound = false;
                    if(devices.size() > 0) {
                        for(PenDevice d : devices) {
                            if(d.getAddress() != null && d.getAddress().equals(device.getAddress())) {
                                isFound = true;
                                break;
                            }
                        }
                    }
                    if(!isFound) {
                        devices.add(toPenDevice(device));
                    }
                }
            }
        }
    };

    private PenDevice toPenDevice(BluetoothDevice device) {
        PenDevice penDevice = new PenDevice();
        penDevice.setAddress(device.getAddress());
        penDevice.setName(device.getName());
        // Type 1 for names containing EquilSM, 2 for the other accepted names.
        penDevice.setType(device.getName().contains("EquilSM") ? 1 : 2);
        return penDevice;
    }

    /**
     * Connect with an available device
     */
    public void connect(final PenDevice penDevice, final EventDeviceConnection eventDeviceConnection) {
        // Cached battery values are zeroed so readings from a previous pen are not reported for
        // this one.
        lastPenBattery = 0f;
        lastStationBattery = 0f;

        penController.setPenMessageListener(new PenMessageListener() {
            @Override public void onPenMessage(int what, int arg1, int arg2, Object obj) {
                // Message codes 5 or 6 count as connected and codes 1, 2 or 3 as failure; any
                // other code is ignored and the listener keeps waiting.
                if (what == 6 || what == 5) {
                    penDeviceConnected = penDevice;
                    eventDeviceConnection.onConnected();
                    // listen installs the event listeners only if isConnected already holds;
                    // otherwise it clears both listeners.
                    listen();
                } else if (what == 3 || what == 1 || what == 2) {
                    eventDeviceConnection.onError();
                }
            }
        });

        // The listener is set before this call so messages raised by the connect attempt reach it.
        penController.connect(penDevice.getName(), penDevice.getAddress());
    }

    public void disconnect(final EventDeviceDisconnect eventDeviceDisconnect) {
        // When not connected the callback fires synchronously; otherwise it waits for message code
        // 1 from the controller.
        if(isConnected()) {
            penController.setPenMessageListener(new PenMessageListener() {
                @Override
                public void onPenMessage(int what, int arg1, int arg2, Object obj) {
                    if (what == 1) {
                        eventDeviceDisconnect.onDisconnected();
                    }
                }
            });
            penController.disconnect();
        } else {
            eventDeviceDisconnect.onDisconnected();
        }
    }

    /**
     * Last positive battery readings; volatile because waitForInit reads them from its own thread.
     */
    private volatile float lastPenBattery = 0;
    private volatile float lastStationBattery = 0;

    /**
     * Listen events for connected device
     */
    public void listen() {
        if(isConnected()) {
            penController.setPenMessageListener(new PenMessageListener() {
                /**
                 * Get messages from pen
                 * Used for get pen information and station information
                 */
                @Override
                public void onPenMessage(int what, int arg1, int arg2, Object obj) {
                    // Messages without a PenDataClass payload, or arriving while no EventPen is
                    // registered, are dropped along with their battery values.
                    PenDataClass pdc = null;
                    if (obj instanceof PenDataClass) {
                        pdc = (PenDataClass) obj;
                    }
                    if (pdc != null && eventPen != null) {

                        // Only positive readings update the cache, so a zero report keeps the
                        // previous level, while onPenInfo still gets the raw values, zeros
                        // included.
                        if (pdc.Pen_Battery > 0) {
                            lastPenBattery = pdc.Pen_Battery;
                        }
                        if (pdc.Pen_Station_Battery > 0) {
                            lastStationBattery = pdc.Pen_Station_Battery;
                        }

                        eventPen.onPenInfo(pdc.Pen_Battery, pdc.Pen_Station_Battery);
                    }
                }
            });

            penController.setPenEventListener(new PenEventListener() {
                /**
                 * Get actions from pen
                 */
                @Override
                public void onPenEvent(int state, int x, int y, Object obj) {
                    PenDataClass pdc = null;
                    if (obj instanceof PenDataClass) {
                        pdc = (PenDataClass) obj;
                    }

                    // Raw pen coordinates are mapped through the calibration set by initialize,
                    // with the event's bRight flag passed along.
                    if (pdc != null && penController != null) {
                        PointF coordinate = penController.getCoordinatePosition(x, y, pdc.bRight);
                        // A failed mapping is reported as (0, 0) instead of dropping the event.
                        if(coordinate == null) {
                            coordinate = new PointF(0, 0);
                        }

                        if(eventPen != null) {
                            // Portrait mode shifts mapped x right by marginRight; with margin 690,
                            // x 100 becomes 790. Raw x and y go out as the last two arguments.
                            if(portraitMode) {
                                eventPen.onPenDraw(state, coordinate.x + marginRight, coordinate.y, x, y);
                            } else {
                                eventPen.onPenDraw(state, coordinate.x, coordinate.y, x, y);
                            }
                        }
                    }
                }
            });
        } else {
            // Not connected, so both listeners are cleared and no earlier listener keeps firing.
            reset();
        }
    }

    public void initialize(Context context) {
        // Defaults the projective area to 1920 by 1080.
        initialize(context, 1920, 1080);
    }

    /**
     * Initialize projective screen size and calibration data
     */
    public void initialize(Context context, int width, int height) {
        // Has no effect until the controller reports pen mode.
        if (penController.isPenMode()) {
            penController.setProjectiveLevel(4);

            // Reset on every call so a pen without stored portrait corners falls back to the full
            // landscape area; marginRight is then ignored.
            portraitMode = false;

            PointF[] calibration = null;
            if(penDeviceConnected != null) {
                String key = penDeviceConnected.getAddress();
                List<PointF> list = DataStore.load(context, "KEY_DS_005" + key, new TypeToken<List<PointF>>(){}.getType());
                // Stored corners are used only when exactly four were saved for this address;
                // otherwise the controller's current calibration points are used.
                if(list != null && list.size() == 4) {
                    // Array order must match projectiveSizePoints below, corner for corner.
                    calibration = new PointF[]{list.get(TOP_LEFT), list.get(TOP_RIGHT), list.get(BOTTOM_RIGHT), list.get(BOTTOM_LEFT)};

                    paperWidth = Math.abs(list.get(TOP_LEFT).x - list.get(BOTTOM_RIGHT).x);
                    paperHeight = Math.abs(list.get(TOP_LEFT).y - list.get(BOTTOM_RIGHT).y);

                    // Example: corners (100,50) and (400,650) give width 300 and height 600, so
                    // portrait; with 1920x1080, newWidth is 300*1080/600 = 540, marginRight is
                    // (1920-540)/2 = 690 and the target width becomes 540.
                    portraitMode = paperHeight > paperWidth;
                    if(portraitMode) {
                        int newWidth = (int) (paperWidth * height / paperHeight);
                        marginRight = Math.abs(width - newWidth) / 2;
                        width = newWidth;
                    }
                }
            }
            if(calibration == null) {
                calibration = penController.getCalibrationPoint();
            }

            // Target rectangle spans (0,0) to (width, height), so mapped x ranges over 0..width
            // before marginRight is added.
            PointF projectiveSizePoints[] = new PointF[4];

            PointF leftTopPoint = new PointF(0, 0);
            PointF rightTopPoint = new PointF(width, 0);
            PointF leftBottomPoint = new PointF(0, height);
            PointF rightBottomPoint = new PointF(width, height);

            projectiveSizePoints[0] = leftTopPoint; /* Top-Left Corner */
            projectiveSizePoints[1] = rightTopPoint; /* Top-Right Corner */
            projectiveSizePoints[2] = rightBottomPoint; /* Bottom-Right Corner */
            projectiveSizePoints[3] = leftBottomPoint; /* Bottom-Left Corner */

            int calibrationLevel = 0;
            penController.setCalibrationData(projectiveSizePoints, calibrationLevel, calibration);
        }
    }

    /**
     * Reset listeners
     */
    private void reset() {
        // Guarded because penController stays null until getInstance runs.
        if(penController != null) {
            penController.setPenEventListener(null);
            penController.setPenMessageListener(null);
        }
    }

    /**
     * The listeners read this field on every event, so it may be set before or after listen; null
     * suppresses pen callbacks.
     */
    public void setEventPenListener(EventPen eventPen) {
        this.eventPen = eventPen;
    }

    public PenDevice getPenDeviceConnected() {
        return penDeviceConnected;
    }

    /**
     * Calibration for pen + projection screen
     */
    public void calibrate(final Context context, final PointF topLeft, final PointF bottomRight, final EventCalibration eventCalibration) {
        // Only two corners are given; on success the other two are built as (bottomRight.x,
        // topLeft.y) and (topLeft.x, bottomRight.y) and all four saved under the pen address for
        // initialize to reload. With no connected pen nothing is saved, but completion is still
        // reported.
        penController.requestCalibrationChanging(topLeft, bottomRight, new CalibrationResultCallback() {
            @Override
            public void onCalibrationCompleted() {
                if(penDeviceConnected != null) {
                    String key = penDeviceConnected.getAddress();

                    List<PointF> corners = new ArrayList<>();
                    corners.add(topLeft);
                    corners.add(new PointF(bottomRight.x, topLeft.y));
                    corners.add(bottomRight);
                    corners.add(new PointF(topLeft.x, bottomRight.y));

                    DataStore.save(context, "KEY_DS_005" + key, corners);
                }

                eventCalibration.onCompleted();
            }

            @Override
            public void onCalibrationFailed() {
                eventCalibration.onError();
            }
        });
    }

    public boolean isBluetoothEnabled() {
        return penController.isBluetoothEnabled();
    }

    public float getLastPenBattery() {
        return lastPenBattery;
    }

    public float getLastStationBattery() {
        return lastStationBattery;
    }

    /**
     * Polls every 500 ms up to 40 times, about 20 seconds, until the station battery is positive;
     * the value is cast to int, so a reading below 1 counts as absent. The result is delivered on
     * the background thread.
     */
    public void waitForInit(final EventInit eventInit) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                int stationBattery = 0;
                do {
                    stationBattery = (int) PenManager.getInstance().getLastStationBattery();
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    i++;
                } while(stationBattery <= 0 && i < 40);
                eventInit.onInit(stationBattery > 0);
            }
        });
        thread.start();
    }
}
