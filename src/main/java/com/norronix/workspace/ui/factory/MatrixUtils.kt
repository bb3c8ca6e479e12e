/*
 * Reads translation, scale and rotation out of an Android Matrix. Translation and scale come
 * straight from its nine values, while rotation is measured by mapping points.
 */
package com.norronix.workspace.ui.factory

import android.graphics.Matrix
import android.graphics.PointF
import kotlin.math.atan2

object MatrixUtils {

    @JvmStatic
    fun getTranslation(matrix: Matrix): PointF {
        val values = FloatArray(9)
        matrix.getValues(values)
        return PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y])
    }

    @JvmStatic
    fun getScale(matrix: Matrix): PointF {
        val values = FloatArray(9)
        matrix.getValues(values)
        return PointF(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y])
    }

    @JvmStatic
    fun getRotation(matrix: Matrix): Double {
        val pts = FloatArray(4)
        matrix.mapPoints(pts, floatArrayOf(
            0f, 0f,
            1f, 0f,
        ))
        // Takes the angle of the mapped unit x vector, so translation cancels out. For example, a
        // 90° rotation maps (1,0) to (0,1), and atan2(1,0) gives 90.
        return atan2((pts[3] - pts[1]).toDouble(), (pts[2] - pts[0]).toDouble()) * (180.0 / Math.PI)
    }
}
