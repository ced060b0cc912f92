/*
 * Tests GameMediaFireActivity, which loads the page named by its "page" extra in a WebView. When
 * the WebView starts a download of that page's file, or a top-level navigation reaches it, the
 * activity finishes with RESULT_OK. The result carries the URL, the WebView's user agent, the
 * cookie and the page as referer. Robolectric's ShadowWebView exposes the last loaded URL, the
 * download listener and the client, so the tests call them directly to play the part of the
 * browser. A missing page, a page over http, or a page on an IP host makes the activity cancel.
 */
package com.solsarex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

/** D4: the MediaFire page in a WebView, handing back the browser's session for the download. */
@RunWith(RobolectricTestRunner.class)
public class GameMediaFireTest {
    /**
     * PAGE and LINK share the file id abc123. The test with another id shows a download is only
     * taken when it matches the page's file.
     */
    private static final String PAGE = "https://www.mediafire.com/file/abc123/DBFZ.zip/file";
    private static final String LINK = "https://download1234.mediafire.com/tok/abc123/DBFZ.zip";

    /**
     * A null page leaves the extra out entirely rather than putting a null value.
     */
    private static GameMediaFireActivity open(String page) {
        Intent intent = new Intent();
        if (page != null) intent.putExtra("page", page);
        return Robolectric.buildActivity(GameMediaFireActivity.class, intent).setup().get();
    }

    /**
     * The WebView is the third child of the activity's root layout.
     */
    private static WebView browser(Activity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(2);
    }

    /**
     * A minimal request marked as main-frame and user-initiated, so the client treats it as a
     * top-level navigation. Methods a test does not use fall back to the interface defaults.
     */
    private static WebResourceRequest topLevel(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void loadsThePageAndHandsBackTheDownloadSession() {
        // Set on the download host before the activity opens; the result's cookie is expected to
        // be exactly this value.
        CookieManager.getInstance().setCookie("https://download1234.mediafire.com", "ukey=abc");
        GameMediaFireActivity mf = open(PAGE);
        ShadowWebView web = shadowOf(browser(mf));
        assertEquals(PAGE, web.getLastLoadedUrl());

        // Plays the part of the WebView starting the file's download; this alone makes the
        // activity finish.
        web.getDownloadListener().onDownloadStart(LINK, "ua", "", "application/zip", 1L);
        assertTrue(mf.isFinishing());
        Intent back = shadowOf(mf).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(mf).getResultCode());
        assertEquals(LINK, back.getStringExtra("url"));
        // The returned ua is the WebView's own user agent, not the "ua" argument passed to the
        // listener.
        assertEquals(browser(mf).getSettings().getUserAgentString(), back.getStringExtra("ua"));
        assertNotNull(back.getStringExtra("ua"));
        assertEquals("ukey=abc", back.getStringExtra("cookie"));
        assertEquals(PAGE, back.getStringExtra("referer"));
    }

    @Test
    public void withoutAMediaFirePageItCancels() {
        // Three refused cases: no page at all, the right host over plain http, and an IP address
        // in place of the host.
        for (String page : new String[] {null, "http://www.mediafire.com/file/abc123/x", "https://127.0.0.1/file/abc123/x"}) {
            GameMediaFireActivity mf = open(page);
            assertTrue(page, mf.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(mf).getResultCode());
        }
    }

    @Test
    public void onlyThisFilesDownloadIsTakenAndNavigationStaysOnMediaFire() {
        GameMediaFireActivity mf = open(PAGE);
        WebView web = browser(mf);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Another file's download or a look-alike host is left alone.
        shadowOf(web).getDownloadListener().onDownloadStart("https://download1234.mediafire.com/tok/zzz999/x.zip", "", "", "", 1L);
        // A host that only begins with the download host's name is ignored too, so the activity
        // keeps running.
        shadowOf(web).getDownloadListener().onDownloadStart("https://download1234.mediafire.com.evil.example/abc123/x", "", "", "", 1L);
        assertFalse(mf.isFinishing());
        // False lets the WebView load the file's own page. True blocks other hosts and http pages
        // from loading in it.
        assertFalse(client.shouldOverrideUrlLoading(web, topLevel("https://www.mediafire.com/file/abc123/x")));
        assertTrue(client.shouldOverrideUrlLoading(web, topLevel("https://ads.example/")));
        assertTrue(client.shouldOverrideUrlLoading(web, topLevel("http://www.mediafire.com/")));
        // A top-level navigation to the file's download is captured instead of loaded.
        assertTrue(client.shouldOverrideUrlLoading(web, topLevel(LINK)));
        assertTrue(mf.isFinishing());
        assertEquals(LINK, shadowOf(mf).getResultIntent().getStringExtra("url"));
    }
}
