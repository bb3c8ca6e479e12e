package com.norronix.workspace.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.print.PrintHelper;
import android.view.View;

/**
 * Prints what a view shows through Android's print service.
 */
public class PrintUtil {

    /**
     * Draws the view into a bitmap on white and hands it to the print service, fitted to the paper.
     */
    public static void print(Activity activity, View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);

        PrintHelper printHelper = new PrintHelper(activity);
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        printHelper.setOrientation(bitmap.getWidth() > bitmap.getHeight()
                ? PrintHelper.ORIENTATION_LANDSCAPE : PrintHelper.ORIENTATION_PORTRAIT);
        printHelper.printBitmap("whiteboard-" + System.currentTimeMillis(), bitmap);
    }
}
