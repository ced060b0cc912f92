/*
 * Robolectric tests for the launcher's play button while the game is not yet set up. start()
 * builds the activity without the intro, play() takes the button at stage child 2, and pick() taps
 * it, checks the three-item install dialog and returns the activity that the chosen item started.
 * choose() answers the folder-tree picker with a storage document id. The activity turns that id
 * into a path and checks it for the game executable before storing gameDirectory.
 * TestDevice.fileAccess is set before each start because the button's response depends on it.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** L1 without the intro and L7: the INSTALAR button's permission and install dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class LauncherInstallTest {
    private static LauncherActivity start() {
        return Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("intro", false)).setup().get();
    }

    private static FzWidgets.Play play(LauncherActivity launcher) {
        ViewGroup stage = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        return (FzWidgets.Play) stage.getChildAt(2);
    }

    /** Taps INSTALAR and picks an item of the install dialog. */
    private static Intent pick(LauncherActivity launcher, int item) {
        play(launcher).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the button showed some other dialog instead of the three-item install list.
        assertEquals(3, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(item);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void opensWithoutTheIntroWhenAskedTo() {
        TestDevice.fileAccess(false);
        ViewGroup stage = (ViewGroup) play(start()).getParent();
        // Stage children 1 to 4 are fully opaque right after setup, so no intro fade is pending.
        for (int i = 1; i <= 4; i++)
            assertEquals(1f, stage.getChildAt(i).getAlpha(), 0f);
    }

    @Test
    public void withoutFileAccessInstallAsksForIt() {
        TestDevice.fileAccess(false);
        LauncherActivity launcher = start();
        play(launcher).performClick();
        assertEquals("Acesso aos arquivos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // No activity was started: the button stops at the permission dialog.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void installOffersDownloadZipAndFolder() throws Exception {
        TestDevice.fileAccess(true);
        LauncherActivity launcher = start();
        // A previous folder is stored so the test can show that a refused folder does not
        // overwrite it.
        launcher.getSharedPreferences("naruto", 0).edit().putString("gameDirectory", "/velha").commit();
        // The label is read by reflection; it reads INSTALAR while the stored folder holds no
        // game.
        assertEquals("INSTALAR", ReflectionHelpers.getField(play(launcher), "label"));

        Intent download = pick(launcher, 0);
        assertEquals(GameDownloadActivity.class.getName(), download.getComponent().getClassName());

        Intent document = pick(launcher, 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
        Uri zip = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADBFZ.zip");
        // The picked zip is passed on to the download activity as the zip extra.
        shadowOf(launcher).receiveResult(document, Activity.RESULT_OK, new Intent().setData(zip));
        Intent install = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameDownloadActivity.class.getName(), install.getComponent().getClassName());
        assertEquals(zip, install.getParcelableExtra("zip"));

        // a folder without the game: the error dialog, and the old choice stays
        File root = Environment.getExternalStorageDirectory();
        File game = new File(root, "Jogos/DBFZ");
        assertTrue(new File(game, "RED/Binaries/Win64").mkdirs());
        // No executable exists yet, so the chosen folder is refused.
        choose(launcher, "primary%3AJogos");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertTrue(shadowOf(error).getMessage().toString().contains("n\u00e3o tem o DRAGON BALL FighterZ"));
        assertEquals("/velha", launcher.getSharedPreferences("naruto", 0).getString("gameDirectory", null));
        error.dismiss();

        new File(game, "RED/Binaries/Win64/DRAGON_BALL_FighterZ.exe").createNewFile();
        // With the executable present, the DBFZ tree id resolves to the game path, which is
        // stored, and the label switches to JOGAR.
        choose(launcher, "primary%3AJogos%2FDBFZ");
        assertEquals(game.getAbsolutePath(), launcher.getSharedPreferences("naruto", 0).getString("gameDirectory", null));
        assertEquals("JOGAR", ReflectionHelpers.getField(play(launcher), "label"));
    }

    private static void choose(LauncherActivity launcher, String documentId) {
        Intent tree = pick(launcher, 2);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        shadowOf(launcher).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/" + documentId)));
    }
}
