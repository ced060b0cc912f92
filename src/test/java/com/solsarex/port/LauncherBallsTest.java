/*
 * Robolectric tests of the launcher's seven FzArena balls, run with native graphics on an 800x400
 * landscape screen. Each test starts LauncherActivity with the intro turned off and taps a ball at
 * arena.ballX and ballY, which opens that ball's tab in FzPanel. It then changes the setting with
 * an FzWidgets Bar or Chips row and checks the saved preference. It also checks the arena's
 * private "values" labels and "power", read by reflection. Other tests seed preferences, total RAM
 * and the board name, then restart the launcher to check defaults, clamping and the migration of
 * older scale keys.
 */
package com.solsarex.port;

import static com.solsarex.port.LauncherCapsuleTest.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** L2: the seven balls and the rules of the choices they show (clamps, defaults, old keys). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class LauncherBallsTest {
    /**
     * Every choice these tests check is stored in the "naruto" preferences.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("naruto", 0);
    }

    /** Total RAM the launcher reads, in GB (0 leaves it unknown). */
    static void ram(long gigabytes) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Shifting left by 30 turns gigabytes into bytes; for example, 4 becomes 4294967296.
        memory.totalMem = gigabytes << 30;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    static LauncherActivity start() {
        // Called before the launcher is built, so it starts with this access setting.
        TestDevice.fileAccess(false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), LauncherActivity.class).putExtra("intro", false)).setup().get();
        // Lets the launcher's timed startup work run before the test touches it.
        idle(300);
        return launcher;
    }

    static View part(LauncherActivity launcher, int index) {
        return ((ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    /**
     * Advances the clock in 50 ms steps rather than in one jump, so timed callbacks fire at their
     * own points in between.
     */
    static void idle(long millis) {
        for (long step = 0; step < millis; step += 50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 40 ms after the down at the same point, so the pair reads as a tap; 300 ms
        // of idling then lets the screen react.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    private static String label(FzArena arena, int ball) {
        // The arena's private values array holds the label each ball shows.
        return ((String[]) ReflectionHelpers.getField(arena, "values"))[ball];
    }

    private static int power(FzArena arena) {
        // Private field read by reflection; the tests only compare it before and after a change.
        return ReflectionHelpers.getField(arena, "power");
    }

    @Test
    public void eachBallOpensItsTabSavesTheChangeAndClosesOnASecondTap() {
        FzArena arena = (FzArena) part(start(), 0);
        FzPanel panel = (FzPanel) part((LauncherActivity) arena.getContext(), 1);
        String[] keys = { "menu_dbfz_escala_real", "menu_game_fps_dbfz", "menu_dbfz_aa", "menu_dbfz_pos",
                "menu_dbfz_texturas", "menu_dbfz_sombras", "menu_dbfz_efeitos" };
        for (int ball = 0; ball < 7; ball++) {
            tap(arena, arena.ballX(ball), arena.ballY(ball));
            assertFalse(panel.isHome());
            int before = power(arena);
            if (ball == 0) {
                FzWidgets.Bar bar = all(panel, FzWidgets.Bar.class).get(0);
                // Tapping at the bar's full width gives 200% and tapping at 0 gives 25%. At 40% of
                // the width the saved value falls between them in steps of 5.
                tap(bar, bar.getWidth(), 5);
                assertEquals("200%", label(arena, 0));
                tap(bar, 0, 5);
                assertEquals("25%", label(arena, 0));
                tap(bar, bar.getWidth() * 0.4f, 5);
                int chosen = prefs().getInt(keys[0], 0);
                assertTrue(chosen > 25 && chosen < 200 && chosen % 5 == 0);
                assertEquals(chosen + "%", label(arena, 0));
            } else {
                FzWidgets.Chips chips = all(panel, FzWidgets.Chips.class).get(0);
                // FPS: the 60 chip doubles the power; the graphics balls go to Ultra
                int chip = ball == 1 ? 1 : 3;
                tap(chips, chips.getWidth() * (chip + 0.5f) / (ball == 1 ? 5 : 4), 5);
                assertEquals(chip, prefs().getInt(keys[ball], -1));
                assertEquals(ball == 1 ? "60" : "Ultra", label(arena, ball));
                if (ball == 1)
                    assertEquals(2 * before, power(arena), 1);
            }
            assertNotEquals(before, power(arena));
            if (ball == 4) {
                // texture memory: Metade instead of the Cheia an unknown RAM gets
                FzWidgets.Chips memory = all(panel, FzWidgets.Chips.class).get(1);
                int was = power(arena);
                tap(memory, 1, 5);
                assertEquals(0, prefs().getInt("menu_textures", -1));
                assertTrue(power(arena) < was);
            }
            // Tapping the same ball again closes its tab and returns the panel home.
            tap(arena, arena.ballX(ball), arena.ballY(ball));
            assertTrue(panel.isHome());
        }
    }

    private static String[] labels() {
        // Each call starts a fresh launcher, so the labels reflect the preferences and RAM in
        // place at that moment.
        FzArena arena = (FzArena) part(start(), 0);
        String[] shown = new String[7];
        for (int i = 0; i < 7; i++)
            shown[i] = label(arena, i);
        return shown;
    }

    @Test
    public void defaultsFollowTheRecommendedPresetAndSavedChoicesAreClamped() {
        // unknown RAM: Medio (3D 50%, 30 FPS, AA and textures Medio, the rest Baixo)
        assertEquals("50%,30,M\u00e9dio,Baixo,M\u00e9dio,Baixo,Baixo", String.join(",", labels()));
        // With 4 GB of RAM the defaults drop: the 3D scale goes to 35% and every graphics choice
        // to Baixo.
        ram(4);
        assertEquals("35%,30,Baixo,Baixo,Baixo,Baixo,Baixo", String.join(",", labels()));
        ram(8);
        // With 8 GB of RAM on the kona board, the scale default still shows 35%.
        ShadowBuild.setBoard("kona");
        assertEquals("35%", labels()[0]);
        // Saved values out of range are clamped: scale 500 to 200%, FPS 99 to 50, AA 9 to Ultra,
        // and textures -4 to Baixo.
        prefs().edit().putInt("menu_dbfz_escala_real", 500).putInt("menu_game_fps_dbfz", 99)
                .putInt("menu_dbfz_aa", 9).putInt("menu_dbfz_texturas", -4).commit();
        assertTrue(String.join(",", labels()).startsWith("200%,50,Ultra,Baixo,Baixo,"));
        // A scale below the minimum is raised to 25%.
        prefs().edit().putInt("menu_dbfz_escala_real", 3).commit();
        assertEquals("25%", labels()[0]);
    }

    @Test
    public void oldScaleKeysAreMigratedBelowTheRealPercent() {
        // old shown percent: 50 -> 32.5 -> 35, 150 -> 85, 30 -> 20 -> raised to 25
        int[][] shown = { { 50, 35 }, { 150, 85 }, { 30, 25 } };
        for (int[] pair : shown) {
            // Clearing first leaves only the old key, so the migration path alone decides the
            // shown scale.
            prefs().edit().clear().putInt("menu_dbfz_escala_porcento", pair[0]).commit();
            assertEquals(pair[1] + "%", labels()[0]);
        }
        // older still: an index into 50, 60, 67, 75, 85, 100, clamped
        prefs().edit().clear().putInt("menu_dbfz_escala_nativa", 2).commit();
        assertEquals("67%", labels()[0]);
        // An index past the end of the list is clamped to its last entry, 100%.
        prefs().edit().putInt("menu_dbfz_escala_nativa", 40).commit();
        assertEquals("100%", labels()[0]);
        // the shown percent wins over the index, and the real percent over both
        prefs().edit().putInt("menu_dbfz_escala_porcento", 150).commit();
        assertEquals("85%", labels()[0]);
        prefs().edit().putInt("menu_dbfz_escala_real", 40).commit();
        assertEquals("40%", labels()[0]);
    }
}
