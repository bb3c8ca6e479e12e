/*
 * Receives pen and station battery readings plus mapped draw events.
 */
package com.norronix.workspace.device;

public interface EventPen {
    void onPenInfo(float penBattery, float stationBattery);
    void onPenDraw(int action, float x, float y, float coordinateX, float coordinateY);
}
