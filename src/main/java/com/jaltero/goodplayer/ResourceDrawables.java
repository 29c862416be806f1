package com.jaltero.goodplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.View;

/**
 * Bitmaps decoded from drawable resources, kept once decoded since list rows ask for the same
 * placeholder again and again.
 */
public class ResourceDrawables {

    private static final SparseArray<Bitmap> cache = new SparseArray<Bitmap>();

    public static synchronized Bitmap loadDrawable(View view, int resId) {
        Bitmap bitmap = cache.get(resId);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(view.getResources(), resId);
            cache.put(resId, bitmap);
        }
        return bitmap;
    }
}
