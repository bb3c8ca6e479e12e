/*
 * Runs a callback with a view's size once that size is known. It calls back at once when width and
 * height are both nonzero, and otherwise waits for the next global layout pass.
 */
package com.norronix.workspace.utils

import android.view.View
import android.view.ViewTreeObserver

object ViewUtils {
    interface OnDrawCompleted {
        fun onDrawCompleted(width: Int, height: Int)
    }

    @JvmStatic
    fun waitViewToBeDrawn(view: View, onDrawCompleted: OnDrawCompleted) {
        if (view.getHeight() != 0 && view.getWidth() != 0) {
            onDrawCompleted.onDrawCompleted(view.getWidth(), view.getHeight());
        } else {
            val vto = view.getViewTreeObserver()
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first because global layout fires on every
                    // layout pass, and the callback must run only once.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Uses the measured size, since the laid-out width and height may still be
                    // zero at this point.
                    val width = view.getMeasuredWidth();
                    val height = view.getMeasuredHeight();
                    onDrawCompleted.onDrawCompleted(width, height);
                }
            })
        }
    }
}
