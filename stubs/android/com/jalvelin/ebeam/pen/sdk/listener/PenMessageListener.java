// Stand-in for the pen SDK's PenMessageListener (the SDK's own file is not in the repo).
package com.jalvelin.ebeam.pen.sdk.listener;

/**
 * Receives the pen's result messages (what = result code, obj = payload such as PenDataClass).
 */
public interface PenMessageListener {
    void onPenMessage(int what, int arg1, int arg2, Object obj);
}
