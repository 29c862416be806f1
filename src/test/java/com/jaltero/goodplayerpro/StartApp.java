/*
 * Launches the app under Robolectric and captures what it shows. With no open property,
 * MainActivity is built. Otherwise HustPlayerActivity is built with an ACTION_VIEW intent for the
 * given value. Services.register runs before either activity is built. After the main looper
 * idles, the window's decor view is measured, laid out and drawn at 480 by 800 into a bitmap,
 * which is saved as a PNG. The same view tree is then walked to print its texts.
 */
package com.jaltero.goodplayerpro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (README): MainActivity, or the player on -Dopen=FILE_OR_URL;
 * saves a screenshot of the window to -Dshot (default target/screenshot.png) and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String open = System.getProperty("open", "");
        Services.register();
        android.app.Activity activity;
        if (open.isEmpty()) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        } else {
            // A value containing "://" is parsed as a URI unchanged; anything else is treated as a
            // file path and turned into a file URI.
            Uri uri = open.contains("://") ? Uri.parse(open) : Uri.fromFile(new File(open));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity = Robolectric.buildActivity(HustPlayerActivity.class, intent).setup().get();
        }
        // Runs main-looper tasks due within one second, so work posted during setup lands before
        // the screen is drawn.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the root to 480 by 800 whatever its content wants; measure must
        // precede layout, and both must precede draw. The bitmap below has the same size, so
        // nothing is clipped.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File shot = new File(System.getProperty("shot", "target/screenshot.png"));
        FileOutputStream out = new FileOutputStream(shot);
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + shot.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Walks the tree depth-first in pre-order. A view that is not VISIBLE ends the walk for its
     * whole subtree, so texts under a hidden parent are never printed. Empty texts are skipped;
     * Button labels print too, because Button extends TextView.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
