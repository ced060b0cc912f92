/*
 * Drives ControllerMapActivity under Robolectric with synthetic gamepad key and joystick motion
 * events, then reads the chosen bindings back from the "naruto" preferences. The helpers below act
 * on the activity that the field builds for each test instance. The first test also starts
 * LauncherActivity over a fake game folder and checks that its click copies both profiles into
 * naruto.ini. The second test checks which inputs a capture accepts and that the capture lapses
 * after idling.
 */
package com.solsarex.port;

import static com.solsarex.port.LauncherCapsuleTest.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** C1: each profile maps an action to a pressed pad button, and the next play writes the pad_ and pad2_ keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class ControllerMapTest {
    private final ControllerMapActivity map = Robolectric.buildActivity(ControllerMapActivity.class).setup().get();
    private final SharedPreferences naruto = map.getSharedPreferences("naruto", 0);

    /**
     * Returns the first TextView in the window whose whole text equals text; get() throws when
     * nothing matches, which fails the test.
     */
    private View find(String text) {
        return all(map.getWindow().getDecorView(), TextView.class).stream()
                .filter(view -> view.getText().toString().equals(text)).findFirst().get();
    }

    /**
     * A tile is the parent of its label, so the click goes to the parent rather than to the
     * TextView.
     */
    private void tapTile(String label) {
        ((View) find(label).getParent()).performClick();
    }

    /**
     * A repeat above 0 marks the key as auto-repeat; the return value tells whether the activity
     * consumed the event.
     */
    private boolean press(int keyCode, int source, int repeat) {
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat);
        down.setSource(source);
        return map.dispatchKeyEvent(down);
    }

    /**
     * Sends one ACTION_MOVE from a joystick source that carries only the left trigger and hat X
     * axes.
     */
    private void pad(float leftTrigger, float hatX) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_LTRIGGER, leftTrigger);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] { pointer }, new MotionEvent.PointerCoords[] { coords },
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        assertTrue(map.dispatchGenericMotionEvent(move));
    }

    @Test
    public void bothProfilesMapAButtonAndThePlayWritesThem() throws Exception {
        // Capturing A for LT swaps the two bindings: LT takes south and A takes lefttrigger, as
        // the asserts show.
        tapTile("LT  \u00b7  L2");
        assertTrue(press(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD, 0));
        find("CONTROLE 2").performClick();
        tapTile("START");
        press(KeyEvent.KEYCODE_BUTTON_SELECT, InputDevice.SOURCE_GAMEPAD, 0);
        assertEquals("south", naruto.getString("pad_lt", null));
        assertEquals("lefttrigger", naruto.getString("pad_a", null));
        assertEquals("back", naruto.getString("pad2_start", null));
        assertEquals("start", naruto.getString("pad2_back", null));

        TestDevice.fileAccess(true);
        File game = new File(android.os.Environment.getExternalStorageDirectory(), "DBFZ");
        File exe = new File(game, "RED/Binaries/Win64/DRAGON_BALL_FighterZ.exe");
        exe.getParentFile().mkdirs();
        exe.createNewFile();
        naruto.edit().putString("gameDirectory", game.getPath()).putBoolean("fz_tutorial_visto", true).apply();
        // With the intro extra false, the third child of the content view's first child is
        // clicked, and after that naruto.ini must hold the bindings.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class).putExtra("intro", false))
                .setup().get();
        ((android.view.ViewGroup) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(2).performClick();
        List<String> ini = Files.readAllLines(new File(launcher.getExternalFilesDir(null), "naruto.ini").toPath(),
                StandardCharsets.UTF_8);
        // pad_x and pad2_lt were never captured, so they keep their default values.
        for (String line : new String[] { "pad_lt = south", "pad_a = lefttrigger", "pad_x = west",
                "pad2_start = back", "pad2_back = start", "pad2_lt = lefttrigger", "player2 = pad2" })
            assertTrue(line, ini.contains(line));
    }

    @Test
    public void captureTakesOnlyFreshPadPressesTriggersAndTheHatUntilItTimesOut() {
        // A keyboard DPAD_UP and an auto-repeated Y (repeat 1) are both ignored, so pad_a stays
        // unset.
        tapTile("A  \u00b7  \u2715");
        press(KeyEvent.KEYCODE_DPAD_UP, InputDevice.SOURCE_KEYBOARD, 0);
        press(KeyEvent.KEYCODE_BUTTON_Y, InputDevice.SOURCE_GAMEPAD, 1);
        assertEquals(null, naruto.getString("pad_a", null));
        // After trigger values of 0.5 and then 0.7, the capture takes the left trigger, and the A
        // it displaced moves to LT.
        pad(0.5f, 0);
        pad(0.7f, 0);
        assertEquals("lefttrigger", naruto.getString("pad_a", null));
        assertEquals("south", naruto.getString("pad_lt", null));

        tapTile("B  \u00b7  \u25cb");
        // The trigger is still held at 0.9, and the hat at -1 is what binds B, giving dpleft.
        pad(0.9f, -1);
        assertEquals("dpleft", naruto.getString("pad_b", null));
        tapTile("X  \u00b7  \u25a1");
        // Ten idle seconds end the X capture, so the later R1 leaves pad_x unset or at west, and
        // the tile's second child still shows its default label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        press(KeyEvent.KEYCODE_BUTTON_R1, InputDevice.SOURCE_JOYSTICK, 0);
        assertEquals("west", naruto.getString("pad_x", "west"));
        assertEquals("\u25c0 X / \u25a1", ((TextView) ((android.view.ViewGroup) find("X  \u00b7  \u25a1").getParent())
                .getChildAt(1)).getText().toString());
    }
}
