package com.norronix.workspace.ui.factory.gesture

import android.view.ScaleGestureDetector
import kotlin.math.max
import kotlin.math.min

class ScaleGestureListener(private val onScaleListener: OnScaleListener) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    private var scaling: Boolean = false
    var scaleFactor: Float = 1.0f
    var minScaleFactor: Float = 0.1f
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {

        scaling = true
        return true
    }
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        if (detector != null) {

            // The factor is a running product of per-event ratios: 1.0 * 1.05 * 1.05 = 1.1025. It
            // is then clamped to [minScaleFactor, 10].
            scaleFactor *= detector.scaleFactor; // prendo il valore di scalatura dal detector
            // limito il fattore in modo che la view non sia troppo piccola o troppo grande
            scaleFactor = max( minScaleFactor , min(scaleFactor, 10f))
        }

        // Called even when detector is null, with the unchanged factor.
        onScaleListener.scaling(scaleFactor)
        return true;
    }
    override fun onScaleEnd(detector: ScaleGestureDetector) {
        super.onScaleEnd(detector)
        scaling = false
    }
    interface OnScaleListener {
        fun scaling(scale : Float?) //notifica che lo scaling sta avvenendo e restituisce lo scaling factor (0 -> 10)
    }
}
