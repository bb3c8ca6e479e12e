// Stand-in for the pen SDK's PenMessageCallback (the SDK's own file is not in the repo).
package com.jalvelin.ebeam.pen.sdk;

/**
 * Receives the messages MessageRouter routes from the pen's data handler.
 */
interface PenMessageCallback {
    void onMessage(int what, int arg1, int arg2, Object obj);
}
