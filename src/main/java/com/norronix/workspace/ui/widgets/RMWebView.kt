/*
 * A WebView whose onTouchEvent always returns false, so it reports every touch it gets as
 * unhandled and the event goes back to its parent.
 */
package com.norronix.workspace.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView

class RMWebView(context: Context) : WebView(context) {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }
}
