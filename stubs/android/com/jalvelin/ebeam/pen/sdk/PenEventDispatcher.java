// Stand-in for the pen SDK's PenEventDispatcher (the SDK's own file is not in the repo).
package com.jalvelin.ebeam.pen.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvelin.ebeam.pen.sdk.listener.PenEventListener;

/**
 * The pen's event handler: hands every pen event (what = state, arg1/arg2 = x/y, obj =
 * PenDataClass), on the main thread, to the current PenEventListener.
 */
class PenEventDispatcher extends Handler {
    private PenEventListener listener;

    PenEventDispatcher() {
        super(Looper.getMainLooper());
    }

    PenEventListener getListener() {
        return listener;
    }

    void setListener(PenEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        PenEventListener current = listener;
        if (current != null) {
            current.onPenEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
        }
    }
}
