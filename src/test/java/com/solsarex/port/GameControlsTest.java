/*
 * Robolectric tests that drive the touch controls, their editor panel, the stats overlay, the
 * emblem menu panel and parts of the game activity. They send synthetic MotionEvents and
 * KeyEvents, then read back what the listener recorded, what shared preferences hold and what the
 * views drew. Each reported state lands in states as {buttons, stick x, stick y, left trigger}, so
 * assertions use last() or search the history with sent(). Time moves only through idle(), which
 * runs the main looper's due tasks, so delayed releases and flick steps appear only after idling.
 * The static mode, repeat and flick options outlive a test and are reset after each one.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** G1 behind the seal check: the game screen's parts, each built directly (the check never passes). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class GameControlsTest {
    /**
     * The L button's bit, used both to compare reported button bits and as the suffix of its
     * layout keys, as in "x_" + L.
     */
    private static final int L = TouchControlsView.ID_L;
    /** Each state the controls report: buttons, stick x, stick y, left trigger. */
    private final List<int[]> states = new ArrayList<>();
    /**
     * Every onEditing value in call order; the editor test expects exactly one true followed by
     * one false.
     */
    private final List<Boolean> editing = new ArrayList<>();
    private Activity host;
    /**
     * Only bits, lx, ly and lt are kept; the right stick and right trigger values are dropped, so
     * no assertion can see them.
     */
    private final TouchControlsView.Listener listener = new TouchControlsView.Listener() {
        @Override public void onState(int bits, int lx, int ly, int rx, int ry, int lt, int rt) {
            states.add(new int[] {bits, lx, ly, lt});
        }

        @Override public void onStretch(boolean on) {}

        @Override public void onEditing(boolean on) {
            editing.add(on);
        }
    };

    @Before
    public void setUp() {
        // setup() moves the activity through create, start and resume so views added to it are
        // attached and laid out.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Reads the saved options into TouchControlsView's static fields before each test;
        // layoutRulesAndClamps calls it again after writing its own values.
        TouchControlsView.loadOptions(host);
    }

    @After
    public void resetSharedOptions() {
        // These fields are static, so a value one test sets, such as the classic mode from the
        // mode plate, would otherwise carry into the next test.
        TouchControlsView.mode = TouchControlsView.MODE_TWO;
        TouchControlsView.repeat = TouchControlsView.flick = true;
    }

    private static void touch(View v, int action, float x, float y) {
        // A single-pointer event whose down time and event time are both now, with no meta state.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool only after dispatch, because the view may read it during
        // dispatchTouchEvent.
        e.recycle();
    }

    /** A tap: down and up at once. Never idle while a button is held: its tick loop runs on. */
    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private static void idle(long ms) {
        // The main looper is paused under Robolectric; idleFor advances its clock and runs every
        // task due in that window, which is how timed releases and flick steps get played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The texts the view draws, in order. */
    private static List<String> texts(View v) {
        // A canvas with no bitmap: ShadowCanvas records each drawText call, so the test compares
        // drawn strings rather than pixels.
        Canvas canvas = new Canvas();
        v.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) texts.add(drawn.getDrawnTextEvent(i).text);
        return texts;
    }

    private TouchControlsView controls() {
        // setContentView fills the 800x400 screen (mdpi, so dp equal pixels), so the default
        // positions below land on their buttons; idle(10) lets layout run first.
        TouchControlsView controls = new TouchControlsView(host, listener, false);
        host.setContentView(controls);
        idle(10);
        return controls;
    }

    private int[] last() {
        // Throws if nothing has been reported yet, so call it only after an input.
        return states.get(states.size() - 1);
    }

    private boolean sent(int bits, int lx, int ly, int lt) {
        // True if any recorded state matches, in any order, which suits the flick test where the
        // order of steps is not asserted.
        return states.stream().anyMatch(s -> s[0] == bits && s[1] == lx && s[2] == ly && s[3] == lt);
    }

    // Default places on the 800x400 view (h = 400): Select centred, L and Rush from the bottom right, A2 from the top left.
    private static final float[] SELECT = {400 - 0.125f * 400, 0.070f * 400};
    /**
     * Worked through: SELECT is (350, 28), L_AT (612, 286), RUSH (568, 196) and A2 (120, 116).
     */
    private static final float[] L_AT = {800 - 0.470f * 400, 400 - 0.285f * 400};
    private static final float[] RUSH = {800 - 0.580f * 400, 400 - 0.510f * 400};
    private static final float[] A2 = {0.300f * 400, 0.290f * 400};

    @Test
    public void touchControlsReportTheTouchedButton() {
        TouchControlsView controls = controls();
        touch(controls, MotionEvent.ACTION_DOWN, SELECT[0], SELECT[1]);
        // While Select is held, the reported state is the Back bit alone with both sticks and the
        // trigger at rest.
        assertArrayEquals(new int[] {TouchControlsView.ID_BACK, 0, 0, 0}, last());
        touch(controls, MotionEvent.ACTION_UP, SELECT[0], SELECT[1]);
        // The release is reported only once the looper has run, so the 200 ms idle comes before
        // the check.
        idle(200);
        assertArrayEquals(new int[] {0, 0, 0, 0}, last());
    }

    @Test
    public void tapsTriggersCombosAndFlicks() {
        TouchControlsView controls = controls();
        // a quick tap on a flickable attack still reads, then lets go
        tap(controls, L_AT[0], L_AT[1]);
        assertArrayEquals(new int[] {L, 0, 0, 0}, last());
        idle(200);
        assertArrayEquals(new int[] {0, 0, 0, 0}, last());
        // A2 is the left trigger, not a button bit
        tap(controls, A2[0], A2[1]);
        // 0xFF sits in the left-trigger slot while the button bits stay 0.
        assertArrayEquals(new int[] {0, 0, 0, 0xFF}, last());
        idle(200);
        // Dragon Rush presses L + M in one pulse
        states.clear();
        tap(controls, RUSH[0], RUSH[1]);
        assertArrayEquals(new int[] {L | TouchControlsView.ID_M, 0, 0, 0}, last());
        // A longer idle than the single-button taps, so the combined pulse has time to end.
        idle(300);
        assertArrayEquals(new int[] {0, 0, 0, 0}, last());
        // flicking L to the right plays down, down-forward, forward + L and swallows the plain press
        states.clear();
        touch(controls, MotionEvent.ACTION_DOWN, L_AT[0], L_AT[1]);
        // A 40 px move to the right before release turns the press into a flick.
        touch(controls, MotionEvent.ACTION_MOVE, L_AT[0] + 40, L_AT[1]);
        touch(controls, MotionEvent.ACTION_UP, L_AT[0] + 40, L_AT[1]);
        idle(600);
        // 32767 is full stick deflection and -32767 on y is down here, so the three states are
        // down, down-forward and forward with L.
        assertTrue(sent(0, 0, -32767, 0) && sent(0, 32767, -32767, 0) && sent(L, 32767, 0, 0));
        // The filter counts states whose bits are exactly L; the one match is the final step of
        // the combo, so no separate plain L press was sent.
        assertEquals(1, states.stream().filter(s -> s[0] == L).count());
        assertArrayEquals(new int[] {0, 0, 0, 0}, last());
    }

    @Test
    public void editorPanelEditsAndTheLayoutIsSavedAndLoaded() {
        // The editor panel needs the controls it edits, and both share one FrameLayout, the panel
        // placed where EditorPanel.place puts it.
        FrameLayout screen = new FrameLayout(host);
        TouchControlsView controls = new TouchControlsView(host, listener, false);
        screen.addView(controls);
        FzToque.EditorPanel panel = new FzToque.EditorPanel(host, controls);
        screen.addView(panel, FzToque.EditorPanel.place(host));
        host.setContentView(screen);
        idle(10);
        // In editing mode a touch picks up and moves a button instead of pressing it.
        controls.setEditing(true);
        // drag L to the middle of the screen
        touch(controls, MotionEvent.ACTION_DOWN, L_AT[0], L_AT[1]);
        touch(controls, MotionEvent.ACTION_MOVE, 400, 200);
        touch(controls, MotionEvent.ACTION_UP, 400, 200);
        // Positions are saved as fractions of the view width: 400 of 800 px gives 0.5.
        SharedPreferences layout = host.getSharedPreferences("controls_fz_dois", 0);
        assertEquals(0.5f, layout.getFloat("x_" + L, 0f), 0.01f);
        // L is selected, so the size bar sizes it alone; the opacity bar's 0 is 15%
        SeekBar size = (SeekBar) panel.getChildAt(3), opacity = (SeekBar) panel.getChildAt(5);
        // Progress 150 gives a scale of 2, the same upper bound that setSelectedScale clamps to.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 150, true);
        assertEquals(2f, layout.getFloat("s_" + L, 0f), 0f);
        // Progress 0 maps to 0.15, the same floor that setOpacity clamps to.
        shadowOf(opacity).getOnSeekBarChangeListener().onProgressChanged(opacity, 0, true);
        assertEquals(0.15f, controls.getOpacity(), 1e-6f);
        // Concluir leaves the editor
        ViewGroup actions = (ViewGroup) panel.getChildAt(7);
        actions.getChildAt(2).performClick();
        assertFalse(controls.isEditing());
        assertEquals(List.of(true, false), editing);
        // a new view finds L where it was left
        states.clear();
        // controls() builds a new view on the host, replacing the screen; a tap where L was
        // dropped reports L, so the new view read the saved layout.
        tap(controls(), 400, 200);
        assertArrayEquals(new int[] {L, 0, 0, 0}, last());
        idle(200);
        // the mode plate switches to the classic layout, saved in fz_toque
        TextView modePlate = (TextView) ((ViewGroup) panel.getChildAt(6)).getChildAt(0);
        modePlate.performClick();
        // The -1 default tells a missing key apart from any saved mode.
        assertEquals(TouchControlsView.MODE_CLASSIC, host.getSharedPreferences("fz_toque", 0).getInt("modo", -1));
        assertEquals("Modo: clássico", modePlate.getText().toString());
    }

    @Test
    public void layoutRulesAndClamps() {
        SharedPreferences options = host.getSharedPreferences("fz_toque", 0);
        // commit() writes synchronously, so the loadOptions call below sees the values; mode 7
        // falls back to MODE_TWO.
        options.edit().putInt("modo", 7).putBoolean("repetir", false).commit();
        TouchControlsView.loadOptions(host);
        assertEquals(TouchControlsView.MODE_TWO, TouchControlsView.mode);
        assertFalse(TouchControlsView.repeat);
        // a layout from before the layout version is dropped
        SharedPreferences layout = host.getSharedPreferences("controls_fz_dois", 0);
        // These keys are written without a layout_version, so building the view discards them and
        // stamps version 1.
        layout.edit().putFloat("x_" + L, 0.5f).putFloat("y_" + L, 0.5f).commit();
        TouchControlsView controls = controls();
        assertFalse(layout.contains("x_" + L));
        assertEquals(1, layout.getInt("layout_version", 0));
        // Opacity is clamped to 0.15–1 and the scale to 0.5–2, each saved at once; in this test
        // the scale is stored under all_s.
        controls.setOpacity(0.01f);
        assertEquals(0.15f, layout.getFloat("opacity", 0f), 0f);
        controls.setOpacity(3f);
        assertEquals(1f, layout.getFloat("opacity", 0f), 0f);
        controls.setSelectedScale(9f);
        assertEquals(2f, layout.getFloat("all_s", 0f), 0f);
        controls.setSelectedScale(0f);
        assertEquals(0.5f, layout.getFloat("all_s", 0f), 0f);
    }

    @Test
    public void statsOverlayShowsItsValuesAndKeepsItsDraggedPlace() {
        // The overlay keeps its position and collapsed flag in the preferences object it is given,
        // read back below.
        SharedPreferences naruto = host.getSharedPreferences("naruto", 0);
        FrameLayout screen = new FrameLayout(host);
        host.setContentView(screen);
        StatsOverlayView stats = new StatsOverlayView(host, naruto);
        screen.addView(stats, new FrameLayout.LayoutParams(stats.preferredWidth(), stats.preferredHeight()));
        // Items 0 to 3 are FPS 58, CPU 41, clock 1805 MHz and GPU 73; the expected 17.2 is the
        // frame time 1000 / 58 ≈ 17.24 ms shown to one decimal.
        stats.setValues(new float[] {58f, 41f, 1805f, 73f});
        idle(10);
        assertEquals(View.VISIBLE, stats.getVisibility());
        List<String> texts = texts(stats);
        // containsAll ignores order; the message prints every drawn text if the check fails.
        assertTrue(texts.toString(), texts.containsAll(List.of("GPU", "73", "CPU", "41", "1805", "MHz", "FPS", "58", "17.2")));
        // with the optional items 5 and 6 (FPS, frame time), the FPS shown is item 5
        stats.setValues(new float[] {58f, 41f, 1805f, 73f, 0f, 120f, 8.3f});
        texts = texts(stats);
        assertTrue(texts.toString(), texts.containsAll(List.of("120", "8.3")));
        // dragged past the slop it moves and is saved
        touch(stats, MotionEvent.ACTION_DOWN, 10, 10);
        touch(stats, MotionEvent.ACTION_MOVE, 110, 60);
        touch(stats, MotionEvent.ACTION_UP, 110, 60);
        assertEquals(100f, naruto.getFloat("stats_x", -1f), 0f);
        assertEquals(50f, naruto.getFloat("stats_y", -1f), 0f);
        // a tap collapses it to the FPS strip, also remembered
        tap(stats, 120, 60);
        idle(10);
        assertTrue(naruto.getBoolean("stats_collapsed", false));
        assertEquals(64, stats.getWidth());
        StatsOverlayView again = new StatsOverlayView(host, naruto);
        screen.addView(again, new FrameLayout.LayoutParams(again.preferredWidth(), again.preferredHeight()));
        idle(10);
        // restorePosition is called after layout, and the new overlay takes the saved (100, 50).
        again.restorePosition();
        assertEquals(100f, again.getX(), 0f);
        assertEquals(50f, again.getY(), 0f);
        // A null array hides the overlay entirely.
        again.setValues(null);
        assertEquals(View.GONE, again.getVisibility());
    }

    @Test
    public void theEmblemMenuTogglesTouchWithControllerFpsAndEditing() {
        SharedPreferences naruto = host.getSharedPreferences("naruto", 0);
        // Single-element and fixed arrays let the anonymous callbacks change values the test
        // reads: runs counts the two runnables and showHelp, in that order.
        boolean[] stats = {false};
        int[] runs = new int[3];
        ShadowPanel panel = new ShadowPanel(host, () -> runs[0]++, () -> runs[1]++, new ShadowPanel.Screen() {
            @Override public boolean isStretched() { return false; }
            @Override public void setStretched(boolean on) {}
            @Override public boolean isStatsShown() { return stats[0]; }
            @Override public void setStatsShown(boolean on) { stats[0] = on; }
            @Override public void showHelp() { runs[2]++; }
        }, naruto);
        host.setContentView(panel);
        idle(10);
        View emblem = panel.getChildAt(0);
        // A tap on the emblem opens a PopupMenu, which ShadowPopupMenu exposes as the latest one.
        tap(emblem, 5, 5);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener click = shadowOf(menu).getOnMenuItemClickListener();
        // Items are looked up by id; item 2 stores the touch-with-controller flag as true.
        click.onMenuItemClick(menu.getMenu().findItem(2));
        assertTrue(naruto.getBoolean(ShadowPanel.KEY_TOUCH_WITH_CONTROLLER, false));
        click.onMenuItemClick(menu.getMenu().findItem(6));
        click.onMenuItemClick(menu.getMenu().findItem(1));
        click.onMenuItemClick(menu.getMenu().findItem(7));
        // After these clicks the stats flag is on and each of the three counters has run exactly
        // once.
        assertTrue(stats[0]);
        assertArrayEquals(new int[] {1, 1, 1}, runs);
        // hidden, the emblem fades out and a tap on it brings it back instead of the menu
        click.onMenuItemClick(menu.getMenu().findItem(5));
        // Item 5 hides the emblem by fading it to alpha 0.
        assertEquals(0f, emblem.getAlpha(), 0f);
        // Clearing the latest menu lets assertNull prove that the next tap opened none.
        ShadowPopupMenu.setLatestPopupMenu(null);
        tap(emblem, 5, 5);
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        // The default is true, so this passes only if the tap actually wrote false.
        assertFalse(naruto.getBoolean("shadow_emblem_hidden", true));
    }

    @Test
    public void aGamepadKeyHidesTheTouchControlsAndNoHookLeavesThePreparePanelHidden() {
        // The seal refuses the start; the parts it would have laid are put in place directly.
        NarutoActivity game = Robolectric.buildActivity(NarutoActivity.class).setup().get();
        SharedPreferences naruto = game.getSharedPreferences("naruto", 0);
        TouchControlsView controls = new TouchControlsView(game, listener, false);
        game.addContentView(controls, new FrameLayout.LayoutParams(-1, -1));
        ReflectionHelpers.setField(game, "controls", controls);
        ReflectionHelpers.setField(game, "preferences", naruto);
        ReflectionHelpers.setField(game, "shadowPanel", new ShadowPanel(game, () -> {}, () -> {}, null, naruto));
        idle(10);
        // Select is held before the keys arrive, so the release sent on hiding can be checked.
        touch(controls, MotionEvent.ACTION_DOWN, SELECT[0], SELECT[1]);
        // a built-in gamepad and an external keyboard are no controller; an external gamepad is
        InputDevice.Builder[] devices = {new InputDevice.Builder().setSources(InputDevice.SOURCE_GAMEPAD),
            new InputDevice.Builder().setExternal(true).setSources(InputDevice.SOURCE_KEYBOARD),
            new InputDevice.Builder().setExternal(true).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD)};
        // Visibility is asserted before each key, so the first two devices are shown to leave the
        // controls visible and only the external gamepad hides them.
        for (InputDevice.Builder device : devices) {
            assertEquals(View.VISIBLE, controls.getVisibility());
            KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
            shadowOf(key).setDevice(device.setId(5).build());
            game.dispatchKeyEvent(key);
        }
        assertEquals(View.GONE, controls.getVisibility());
        // the held Select is let go as the controls hide
        assertArrayEquals(new int[] {0, 0, 0, 0}, last());

        // buildPreparePanel and prepareUpdater are private and reached by reflection; running the
        // updater once leaves the panel hidden.
        ReflectionHelpers.callInstanceMethod(game, "buildPreparePanel");
        LinearLayout prepare = ReflectionHelpers.getField(game, "preparePanel");
        assertEquals("PREPARANDO SHADERS", ((TextView) prepare.getChildAt(0)).getText().toString());
        ((Runnable) ReflectionHelpers.getField(game, "prepareUpdater")).run();
        assertEquals(View.GONE, prepare.getVisibility());
    }
}
