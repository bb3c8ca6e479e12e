/*
 * Extension helpers read and update an ElementState's manipulation data, build a Matrix from it,
 * and forward Matrix queries to MatrixUtils. When manipulationData is null, the getters return
 * identity values (scale 1, position 0, rotation 0) and the setters do nothing.
 */
package com.norronix.workspace.ui.factory

import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import com.norronix.workspace.model.ElementState
import com.norronix.workspace.model.ManipulationData

fun ElementState.getScale(): PointF {
    return manipulationData?.let { PointF(it.scaleX.toFloat(), it.scaleY.toFloat()) } ?: PointF(1f, 1f)
}

fun ElementState.getRotation(): Double {
    // Yields 0.0 when there is no manipulation data, and throws if rotation is null.
    return manipulationData?.let { it.rotation!! } ?: 0.0
}

fun ElementState.setScale(scale: Double) {
    manipulationData?.apply {
        scaleX = scale
        scaleY = scale
    }
}

fun ElementState.getPosition(): PointF {
    return manipulationData?.let { PointF(it.x.toFloat(), it.y.toFloat()) } ?: PointF(0f, 0f)
}

fun ElementState.setRotation(angle: Double) {
    manipulationData?.apply {
        rotation = angle
    }
}

fun ElementState.setPosition(newX: Double, newY: Double) {
    manipulationData?.apply {
        x = newX
        y = newY
    }
}

/**
 * Subtracts the offsets, so moving by (5, 3) from (10, 10) leaves (5, 7).
 */
fun ElementState.move(moveX: Float, moveY: Float) {
    manipulationData?.getMatrix()?.apply {
        manipulationData?.let {
            it.x = it.x - moveX
            it.y = it.y - moveY
        }
    }
}

fun ElementState.getSizeFormatted(): Point {
    // Expects "width,height" and truncates decimals, so "120.5,80" gives Point(120, 80). Input
    // with fewer than two parts throws.
    val sizes = size.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    val widthElement = sizes[0].toDouble().toInt()
    val heightElement = sizes[1].toDouble().toInt()
    return Point(widthElement, heightElement)
}

fun ManipulationData.getMatrix(scale: Boolean = true): Matrix {
    val matrix = Matrix()
    // The matrix stays identity unless all five fields are set.
    if (x != null && y != null && scaleX != null && scaleY != null && rotation != null) {

        matrix.preTranslate(
            x!!.toFloat(),
            y!!.toFloat()
        )

        // Pivots on (x, y), where the translation put the local origin, so that origin stays
        // fixed.
        if (scale)
            matrix.postScale(
                scaleX!!.toFloat(),
                scaleY!!.toFloat(),
                x!!.toFloat(),
                y!!.toFloat()
            )

        // Rotates last, about (0,0), so the translated position swings too.
        matrix.postRotate(
            rotation!!.toFloat()
        )
    }
    return matrix
}

fun Matrix.getTranslation(): PointF {
    return MatrixUtils.getTranslation(this)
}

fun Matrix.getScale(): PointF {
    return MatrixUtils.getScale(this)
}

fun Matrix.getRotation(): Double {
    return MatrixUtils.getRotation(this)
}
