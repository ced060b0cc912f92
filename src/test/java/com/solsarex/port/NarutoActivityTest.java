/*
 * Robolectric tests of NarutoActivity on top of SDLActivity, which creates the SDL layout and
 * surface. On start the runtime DLL in the assets is copied to the external files directory and a
 * missing one is logged. The seal check then refuses, so the activity starts the launcher in a new
 * task, finishes and kills its own process. The other tests check when an existing copy is
 * replaced and where the game-folder argument comes from.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** G1: the game screen started directly; the seal check refuses it, so it goes back to the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class NarutoActivityTest {
    /** Starts the game screen with msvcp140.dll (the given bytes) in its assets; cpprest141_2_10.dll stays missing. */
    private static NarutoActivity start(byte[] dll, byte[] existing) throws Exception {
        // A temporary zip that holds the DLL as an asset entry is added as an extra asset path.
        File zip = File.createTempFile("dll", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/msvcp140.dll"));
            out.write(dll);
        }
        ActivityController<NarutoActivity> controller = Robolectric.buildActivity(NarutoActivity.class);
        // This has to happen before setup(), because setup runs onCreate, which copies the DLL.
        controller.get().getAssets().addAssetPath(zip.getPath());
        // An optional copy already in place lets the test check replacement.
        if (existing != null) Files.write(new File(controller.get().getExternalFilesDir(null), "msvcp140.dll").toPath(), existing);
        return controller.setup().get();
    }

    @Test
    public void copiesTheRuntimeLaysOutSdlAndGoesBackToTheLauncher() throws Exception {
        NarutoActivity game = start(new byte[] {1, 2, 3}, null);
        File dir = game.getExternalFilesDir(null);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dir, "msvcp140.dll").toPath()));
        // The directory holds only the copied DLL; the missing cpprest DLL is only logged.
        assertArrayEquals(new String[] {"msvcp140.dll"}, dir.list());
        assertTrue(ShadowLog.getLogsForTag("dbfz").stream().anyMatch(l -> l.msg.startsWith("cpprest141_2_10.dll: ")));

        ViewGroup content = game.findViewById(android.R.id.content);
        RelativeLayout layout = (RelativeLayout) content.getChildAt(0);
        // The SDL surface is the first child of the layout that SDLActivity sets as content.
        assertTrue(layout.getChildAt(0) instanceof SurfaceView);

        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // The launcher is started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(game.isFinishing());
        // ShadowProcess records that the activity killed its own pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // refused: nothing of the game screen is laid over the SDL surface
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void aRuntimeFileIsReplacedOnlyWhenItsSizeDiffers() throws Exception {
        // Equal sizes (3 and 3 bytes) keep the old copy even though its bytes differ.
        NarutoActivity game = start(new byte[] {1, 2, 3}, new byte[] {7, 7, 7});
        assertArrayEquals(new byte[] {7, 7, 7}, Files.readAllBytes(new File(game.getExternalFilesDir(null), "msvcp140.dll").toPath()));

        // Sizes of 2 and 3 bytes differ, so the asset's bytes replace the existing copy.
        game = start(new byte[] {1, 2, 3}, new byte[] {7, 7});
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(game.getExternalFilesDir(null), "msvcp140.dll").toPath()));
    }

    @Test
    public void theGameFolderComesFromTheIntentThenTheSavedOne() {
        // Built without being created; getLibraries names only "dbfz", in place of SDL2 and main.
        NarutoActivity game = Robolectric.buildActivity(NarutoActivity.class).get();
        assertArrayEquals(new String[] {"dbfz"}, game.getLibraries());
        // With no extra and no saved folder, no arguments are passed.
        assertEquals(0, game.getArguments().length);
        game.getSharedPreferences("naruto", 0).edit().putString("gameDirectory", "/saved").commit();
        assertArrayEquals(new String[] {"/saved"}, game.getArguments());
        // An intent extra wins over the folder saved in the "naruto" preferences.
        game = Robolectric.buildActivity(NarutoActivity.class,
                new Intent().putExtra("gameDirectory", "/given")).get();
        assertArrayEquals(new String[] {"/given"}, game.getArguments());
    }
}
