package com.norronix.workspace.ui.anims;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation that moves a view to the given matrix.
 */
public class MatrixTransform extends Animation {

    private final Matrix matrix;

    public MatrixTransform(Matrix matrix) {
        this.matrix = new Matrix(matrix);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.getMatrix().set(matrix);
    }
}
