/*
 * Hit-tests a touch point against the on-screen rectangles of canvas elements, and sets which
 * bottom-bar buttons show for the selected element's type. getClicked maps each element's unscaled
 * corners through its manipulation matrix and compares triangle areas against the rectangle's
 * area. The topmost hit wins by translationZ. The remaining helpers give a matrix's rotation in
 * degrees, a triangle's area and the coordinate extremes of a point array, all without shared
 * state.
 */
package com.norronix.workspace.ui.factory.elements

import android.graphics.Matrix
import android.graphics.PointF
import android.view.View
import com.norronix.workspace.ui.factory.getMatrix
import com.norronix.workspace.utils.LogUtil
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.sqrt

object ElementUtils {
    private const val TAG = "ElementUtils"

    /**
     * For a pure rotation by θ, MSKEW_X (v[1]) is −sin θ and MSCALE_X (v[0]) is cos θ, so atan2
     * yields −θ and the negation restores θ. For example, 30° gives v[1]=−0.5 and v[0]≈0.866, so
     * atan2 gives −30 and the method returns 30. The result is rounded to whole degrees.
     */
    fun Matrix.getRotationAngle(): Float {
        val v = FloatArray(9)
        getValues(v)
        return -Math.round(atan2(v[1].toDouble(), v[0].toDouble()) * (180 / PI)).toFloat()
    }

    /**
     * Uses the shoelace formula, taking half the absolute cross product. For example, a(0,0),
     * b(4,0), c(0,3) gives 0.5·|0·(0−3)+4·(3−0)+0·(0−0)| = 6.
     */
    fun triangleArea(a: PointF, b: PointF, c: PointF): Double {
        return abs(0.5 * (a.x * (b.y - c.y) + b.x * (c.y - a.y) + c.x * (a.y - b.y)))
    }

    fun minX(points: Array<PointF>) : Float {
        // An empty array makes all four helpers throw: minBy throws itself, and maxByOrNull
        // returns null, on which !! throws.
        return points.minBy { it.x }.x
    }
    fun minY(points: Array<PointF>) : Float {
        return points.minBy { it.y }.y
    }

    fun maxX(points: Array<PointF>) : Float {
        return points.maxByOrNull { it.x }!!.x
    }
    fun maxY(points: Array<PointF>) : Float {
        return points.maxByOrNull { it.y }!!.y
    }

    fun rotPoint(point: PointF, rotationAngle: Float): () -> Unit {
        return {

        }
    }

    @JvmStatic
    fun getClicked(elementList: HashMap<String, ElementLayout?>, x: Float, y: Float): ElementLayout? {
        val rectangles : MutableMap<String, ElementLayout> = mutableMapOf()
        for (entry in elementList.entries) {
            val element = entry.value ?: continue
            val matrix = element.elementState?.manipulationData?.let {
                it.getMatrix(
                    true
                )
            }
            var isClicked = false;
            if (null != matrix) {
                val pt = PointF(x, y)
                val bitmapSizeX = element.startSizeX.toFloat()
                val bitmapSizeY = element.startSizeY.toFloat()
                // The corners go in order a top-left, b top-right, c bottom-right, d bottom-left
                // in the element's own space. mapPoints then overwrites them in place with screen
                // coordinates.
                val arr = floatArrayOf(
                    0f,
                    0f,
                    bitmapSizeX,
                    0f,
                    bitmapSizeX,
                    bitmapSizeY,
                    0f,
                    bitmapSizeY
                )
                matrix.mapPoints(arr)

                val a = PointF(arr[0], arr[1])
                val b = PointF(arr[2], arr[3])
                val c = PointF(arr[4], arr[5])
                val d = PointF(arr[6], arr[7])

                // The point is inside when the four triangles it forms with the corners cover the rectangle's area
                val Apd = triangleArea(a, pt, d)
                val Dpc = triangleArea(d, pt, c)
                val Cpb = triangleArea(c, pt, b)
                val Bpa = triangleArea(b, pt, a)

                // Take a(0,0), b(100,0), c(100,50), d(0,50). For p(50,25) the four triangles are
                // 1250 each, totalling exactly 5000. For p(150,25) they are 3750+1250+1250+1250 =
                // 7500.
                val areaTotalPoint = Apd + Dpc + Cpb + Bpa
                // The area is the product of the two edge lengths leaving corner a, so it stays
                // correct after rotation or uniform scaling.
                val widthRect = sqrt((b.x.toDouble() - a.x).pow(2.0) + (b.y.toDouble() - a.y).pow(2.0))
                val heightRect = sqrt((d.x.toDouble() - a.x).pow(2.0) + (d.y.toDouble() - a.y).pow(2.0))
                val areaRect = widthRect * heightRect;

                // Small tolerance on the rectangle area
                val delta = 1.05 //approssimativo
                // With the 100×50 example the limit is 5250. The inside point (5000) counts, the
                // outside one (7500) does not, and points slightly beyond an edge also count.
                val areaRectWithDelta = areaRect * delta

                if (areaTotalPoint < areaRectWithDelta) {
                    isClicked = true
                }
            }

            // Hits are keyed like elementList, so each element is stored at most once.
            if (isClicked)
                rectangles.put(entry.key, element)
        }

        // Topmost clicked element
        val topEl = rectangles.entries.maxByOrNull { it.value.translationZ }
        // If several hits share the highest translationZ, maxByOrNull returns the first in
        // iteration order.
        return topEl?.value
    }

    /**
     * Every branch sets all five buttons, so no visibility left over from a previous selection
     * survives. Types not listed hide every button.
     */
    @JvmStatic
    fun updateBottomBar(selectedElement: ElementLayout, buttonCopyElement: View, buttonPlayElement: View, buttonEditElement: View, buttonStopElement: View, buttonPageElement: View) {
        when (selectedElement.elementType) {
            ElementType.IMAGE,
            ElementType.MARKER,
            ElementType.TEXT -> {
                LogUtil.dBottomBar("IMAGE - MARKER - TEXT")
                buttonCopyElement.visibility = View.VISIBLE
                buttonEditElement.visibility = View.VISIBLE
                buttonPlayElement.visibility = View.GONE
                buttonStopElement.visibility = View.GONE
                buttonPageElement.visibility = View.GONE
            }

            ElementType.PDF -> {
                LogUtil.dBottomBar("PDF")
                buttonCopyElement.visibility = View.VISIBLE
                buttonEditElement.visibility = View.GONE
                buttonPageElement.visibility = View.VISIBLE
                buttonPlayElement.visibility = View.GONE
                buttonStopElement.visibility = View.GONE
            }
            ElementType.MP4 -> {
                LogUtil.dBottomBar("MP4")
                buttonCopyElement.visibility = View.VISIBLE
                buttonEditElement.visibility = View.GONE
                buttonPageElement.visibility = View.GONE
                buttonPlayElement.visibility = View.VISIBLE
                buttonStopElement.visibility = View.GONE
            }
            ElementType.MAGOCAST -> {
                LogUtil.dBottomBar("MAGOCAST")
                buttonCopyElement.visibility = View.GONE
                buttonEditElement.visibility = View.VISIBLE
                buttonPageElement.visibility = View.GONE
                buttonPlayElement.visibility = View.VISIBLE
                buttonStopElement.visibility = View.GONE
            }
            ElementType.URL -> {
                LogUtil.dBottomBar("MAGOCAST")
                buttonCopyElement.visibility = View.VISIBLE
                buttonEditElement.visibility = View.GONE
                buttonPageElement.visibility = View.VISIBLE
                buttonPlayElement.visibility = View.GONE
                buttonStopElement.visibility = View.GONE
            }
            else -> {
                LogUtil.dBottomBar("BOH")
                buttonCopyElement.visibility = View.GONE
                buttonEditElement.visibility = View.GONE
                buttonPageElement.visibility = View.GONE
                buttonPlayElement.visibility = View.GONE
                buttonStopElement.visibility = View.GONE
            }
        }
    }


}
