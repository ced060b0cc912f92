/*
 * Tests installing the game from a zip, both through GameDownloadActivity and directly through
 * GameZipInstaller. On the screen path, the zip URI goes in the "zip" extra and Instalar is
 * tapped. The work then runs on a thread named "dbfz-download" and posts status back to the main
 * looper. The tests check that the game lands in Download/DBFZ and that the ".DBFZ_instalando"
 * folder is gone afterwards. They also check that gameDirectory is saved in the "naruto"
 * preferences only on success, and that a cancelled or failed install leaves the previous files in
 * place. Zip bytes and view lookups come from TestDevice's zip and find.
 */
package com.solsarex.port;

import static com.solsarex.port.TestDevice.find;
import static com.solsarex.port.TestDevice.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/** D1: GameDownloadActivity installs a picked zip into Download/DBFZ; and GameZipInstaller's rules. */
@RunWith(RobolectricTestRunner.class)
public class GameZipInstallTest {
    /**
     * Path of the executable relative to the game root; the installer finds the root by where this
     * file sits. The tests show it is found at the zip's root and three folders deep, but not four
     * folders deep.
     */
    private static final String EXE = "RED/Binaries/Win64/DRAGON_BALL_FighterZ.exe";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Writes the bytes to a fresh temp file so the tests can hand it over with Uri.fromFile;
     * TemporaryFolder deletes it after each test.
     */
    private File file(byte[] data) throws IOException {
        File file = temp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Opens the screen with the zip, taps Instalar and returns the started screen. */
    private static GameDownloadActivity install(Uri zip) {
        // Called before the screen is built, so the screen starts with this access setting already
        // in place.
        TestDevice.fileAccess(true);
        ActivityController<GameDownloadActivity> controller = Robolectric.buildActivity(GameDownloadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameDownloadActivity.class).putExtra("zip", zip));
        GameDownloadActivity screen = controller.setup().get();
        find(screen.getWindow().getDecorView(), "Instalar").performClick();
        return screen;
    }

    /** Waits (bounded) for the worker, then runs what it posted. */
    private static void settle() throws InterruptedException {
        // Joins every live thread named dbfz-download, waiting up to 20 s for each. If the worker
        // has already ended, the join returns at once. Idling afterwards runs the status and
        // dialog updates it posted.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("dbfz-download"))
                thread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String status(Activity screen) {
        // The status text is the second child of the card that holds the progress bar.
        View found = find(screen.getWindow().getDecorView(), v -> v instanceof ProgressBar);
        ViewGroup card = (ViewGroup) found.getParent();
        return ((TextView) card.getChildAt(1)).getText().toString();
    }

    @Test
    public void installsAPickedZipAndOffersToDeleteIt() throws Exception {
        // The game sits under DBFZ-PC next to an unrelated top-level file. DBFZ-PC becomes the
        // root, so DBFZ-PC/Engine/a.txt is installed as DBFZ/Engine/a.txt.
        File zip = file(zip("DBFZ-PC/" + EXE, "MZ", "DBFZ-PC/Engine/a.txt", "a", "leia.txt", "oi"));
        GameDownloadActivity screen = install(Uri.fromFile(zip));
        settle();
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DBFZ");
        assertTrue(new File(target, EXE).isFile());
        assertTrue(new File(target, "Engine/a.txt").isFile());
        assertFalse(new File(target.getParentFile(), ".DBFZ_instalando").exists());
        assertEquals(target.getAbsolutePath(), screen.getSharedPreferences("naruto", 0).getString("gameDirectory", null));
        // A finished install leaves the bar at 1000.
        assertEquals(1000, ((ProgressBar) find(screen.getWindow().getDecorView(), v -> v instanceof ProgressBar)).getProgress());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Jogo instalado", shadowOf(offer).getTitle());
        // The negative button declines deleting the zip. The screen then finishes with RESULT_OK
        // and the zip file is kept.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(zip.isFile());
    }

    @Test
    public void aZipWithoutTheGameEndsInItsMessage() throws Exception {
        // The zip has a RED/Binaries folder but no executable, so the install stops with the
        // not-found message. No directory is saved and the retry button shows.
        GameDownloadActivity screen = install(Uri.fromFile(file(zip("Outro/RED/Binaries/x.txt", "x"))));
        settle();
        assertTrue(status(screen).startsWith("esse zip n\u00e3o tem o DRAGON BALL FighterZ de PC"));
        assertNull(screen.getSharedPreferences("naruto", 0).getString("gameDirectory", null));
        assertEquals(View.VISIBLE, find(screen.getWindow().getDecorView(), "Tentar de novo").getVisibility());
    }

    @Test
    public void backWhileItRunsCancels() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // Every read blocks until the gate opens, which holds the worker mid-install while back is
        // pressed.
        InputStream held = new FilterInputStream(new ByteArrayInputStream(zip("DBFZ/a.txt", "a", "DBFZ/" + EXE, "MZ"))) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // Turns an interrupted wait into an IOException, so the worker ends with a
                    // failed read rather than hanging.
                    throw new IOException(e);
                }
                return super.read(b, off, len);
            }
        };
        Uri uri = Uri.parse("content://zips.test/jogo.zip");
        // The shadow resolver serves this stream for the content URI, as a picked file would be
        // served.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, held);
        // the installer reports (and sees the cancel) at most every 200 ms of the clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GameDownloadActivity screen = install(uri);
        // Back while the install runs does not close the screen; it only asks the worker to stop
        // and shows Cancelando... at once.
        screen.onBackPressed();
        assertEquals("Cancelando...", status(screen));
        // Opens the gate so the worker can read again, notice the cancel and clean up.
        gate.countDown();
        settle();
        assertEquals("Instala\u00e7\u00e3o cancelada.", status(screen));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // After the cancel, neither the target nor the staging folder is left behind.
        assertFalse(new File(downloads, "DBFZ").exists());
        assertFalse(new File(downloads, ".DBFZ_instalando").exists());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void findsTheGameAtTheRootOrDeeperKeepsSavesAndRefusesBadZips() throws Exception {
        // An older install is set up with a save slot and a stray file. The new install replaces
        // the files but keeps SaveData.
        File root = temp.newFolder("Download");
        File target = new File(root, "DBFZ");
        new File(target, "SaveData").mkdirs();
        new File(target, "SaveData/slot").createNewFile();
        new File(target, "velho.txt").createNewFile();
        GameZipInstaller.Progress quiet = (done, total, status) -> { };
        // The "../fora.txt" entry must not be written outside the root folder.
        Uri atRoot = Uri.fromFile(file(zip(EXE, "MZ", "../fora.txt", "x")));
        GameZipInstaller installer = new GameZipInstaller(RuntimeEnvironment.getApplication().getContentResolver(), atRoot, root);
        // install returns the folder it filled.
        assertEquals(target, installer.install(quiet));
        assertTrue(new File(target, EXE).isFile());
        assertTrue(new File(target, "SaveData/slot").isFile());
        assertFalse(new File(target, "velho.txt").exists());
        assertFalse(new File(root, "fora.txt").exists());

        Uri deep = Uri.fromFile(file(zip("a/b/c/" + EXE, "MZ")));
        // With the executable three folders deep, a/b/c becomes the root.
        new GameZipInstaller(RuntimeEnvironment.getApplication().getContentResolver(), deep, root).install(quiet);
        assertTrue(new File(target, EXE).isFile());
        // Four folders deep is past the search, so install throws the not-found IOException.
        Uri tooDeep = Uri.fromFile(file(zip("a/b/c/d/" + EXE, "MZ")));
        try {
            new GameZipInstaller(RuntimeEnvironment.getApplication().getContentResolver(), tooDeep, root).install(quiet);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("esse zip n\u00e3o tem"));
        }

        StringBuilder noise = new StringBuilder();
        // A fixed seed of 7 gives the same text on every run. The hex text passes 100000
        // characters, so its compressed entry is large enough that cutting the zip at half its
        // length ends inside that entry's data.
        for (java.util.Random random = new java.util.Random(7); noise.length() < 100000; )
            noise.append(Long.toHexString(random.nextLong()));
        byte[] whole = zip(EXE, noise.toString());
        byte[] cut = java.util.Arrays.copyOf(whole, whole.length / 2);
        try {
            new GameZipInstaller(RuntimeEnvironment.getApplication().getContentResolver(), Uri.fromFile(file(cut)), root)
                    .install(quiet);
            fail();
        } catch (IOException expected) {
            // The message is passed to assertTrue so a different error shows its own text.
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("o zip n\u00e3o abriu at\u00e9 o fim"));
        }
        // A failed install removes its staging folder and leaves the earlier install's executable
        // in place.
        assertFalse(new File(root, ".DBFZ_instalando").exists());
        assertTrue(new File(target, EXE).isFile());
    }
}
