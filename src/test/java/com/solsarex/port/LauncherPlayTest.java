/*
 * Robolectric tests for starting the game and for the ini rules behind it. The play test builds a
 * game folder and seeds preferences, then taps the play button once to open the guide. Its Jogar
 * button writes naruto.ini and merges screen settings into the game's config.ini. The test then
 * draws the window and advances the clock so the play animation ends and the seal check refuses.
 * The other tests call mergeIni, isGameDirectory and treeUriToPath by reflection, and check that
 * the play button's animation callback is registered only while the button is attached.
 */
package com.solsarex.port;

import static com.solsarex.port.TestDevice.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** L8: JOGAR opens the guide once, then writes the settings and asks the seal check; and the ini rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class LauncherPlayTest {
    /**
     * Gives each test fresh folders that are deleted afterwards, so game folders never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private File game() throws Exception {
        // Builds the smallest folder that isGameDirectory accepts: the Win64 path with the
        // executable as a real file.
        File game = temp.newFolder("DBFZ");
        new File(game, "RED/Binaries/Win64").mkdirs();
        write(new File(game, "RED/Binaries/Win64/DRAGON_BALL_FighterZ.exe"), "MZ");
        return game;
    }

    @Test
    public void playOpensTheGuideThenWritesSettingsAndTheSealRefuses() throws Exception {
        TestDevice.fileAccess(true);
        File game = game();
        // The key width appears in two sections, so the merge can be shown to change only
        // screenSetting.
        write(new File(game, "config.ini"), "[other]\r\nwidth=7\r\n[screenSetting]\r\nwidth=1\r\nmine=2\r\n");
        android.content.SharedPreferences preferences =
                org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("naruto", 0);
        // menu_language 1 becomes en-US in the env file. pad_a is remapped for the first pad,
        // while the second pad's a stays south.
        preferences.edit().putString("gameDirectory", game.getPath()).putInt("menu_language", 1)
                .putString("online_nick", "Goku").putString("pad_a", "east").commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("intro", false)).setup().get();
        ViewGroup stage = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        File ini = new File(launcher.getExternalFilesDir(null), "naruto.ini");

        // The first tap only sets the guide-seen flag and opens the guide in overlay child 5;
        // nothing is written yet.
        stage.getChildAt(2).performClick();
        assertTrue(preferences.getBoolean("fz_tutorial_visto", false));
        View done = find(stage.getChildAt(5), "Jogar");
        assertFalse(ini.exists());

        done.performClick();
        String env = read(ini);
        assertTrue(env, env.contains("env.DBFZ_IDIOMA = en-US\n"));
        assertTrue(env, env.contains("env.DBFZ_NOME = Goku\n"));
        assertTrue(env, env.contains("pad_a = east\n"));
        assertTrue(env, env.contains("pad2_a = south\n"));
        assertTrue(env, env.contains("env.DBFZ_JANELA = "));
        String config = read(new File(game, "config.ini"));
        // The 800x400 screen size replaces width in screenSetting only, height is appended at that
        // section's end, and the file keeps its CRLF line endings.
        assertTrue(config, config.startsWith("[other]\r\nwidth=7\r\n[screenSetting]\r\nwidth=800\r\nmine=2\r\nheight=400\r\n"));
        assertTrue(config, config.endsWith("windowed=1\r\n"));
        // the options save is seeded when absent (without its asset here it only logs)
        assertTrue(new File(game, "savedata/gamesave/Config").isDirectory());

        // the arena's play animation runs as it is drawn, then startGame asks the seal check
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = launcher.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Sem o selo do Shadow Hub: o jogo n\u00e3o abre.", ShadowToast.getTextOfLatestToast());
        // Without the seal, no activity is started.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void thePlayButtonPulsesOnlyWhileOnScreen() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(host);
        host.setContentView(screen);
        // The animation handler's frame callback list. Entries of removed callbacks become null,
        // so the non-null count gives the callbacks still registered.
        List<?> frames = ReflectionHelpers.getField(AnimationHandler.getInstance(), "mAnimationCallbacks");
        View play = new FzWidgets.Play(host);
        screen.addView(play);
        // Attaching starts the pulse, detaching stops it, and reattaching starts it again.
        assertEquals(1, frames.stream().filter(Objects::nonNull).count());
        screen.removeView(play);
        assertEquals(0, frames.stream().filter(Objects::nonNull).count());
        screen.addView(play);
        assertEquals(1, frames.stream().filter(Objects::nonNull).count());
    }

    private static void merge(File file, String section, Map<String, String> values) {
        ReflectionHelpers.callStaticMethod(LauncherActivity.class, "mergeIni", ClassParameter.from(File.class, file),
                ClassParameter.from(String.class, section), ClassParameter.from(Map.class, values));
    }

    @Test
    public void mergeIniReplacesAndAddsKeysInItsSection() throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("width", "2400");
        values.put("fps", "30");
        File file = temp.newFile("config.ini");
        write(file, "[screenSetting]\r\nwidth=1280\r\n[other]\r\nfps=60\r\n");
        merge(file, "screenSetting", values);
        // Existing keys take the new value in place, and missing ones are appended to the same
        // section; other sections are untouched.
        assertEquals("[screenSetting]\r\nwidth=2400\r\nfps=30\r\n[other]\r\nfps=60\r\n", read(file));

        write(file, "[other]\r\nfps=60\r\n");
        merge(file, "screenSetting", values);
        // A missing section is appended at the end, with all its keys.
        assertEquals("[other]\r\nfps=60\r\n[screenSetting]\r\nwidth=2400\r\nfps=30\r\n", read(file));

        // no section: flat lines, keys matched anywhere
        write(file, "# nota\nfps=60\n[x]\nwidth = 1\n");
        merge(file, null, values);
        // Without a section, each rewritten line becomes "key = value", and comments and section
        // headers keep their place.
        assertEquals("# nota\nfps = 30\n[x]\nwidth = 2400\n", read(file));
    }

    @Test
    public void gameFolderRulesAndTreeUris() throws Exception {
        File game = game();
        assertTrue(LauncherActivity.isGameDirectory(game.getPath()));
        // names match ignoring case; the exe must be a file; a missing step fails
        File lower = temp.newFolder("lower");
        new File(lower, "red/binaries/win64").mkdirs();
        assertFalse(LauncherActivity.isGameDirectory(lower.getPath()));
        write(new File(lower, "red/binaries/win64/dragon_ball_fighterz.exe"), "MZ");
        assertTrue(LauncherActivity.isGameDirectory(lower.getPath()));
        File folder = temp.newFolder("folder");
        new File(folder, "RED/Binaries/Win64/DRAGON_BALL_FighterZ.exe").mkdirs();
        assertFalse(LauncherActivity.isGameDirectory(folder.getPath()));
        assertFalse(LauncherActivity.isGameDirectory(null));

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Document ids are volume:path. primary maps to the external storage root, any other
        // volume to /storage/<volume>, and an id without a colon gives null.
        assertEquals(root + "/Jogos/DBFZ", tree("primary%3AJogos%2FDBFZ"));
        assertEquals(root, tree("primary%3A"));
        assertEquals("/storage/1A2B-3C4D/DBFZ", tree("1A2B-3C4D%3ADBFZ"));
        assertNull(tree("raw"));
    }

    private static String tree(String id) {
        return ReflectionHelpers.callStaticMethod(LauncherActivity.class, "treeUriToPath", ClassParameter.from(Uri.class,
                Uri.parse("content://com.android.externalstorage.documents/tree/" + id)));
    }
}
