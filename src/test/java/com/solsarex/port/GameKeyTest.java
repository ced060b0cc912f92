/*
 * Robolectric tests of the download licence screen. They drive GameDownloadActivity and
 * GameKeyActivity through their view trees by fixed child positions, click buttons found by their
 * text, and wait for the key screen's title to change. Before each test a replacement default
 * ProxySelector records every URI the JVM asks to connect to, and it is restored after. This lets
 * the tests assert that the key checks finished without opening any connection. Polling is needed
 * because the checks run on a worker thread and post their result to the main looper.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** D3: the download's licence gate, with the seal stand-in that always refuses. */
@RunWith(RobolectricTestRunner.class)
public class GameKeyTest {
    /**
     * Title the key screen shows when the check ends without a seal; awaitTitle waits for it.
     */
    private static final String STOPPED = "SEM O SELO DO SHADOW HUB";
    /**
     * Synchronized because select can run on the key check's worker thread while the test thread
     * reads the list.
     */
    private final List<URI> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * The default selector in place before the test; restore puts it back so the recording
     * selector does not stay installed for later tests in the same JVM.
     */
    private ProxySelector old;

    /** Every connection the JVM opens asks the proxy selector first: record it and send it nowhere. */
    @Before
    public void watchNetwork() {
        // Saved before replacing, so restore can undo exactly this change.
        old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Recording happens before any proxy is chosen, so even a connection that would
                // fail still leaves its URI in calls.
                calls.add(uri);
                // Any connection that gets this far is pointed at a loopback proxy, so no request
                // leaves the machine.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            // Failures to reach that proxy are expected and ignored.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void restore() {
        ProxySelector.setDefault(old);
    }

    /**
     * The card sits three levels down: the content frame's first child, then its first child, then
     * that view's first child. The title is the card's first child.
     */
    private static ViewGroup card(GameKeyActivity key) {
        ViewGroup root = (ViewGroup) ((ViewGroup) key.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    private static String title(GameKeyActivity key) {
        return ((TextView) card(key).getChildAt(0)).getText().toString();
    }

    /**
     * Only direct children are searched, and the text must match the label without regard to case.
     * The AssertionError names the missing label, so a layout change fails with a clear message.
     */
    private static View labelled(ViewGroup card, String label) {
        for (int i = 0; i < card.getChildCount(); i++) {
            View v = card.getChildAt(i);
            if (v instanceof TextView && label.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
        }
        throw new AssertionError("no " + label);
    }

    /** The key checks run on a worker thread and post back: wait (bounded) for the screen to change. */
    private static void awaitTitle(GameKeyActivity key, String title) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep, about 5 seconds in all. The sleep gives the worker
        // time, and idling the main looper runs whatever it posted.
        for (int i = 0; i < 500 && !title.equals(title(key)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Repeats the comparison so a timeout fails with both titles shown.
        assertEquals(title, title(key));
    }

    @Test
    public void downloadWithoutPassEndsOnTheMissingSealWithoutNetwork() throws Exception {
        GameDownloadActivity download = Robolectric.buildActivity(GameDownloadActivity.class).setup().get();
        // Same three-level path as card, used on the download screen.
        ViewGroup root = (ViewGroup) ((ViewGroup) download.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup card = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        // The card's fourth child is a group holding the Baixar button.
        labelled((ViewGroup) card.getChildAt(3), "Baixar").performClick();
        // Robolectric only records the launch of the key screen for a result, so the test builds
        // that screen itself from the recorded intent.
        ShadowActivity.IntentForResult asked = shadowOf(download).getNextStartedActivityForResult();
        assertEquals(GameKeyActivity.class.getName(), asked.intent.getComponent().getClassName());

        GameKeyActivity key = Robolectric.buildActivity(GameKeyActivity.class, asked.intent).setup().get();
        assertEquals("LIBERAR O DOWNLOAD", title(key));
        labelled(card(key), "Liberar download").performClick();
        awaitTitle(key, STOPPED);
        // An empty list shows the check reached STOPPED without asking for any connection.
        assertTrue(calls.isEmpty());
        labelled(card(key), "Voltar").performClick();
        assertTrue(key.isFinishing());
    }

    @Test
    public void aShortCodeIsAskedAgain() {
        // Built without an intent, so no deep-link code is given and the manual code field is
        // used.
        GameKeyActivity key = Robolectric.buildActivity(GameKeyActivity.class).setup().get();
        ViewGroup card = card(key);
        EditText code = null;
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof EditText) code = (EditText) card.getChildAt(i);
        }
        // After trimming, the text has seven characters, one short of the eight the prompt asks
        // for. The click therefore only changes the card's second child to the prompt, and the
        // title stays put.
        code.setText("  abc1234 ");
        labelled(card, "Usar o código").performClick();
        assertEquals("Digite o código de 8 letras que aparece na página.",
                ((TextView) card.getChildAt(1)).getText().toString());
        assertEquals("LIBERAR O DOWNLOAD", title(key));
    }

    @Test
    public void theDeepLinkCodeIsTakenAndRefusedWithoutNetwork() throws Exception {
        // A link of another scheme is not taken: the key screen shows.
        ActivityController<GameKeyActivity> c = Robolectric.buildActivity(GameKeyActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://x?c=ABCDEFGH"))).setup();
        // A link with the https scheme is not taken as a code, so the normal key screen shows.
        assertEquals("LIBERAR O DOWNLOAD", title(c.get()));
        // Delivered to the running screen, a link with the dbfzdados scheme is taken and starts
        // the check.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dbfzdados://x?c=ABCDEFGH")));
        awaitTitle(c.get(), STOPPED);

        // The same link given at launch is taken as well.
        GameKeyActivity linked = Robolectric.buildActivity(GameKeyActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("dbfzdados://x?c=ABCDEFGH"))).setup().get();
        awaitTitle(linked, STOPPED);
        assertTrue(calls.isEmpty());
        // After the refusal no valid pass is held.
        assertFalse(GameKeyActivity.valid(linked));
    }

    @Test
    public void aBrokenPassHidesTheStoredPage() {
        // Stores a three-part pass that load must reject, next to a stored page.
        RuntimeEnvironment.getApplication().getSharedPreferences("dbfzdados", 0).edit()
                .putString("passe", "a.b.c").putString("pagina", "https://www.mediafire.com/file/x/").commit();
        // Seeded so the assertion shows load clears the field, not just leaves it unset.
        GameDownload.serverPage = "https://velha.example/";
        GameKeyActivity.load(RuntimeEnvironment.getApplication());
        assertNull(GameDownload.serverPage);
        assertFalse(GameKeyActivity.valid(RuntimeEnvironment.getApplication()));
    }
}
