// Stand-in for the pen SDK's PenMessageDispatcher (the SDK's own file is not in the repo).
package com.jalvelin.ebeam.pen.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvelin.ebeam.pen.sdk.listener.PenMessageListener;

/**
 * Hands the pen's result messages, on the main thread, to the current PenMessageListener.
 */
class PenMessageDispatcher extends Handler {
    private PenMessageListener listener;

    PenMessageDispatcher() {
        super(Looper.getMainLooper());
    }

    PenMessageListener getListener() {
        return listener;
    }

    void setListener(PenMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        PenMessageListener current = listener;
        if (current != null) {
            current.onPenMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
        }
    }
}
