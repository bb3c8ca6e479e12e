// Stand-in for the pen SDK's PenCapabilities (the SDK's own file is not in the repo).
package com.jalvelin.ebeam.pen.sdk;

/**
 * What the connected pen can do, read by the SDK's parser and device code. modelCode comes from
 * the pen's info frame (PenBluetoothDevice), state from the connection (5 connected, 1 lost,
 * 2 disconnected).
 */
class PenCapabilities {
    static int modelCode = 0;
    static int state = 0;
    /** Marker holders (names with "EquilSM") send status-coded records; set on connect. */
    static boolean dualPen = false;
    static boolean queueEnabled = false;
    static boolean queueRecoveryEnabled = false;
    static boolean isPnfOemv5 = false;

    static boolean isDualPen() {
        return dualPen;
    }

    /** Models from 3 on report batteries and answer the stored-data (DI) commands. */
    static boolean supportsHandshake() {
        return modelCode >= 3;
    }

    /** Only the marker holders send the extra config bytes that the extended ack returns. */
    static boolean supportsExtended() {
        return dualPen;
    }

    /** Length-based pens report the pen while lifted (event 4). */
    static boolean isHoveringAvailable() {
        return !dualPen;
    }

    /** Status messages (13) are forwarded while a pen is connected. */
    static boolean isMessageForwardingEnabled() {
        return state == 5;
    }
}
