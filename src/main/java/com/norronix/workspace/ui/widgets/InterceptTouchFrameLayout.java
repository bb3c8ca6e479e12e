/*
 * Lets an outside listener decide, for each touch, whether this layout takes the gesture from its
 * children and whether it consumes touches itself. The listener is never null, because setting
 * null falls back to DUMMY_LISTENER, which returns false to both questions. The layout records the
 * last requestDisallowInterceptTouchEvent value and passes it to the listener on every
 * interception, so the listener can respect a child's request not to be intercepted.
 */
package com.norronix.workspace.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that hands the interception and handling of its touches to a listener.
 */
public class InterceptTouchFrameLayout extends FrameLayout {

    public interface OnInterceptTouchEventListener {
        boolean onInterceptTouchEvent(InterceptTouchFrameLayout layout, MotionEvent ev, boolean disallowIntercept);

        boolean onTouchEvent(InterceptTouchFrameLayout layout, MotionEvent event);
    }

    /**
     * Intercepts nothing and handles nothing, so touches reach the children as usual.
     */
    public static final OnInterceptTouchEventListener DUMMY_LISTENER = new OnInterceptTouchEventListener() {
        @Override
        public boolean onInterceptTouchEvent(InterceptTouchFrameLayout layout, MotionEvent ev, boolean disallowIntercept) {
            return false;
        }

        @Override
        public boolean onTouchEvent(InterceptTouchFrameLayout layout, MotionEvent event) {
            return false;
        }
    };

    private boolean disallowIntercept;
    private OnInterceptTouchEventListener listener = DUMMY_LISTENER;

    public InterceptTouchFrameLayout(Context context) {
        super(context);
    }

    public InterceptTouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
        this.listener = listener != null ? listener : DUMMY_LISTENER;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        // ViewGroup offers no getter for this flag, so it is mirrored here for the listener to
        // read on the next onInterceptTouchEvent.
        this.disallowIntercept = disallowIntercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean stolen = listener.onInterceptTouchEvent(this, ev, disallowIntercept);
        // The listener is asked first, and FrameLayout's own rule still applies when it declines,
        // so the gesture is taken from the children when either one returns true.
        return stolen || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = listener.onTouchEvent(this, event);
        // When the listener does not consume the event, FrameLayout's normal handling decides.
        return handled || super.onTouchEvent(event);
    }
}
