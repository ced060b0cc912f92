/*
 * Unlocks a game download by trading a short code for a stored pass and a download page, then
 * hands control to the download screen. A code can arrive either from a deep link whose scheme
 * equals the preferences name, or typed into the form; `decide()` runs it through `useCode`, or
 * goes straight to `proceed()` when a stored pass is still valid. Every server call first gets a
 * ticket from the hub via `requestTicket()`, which sends the local seal and device id. Network
 * work runs on a background thread and reports back through the main-thread handler. The volatile
 * `working` flag allows only one such request at a time.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.shadow.selo.ShadowSeal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

// Liberação do download do DRAGON BALL FighterZ.
public final class GameKeyActivity extends Activity {
    private static final String PREFS = "dbfzdados";
    static final String HUB = "https://api-tickets.example";
    static final String BASE = "https://api-files.example";
    private static final String GAME = "dbfz";
    private static final String NO_SEAL = "Esta cópia não tem o selo do Shadow Hub. "
            + "O download dentro do app só funciona na cópia baixada pelo app Shadow Hub.";

    /**
     * Holds an HTTP status and the body parsed as JSON; json stays null when the body is missing
     * or is not a JSON object.
     */
    private static final class Resp {
        int code;
        JSONObject json;
        /**
         * Picks the server's "error" text first, then "message", and otherwise the caller's
         * fallback, so a body like {"message":"x"} yields "x".
         */
        String error(String fallback) {
            if (json == null) return fallback;
            if (!json.optString("error").isEmpty()) return json.optString("error");
            if (!json.optString("message").isEmpty()) return json.optString("message");
            return fallback;
        }
    }

    /**
     * Posts results from worker threads back onto the main thread, where all view changes happen.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout content;
    private EditText codeField;
    /**
     * Code taken from a deep link that is waiting for `decide()` to consume it.
     */
    private String pendingCode;
    private String lastDenial;
    /**
     * Set on the main thread before a worker starts and cleared in the worker's finally block;
     * volatile so `onNewIntent` sees the cleared value.
     */
    private volatile boolean working;

    /**
     * Unlocked only if the stored pass has not expired and a download page was also saved.
     */
    static boolean valid(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        return validPasse(p.getString("passe", null))
                && !p.getString("pagina", "").isEmpty();
    }

    // Hidrata o download do jogo com a página do servidor, SÓ com o passe íntegro.
    static void load(Context c) {
        // Unlike `valid`, this does not check that the page is non-empty; an expired or missing
        // pass clears the page to null.
        SharedPreferences p = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        boolean ok = validPasse(p.getString("passe", null));
        GameDownload.serverPage = ok ? p.getString("pagina", null) : null;
    }

    /**
     * Decodes the second dot-separated segment of the pass as URL-safe Base64 JSON and reads "exp"
     * as epoch milliseconds.
     */
    private static boolean validPasse(String passe) {
        try {
            String[] p = passe.split("\\.");
            JSONObject body = new JSONObject(new String(
                    Base64.decode(p[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                    StandardCharsets.UTF_8));
            // Requires at least one minute of validity left; for example, exp = now + 30000 gives
            // false. A null pass, too few segments or a bad payload all end in the catch and count
            // as invalid.
            return body.getLong("exp") > System.currentTimeMillis() + 60_000;
        } catch (Exception e) { return false; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = dp(22);

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        // `Math.max(1, …)` keeps the border at least one pixel on low-density screens where dp(2)
        // could round to 0.
        content.setBackground(box(0xEE09090B, dp(6), Math.max(1, dp(2)), 0xFFFFD60A));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0A0A0C);
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(-1, -2,
                Gravity.CENTER);
        cardLp.setMargins(pad, pad, pad, pad);
        root.addView(scroll, cardLp);
        // Resizes the card whenever the root's size changes, such as on rotation.
        root.addOnLayoutChangeListener((v, left, top, right, bottom, ol, ot, or, ob) -> {
            int width = right - left, height = bottom - top;
            // Skips layouts where the size did not change, so setting layout params does not
            // trigger an endless relayout loop.
            if (width != or - ol || height != ob - ot) {
                // Landscape gets a narrower card, e.g. 2400x1080 px at density 3 gives min(1680,
                // 1440) = 1440 px; portrait uses -1 (match parent).
                cardLp.width = width > height ? Math.min(dp(560), width * 3 / 5) : -1;
                scroll.setLayoutParams(cardLp);
            }
        });
        setContentView(root);

        // The deep-link code must be read before `decide()`, so a link that launches the activity
        // is acted on at once.
        handleIntent(getIntent());
        decide();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later `getIntent()` calls see the newest link.
        setIntent(intent);
        handleIntent(intent);
        // While a request is running the new code stays in `pendingCode`; it is consumed only the
        // next time `decide()` runs.
        if (!working && pendingCode != null) decide();
    }

    private void handleIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // Accepts only URIs whose scheme equals PREFS and that carry a non-empty "c" parameter;
        // any other intent leaves an earlier pending code in place.
        if (data != null && PREFS.equals(data.getScheme())) {
            String code = data.getQueryParameter("c");
            if (code != null && !code.isEmpty()) pendingCode = code;
        }
    }

    private void decide() {
        if (pendingCode != null) {
            String code = pendingCode;
            // Cleared before use so the same link code is not submitted twice.
            pendingCode = null;
            useCode(code);
        } else if (valid(this)) {
            proceed();
        } else {
            showNeedKey(null);
        }
    }

    /**
     * Asks the server for an external unlock link and opens it in a browser; the user comes back
     * through a deep link carrying the code.
     */
    private void askKey() {
        if (working) return;
        working = true;
        showBusy("Conferindo o seu selo no Shadow Hub...");
        new Thread(() -> {
            try {
                String ticket = ticket();
                // `ticket()` has already shown the failure screen, and the finally block still
                // resets `working`.
                if (ticket == null) return;
                Resp r = post(BASE + "/api/link", new JSONObject().put("ticket", ticket));
                // Only an https URL is opened; any other reply falls through to the error branch.
                if (r.code == 200 && r.json != null
                        && r.json.optString("url").startsWith("https://")) {
                    String url = r.json.getString("url");
                    // The need-key screen is drawn before the browser opens, so it shows the
                    // reminder when the user returns.
                    ui.post(() -> {
                        showNeedKey("Terminou o link? Volte aqui pelo botão da página, "
                                + "ou cole o código.");
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            showNeedKey("Não achei um navegador para abrir o link.");
                        }
                    });
                } else {
                    String error = r.error("Não deu para liberar agora. Tente de novo em instantes.");
                    ui.post(() -> showNeedKey(error));
                }
            } catch (Exception e) {
                ui.post(() -> showNeedKey("Falha de rede: " + e.getMessage()));
            } finally {
                working = false;
            }
        }, "dbfz-chave").start();
    }

    /**
     * Sends the ticket, code and package name; on success it saves the pass and page, then
     * proceeds.
     */
    private void useCode(String code) {
        if (working) return;
        working = true;
        showBusy("Conferindo o código...");
        new Thread(() -> {
            try {
                String ticket = ticket();
                if (ticket == null) return;
                Resp r = post(BASE + "/api/passe", new JSONObject()
                        .put("ticket", ticket).put("code", code).put("pacote", GAME));
                // Only the "pagina" of the first entry in "arquivos" is kept; a missing or empty
                // array gives "".
                JSONArray files = r.json == null ? null : r.json.optJSONArray("arquivos");
                String page = files == null || files.length() == 0
                        ? "" : files.getJSONObject(0).optString("pagina");
                // A 200 reply whose body did not parse as JSON makes `r.json` null here; the
                // resulting exception is reported through the catch as a network failure.
                if (r.code == 200 && r.json.optString("passe").length() > 10
                        && page.startsWith("https://")) {
                    // `apply()` updates the in-memory preferences at once, so the `load` inside
                    // `proceed` already sees the new pass.
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                            .putString("passe", r.json.getString("passe"))
                            .putString("pagina", page).apply();
                    ui.post(this::proceed);
                } else {
                    String error = r.error("O código não vale. Passe de novo pelo link.");
                    ui.post(() -> showNeedKey(error));
                }
            } catch (Exception e) {
                ui.post(() -> showNeedKey("Falha de rede: " + e.getMessage()));
            } finally {
                working = false;
            }
        }, "dbfz-chave").start();
    }

    /**
     * Publishes the page to `GameDownload` via `load`, then leaves the screen.
     */
    private void proceed() {
        load(this);
        // A caller exists only when this screen was started for a result; otherwise the download
        // screen is opened with autostart.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
        } else {
            startActivity(new Intent(this, GameDownloadActivity.class)
                    .putExtra("autostart", true));
        }
        finish();
    }

    // Pede ao Hub o ticket que vai para o servidor de dados.
    // null = falha de rede/servidor; "" = negado (motivo em lastDenial); senão, o ticket.
    private String requestTicket() {
        // Reset first so a denial reason from an earlier attempt cannot leak into this one.
        lastDenial = null;
        try {
            // An empty or absent seal is a final denial, decided before any network call.
            String seal = Selo.sealText(this);
            if (seal == null || seal.isEmpty()) {
                lastDenial = NO_SEAL;
                return "";
            }
            String device = ShadowSeal.deviceId(this);
            Resp r = post(HUB + "/v1/online/ticket", new JSONObject()
                    .put("seal", seal).put("game", GAME).put("vc", 83)
                    .put("device", device == null ? "" : device));
            // Status codes 426, 403 and 400 each map to a fixed denial text; any other outcome
            // counts as a retryable failure.
            if (r.code == 200 && r.json != null && !r.json.optString("ticket").isEmpty())
                return r.json.getString("ticket");
            if (r.code == 426) {
                lastDenial = "Esta versão do app não pode baixar o jogo. Atualize o "
                        + "DRAGON BALL FighterZ pelo app Shadow Hub.";
                return "";
            }
            if (r.code == 403) {
                lastDenial = "Esta cópia não está liberada neste aparelho (ou foi "
                        + "bloqueada). Baixe o jogo pelo app Shadow Hub; se trocou de "
                        + "celular, peça a liberação do aparelho no Hub.";
                return "";
            }
            if (r.code == 400) {
                lastDenial = NO_SEAL;
                return "";
            }
            return null;   // rede/servidor: não nega pra sempre, mostra "tente de novo"
        } catch (Throwable t) {
            Log.w(GAME, "ticket do download: " + t);
            return null;
        }
    }

    // Em caso de falha ou negação, mostra o motivo na tela e devolve null; senão, o ticket.
    private String ticket() {
        // Runs on a worker thread, so it can block on the network; UI messages are posted to the
        // handler.
        String ticket = requestTicket();
        if (ticket == null) {
            ui.post(() -> showNeedKey("Não consegui falar com o Shadow Hub. "
                    + "Confira a internet e tente de novo."));
            return null;
        }
        if (ticket.isEmpty()) {
            // Falls back to the no-seal text when a denial came without a reason.
            String msg = lastDenial == null || lastDenial.isEmpty() ? NO_SEAL : lastDenial;
            ui.post(() -> showStopped("SEM O SELO DO SHADOW HUB", msg));
            return null;
        }
        return ticket;
    }

    /**
     * Sends `body` as UTF-8 JSON and returns the status code plus any parsed reply; network errors
     * propagate as exceptions.
     */
    private static Resp post(String url, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            Resp r = new Resp();
            r.code = c.getResponseCode();
            // Statuses of 400 and above put their body on the error stream, which may be null, so
            // the JSON error text is still read.
            InputStream is = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is != null) {
                // Reads in 4 KB chunks and stops once 1 MiB (1 << 20) has been collected; the
                // check runs before each write, so the total can exceed that by less than one
                // chunk.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = is.read(chunk)) > 0 && out.size() < 1 << 20) out.write(chunk, 0, n);
                // Non-JSON bodies are ignored and leave json null, which callers treat as a
                // failure.
                try { r.json = new JSONObject(out.toString("UTF-8")); } catch (Exception ignored) { }
            }
            return r;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Every screen starts here: it clears old views, drops the old code field and adds the title.
     */
    private void reset(String title) {
        content.removeAllViews();
        codeField = null;
        content.addView(text(title, 24, 0xFFFFD60A, FzUi.HEAVY));
    }

    private void showBusy(String message) {
        reset("UM INSTANTE");
        paragraph(message, 0xFFB9B4AA);
    }

    private void showStopped(String title, String message) {
        reset(title);
        paragraph(message, 0xFFF5F0E6);
        button("Voltar", true, this::finish);
    }

    /**
     * Redraws the whole form, so any text already typed into the code field is lost.
     */
    private void showNeedKey(String notice) {
        reset("LIBERAR O DOWNLOAD");
        if (notice != null) paragraph(notice, 0xFFFF8A00);
        paragraph("1. Toque em Liberar download e passe pelo link (um anúncio rápido)."
                + "\n2. No fim, toque em Voltar ao jogo: o app abre e começa a baixar sozinho."
                + "\n\nSe o app não abrir, copie o código da página e cole aqui embaixo.",
                0xFFB9B4AA);
        button("Liberar download", true, this::askKey);

        codeField = new EditText(this);
        codeField.setHint("Código (8 letras)");
        codeField.setHintTextColor(0xFF7C7870);
        codeField.setTextColor(0xFFF5F0E6);
        codeField.setTypeface(FzUi.CAPS);
        codeField.setLetterSpacing(0.25f);
        codeField.setTextSize(20);
        codeField.setGravity(Gravity.CENTER);
        codeField.setSingleLine(true);
        codeField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        codeField.setBackground(box(0x99000000, dp(4), Math.max(1, dp(1)), 0xFFB9B4AA));
        int pad = dp(14);
        codeField.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(18);
        content.addView(codeField, lp);

        button("Usar o código", false, () -> {
            String code = codeField.getText().toString().trim();
            // Rejects input shorter than 8 characters after trimming without contacting the
            // server; longer input is sent as is.
            if (code.length() < 8)
                showNeedKey("Digite o código de 8 letras que aparece na página.");
            else
                useCode(code);
        });
        button("Voltar", false, this::finish);
    }

    private TextView paragraph(String body, int color) {
        TextView v = text(body, 15, color, FzUi.REGULAR);
        v.setPadding(0, dp(10), 0, dp(6));
        content.addView(v);
        return v;
    }

    /**
     * Primary buttons are filled yellow with dark text; secondary ones are translucent with a thin
     * gray border.
     */
    private void button(String label, boolean primary, Runnable action) {
        TextView b = text(label, 15, primary ? 0xFF0A0A0C : 0xFFF5F0E6, FzUi.CAPS);
        b.setGravity(Gravity.CENTER);
        int pad = dp(12);
        int padX = dp(22);
        b.setPadding(padX, pad, padX, pad);
        b.setBackground(primary
                ? box(0xFFFFD60A, dp(4), 0, 0)
                : box(0x33FFFFFF, dp(4), Math.max(1, dp(1)), 0xFFB9B4AA));
        FzUi.pressable(b);
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(14);
        content.addView(b, lp);
    }

    private TextView text(String value, float size, int color, Typeface type) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(size);
        v.setTextColor(color);
        v.setTypeface(type);
        return v;
    }

    private int dp(float value) {
        return FzUi.dp(this, value);
    }

    /**
     * A stroke of 0 leaves the shape borderless, which is how the primary buttons are drawn.
     */
    private static GradientDrawable box(int fill, float radius, int stroke, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(radius);
        if (stroke > 0) shape.setStroke(stroke, color);
        return shape;
    }
}
