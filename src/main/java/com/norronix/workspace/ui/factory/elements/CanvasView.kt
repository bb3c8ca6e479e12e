/*
 * Renders ink for one page onto two off-screen bitmaps: one for normal ink and one for highlighter
 * ink. Each bitmap is shown by its own full-size ImageView, and the highlighter view sits on top
 * at half opacity. Strokes arrive either as Gson-parsed maps through initStrokes and drawStroke,
 * or live as StrokeData lists, Paths and points through drawn, drawPath and drawPoint. Those entry
 * points call setup when a canvas is missing, then draw on the ink canvas, the highlighter canvas
 * or both, and refreshCanvas posts the bitmaps to the views. For PDF elements, live drawings are
 * recorded per page so initStrokes can replay them after a page change, while destroy recycles the
 * bitmaps and a later setup recreates them.
 */
package com.norronix.workspace.ui.factory.elements

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.google.gson.internal.LinkedTreeMap
import com.norronix.workspace.core.WhiteboardManager
import com.norronix.workspace.model.ElementInfo
import com.norronix.workspace.model.StrokeData
import com.norronix.workspace.utils.LogUtil

/**
 * Bitmaps are sized to the page's original pixel size, so all stroke coordinates are in that space
 * and the ImageViews scale the result to the view.
 */
@SuppressLint("ViewConstructor")
class CanvasView(context: Context, private val widthPageOriginal: Int, private val heightPageOriginal: Int) : FrameLayout(context) {

    private var bitmapHighlight: Bitmap? = null
    private var bitmapElements: Bitmap? = null
    private var canvas: Canvas? = null
    private var canvasHighlight: Canvas? = null

    private var imageViewCanvas: ImageView? = null
    private var imageViewHighLight: ImageView? = null
    /**
     * When this is PDF, initStrokes draws only the page at currentPage instead of every key.
     */
    var elementType: ElementType? = null
    /**
     * Selects the entry drawn from incoming stroke maps by position, and is also the key under
     * which live drawings are recorded and replayed.
     */
    var currentPage = 0

    /**
     * The paint is stored as a copy made when recorded, so later changes to the caller's Paint do
     * not alter replays.
     */
    private data class PathContainer(val path: Path, val paint: Paint, val selectedPencil: WhiteboardManager.Pencil)
    private data class PointContainer(val point: PointF, val paint: Paint, val selectedPencil: WhiteboardManager.Pencil)
    /**
     * Per-page history of what was drawn, in drawing order (stroke lists, paths and points), used
     * to redraw a PDF page. Keys are page indexes.
     */
    private val strokes: MutableMap<Int, MutableList<Any>> = LinkedHashMap()

    /**
     * The highlighter view is added second, so it is drawn above the ink view.
     */
    init {
        imageViewCanvas = ImageView(context)
        imageViewCanvas!!.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(imageViewCanvas)
        imageViewHighLight = ImageView(context)
        imageViewHighLight!!.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addView(imageViewHighLight)
    }

    /**
     * Bitmaps are created only when missing, but both canvases are always rebuilt and cleared.
     * Calling this with existing bitmaps therefore wipes what was drawn. With CLEAR mode the
     * colour argument has no effect and every pixel becomes transparent.
     */
    private fun setup() {
        if (bitmapHighlight == null) {
            bitmapHighlight = Bitmap.createBitmap(widthPageOriginal, heightPageOriginal, Bitmap.Config.ARGB_4444)
        }
        canvasHighlight = Canvas(bitmapHighlight!!)
        if (bitmapElements == null) {
            bitmapElements = Bitmap.createBitmap(widthPageOriginal, heightPageOriginal, Bitmap.Config.ARGB_4444)
        }
        canvas = Canvas(bitmapElements!!)
        canvas!!.drawColor(
            Color.DKGRAY,
            PorterDuff.Mode.CLEAR
        )
        canvasHighlight!!.drawColor(
            Color.LTGRAY,
            PorterDuff.Mode.CLEAR
        )
        imageViewHighLight?.alpha = 0.5f
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        destroy()
    }

    /**
     * Runs when either ImageView child is removed, not only when this view leaves the window.
     */
    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        destroy()
    }

    /**
     * Nulling the canvases makes the next draw call setup, which then allocates new bitmaps
     * because the fields were set to null here.
     */
    private fun destroy() {
        canvas = null
        canvasHighlight = null
        // The views let go of the bitmaps before they are recycled, so no draw uses a recycled one.
        imageViewCanvas?.setImageBitmap(null)
        imageViewHighLight?.setImageBitmap(null)
        bitmapHighlight?.let { bmp ->
            if (bmp.isRecycled.not()) {
                bmp.recycle()
                bitmapHighlight = null
            }
        }
        bitmapElements?.let { bmp ->
            if (bmp.isRecycled.not()) {
                bmp.recycle()
                bitmapElements = null
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun initStrokes(elementInfo: ElementInfo?) {
        LogUtil.d("CanvasView", "INIT STROKES")
        if (elementInfo?.strokes != null) {
            val strokes = elementInfo.strokes!!
            // Canvases are created only when there is at least one key; if they already exist
            // nothing is cleared, so these strokes are drawn over existing content.
            if (strokes.keys.size > 0 && (canvas == null || canvasHighlight == null)) {
                setup()
            }
            if (elementType != ElementType.PDF) {
                strokes.keys.forEach { key ->
                    drawStroke(key, strokes)
                }
            } else {
                LogUtil.d("CanvasView", "INIT STROKES: PDF - CURRENT PAGE: $currentPage")
                // The page is picked by iteration position, which LinkedTreeMap keeps in insertion
                // order. For example, with keys "a", "b", "c" and currentPage 1, only "b" is
                // drawn.
                strokes.keys.forEachIndexed { index, s ->
                    if(index == currentPage) {
                        drawStroke(s, strokes)
                    }
                }
            }
        }
        // Replays this view's own history for the current page in drawing order with the add
        // flags off, so redrawing never stores duplicates. Here `strokes` is the member map keyed
        // by page, not the local one above.
        if (elementType == ElementType.PDF) {
            strokes[currentPage]?.let {
                LogUtil.d("CanvasView", "DO NOT ADD THE STROKES TO THE MAP")
                LogUtil.d("CanvasView", "INIT STROKES: PDF - CURRENT PAGE: $currentPage - ENTRIES: ${it.size}")
                it.forEach { element ->
                    when (element) {
                        is PathContainer -> drawPath(element.path, element.paint, element.selectedPencil, false)
                        is PointContainer -> drawPoint(element.point, element.paint, element.selectedPencil, false)
                        else -> drawn(element as List<StrokeData>, false)
                    }
                }
            }
        }
        // A single refresh here covers every stroke above, including replayed entries whose draw
        // calls skip their own refresh.
        refreshCanvas()
    }

    /**
     * Expects each value to be a list of stroke maps holding DrawingAttributes (IsHighlighter,
     * Color, Height) and StylusPoints (X, Y). Numbers are cast to Double because Gson parses
     * untyped JSON numbers that way. Draws nothing when the target canvas is null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun drawStroke(key: String, strokes: LinkedTreeMap<String, Any>) {
        strokes[key]?.let {
            val strokeList = it as ArrayList<LinkedTreeMap<String, Any>>
            LogUtil.d("CanvasView", "INIT STROKES: PDF - CURRENT PAGE: $currentPage KEY: $key SIZE: ${strokes.size}")
            strokeList.forEach { stroke ->
                val drawingAttributes = stroke["DrawingAttributes"] as LinkedTreeMap<String, Any>
                val stylusPoints = stroke["StylusPoints"] as ArrayList<LinkedTreeMap<String, Any>>
                val isHighlighter = drawingAttributes["IsHighlighter"] as Boolean
                val color = drawingAttributes["Color"] as String
                val height = (drawingAttributes["Height"] as Double)
                val paintStroke = getPaintStroke(color, height)
                val path = Path()

                // A lone point becomes a filled dot whose diameter is the stroke height, e.g.
                // Height 6.0 gives radius 3.
                if (stylusPoints.size == 1) {
                    val x = stylusPoints[0]["X"] as Double
                    val y = stylusPoints[0]["Y"] as Double
                    paintStroke.style = Paint.Style.FILL
                    if (isHighlighter) {
                        canvasHighlight?.drawCircle(x.toFloat(), y.toFloat(), height.toFloat() / 2f, paintStroke)
                    } else {
                        canvas?.drawCircle(x.toFloat(), y.toFloat(), height.toFloat() / 2f, paintStroke)
                    }
                } else {
                    var x: Double
                    var y: Double
                    // Points are joined with straight segments; the rounded joins come from the
                    // paint's corner effect.
                    for (i in 0 until stylusPoints.size) {
                        x = stylusPoints[i]["X"] as Double
                        y = stylusPoints[i]["Y"] as Double
                        if (i == 0) {
                            path.moveTo(x.toFloat(), y.toFloat())
                        } else {
                            path.lineTo(x.toFloat(), y.toFloat())
                        }
                    }
                    if (isHighlighter) {
                        canvasHighlight?.drawPath(path, paintStroke)
                    } else {
                        canvas?.drawPath(path, paintStroke)
                    }
                }
            }
        }
    }

    /**
     * The whole list is appended as one history entry; replay treats any entry that is not a
     * container as a List<StrokeData>.
     */
    fun addStrokeToPage(page: Int, strokesToDraw: List<StrokeData>) {
        strokes.getOrPut(page) { mutableListOf() }.add(strokesToDraw)
    }

    fun addStrokeToCurrentPage(strokesToDraw: List<StrokeData>) {
        addStrokeToPage(currentPage, strokesToDraw)
    }

    /**
     * Needs a non-empty list, since entry 0 is read directly, and the first entry's attributes and
     * mode apply to the whole list. Entry states: 1 starts a path, 0 ends it, and any other value
     * extends it with curves.
     */
    fun drawn(strokesToDraw: List<StrokeData>, addStrokesToMap: Boolean = true) {
        LogUtil.d("CanvasView", "DRAW STROKES: ${strokesToDraw.size}")
        if (canvas == null || canvasHighlight == null) {
            setup()
        }

        val isHighlighter = strokesToDraw[0].drawingAttributes.isHighlighter
        val width = strokesToDraw[0].drawingAttributes.width
        val color = strokesToDraw[0].drawingAttributes.color
        val paintDraw  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            isDither = true
        }

        var x: Float
        var y: Float
        var path = Path()
        var curX = 0f
        var curY = 0f

        strokesToDraw.forEachIndexed { i, s ->
            val point = s.point.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            x = point[0].toFloat()
            y = point[1].toFloat()

            if (strokesToDraw[i].state == 1) {
                // When a line is started we need to record the x & y coords
                path = Path().apply { moveTo(x, y) }
                curX = x
                curY = y

                // Width and colour are set only on a start entry; without one the paint keeps its
                // defaults (black, hairline width).
                paintDraw.strokeWidth = width.toFloat()
                paintDraw.pathEffect = CornerPathEffect(width.toFloat() / 2f)
                if(strokesToDraw[0].mode == MODE_ERASE) {
                    paintDraw.color = Color.TRANSPARENT
                    // A transparent source with SRC_OUT leaves fully transparent pixels, so the
                    // path erases what lies under it.
                    paintDraw.xfermode = (PorterDuffXfermode(PorterDuff.Mode.SRC_OUT))
                } else {
                    paintDraw.color = Color.parseColor(color)
                    paintDraw.xfermode = null
                }

            } else if (strokesToDraw[i].state == 0) {
                // The end entry adds a line to the last recorded point; its own coordinates are
                // not used. Each state-0 entry appends the whole list to history once more when
                // saving is on.
                path.lineTo(curX, curY)
                if (addStrokesToMap) {
                    LogUtil.d("CanvasView", "CanvasView DRAWN: STOPPED MOVING, we can save it")
                    addStrokeToCurrentPage(strokesToDraw)
                }
            } else {
                // Otherwise, continue drawing a line
                path.quadTo(curX, curY, (x + curX) / 2, (y + curY) / 2)

                curX = x
                curY = y
            }
        }

        LogUtil.d("COLOR: ", "PAINT DRAW - Color: ${paintDraw.color} Filter: ${paintDraw.colorFilter} IsHighlighter: $isHighlighter")

        // Erasing is applied to both bitmaps so ink and highlighter are cleared together.
        if(strokesToDraw[0].mode == MODE_ERASE) {
            canvasHighlight?.drawPath(path, paintDraw)
            canvas?.drawPath(path, paintDraw)
        } else if(isHighlighter) {
            canvasHighlight?.drawPath(path, paintDraw)
        } else {
            canvas?.drawPath(path, paintDraw)
        }
        refreshCanvas()
    }

    /**
     * Runs on the UI thread through post. Views are re-given the bitmaps each time because setup,
     * reset and destroy can replace them. Synchronized covers only the posting call.
     */
    @Synchronized
    fun refreshCanvas() {
        post {
            imageViewCanvas?.setImageBitmap(bitmapElements)
            imageViewCanvas?.invalidate()

            imageViewHighLight?.setImageBitmap(bitmapHighlight)
            imageViewHighLight?.invalidate()

            invalidate()
        }
    }

    /**
     * Only the ink canvas is checked before setup. When addElement is false (replay) the draw is
     * neither recorded nor refreshed, leaving the refresh to the caller.
     */
    fun drawPath(path: Path, paint: Paint, selectedPencil: WhiteboardManager.Pencil, addElement: Boolean = true) {
        if (canvas == null) {
            setup()
        }
        if (selectedPencil == WhiteboardManager.Pencil.ERASE) {
            canvasHighlight?.drawPath(path, paint)
            canvas?.drawPath(path, paint)
        } else if(selectedPencil == WhiteboardManager.Pencil.PENCIL_HIGHLIGHTER) {
            canvasHighlight?.drawPath(path, paint)
        } else {
            canvas?.drawPath(path, paint)
        }
        if(addElement) {
            strokes.getOrPut(currentPage) { mutableListOf() }.add(PathContainer(path, Paint(paint), selectedPencil))

            refreshCanvas()
        }
    }

    /**
     * Same routing and recording as drawPath, but for a single point drawn with the given paint.
     */
    fun drawPoint(point: PointF, paint: Paint, selectedPencil: WhiteboardManager.Pencil, addElement: Boolean = true) {
        if (canvas == null) {
            setup()
        }
        if (selectedPencil == WhiteboardManager.Pencil.ERASE) {
            canvasHighlight?.drawPoint(point.x, point.y, paint)
            canvas?.drawPoint(point.x, point.y, paint)
        } else if(selectedPencil == WhiteboardManager.Pencil.PENCIL_HIGHLIGHTER) {
            canvasHighlight?.drawPoint(point.x, point.y, paint)
        } else {
            canvas?.drawPoint(point.x, point.y, paint)
        }
        if(addElement) {
            strokes.getOrPut(currentPage) { mutableListOf() }.add(PointContainer(point, Paint(paint), selectedPencil))

            refreshCanvas()
        }
    }

    /**
     * Always allocates fresh blank bitmaps, which the views show only after the next
     * refreshCanvas. The per-page history is untouched, so a later initStrokes replays it.
     */
    fun reset() {
        bitmapHighlight = Bitmap.createBitmap(widthPageOriginal, heightPageOriginal, Bitmap.Config.ARGB_4444)
        canvasHighlight = Canvas(bitmapHighlight!!)
        bitmapElements = Bitmap.createBitmap(widthPageOriginal, heightPageOriginal, Bitmap.Config.ARGB_4444)
        canvas = Canvas(bitmapElements!!)
        canvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvasHighlight!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        imageViewHighLight?.alpha = 0.5f
    }

    /**
     * Color.parseColor throws IllegalArgumentException for strings it cannot parse. Corners are
     * rounded with a radius of half the stroke height.
     */
    private fun getPaintStroke(color: String, height: Double): Paint{
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.parseColor(color)
            strokeWidth = height.toFloat()
            style = Paint.Style.STROKE
            pathEffect = CornerPathEffect(height.toFloat() / 2f)
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            isDither = true
        }
    }

    companion object {
        const val TAG = "CanvasView"
        /**
         * Compared with the mode of a StrokeData list's first entry to switch drawn into erasing.
         */
        private const val MODE_ERASE = 13

    }
}
