package com.solsarex.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONTokener;

// Abre a página do MediaFire num WebView e devolve o link temporário do download,
// com user agent, cookie e referer, para quem chamou.
public final class GameMediaFireActivity extends Activity {
    private TextView status;
    private WebView browser;
    /**
     * The validated page URL, also returned to the caller as the referer.
     */
    private String page;
    /**
     * File id taken from the page path, e.g. "/file/abc123/x.zip" gives "abc123"; download links
     * must contain "/abc123/".
     */
    private String fileId;
    /**
     * Set on the first accepted link so `setResult` and `finish` run only once, even if several
     * capture paths fire.
     */
    private boolean returned;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getIntent().getStringExtra("page");
        try {
            URL u = new URL(page);
            Matcher m = Pattern.compile("^/file/([A-Za-z0-9]+)/").matcher(u.getPath());
            if (!u.getProtocol().equals("https") || !u.getHost().equals("www.mediafire.com")
                    || !m.find()) throw new Exception();
            fileId = m.group(1);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText("Liberar o download do DRAGON BALL FighterZ no MediaFire. "
                + "Se aparecer uma verificação do site, conclua aqui. O aplicativo "
                + "continuará o download automaticamente.");
        status.setTextSize(16);
        status.setPadding(16, 12, 16, 12);
        root.addView(status);
        Button back = new Button(this);
        back.setText("Voltar ao download");
        back.setOnClickListener(v -> finish());
        root.addView(back);
        browser = new WebView(this);
        // Weight 1 with height 0 lets the WebView fill whatever space the status text and button
        // leave.
        root.addView(browser, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setAllowFileAccess(false);
        browser.getSettings().setAllowContentAccess(false);
        browser.getSettings().setMixedContentMode(
                WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true);
        // Downloads the page starts on its own are checked through the same `capture` filter.
        browser.setDownloadListener((url, ua, cd, mime, len) -> capture(url));
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (returned) return;
                try { if (!new URL(url).getHost().equals("www.mediafire.com")) return; }
                catch (Exception e) { return; }
                // The script returns the button's href, or null when there is no such element on
                // the page.
                view.evaluateJavascript("(function(){var a=document.getElementById('"
                        + "downloadButton');return a?a.href:null;})()", value -> {
                    try {
                        // `evaluateJavascript` delivers a JSON-encoded result, so a quoted URL
                        // decodes to a String while "null" does not and is ignored.
                        Object token = new JSONTokener(value).nextValue();
                        if (token instanceof String) capture((String) token);
                    } catch (Exception ignored) { }
                });
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Only a main-frame failure updates the message; failing subresources are ignored.
                if (request.isForMainFrame()) {
                    status.setText("O MediaFire não abriu. Confira a conexão e tente novamente. "
                            + "Não é necessário apagar os dados já baixados.");
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are always left to the WebView.
                if (!request.isForMainFrame()) return false;
                String url = request.getUrl().toString();
                if (isDownload(url)) { capture(url); return true; }
                try {
                    URL u = new URL(url);
                    // Returning true blocks the navigation, so the browser stays on https
                    // mediafire.com or its subdomains; URLs that fail to parse are blocked too.
                    return !u.getProtocol().equals("https") ||
                            (!u.getHost().equals("mediafire.com") &&
                             !u.getHost().endsWith(".mediafire.com"));
                } catch (Exception e) { return true; }
            }
        });
        browser.loadUrl(page);
    }

    /**
     * True only for https hosts such as download1234.mediafire.com whose path contains this page's
     * file id.
     */
    private boolean isDownload(String url) {
        try {
            URL u = new URL(url);
            return u.getProtocol().equals("https") &&
                    u.getHost().matches("download[0-9]+\\.mediafire\\.com") &&
                    u.getPath().contains("/" + fileId + "/");
        } catch (Exception e) { return false; }
    }

    private void capture(String url) {
        // Rechecks the link because the download listener and the script pass URLs here
        // unfiltered.
        if (returned || !isDownload(url)) return;
        returned = true;
        // Cookies are read for the download URL itself, so the caller gets the cookies that apply
        // to that host.
        String cookie = CookieManager.getInstance().getCookie(url);
        setResult(RESULT_OK, new Intent().putExtra("url", url)
                .putExtra("ua", browser.getSettings().getUserAgentString())
                .putExtra("cookie", cookie)
                .putExtra("referer", page));
        finish();
    }

    @Override
    protected void onDestroy() {
        // The browser is null when `onCreate` stopped early on an invalid page.
        if (browser != null) {
            browser.stopLoading();
            browser.destroy();
        }
        super.onDestroy();
    }
}
