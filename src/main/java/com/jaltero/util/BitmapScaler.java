/*
 * Resizes a bitmap to exact pixel dimensions by building a scale matrix from the target-to-source
 * ratios and copying the whole source through it.
 */
package com.jaltero.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapScaler {
    /**
     * The input bitmap comes back when no new one is made.
     */
    private static Bitmap scaleBitmap(Bitmap bitmapToScale, float scaleX, float scaleY, int x, int y) {
        final int width = bitmapToScale.getWidth();
        final int height = bitmapToScale.getHeight();
        final Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmapToScale, x, y, width, height, matrix, false);
        if (scaledBitmap != null) {
            bitmapToScale = scaledBitmap;
        }
        return bitmapToScale;
    }

    public static Bitmap resize(Bitmap bitmapOld, int newWidth, int newHeight){
        // The float cast keeps fractions: 200x100 to 50x50 gives scaleX 0.25 and scaleY 0.5, where
        // int division would give 0 for both.
        return scaleBitmap(bitmapOld, (float)newWidth / bitmapOld.getWidth(),
            (float)newHeight / bitmapOld.getHeight(), 0, 0);
    }
}
