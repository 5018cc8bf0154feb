/*
 * Starts MainActivity through its full lifecycle, prints its visible texts and renders its decor
 * view into a PNG. walk runs before draw because it clears view animations that would otherwise
 * hold views at their first frame. NATIVE graphics mode is what makes draw produce real pixels.
 */
package com.bellarex.psjoy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: starts the app from its launcher activity, prints the visible texts of the screen
 * and writes a PNG of it to the path in the system property "screen" (target/screen.png if unset).
 * README: mvn -B -q test -Dtest=StartApp -Dscreen=target/screen.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        walk(screen);

        // The bitmap takes the decor view's laid-out size, which setup() produces; createBitmap
        // throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String path = System.getProperty("screen", "target/screen.png");
        // try-with-resources closes the file even when compress throws.
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + path);
    }

    /**
     * Prints the texts of the shown views and ends their view animations: no window frame is drawn
     * here, so an animation's clock never moves and a fade-in would stay at its first frame.
     */
    private static void walk(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        view.clearAnimation();
        // Empty TextViews, including buttons and edit fields that subclass TextView, print
        // nothing.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child index order, so texts print in the order the views appear in
            // the tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
