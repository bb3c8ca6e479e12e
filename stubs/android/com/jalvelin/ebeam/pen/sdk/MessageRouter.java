// Stand-in for the pen SDK's MessageRouter (the SDK's own file is not in the repo).
package com.jalvelin.ebeam.pen.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The pen's data handler (status frames, message 13): hands every message on the main thread to
 * its callback, which decides what to forward.
 */
class MessageRouter extends Handler {
    private PenMessageCallback callback;

    MessageRouter() {
        super(Looper.getMainLooper());
    }

    void setCallback(PenMessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (callback != null) {
            callback.onMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
        }
    }
}
