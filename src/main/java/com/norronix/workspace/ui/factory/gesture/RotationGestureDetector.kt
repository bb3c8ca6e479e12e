/*
 * Measures how far a two-finger twist has turned, but only while both fingers lie over the element
 * held in ElementLayout.selectedElementLayout. For each event, onTouchEvent first calls
 * isContained, which updates the two tracked pointer IDs from the action and tests where both
 * fingers are. When the second finger lands, onTouchEvent saves the line between the fingers as a
 * baseline. On each later move it compares the current finger line with that baseline through
 * angleBetweenLines, stores the result in angle and calls the listener. The pointer IDs and the
 * baseline coordinates are the only state carried from one event to the next.
 */
package com.norronix.workspace.ui.factory.gesture

import android.util.Log
import android.view.MotionEvent
import com.norronix.workspace.ui.factory.elements.ElementLayout
import com.norronix.workspace.ui.factory.elements.ElementUtils
import java.util.HashMap
import kotlin.math.atan2

class RotationGestureDetector(private val mListener: OnRotationGestureListener?) {
    // The 'active pointers' are the two fingers causing the
    // rotational event.  The below two variables track the fingers by ID so that
    // the pointers can be identified across each motion event received by the
    // onTouchEvent method.
    private var ptrID1 = 0
    private var ptrID2 = 0

    /**
     * Degrees the current finger line has turned from the baseline, kept in [-180, 180]. The
     * baseline is not moved on ACTION_MOVE, so this is the total turn since the second finger went
     * down, not a per-event step.
     */
    var angle = 0f
        private set
    /**
     * Baseline coordinates, written only on a contained ACTION_POINTER_DOWN. firstX/firstY belong
     * to ptrID1 and secondX/secondY to ptrID2.
     */
    var secondX = 0f
    var secondY = 0f
    var firstX = 0f
    var firstY = 0f

    interface OnRotationGestureListener {
        fun OnRotation(rotationDetector: RotationGestureDetector)
    }

    init {
        ptrID1 = INVALID_POINTER_ID
        ptrID2 = INVALID_POINTER_ID
    }

    /**
     * isContained must run before the switch, because it is what updates ptrID1/ptrID2 for this
     * event. The coordinates read below depend on those IDs. Returns true whether or not anything
     * was handled.
     */
    fun onTouchEvent(event: MotionEvent, elementList: HashMap<String, ElementLayout?>): Boolean {

        if (isContained(event, elementList)) {
            when (event.actionMasked) {

                // ptrID2 has just been set from this event's action index inside isContained, so
                // both fingers can be read here.
                MotionEvent.ACTION_POINTER_DOWN -> {
                    Log.d("SKIP_TEST", "ACTION_POINTER_DOWN")
                    // Saves the baseline line for the gesture, from the first pointer to the
                    // second.
                    firstX = event.getX(event.findPointerIndex(ptrID1))
                    firstY = event.getY(event.findPointerIndex(ptrID1))
                    secondX = event.getX(event.findPointerIndex(ptrID2))
                    secondY = event.getY(event.findPointerIndex(ptrID2))
                }

                // Both IDs must still be valid; a finger lifting or a cancel clears them in
                // isContained and stops further angle updates.
                MotionEvent.ACTION_MOVE -> if (ptrID1 != INVALID_POINTER_ID && ptrID2 != INVALID_POINTER_ID) {
                    Log.d("SKIP_TEST", "ACTION_MOVE")
                    val newSecondX: Float
                    val newSecondY: Float
                    val newFirstX: Float
                    val newFirstY: Float
                    newSecondX = event.getX(event.findPointerIndex(ptrID2))
                    newSecondY = event.getY(event.findPointerIndex(ptrID2))
                    newFirstX = event.getX(event.findPointerIndex(ptrID1))
                    newFirstY = event.getY(event.findPointerIndex(ptrID1))
                    // The four baseline values come first and the four current ones after. The
                    // order of the arguments decides the sign of the angle.
                    angle = angleBetweenLines(secondX, secondY, firstX, firstY, newSecondX, newSecondY, newFirstX, newFirstY)
                    if (mListener != null) {
                        mListener.OnRotation(this)
                    }
                }


            }
        }
        return true
    }

    /**
     * Updates the tracked pointer IDs for this action and then checks whether both fingers hit the
     * selected element's content view. Any pointer going up clears ptrID2, whichever finger it
     * was.
     */
    private fun isContained(
        event: MotionEvent,
        elementList: HashMap<String, ElementLayout?>
    ): Boolean {
        try {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> ptrID1 = event.getPointerId(event.actionIndex)
                MotionEvent.ACTION_POINTER_DOWN -> ptrID2 = event.getPointerId(event.actionIndex)
                MotionEvent.ACTION_UP -> ptrID1 = INVALID_POINTER_ID
                MotionEvent.ACTION_POINTER_UP -> ptrID2 = INVALID_POINTER_ID
                MotionEvent.ACTION_CANCEL -> {
                    ptrID1 = INVALID_POINTER_ID
                    ptrID2 = INVALID_POINTER_ID
                }
            }
            if (ptrID1 != INVALID_POINTER_ID && ptrID2 != INVALID_POINTER_ID) {
                Log.d("SKIP_POINTER 1", ptrID1.toString())
                Log.d("SKIP_POINTER 2", ptrID2.toString())
                val secondPointerX: Float
                val secondPointerY: Float
                val firstPointerX: Float
                val firstPointerY: Float
                secondPointerX = event.getX(event.findPointerIndex(ptrID2))
                secondPointerY = event.getY(event.findPointerIndex(ptrID2))
                firstPointerX = event.getX(event.findPointerIndex(ptrID1))
                firstPointerY = event.getY(event.findPointerIndex(ptrID1))
                // When nothing is selected, currentElement is null. Two fingers that both miss
                // every element then also yield null, and the equality checks below pass.
                val selectedElement: ElementLayout? = ElementLayout.selectedElementLayout
                val currentElement = selectedElement?.getContentView()
                val secondPointerClicked = ElementUtils.getClicked(elementList, secondPointerX, secondPointerY)
                if (secondPointerClicked?.getContentView() == currentElement) {
                    val firstPointerClicked = ElementUtils.getClicked(elementList, firstPointerX, firstPointerY)
                    if (firstPointerClicked?.getContentView() == currentElement) {
                        Log.d("SKIP: ", "CONTENUTO")
                        return true
                    }
                }
            }


        } catch (ex: Exception) {
            // Any exception while reading the pointers drops both IDs, so the gesture has to start
            // again with a new ACTION_DOWN.
            ex.printStackTrace()
            ptrID1 = INVALID_POINTER_ID
            ptrID2 = INVALID_POINTER_ID
        }
        // Reached when fewer than two fingers are tracked, when either finger is off the selected
        // element, or after an exception.
        Log.d("SKIP: ", "NON CONTENUTO")
        return false
    }

    /**
     * Angle in degrees between the line (firstX,firstY) -> (secondX,secondY) and the line
     * (newFirstX,newFirstY) -> (newSecondX,newSecondY), in [-180, 180]
     */
    private fun angleBetweenLines(
        secondX: Float, secondY: Float,
        firstX: Float, firstY: Float,
        newSecondX: Float, newSecondY: Float,
        newFirstX: Float, newFirstY: Float
    ): Float {
        //angolo delle prima retta
        val angle1 = atan2((secondY - firstY).toDouble(), (secondX - firstX).toDouble()).toFloat()
        //angolo della seconda retta
        val angle2 = atan2((newSecondY - newFirstY).toDouble(), (newSecondX - newFirstX).toDouble()).toFloat()
        // Subtracts the new line's angle from the old one, then wraps the result. Example: old
        // line at 170°, new line at -170° gives 340; % 360 leaves 340, and the next check turns it
        // into -20.
        var angle = Math.toDegrees((angle1 - angle2).toDouble()).toFloat() % 360
        if (angle < -180f) angle += 360.0f
        if (angle > 180f) angle -= 360.0f

        return angle
    }


    companion object {
        /**
         * Marks that no finger is tracked in that slot.
         */
        private const val INVALID_POINTER_ID = -1
    }
}
