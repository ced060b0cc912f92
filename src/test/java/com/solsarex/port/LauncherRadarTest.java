/*
 * A Robolectric test that opens the radar on the launcher's arena and walks through the controls
 * tab. It covers the guide with its animated demo, the touch button editor, the touch mode chip
 * and the link to the controller mapper. It borrows the view search and touch helpers from
 * LauncherCapsuleTest and advances a paused choreographer by stepping the looper clock.
 */
package com.solsarex.port;

import static com.solsarex.port.LauncherCapsuleTest.all;
import static com.solsarex.port.LauncherCapsuleTest.row;
import static com.solsarex.port.LauncherCapsuleTest.swipe;
import static com.solsarex.port.LauncherCapsuleTest.tapChip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** L6: the radar's controls tab opens the guide, the touch editor, the touch mode and the pad mapper. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class LauncherRadarTest {
    private static TextView text(View root, String value) {
        // value is a regular expression matched against the whole text, so "\\d+ / \\d+" finds the
        // page counter; fails the test when nothing matches.
        return all(root, TextView.class).stream().filter(t -> t.getText().toString().matches(value)).findFirst()
                .orElseThrow(() -> new AssertionError("sem " + value));
    }

    // the guide's demo asks for a frame on every frame, so frames come only as the clock moves, one a step
    private static void idle() {
        // Ten 20 ms steps advance the clock by 200 ms in total, each step letting one frame run.
        for (int i = 0; i < 10; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void radarOpensGuideEditorModeAndControllerMap() {
        // While the choreographer is paused, frames come only from the clock steps in idle().
        ShadowChoreographer.setPaused(true);
        TestDevice.fileAccess(false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class).putExtra("intro", false))
                .setup().get();
        ViewGroup stage = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        View arena = stage.getChildAt(0), panel = stage.getChildAt(1);
        ViewGroup overlay = (ViewGroup) stage.getChildAt(5);
        idle();
        // Tapping where the arena drew its radar switches the panel to the CONTROLES tab.
        float x = ReflectionHelpers.getField(arena, "radarX"), y = ReflectionHelpers.getField(arena, "radarY");
        swipe(arena, x, y, x, y);
        idle();
        assertEquals("CONTROLES", ReflectionHelpers.getField(ReflectionHelpers.getField(panel, "title"), "text"));

        row(panel, "COMO JOGAR").getChildAt(1).performClick();
        FzToque.Guia guide = all(overlay, FzToque.Guia.class).get(0);
        TouchControlsView demo = all(guide, TouchControlsView.class).get(0);
        assertTrue((Boolean) ReflectionHelpers.getField(demo, "demo"));
        idle();
        // After these frames the demo has moved its stick to -1 on the x axis.
        assertEquals(-1f, (float) ReflectionHelpers.getField(demo, "stickX"), 0f);
        // The guide has 12 pages. Next moves to page 2, and Voltar closes the guide and removes it
        // from the overlay.
        assertEquals("1 / 12", text(guide, "\\d+ / \\d+").getText().toString());
        text(guide, "Pr\u00f3ximo \u25ba").performClick();
        assertEquals("2 / 12", text(guide, "\\d+ / \\d+").getText().toString());
        text(guide, "Voltar").performClick();
        idle();
        assertEquals(0, all(overlay, FzToque.Guia.class).size());

        row(panel, "EDITAR BOT\u00d5ES").getChildAt(1).performClick();
        idle();
        FzToque.Editor editor = all(overlay, FzToque.Editor.class).get(0);
        TouchControlsView controls = all(editor, TouchControlsView.class).get(0);
        Object button = ((Object[]) ReflectionHelpers.getField(controls, "buttons"))[0];
        float bx = ReflectionHelpers.getField(button, "cx"), by = ReflectionHelpers.getField(button, "cy");
        // Drags the first button 60 pixels left and 40 up. The stored x is the new centre as a
        // fraction of the view's width.
        swipe(controls, bx, by, bx - 60, by - 40, bx - 60, by - 40);
        int id = ReflectionHelpers.getField(button, "id");
        assertEquals((bx - 60) / controls.getWidth(), launcher.getSharedPreferences("controls_fz_dois", 0)
                .getFloat("x_" + id, Float.NaN), 1e-4f);
        text(editor, "Concluir").performClick();
        idle();
        assertEquals(0, all(overlay, FzToque.Editor.class).size());

        // Choice 1 of the first two-chip strip selects classic touch mode, stored as modo in
        // fz_toque.
        tapChip(all(panel, FzWidgets.Chips.class).get(0), 1, 2);
        assertEquals(TouchControlsView.MODE_CLASSIC, launcher.getSharedPreferences("fz_toque", 0).getInt("modo", -1));

        row(panel, "CONTROLE F\u00cdSICO").getChildAt(1).performClick();
        // The physical controller row starts the controller mapping activity.
        assertEquals(ControllerMapActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
