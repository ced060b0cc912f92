/*
 * Robolectric tests of the launcher's wish presets, fighter roster, GPU driver trial dialog with
 * its exit-reason record, and back-button order. Shared helpers from LauncherBallsTest (start,
 * part, tap, idle, prefs) and LauncherCapsuleTest.all do the starting, tapping and clock work. The
 * private helpers here read FzArena fields by reflection. Each test clicks or taps a view,
 * advances the clock so posted work runs, and then checks preferences and the overlay's children.
 */
package com.solsarex.port;

import static com.solsarex.port.LauncherBallsTest.idle;
import static com.solsarex.port.LauncherBallsTest.part;
import static com.solsarex.port.LauncherBallsTest.prefs;
import static com.solsarex.port.LauncherBallsTest.start;
import static com.solsarex.port.LauncherBallsTest.tap;
import static com.solsarex.port.LauncherCapsuleTest.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** L3 wish, L4 roster, L9 resume and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class LauncherWishRosterTest {
    /**
     * Advances the clock, draws the view into a throwaway bitmap so its drawing code runs, then
     * idles 50 ms more for anything that drawing posted.
     */
    private static void frame(View view, long millis) {
        idle(millis);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        idle(50);
    }

    /**
     * Exact, case-sensitive match over every TextView that all() finds, unlike TestDevice.find. A
     * missing text fails the test with that text as the message.
     */
    private static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class))
            if (view.getText().toString().equals(text))
                return view;
        throw new AssertionError(text);
    }

    /**
     * Fields are read by name, so renaming one in FzArena breaks these helpers only when the tests
     * run.
     */
    private static String fighter(FzArena arena) {
        return ReflectionHelpers.getField(arena, "fighterName");
    }

    /**
     * Taps at the fighter's x, half its height above the ground line; for example, x 200, groundY
     * 350 and fighterH 100 give a tap at (200, 300).
     */
    private static void tapFighter(FzArena arena) {
        float x = ReflectionHelpers.getField(arena, "fighterX"), ground = ReflectionHelpers.getField(arena, "groundY");
        float height = ReflectionHelpers.getField(arena, "fighterH");
        tap(arena, x, ground - height / 2);
    }

    @Test
    public void aWishWritesEveryKeyOfThePickedPresetAndTheBallsFollow() {
        // Sets 5 GB of device memory; the expected texture value below depends on it.
        LauncherBallsTest.ram(5);
        LauncherActivity launcher = start();
        FzArena arena = (FzArena) part(launcher, 0);
        // Clicking the fourth part puts the arena into its wishing state.
        part(launcher, 3).performClick();
        assertTrue(arena.wishing());
        ViewGroup wish = (ViewGroup) ((ViewGroup) part(launcher, 5)).getChildAt(0);
        assertEquals(View.VISIBLE, wish.getVisibility());
        // Lets the wish run its frames before one of its options is clicked.
        frame(arena, 2500);
        // QUERO BELEZA: Alto
        ((ViewGroup) wish.getChildAt(0)).getChildAt(4).performClick();
        frame(arena, 400);
        String[] keys = { "menu_resolution_pc2", "menu_dbfz_escala_nativa", "menu_dbfz_aa", "menu_dbfz_texturas",
                "menu_dbfz_pos", "menu_dbfz_sombras", "menu_dbfz_efeitos", "menu_game_fps_dbfz", "menu_textures",
                "menu_fsr2", "menu_dbfz_escala_real" };
        // textures by RAM: 5 GB is up to 6 GB, so Metade
        int[] values = { 5, 5, 2, 2, 2, 2, 2, 0, 0, 0, 75 };
        // keys and values are paired by index; the default of -1 makes a key that was never
        // written fail, with the key's name as the message.
        for (int i = 0; i < keys.length; i++)
            assertEquals(keys[i], values[i], prefs().getInt(keys[i], -1));
        // The seven labels the arena shows must follow the preset that was just written.
        String[] shown = (String[]) ReflectionHelpers.getField(arena, "values");
        assertEquals("75%,30,Alto,Alto,Alto,Alto,Alto", String.join(",", shown));
        // After five more seconds the arena must be idle and the wish hidden.
        frame(arena, 5000);
        assertFalse(arena.busy());
        assertEquals(View.GONE, wish.getVisibility());
    }

    @Test
    public void theFighterIsPickedFromTheRosterAndAnUnknownCodeFallsBackToTheFirst() {
        // "zzz" matches no roster code, so the arena falls back to the first fighter, AEN.
        prefs().edit().putString("fz_lutador", "zzz").commit();
        LauncherActivity launcher = start();
        FzArena arena = (FzArena) part(launcher, 0);
        assertEquals("AEN", fighter(arena));
        tapFighter(arena);
        // Tapping the fighter opened this roster in the overlay, the sixth part.
        FzScenes.Roster roster = all(part(launcher, 5), FzScenes.Roster.class).get(0);
        View grid = ReflectionHelpers.getField(roster, "grid");
        float cell = ReflectionHelpers.getField(grid, "cell");
        // (1.5 cell, 0.5 cell) is the centre of the second cell in the first row; with an 80 px
        // cell that is (120, 40).
        tap(grid, cell * 1.5f, cell / 2);
        text(roster, "ESCOLHER").performClick();
        idle(300);
        // The choice is stored as the lower-case code, while the arena shows it in upper case.
        assertEquals("asn", prefs().getString("fz_lutador", null));
        assertEquals("ASN", fighter(arena));
        assertTrue(all(part(launcher, 5), FzScenes.Roster.class).isEmpty());
    }

    @Test
    public void aDriverTrialAsksOnceAndTheExitReasonsAreRecorded() throws Exception {
        // A qcom GPU and a Turnip driver folder, holding meta.json and an empty library file, make
        // the saved driver a candidate for a trial.
        ShadowBuild.setHardware("qcom");
        Context app = RuntimeEnvironment.getApplication();
        File driver = new File(app.getFilesDir(), "gpu_drivers/Turnip");
        driver.mkdirs();
        Files.write(new File(driver, "meta.json").toPath(),
                "{\"name\":\"Turnip\",\"driverVersion\":\"v1\",\"libraryName\":\"vulkan.so\"}".getBytes(StandardCharsets.UTF_8));
        new File(driver, "vulkan.so").createNewFile();
        prefs().edit().putString("gpu_driver", "Turnip").commit();
        // A native-crash record for the ":game" process; REASON_CRASH_NATIVE is 5, which is why
        // the record later reads reason=5.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                app.getPackageName() + ":game", 42, ApplicationExitInfo.REASON_CRASH_NATIVE, 6);
        TestDevice.fileAccess(false);
        // This marker exists before start and is gone after setup, which shows the launcher
        // consumed it.
        File trial = new File(app.getExternalFilesDir(null), "gpu_driver_testing");
        trial.createNewFile();
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        assertFalse(trial.exists());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title carries the name and version taken from meta.json.
        assertTrue(shadowOf(question).getTitle().toString().contains("Turnip (v1)"));
        // Background work writes this key; the loop waits about two seconds of wall time at most,
        // idling the looper between sleeps.
        for (int i = 0; i < 100 && !prefs().contains("driver_turnip_1411"); i++) {
            Thread.sleep(20);
            idle(10);
        }
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // Confirming the dialog clears the chosen driver to an empty string.
        assertEquals("", prefs().getString("gpu_driver", null));
        controller.pause().resume();
        // Pausing and resuming must not raise a second dialog.
        assertSame(question, ShadowAlertDialog.getLatestAlertDialog());
        File record = new File(app.getExternalFilesDir(null), "exit_reasons.txt");
        // The record is written off the main thread, so the test polls for up to about two
        // seconds.
        for (int i = 0; i < 100 && !record.exists(); i++)
            Thread.sleep(20);
        String text = new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8);
        // Passing text as the message prints the file's contents if the check fails.
        assertTrue(text, text.startsWith("app ALPHA 0.2.48\n") && text.contains(":game  reason=5  status=6"));
    }

    @Test
    public void backClosesEditorGuideRosterWishAndPanelThenFinishes() {
        // frames at the clock's pace: the guide's demo posts one per frame as long as it is shown
        ShadowChoreographer.setPaused(true);
        LauncherActivity launcher = start();
        FzArena arena = (FzArena) part(launcher, 0);
        FzPanel panel = (FzPanel) part(launcher, 1);
        ViewGroup overlay = (ViewGroup) part(launcher, 5);
        // Tapping the radar opens the panel away from its home state.
        tap(arena, ReflectionHelpers.getField(arena, "radarX"), ReflectionHelpers.getField(arena, "radarY"));
        text(panel, "VER").performClick();
        idle(300);
        FzToque.Guia guide = all(overlay, FzToque.Guia.class).get(0);
        text(guide, "Editar bot\u00f5es").performClick();
        idle(300);
        assertEquals(1, all(overlay, FzToque.Editor.class).size());
        // Each back closes only the top layer: editor, then guide, roster, panel and wish, and
        // only the last back finishes the activity.
        launcher.onBackPressed();
        idle(300);
        assertTrue(all(overlay, FzToque.Editor.class).isEmpty());
        assertEquals(1, all(overlay, FzToque.Guia.class).size());
        launcher.onBackPressed();
        idle(300);
        assertTrue(all(overlay, FzToque.Guia.class).isEmpty());
        tapFighter(arena);
        assertNotNull(all(overlay, FzScenes.Roster.class).get(0));
        launcher.onBackPressed();
        idle(300);
        assertTrue(all(overlay, FzScenes.Roster.class).isEmpty());
        assertFalse(panel.isHome());
        // No idle is needed here: the panel returns home within the call itself.
        launcher.onBackPressed();
        assertTrue(panel.isHome());
        part(launcher, 3).performClick();
        assertTrue(arena.wishing());
        launcher.onBackPressed();
        assertFalse(arena.wishing());
        assertFalse(launcher.isFinishing());
        launcher.onBackPressed();
        assertTrue(launcher.isFinishing());
    }
}
