// Stand-in for the pen SDK's PenEventListener (the SDK's own file is not in the repo).
package com.jalvelin.ebeam.pen.sdk.listener;

/**
 * Receives pen events: state 1 down, 2 move, 3 up, 4 lifted; x/y are raw pen coordinates and
 * pdc the PenDataClass of the sample.
 */
public interface PenEventListener {
    void onPenEvent(int state, int x, int y, Object pdc);
}
