/*
 * Checks that MatrixUtils reads rotation, translation and scale back out of Android Matrix values
 * built from known operations.
 */
package com.norronix.workspace.ui.factory;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.PointF;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatrixUtilsTest {

    @Test
    public void readsRotationScaleAndTranslationOfAnElementMatrix() {
        Matrix matrix = new Matrix();
        matrix.postScale(2f, 2f);
        matrix.postRotate(90f);
        // Translation applied last lands unchanged in the matrix's translate terms (30, 40), and
        // the uniform scale of 2 does not change the 90-degree angle.
        matrix.postTranslate(30f, 40f);

        assertEquals(90.0, MatrixUtils.getRotation(matrix), 0.001);
        PointF translation = MatrixUtils.getTranslation(matrix);
        assertEquals(30f, translation.x, 0.001f);
        assertEquals(40f, translation.y, 0.001f);

        Matrix scaled = new Matrix();
        scaled.setScale(1.5f, 0.5f);
        PointF scale = MatrixUtils.getScale(scaled);
        assertEquals(1.5f, scale.x, 0.001f);
        assertEquals(0.5f, scale.y, 0.001f);
        // A pure scale has no rotation.
        assertEquals(0.0, MatrixUtils.getRotation(scaled), 0.001);
    }
}
