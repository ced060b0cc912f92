/*
 * Robolectric test that starts the launcher with all-files access refused and checks that the
 * content root's first child is an FzWidgets.Stage whose third child begins fully transparent and
 * is fully opaque after six seconds of main-looper time. The decor view is drawn into one ARGB
 * bitmap before and after that wait, and the second drawing is saved as a PNG under target.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** L1: the launcher opens on its stage, runs its intro, and its first screen is written to target/launcher.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class LauncherStartTest {
    @Test
    public void opensOnTheStageWithItsIntroAndDrawsIt() throws Exception {
        // Sets the shadowed all-files app-op to errored, so the launcher starts as on a device
        // where that access was refused.
        TestDevice.fileAccess(false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View stage = launcher.findViewById(android.R.id.content);
        assertTrue(((android.view.ViewGroup) stage).getChildAt(0) instanceof FzWidgets.Stage);
        FzWidgets.Stage shown = (FzWidgets.Stage) ((android.view.ViewGroup) stage).getChildAt(0);
        // the intro hides the controls; its first frame starts it, and they fade in after it
        assertEquals(0f, shown.getChildAt(2).getAlpha(), 0f);
        View root = launcher.getWindow().getDecorView();
        // The bitmap takes whatever size the setup's layout pass gave the decor view; at mdpi one
        // dp is one pixel.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // This draw gives the intro its first frame, so it has to come before the clock is
        // advanced.
        root.draw(new android.graphics.Canvas(shot));
        // Moves the main looper's clock six seconds ahead, running every callback and animation
        // step due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1f, shown.getChildAt(2).getAlpha(), 0f);
        // Redraws over the same bitmap, so the saved image shows the controls after the fade-in.
        root.draw(new android.graphics.Canvas(shot));
        // FileOutputStream throws FileNotFoundException if the target directory does not already
        // exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "launcher.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
