/*
 * Robolectric tests that drive the launcher's settings capsule and its log content provider
 * through real views, dialogs and content URIs. capsule() builds the activity with file access
 * granted and waits for the background driver thread. It then opens the panel and returns it. The
 * static helpers all, row, tapChip and swipe find views by type or label and send synthetic
 * touches; LauncherRadarTest reuses them. Each choice is checked by reading back the "naruto"
 * preferences. waitFor polls while draining the main looper, for work that finishes off the UI
 * thread.
 */
package com.solsarex.port;

import static com.solsarex.port.TestDevice.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** L5 the capsule's system settings, P1 the log provider, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class LauncherCapsuleTest {
    /**
     * Authority root of the log provider; file names are appended as one path segment, as in
     * Uri.withAppendedPath(LOGS, "dbfz.log").
     */
    private static final Uri LOGS = Uri.parse("content://com.shadow.dbfznativo.logs/");

    /**
     * Set by capsule(); tests that call it read preferences and the content resolver through this
     * activity.
     */
    private LauncherActivity launcher;

    private View capsule() throws InterruptedException {
        // File access is granted before the activity is built, so the launcher starts in that
        // state.
        TestDevice.fileAccess(true);
        // Setting the intro extra to false skips the opening sequence, so the stage can be used
        // right after setup().
        launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class).putExtra("intro", false))
                .setup().get();
        // Joins any thread named dbfz-drivers for up to 10 seconds, so its work has ended before
        // the panel is read; if no such thread exists, the loop does nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("dbfz-drivers"))
                thread.join(10000);
        // The stage is the first child of the content view. Its child 4 is tapped to open the
        // capsule, and its child 1 is the panel that is returned.
        ViewGroup stage = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        stage.getChildAt(4).performClick();
        // Drains the main looper so anything the tap queued has run before the panel is inspected.
        idle();
        return stage.getChildAt(1);
    }

    static void idle() {
        // Runs every task queued on the main looper; the tap, save and polling helpers all rely on
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        // Depth-first, pre-order walk: the root comes first, then each child subtree in index
        // order, so get(0) is the first match in layout order. An empty list means nothing
        // matched.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The pill of the panel row whose label reads title; its info text is child 1 of the label's column. */
    static ViewGroup row(View panel, String title) {
        // Uses the first TextView whose text equals title exactly. Its grandparent is the row,
        // whose child 1 is the pill the tests click.
        for (TextView text : all(panel, TextView.class))
            if (text.getText().toString().equals(title))
                return (ViewGroup) text.getParent().getParent();
        // Fails the test with the missing label instead of returning null, so callers can chain
        // getChildAt directly.
        throw new AssertionError("sem a linha " + title);
    }

    private static String info(View panel, String title) {
        // Child 0 of the row is the label column, and child 1 of that column is the info line
        // shown under the label.
        return ((TextView) ((ViewGroup) row(panel, title).getChildAt(0)).getChildAt(1)).getText().toString();
    }

    static void tapChip(View chips, int index, int count) {
        // Taps the centre of chip index out of count equal-width chips. For a 200-pixel strip,
        // index 1 of 2 gives x = 200 * 1.5 / 2 = 150.
        float x = chips.getWidth() * (index + 0.5f) / count;
        // Passing a single point twice sends DOWN then UP at the same spot, which is a plain tap.
        swipe(chips, x, chips.getHeight() / 2f, x, chips.getHeight() / 2f);
    }

    /** One finger: down at the first point, moves through the middle ones, up at the last. */
    static void swipe(View view, float... xy) {
        // All events share this down time, and each event time is offset by i, so successive
        // events are a few milliseconds apart.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is DOWN, the last pair UP and any pair between them MOVE. Six values
            // give down, move, up; two values give only DOWN, so a complete gesture needs at least
            // four.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Dispatched straight to the view, so its own touch handling runs without the window's
            // input path.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i, action, xy[i], xy[i + 1], 0));
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 3000 times with 10 ms sleeps, about 30 seconds, draining the looper each
        // round so main-thread callbacks from background work can run.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checks once more after the loop, so a timeout fails the test instead of passing
        // silently.
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, cast to AlertDialog; save() and the tests below act on
        // it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void save() {
        // Clicks the positive button of the latest dialog, then drains the looper so its save
        // handler has run.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    // left open: closing a ParcelFileDescriptor needs java.io opened to Robolectric on Java 17
    private static String read(InputStream in) throws IOException {
        // Reads the whole stream through the activity's own readAll and decodes it as UTF-8.
        return new String(LauncherActivity.readAll(in), StandardCharsets.UTF_8);
    }

    @Test
    public void capsuleSavesItsChoicesTheNickLicencesAndLinks() throws Exception {
        View panel = capsule();
        SharedPreferences naruto = launcher.getSharedPreferences("naruto", 0);
        List<FzWidgets.Chips> chips = all(panel, FzWidgets.Chips.class);
        // Choice 1 of the first two-chip strip turns menu_stats on, and choice 2 of the second
        // four-chip strip stores menu_language 2.
        tapChip(chips.get(0), 1, 2);
        tapChip(chips.get(1), 2, 4);
        assertTrue(naruto.getBoolean("menu_stats", false));
        assertEquals(2, naruto.getInt("menu_language", 0));
        // This test sets no chip manufacturer, and the GPU driver row is expected to be absent.
        assertTrue(all(panel, TextView.class).stream().noneMatch(t -> t.getText().toString().equals("DRIVER DA GPU")));

        row(panel, "NICK DO ONLINE").getChildAt(1).performClick();
        EditText nick = all(dialog().getWindow().getDecorView(), EditText.class).get(0);
        // The field filters input as it is typed. The hyphen, the accented letter, spaces and
        // punctuation are dropped and the rest stops at ten characters, so "Goku-Ñ 2024!xyz_abc"
        // becomes "Goku2024xy".
        nick.setText("Goku-\u00d1 2024!xyz_abc");
        assertEquals("Goku2024xy", nick.getText().toString());
        save();
        assertEquals("Goku2024xy", naruto.getString("online_nick", null));
        // The info line shows the saved nick followed by "-????".
        assertTrue(info(panel, "NICK DO ONLINE").contains(" Goku2024xy-????."));
        row(panel, "NICK DO ONLINE").getChildAt(1).performClick();
        // Saving an empty nick makes the info line fall back to PortDev.
        all(dialog().getWindow().getDecorView(), EditText.class).get(0).setText("");
        save();
        assertTrue(info(panel, "NICK DO ONLINE").contains(" PortDev-????."));

        // The game folder row opens the install dialog rather than a folder picker.
        row(panel, "PASTA DO JOGO").getChildAt(1).performClick();
        assertEquals("Instalar o DRAGON BALL FighterZ de PC", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();

        row(panel, "LICEN\u00c7AS").getChildAt(1).performClick();
        // Searches every TextView in the licences dialog for one that mentions SDL 2.
        String licences = all(dialog().getWindow().getDecorView(), TextView.class).stream()
                .map(t -> t.getText().toString()).filter(t -> t.contains("SDL 2")).findFirst().orElse(null);
        assertNotNull(licences);
        dialog().dismiss();

        // The shadow application now rejects intents that no activity resolves. Opening the
        // channel link therefore fails, and the error toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(panel, "CANAL").getChildAt(1).performClick();
        assertEquals("N\u00e3o consegui abrir o link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adrenoImportsSelectsRefusesAndRemovesDrivers() throws Exception {
        // Set before the activity is built so that the capsule shows the GPU driver row.
        ShadowBuild.setSystemOnChipManufacturer("QTI");
        View panel = capsule();
        SharedPreferences naruto = launcher.getSharedPreferences("naruto", 0);
        Uri good = Uri.parse("content://picker/turnip.zip"), bad = Uri.parse("content://picker/bad.zip");
        // The first zip holds a meta.json that names its .so, both inside a folder. The second has
        // only a bare .so and must be refused.
        shadowOf(launcher.getContentResolver()).registerInputStream(good, new ByteArrayInputStream(zip(
                "turnip/meta.json", "{\"name\":\"Turnip\",\"driverVersion\":\"v1\",\"libraryName\":\"vulkan.ad07.so\"}",
                "turnip/vulkan.ad07.so", "ELF")));
        shadowOf(launcher.getContentResolver()).registerInputStream(bad, new ByteArrayInputStream(zip(
                "vulkan.ad07.so", "ELF")));
        // Each pass opens the driver dialog and picks item 1 for the good zip or item 2 for the
        // bad one. It then answers the document picker with that zip and closes the dialog that
        // reports the outcome.
        for (Uri picked : new Uri[] { good, bad }) {
            row(panel, "DRIVER DA GPU").getChildAt(1).performClick();
            AlertDialog chooser = dialog();
            shadowOf(chooser).clickOnItem(picked == good ? 1 : 2);
            Intent open = shadowOf(launcher).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
            shadowOf(launcher).receiveResult(open, Activity.RESULT_OK, new Intent().setData(picked));
            // The outcome arrives later, so the test polls until a showing dialog other than the
            // chooser appears.
            waitFor(() -> dialog() != chooser && dialog().isShowing());
            dialog().dismiss();
        }
        // A dismissed dialog remains the latest one, so its message still shows the refusal of the
        // bad zip, while the good import stays selected.
        assertEquals("N\u00e3o deu para instalar o driver: o .zip n\u00e3o \u00e9 um driver do AdrenoTools"
                + " (falta o meta.json ou o .so)", message(dialog()));
        // The selection key is built from meta.json as name-version.
        assertEquals("Turnip-v1", naruto.getString("gpu_driver", null));
        assertEquals("Turnip (v1)", info(panel, "DRIVER DA GPU"));

        row(panel, "DRIVER DA GPU").getChildAt(1).performClick();
        // Item 3 of the driver dialog, then item 0 of the next dialog, remove the installed
        // driver. The choice resets to an empty string, meaning the system driver.
        shadowOf(dialog()).clickOnItem(3);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("", naruto.getString("gpu_driver", null));
        assertEquals("Sistema (padr\u00e3o do celular)", info(panel, "DRIVER DA GPU"));
        assertTrue(GpuDrivers.installed(launcher).isEmpty());
    }

    @Test
    public void sendLogSharesTheReportThroughTheReadOnlyProvider() throws Exception {
        View panel = capsule();
        row(panel, "ENVIAR LOG").getChildAt(1).performClick();
        // The report is produced later, so the test waits until an activity start is queued.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, whose stream points at the report under the
        // provider's authority.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.withAppendedPath(LOGS, "relatorio.txt"), stream);
        // The report is written to the app's external files directory, the same folder the
        // provider reads.
        assertTrue(new File(launcher.getExternalFilesDir(null), "relatorio.txt").isFile());
        assertTrue(read(launcher.getContentResolver().openInputStream(stream))
                .startsWith("Relat\u00f3rio - DRAGON BALL FighterZ (PC nativo)\nAparelho: "));
        // Either opening the descriptor in rw mode or writing to it must raise IOException;
        // reaching fail means the log was writable.
        try {
            new FileOutputStream(launcher.getContentResolver().openFileDescriptor(stream, "rw").getFileDescriptor())
                    .write(1);
            fail("o log abriu para escrita");
        } catch (IOException expected) {
        }
    }

    @Test
    public void logProviderListsOnlyItsLogsAndTheUpdate() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        File dir = app.getExternalFilesDir(null);
        // Each file's content is its own relative path, so every read shows which file was served.
        for (String name : new String[] { "dbfz.log", "tombstone.pb", "naruto.ini", "updates/update.apk" }) {
            new File(dir, name).getParentFile().mkdirs();
            Files.write(new File(dir, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("dbfz.log", read(app.getContentResolver().openInputStream(Uri.withAppendedPath(LOGS, "dbfz.log"))));
        // update.apk is served under a flat name from the updates subfolder, with the
        // package-archive MIME type.
        assertEquals("updates/update.apk",
                read(app.getContentResolver().openInputStream(Uri.withAppendedPath(LOGS, "update.apk"))));
        assertEquals("application/vnd.android.package-archive",
                app.getContentResolver().getType(Uri.withAppendedPath(LOGS, "update.apk")));
        // The query returns the name and the size. 12 is the byte length of "tombstone.pb", which
        // is the file's own content.
        try (Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(LOGS, "tombstone.pb"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("tombstone.pb", cursor.getString(0));
            assertEquals(12, cursor.getLong(1));
        }
        // A name that the provider does not serve yields an empty cursor rather than an error.
        try (Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(LOGS, "naruto.ini"), null, null, null, null)) {
            assertFalse(cursor.moveToFirst());
        }
        // The settings file, relatorio.txt (which this test never writes), an encoded parent path
        // and the updates folder itself must each throw FileNotFoundException.
        for (String refused : new String[] { "naruto.ini", "relatorio.txt", "..%2Fnaruto.ini", "updates" })
            try {
                app.getContentResolver().openInputStream(Uri.parse(LOGS + refused));
                fail(refused + " foi servido");
            } catch (FileNotFoundException expected) {
            }
    }

    @Test
    public void cleanNickKeepsTenAsciiLettersDigitsAndUnderscores() {
        // Letters, digits and underscores are kept; accented letters, spaces and punctuation are
        // dropped. null gives "", and at most ten characters remain, as with "a_b_c_d_e_".
        String[][] cases = { { "Goku-\u00d1 2024!", "Goku2024" }, { null, "" }, { "\u00e1\u00e9 -!", "" },
                { "a_b_c_d_e_f_g", "a_b_c_d_e_" }, { "  Vegeta  ", "Vegeta" } };
        for (String[] c : cases)
            assertEquals(c[1], ReflectionHelpers.callStaticMethod(LauncherActivity.class, "cleanNick",
                    ReflectionHelpers.ClassParameter.from(String.class, c[0])));
    }

    @Test
    public void driverImportChecksItsZip() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The zips fail in three ways: no .so file, a meta.json without libraryName, and a
        // meta.json that is not JSON. Each error message must mention meta.json.
        String[][] refused = {
                { "meta.json", "{\"name\":\"A\",\"libraryName\":\"a.so\"}" },
                { "meta.json", "{\"name\":\"A\"}", "a.so", "ELF" },
                { "meta.json", "nao e json", "a.so", "ELF" } };
        for (String[] entries : refused) {
            try {
                GpuDrivers.install(app, new ByteArrayInputStream(zip(entries)));
                fail("instalou " + entries[1]);
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("meta.json"));
            }
            // A refused import must leave no .import folder under the drivers root.
            assertFalse(new File(GpuDrivers.root(app), ".import").exists());
        }
        String meta = "{\"name\":\"Mesa Turnip/Gen8\",\"driverVersion\":\"25.0 r3\",\"description\":\"d%s\",\"libraryName\":\"v.so\"}";
        // meta.json and the library sit in different nested folders, and a hidden file comes
        // along. The installed folder ends with exactly two entries, with v.so at its top level.
        GpuDrivers.Driver first = GpuDrivers.install(app, new ByteArrayInputStream(zip("a/b/meta.json",
                String.format(meta, 1), "x/v.so", "ELF", "x/.hidden", "")));
        File folder = new File(GpuDrivers.root(app), first.folder);
        assertTrue(new File(folder, "v.so").isFile());
        assertEquals(2, folder.list().length);
        GpuDrivers.Driver again = GpuDrivers.install(app, new ByteArrayInputStream(zip("meta.json", String.format(meta, 2),
                "v.so", "ELF")));
        // The folder name is name-version with slashes and spaces turned into underscores: "Mesa
        // Turnip/Gen8" with "25.0 r3" gives Mesa_Turnip_Gen8-25.0_r3.
        assertEquals("Mesa_Turnip_Gen8-25.0_r3", again.folder);
        assertEquals("d2", again.description);
        // Installing the same name and version again replaces the first install, as the new
        // description d2 and the single entry show.
        assertEquals(1, GpuDrivers.installed(app).size());
        // Removing by folder name makes find return null for it.
        GpuDrivers.remove(app, again.folder);
        assertNull(GpuDrivers.find(app, again.folder));
    }
}
