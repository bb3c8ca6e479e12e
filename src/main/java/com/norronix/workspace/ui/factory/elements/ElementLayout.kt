package com.norronix.workspace.ui.factory.elements

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.norronix.workspace.core.WhiteboardManager
import com.norronix.workspace.model.ElementInfo
import com.norronix.workspace.model.ElementState
import com.norronix.workspace.model.ManipulationData
import com.norronix.workspace.model.StrokeData
import com.norronix.workspace.ui.factory.getMatrix
import com.norronix.workspace.ui.factory.getPosition
import com.norronix.workspace.ui.factory.getRotation
import com.norronix.workspace.ui.factory.getSizeFormatted
import com.norronix.workspace.ui.factory.getTranslation
import com.norronix.workspace.utils.LogUtil

/**
 * ElementLayout
 * The layout holding an element.
 * An element is a ViewGroup.
 * Keeps the manipulation data representing the transformations (translation, scaling, rotation) applied to the element.
 */
class ElementLayout : FrameLayout {
    /**
     * Shared by every ElementLayout: each instance adds its own callback while attached to a
     * window, so one selection change reaches all of them.
     */
    companion object {
        const val TAG = "ElementLayout"

        val onSelectionChangedListeners: MutableList<OnSelectionChanged> = mutableListOf()

        // Used only for drawing the border
        @JvmStatic
        var selectedElementLayout : ElementLayout? = null
            set(value) {
                field = value
                // Notifies every registered layout, so both the old and the new selected layout
                // redraw and the border moves from one to the other.
                onSelectionChangedListeners.forEach { it.onSelectionChanged() }
            }
    }

    lateinit var canvasView: CanvasView

    /**
     * The element determined type, based on the enum ElementType
     */
    var elementType: ElementType? = null

    /**
     * A ElementInfo is the element information, like the name, size, zIndex and manipulation data
     */
    var elementInfo: ElementInfo? = null
        set(value) {
            // Each assignment replaces elementState with a fresh state built from the info,
            // discarding any moves, rotations or scales applied so far. A null info still yields a
            // non-null state whose fields are null.
            field = value
            val es = ElementState()
            es.manipulationData = value?.manipulationData
            es.size = value?.size
            es.zIndex = value?.zIndex
            elementState = es
        }

    /**
     * A ElementState is the state of the element, it saves the model ManipulationData with the x, y, scaleX, scaleY and rotation values
     * and the zIndex that is the z index in the screen (related to the other elements).
     */
    var elementState: ElementState? = null

    var rect: RectF? = null

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }

    interface OnSelectionChanged {
        fun onSelectionChanged()
    }

    private val onSelectionChanged = object : OnSelectionChanged {
        override fun onSelectionChanged() {
            invalidate()
        }
    }

    /**
     * Gets a copy of the element state with the given container size set.
     */
    fun getElementStateToSend(containerSize: String): ElementState? {
        // Returns null when there is no state yet.
        val elementStateCopy = elementState?.clone() ?: return null
        elementStateCopy.containerSize = containerSize
        return elementStateCopy
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onSelectionChangedListeners.add(onSelectionChanged)
    }

    override fun onDetachedFromWindow() {
        onSelectionChangedListeners.remove(onSelectionChanged)
        super.onDetachedFromWindow()
    }

    var startSizeX = 1600
    var startSizeY = 1200


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        invalidate()
    }

    fun getContentView(): Any {
        // Requires at least one child. The result is non-null Any, so an empty layout throws here.
        return getChildAt(0)
    }

    // The paint used for drawing the border
    private val paint: Paint = Paint().apply {
        color = Color.BLACK
        Log.d("DIMENSION: ", "${rect?.centerX()}${rect?.centerY()}")

        strokeWidth = 10F
        style = Paint.Style.STROKE
    }

    // The rect used for drawing the border
    private var bounds = Rect()

    init {
        // ViewGroups skip drawing by default. Without this, the border in onDrawForeground may
        // never be painted.
        setWillNotDraw(false)
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        canvas.save()
        // Only the selected layout draws a border. The 10 px stroke is centred on the clip edge,
        // so only about 5 px falls inside and shows.
        if (selectedElementLayout == this) {
            canvas.getClipBounds(bounds)
            canvas.drawRect(bounds, paint)
        }
        canvas.restore()
    }

    /**
     * Gets the matrix calculated based on the ManipulationData saved.
     */
    private fun getManipulationMatrix(applyScale: Boolean = true) = getElementMatrix(elementState!!.manipulationData, applyScale)

    fun getElementMatrix(manipulationData: ManipulationData, scale: Boolean = true): Matrix = manipulationData.getMatrix(
        scale
    )

    /**
     * Gets the matrix for the given manipulation data.
     */
    fun getElementMatrix(manipulationData: ManipulationData?) = if(manipulationData != null) manipulationData.getMatrix(true) else null

    /**
     * Gets the scaleX of the element. Helper function.
     * @return the element's scaleX.
     */
    fun getScale() = elementState?.manipulationData?.scaleX?.toFloat() ?: 1f

    /**
     * Gets the rotation of the element. Helper function.
     * @return the element's rotation.
     */
    fun getElementRotation() = elementState?.let { it.getRotation() }

    /**
     * Gets the x and y of the element. Helper function.
     * @return the element's x and y.
     */
    fun getPosition(): PointF? = elementState?.let { it.getPosition() }

    /**
     * move, called when the element is moved.
     * @param moveX X of the move (difference of X in the screen)
     * @param moveY Y of the move (difference of Y in the screen)
     */
    @Synchronized fun move(moveX: Float, moveY: Float) {
        Log.d(TAG, "ElementLayout: Called move $moveX, $moveY")
        val m = getManipulationMatrix()
        // The delta is applied negated and after the existing transform, so move(10f, 0f) shifts
        // the element 10 px left on screen.
        m.postTranslate(-moveX, -moveY)
        elementState?.manipulationData = decompose2d(m)
    }

    /**
     * rotate, called when the element is rotated.
     * @param angle Angle of the rotation
     * @param ccx X center of the rotation (pivot)
     * @param ccy Y center of the rotation (pivot)
     */
    @Synchronized fun rotate(angle: Double, ccx: Float, ccy: Float) {
        LogUtil.d(TAG, "ElementLayout: Called rotate $angle $ccx, $ccy")

        // Any single step of 45 degrees or more is dropped entirely, not clamped.
        if(Math.abs(angle) < 45) {
            val m = getManipulationMatrix()
            m.postRotate(angle.toFloat(), ccx, ccy)

            elementState?.manipulationData = decompose2d(m)
        }
    }

    /**
     * scale, called when the element is scaled (pinch)
     * @param scale the scale factor
     * @param ccx the focus X
     * @param ccy the focus Y
     */
    @Synchronized fun scale(scale: Float, ccx: Float, ccy: Float) {
        LogUtil.d(TAG, "ElementLayout: Called scale: scale: $scale - ccx: $ccx - ccy: $ccy")


        elementState?.manipulationData?.let {
            // Built without scale, so preScale below sets the scale to the absolute factor
            // `scale`; it is not multiplied by the current one.
            val m = it.getMatrix(false)
            val point = elementState?.let { it.getSizeFormatted()
            }?.let {
                    // Half the size change between the new and the current scale. For example,
                    // width 100, scaleX 1 and scale 2 give p.x = (200 - 100) / 2 = 50.
                    p -> PointF((((p.x * scale) - p.x * it.scaleX) / 2.0).toFloat(),
                (((p.y * scale) - p.y * it.scaleY) / 2.0).toFloat())
            }

            LogUtil.d(TAG, "Point in scale - x: ${point?.x} y: ${point?.y}")

            m.preScale(scale, scale)
            point?.let {
                p -> m.preTranslate(-p.x, -p.y)
            }

            elementState?.manipulationData = decompose2d(m)

        }
    }

    /**
     * Decompose2d. Gets the matrix decomposed in rotation, scale and translation, that is saved as the manipulation data.
     * @param matrix the matrix to be decomposed
     * @return the decomposed manipulation data from the matrix
     */
    @Synchronized fun decompose2d(matrix: Matrix): ManipulationData {

        val md = ManipulationData()
        val pts = FloatArray(4)

        // Maps the origin and the unit x vector. The angle of their difference is the rotation in
        // degrees: a 90° rotation maps (1,0) to (0,1), and atan2(1, 0) = 90.
        matrix.mapPoints( pts, floatArrayOf( 0f , 0f , 1f , 0f ) )

        // rotation
        val rotation = Math.atan2(
            (pts[3] - pts[1]).toDouble(),
            (pts[2] - pts[0]).toDouble()
        ) * (180.0 / Math.PI)
        md.rotation = rotation

        // This mutates the caller's matrix. Removing the rotation lets the next mapping read the
        // scale straight off the axes.
        matrix.postRotate(-rotation.toFloat())

        // With the rotation gone, (1,1) minus the mapped origin gives scaleX and scaleY. A 2x/3x
        // scale yields (2, 3).
        matrix.mapPoints( pts, floatArrayOf( 0f , 0f , 1f , 1f ) )

        // scale
        val scaleX: Double = (pts[2] - pts[0]).toDouble()
        val scaleY: Double = (pts[3] - pts[1]).toDouble()
        md.scaleX = scaleX
        md.scaleY = scaleY

        // translation
        val position = matrix.getTranslation()
        md.x = position.x.toDouble()
        md.y = position.y.toDouble()

        return md
    }

    /**
     * Get coordinates, maps the given screen point into the element's coordinates.
     * @return the point in the element's coordinates.
     */
    fun getCoordinates(x: Float, y: Float) = if(rect != null) {
        val srcPoint = floatArrayOf(x, y)
        val p = FloatArray(2)
        val m = getManipulationMatrix()
        // Inverts in place; m is a fresh matrix from getManipulationMatrix, so the stored state is
        // not touched.
        m.invert(m)
        m.mapPoints(p, srcPoint)

        PointF(p[0], p[1])
    }
    else PointF(x, y)

    /**
     * setCanvasLayout sets the pointer to the CanvasView in the layout
     */
    fun setCanvasLayout(canvasLayout: CanvasView) {
        this.canvasView = canvasLayout
        // Copied once; later changes to elementType do not reach canvasView.
        this.canvasView.elementType = this.elementType

    }

    /**
     * canvasView is lateinit: this and the other drawing calls throw unless setCanvasLayout ran
     * first.
     */
    fun drawPath(mPath: Path, mPaintDraw: Paint, selectedPencil: WhiteboardManager.Pencil) {
        canvasView.drawPath(mPath, mPaintDraw, selectedPencil)
        invalidate()
    }

    fun drawPoint(mPoint: PointF, mPaintDraw: Paint, selectedPencil: WhiteboardManager.Pencil) {
        canvasView.drawPoint(mPoint, mPaintDraw, selectedPencil)
        invalidate()
    }

    fun changePage(currentIndex: Int) {
        LogUtil.d(TAG, "ElementLayout: CHANGE PAGE")

        // The page is set before reset() and initStrokes(), so both run with the new page index.
        canvasView.currentPage = currentIndex

        canvasView.reset()
        canvasView.initStrokes(this.elementInfo)
    }

    fun drawn(strokeDataList: List<StrokeData>) {
        LogUtil.d(TAG, "ElementLayout: DRAWN")

        canvasView.drawn(strokeDataList)
        invalidate()
    }
}
