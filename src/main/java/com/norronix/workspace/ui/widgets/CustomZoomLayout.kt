/*
 * Wraps ZoomLayout so that touch handling, zooming and both pan directions stay off until
 * enableZoom switches them together. While disabled, this view neither intercepts nor consumes
 * touches, so they go to its children or its parent.
 */
package com.norronix.workspace.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.otaliastudios.zoom.ZoomLayout

class CustomZoomLayout : ZoomLayout {
    private var onTouchEnabled = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (onTouchEnabled) super.onInterceptTouchEvent(ev) else false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (onTouchEnabled) super.onTouchEvent(ev) else false
    }

    fun enableZoom(enable: Boolean) {
        onTouchEnabled = enable
        setZoomEnabled(enable)
        setVerticalPanEnabled(enable)
        setHorizontalPanEnabled(enable)
        // Requests a new layout so the changed settings are applied.
        requestLayout()
    }

}
