/*
 * Routes each touch event to the pinch, rotation and drag detectors, then acts on the current
 * tool. With SELECTION, ACTION_DOWN selects the element under the finger and a single finger then
 * moves it. With ZOOM, a single finger scrolls the layout and a pinch rescales it. The selected
 * element is shared through the static ElementLayout.selectedElementLayout, which the rotation
 * detector also reads. Callers must go through onTouchEvent, which supplies the element map and
 * the tool; calling onTouch directly leaves the tool unchanged, and with no tool only the
 * detectors and the update callback run. Single-finger moves are throttled by
 * Configuration.SKIP_TIME_FPS.
 */
package com.norronix.workspace.ui.factory.gesture

import android.content.Context
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.norronix.workspace.config.Configuration
import com.norronix.workspace.core.WhiteboardManager.Tools
import com.norronix.workspace.ui.factory.elements.ElementLayout
import com.norronix.workspace.ui.factory.elements.ElementUtils
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class SelectionGestureListener(val context: Context ,val onUpdateElement: OnUpdateElement) : View.OnTouchListener {


    private var selectedTool: Tools? = null
    private val touchTag = "TOUCH"
    private var startingPosition: PointF? = null
    private var elementList: HashMap<String, ElementLayout?> = HashMap()
    private var skipTimer : Long = 0
    internal var queueServerEvents: ExecutorService = ThreadPoolExecutor(100, 100, 5L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>())

    private lateinit var scaleGestureDetector  : ScaleGestureDetector
    private var scaleListener: ScaleGestureListener
    private val rotationGestureDetector: RotationGestureDetector
    /**
     * Detector angle at the last applied rotation step. When it is null, the next step is measured
     * from 0.
     */
    private var lastRotation : Double? = null
    /**
     * The detector reports the total angle since the baseline, so each callback rotates the
     * element only by the change since lastRotation. Example: lastRotation 5 and angle 8 rotate by
     * -3. The tool is not checked here; steps run only once startingRotation is non-null, which
     * only the SELECTION ACTION_DOWN sets, and only when the angle is above 0.01 degrees.
     */
    private val onRotationGestureListener = object : RotationGestureDetector.OnRotationGestureListener {
        override fun OnRotation(rotationDetector: RotationGestureDetector) {
            ElementLayout.selectedElementLayout?.let { selectedElement ->
                startingRotation?.takeIf { Math.abs(rotationDetector.angle.toDouble()) > 0.01 }
                ?.let{
                    val difference =(lastRotation ?: 0.0) - rotationDetector.angle.toDouble()
                    // Rotates about the centre of the element's rect, which is assumed non-null
                    // here.
                    selectedElement.rotate(difference , selectedElement.rect!!.centerX() , selectedElement.rect!!.centerY())
                    lastRotation = rotationDetector.angle.toDouble()
                }
            }
        }
    }
    private var startingRotation : Double? = null


    /**
     * Setting the base zoom also resets currentScale to it and sets the upper zoom limit to three
     * times it. For example, 0.5 gives maxScale 1.5.
     */
    public var startingScale : Float = 0.0f
        set(value) {
            field = value
            currentScale = value
            maxScale = 3 * value
        }
    public var maxScale: Float = 0.0f
    /**
     * Receives the pinch factor from ScaleGestureListener, which multiplies the detector's
     * per-event factors and clamps the product to [minScaleFactor, 10].
     */
    private val onScaleListener = object : ScaleGestureListener.OnScaleListener {
        override fun scaling(scale: Float?) {
            selectedTool?.let{ tool ->
                when (tool) {
                    Tools.SELECTION -> {
                        ElementLayout.selectedElementLayout?.let { selectedElement ->
                            scale?.let { scaleValue ->
                                var value = scaleValue
                                // For elements the factor is further clamped to [0.2, 1.9]. A
                                // factor of 2.4 scales the element by 1.9 around the pinch focus
                                // point.
                                if(scaleValue < 0.2f) value = 0.2f
                                if(scaleValue > 1.9f) value = 1.9f
                                selectedElement.scale(value, scaleGestureDetector.focusX, scaleGestureDetector.focusY)

                            }
                        }
                    }


                    Tools.ZOOM -> {
                        scale?.let {
                            // The layout gets the value clamped to [startingScale, maxScale], and
                            // currentScale keeps that shown value. Scroll deltas are later
                            // multiplied by it.
                            currentScale = Math.min(maxScale, Math.max(it, startingScale))
                            onUpdateElement.scaleLayout(currentScale)

                        }
                    }

                    else -> {

                    }
                }

            }

        }
    }

    private var moveX: Float? = null
    private var moveY: Float? = null
    private var panGestureDetector : GestureDetector? = null
    /**
     * Moves the selected element by the negated deltas the drag detector reports, whatever the
     * tool.
     */
    private val dragListener = object : DragGestureListener.OnDragListener {
        override fun OnDrag(moveMotionEventX: Float, moveMotionEventY: Float) {
            ElementLayout.selectedElementLayout?.let { selectedElement ->
                    selectedElement.move(-moveMotionEventX, -moveMotionEventY)
            }
        }
    }

    private val dragGestureDetector: DragGestureListener
    companion object {
        private const val TAG = "SelectionGesture"
    }
    /**
     * Zoom level currently shown. It stays 0 until startingScale or a ZOOM pinch sets it, and
     * until then the ZOOM scroll deltas come out as 0.
     */
    var currentScale = 0.0f

    /**
     * The scale detector wraps scaleListener, whose factor the SELECTION ACTION_DOWN resets. The
     * rotation and drag detectors get the listeners defined above.
     */
    init {
        startingPosition = null
        scaleListener = ScaleGestureListener(onScaleListener)
        scaleGestureDetector = ScaleGestureDetector(context , scaleListener)
        rotationGestureDetector = RotationGestureDetector(onRotationGestureListener)
        dragGestureDetector = DragGestureListener(dragListener)
    }
    /**
     * Stores the element map and tool for this and later events before handling the event.
     */
    fun onTouchEvent(v: View?, event: MotionEvent?, elementsList : HashMap<String, ElementLayout?>, tool: Tools) : Boolean{
        elementList = elementsList
        selectedTool = tool
        return onTouch(v , event)
    }
    /**
     * A null event returns false and nothing else happens. Every non-null event reaches all three
     * detectors before the tool logic, including moves the throttle later drops.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        event?.let{
            // The raw action is matched only against ACTION_DOWN, MOVE and UP, which carry no
            // pointer-index bits. Other pointers going down or up reach no branch.
            val action = it.action
            val x = it.x
            val y = it.y
            scaleGestureDetector.onTouchEvent(event)
            // A second finger sets a new baseline for the detector's angle, so the rotation steps
            // start again from zero.
            if (it.actionMasked == MotionEvent.ACTION_POINTER_DOWN) lastRotation = null
            rotationGestureDetector.onTouchEvent(event, elementList)
            dragGestureDetector.onTouchEvent(event)

            selectedTool?.also { tool ->
                when(tool){
                    Tools.SELECTION -> {
                        when (action) {

                            MotionEvent.ACTION_DOWN -> {
                                // A tap on empty space selects null, which clears the selection.
                                // The bottom bar is told either way.
                                val clicked =  ElementUtils.getClicked(elementList, x, y)
                                ElementLayout.selectedElementLayout = clicked
                                onUpdateElement.onBottomBarChange(ElementLayout.selectedElementLayout)
                                // Starts the pinch from the element's own scale, so a new pinch
                                // goes on from its current size.
                                scaleListener.scaleFactor = clicked?.getScale() ?: 1.0f
                                clicked?.let {
                                    startingRotation = it.getElementRotation()
                                    startingPosition = PointF(x, y)
                                }

                                clicked?.let {
                                    onUpdateElement.onSelectElement(clicked)
                                }

                                moveX = x
                                moveY = y
                            }

                            MotionEvent.ACTION_MOVE -> {

                                // The return exits onTouch itself. Moves within SKIP_TIME_FPS
                                // milliseconds of the last handled one are dropped, and so is the
                                // onUpdateElement call at the end.
                                if ((System.currentTimeMillis() - skipTimer) < Configuration.SKIP_TIME_FPS ) {
                                    return true
                                }
                                skipTimer = System.currentTimeMillis();


                                // Drags only with one finger and no pinch in progress.
                                if (!scaleGestureDetector.isInProgress && it.pointerCount == 1) {

                                    val currentElement : ElementLayout? = ElementLayout.selectedElementLayout
                                    startingPosition?.let { position ->
                                        currentElement?.let {
                                            val currentPosition = PointF(x, y)
                                            startingPosition?.let {
                                                // The delta is anchor minus current position. A
                                                // finger moving 10 px to the right gives moveX =
                                                // -10, and the anchor then moves to the current
                                                // point.
                                                moveX = it.x - currentPosition.x
                                                moveY = it.y - currentPosition.y

                                                startingPosition = currentPosition
                                            }
                                            // A zero delta in both axes skips the move call.
                                            if((moveX ?: 0.0f) != 0.0f || (moveY?:0.0f) != 0.0f){
                                                currentElement.move(moveX!!, moveY!!)

                                            }

                                        }
                                    }

                                }else{
                                    // A pinch or a second finger drops the anchor. Nothing in this
                                    // branch sets it again, so single-finger moves do nothing
                                    // until the next ACTION_DOWN.
                                    startingPosition = null
                                }
                            }

                            // Lifting the last finger clears the drag state for both tools' next
                            // gesture.
                            MotionEvent.ACTION_UP -> {
                                moveX = null
                                moveY = null
                                startingPosition = null
                            }
                    }

                    }Tools.ZOOM -> {

                    // ACTION_DOWN anchors the scroll at the touch point. moveX/moveY hold raw
                    // coordinates until the first move replaces them with deltas.
                    when (action) {
                        MotionEvent.ACTION_DOWN -> {
                            moveX = x
                            moveY = y
                            startingPosition = PointF(x , y)
                        }
                        MotionEvent.ACTION_MOVE ->{
                            if ((System.currentTimeMillis() - skipTimer) < Configuration.SKIP_TIME_FPS ) {
                                return true
                            }
                            skipTimer = System.currentTimeMillis();


                            if (!scaleGestureDetector.isInProgress && it.pointerCount == 1) {

                                val currentPosition = PointF(x, y)
                                // With no anchor, this move only sets one. moveX stays null, so no
                                // scroll happens until the following move.
                                startingPosition?.let {
                                    moveX = it.x - currentPosition.x
                                    moveY = it.y - currentPosition.y
                                    startingPosition = currentPosition
                                } ?: run { startingPosition = currentPosition }

                                if(moveX != null && moveY != null){
                                    // Deltas are scaled by the current zoom. Moving from x=100 to
                                    // x=90 at zoom 2 scrolls 20 horizontally.
                                    onUpdateElement.onScrollLayout(moveX!! * currentScale, moveY!! * currentScale)

                                }
                            }else{
                                // After a pinch the remaining finger is anchored afresh on its next
                                // move, so the scroll does not jump from the old anchor.
                                startingPosition = null
                                moveX = null
                                moveY = null
                            }
                        }
                    }

                }

                    else -> {

                }
            }

            }
            // After every handled, non-throttled event, the selected element, if there is one, is
            // reported to the listener.
            ElementLayout.selectedElementLayout?.let { element ->
                onUpdateElement.onUpdateElement(element)
            }
            return true
        }
        // Reached only for a null event.
        return false
    }

    /**
     * onSelectElement fires only when an ACTION_DOWN under SELECTION hits an element.
     * onBottomBarChange fires on every such ACTION_DOWN, even with null. scaleLayout and
     * onScrollLayout come only from the ZOOM tool.
     */
    interface OnUpdateElement {
        fun onUpdateElement(selectedElement: ElementLayout)
        fun onSelectElement(selectedElement: ElementLayout)
        fun onBottomBarChange(elementLayout: ElementLayout?)
        fun onScrollLayout(moveX: Float, moveY: Float)
        fun scaleLayout(scale: Float)
    }


}
