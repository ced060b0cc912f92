/*
 * Downloads the game archive directly, or installs it from a zip the user picked, into the DBFZ
 * folder under the public Downloads directory. onCreate builds the card UI in code and shows any
 * partial progress already on disk. start passes a chain of gates (key, file access, replace
 * confirmation, a process-wide busy flag) and then runs work on a background thread. work reports
 * progress through update and hands its outcome to the UI thread, which then calls finished, opens
 * the browser verification screen or shows an error. onActivityResult calls start again after the
 * key or browser screen returns.
 */
package com.solsarex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Baixa o jogo para Download/DBFZ ou instala a partir de um zip escolhido pelo usuário.
 */
public final class GameDownloadActivity extends Activity {

  /** Um download por vez no processo. */
  private static final AtomicBoolean BUSY = new AtomicBoolean();

  /**
   * Intent extra holding the zip Uri; when it is absent, zip stays null and the screen works in
   * direct download mode.
   */
  static final String EXTRA_ZIP = "zip";
  /**
   * Preference key for the link that last completed a download; it is loaded into
   * download.lastGood on creation.
   */
  private static final String KEY_LINK = "downloadLink";
  private static final int REQUEST_BROWSER = 41, REQUEST_KEY = 42;

  private SharedPreferences preferences;
  private GameDownload download;
  private Uri zip; // null = modo download direto
  /**
   * Shared between the UI thread and the worker thread, hence volatile; cancelled is polled during
   * the download and copied into the installer on each progress tick.
   */
  private volatile boolean running, cancelled;
  /**
   * Allows one automatic opening of the browser verification screen; it is reset when that screen
   * returns without a link.
   */
  private boolean browserTried;

  private TextView title, status, action, back;
  private ProgressBar bar;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    preferences = getSharedPreferences("naruto", MODE_PRIVATE);
    zip = getIntent().getParcelableExtra(EXTRA_ZIP);
    GameKeyActivity.load(this);
    download = GameDownload.game(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS));
    download.lastGood = preferences.getString(KEY_LINK, null);

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(22);
    card.setPadding(pad, pad, pad, pad);
    // Near-opaque dark fill with a yellow border; Math.max keeps the stroke at least one pixel on
    // low-density screens.
    card.setBackground(box(0xEE09090B, dp(6), Math.max(1, dp(2)), 0xFFFFD60A));

    title = text(zip == null ? "BAIXAR O JOGO" : "IMPORTAR ZIP DO JOGO", 24f, 0xFFFFD60A, FzUi.HEAVY);
    card.addView(title);
    status = text("", 15f, 0xFFF5F0E6, FzUi.REGULAR);
    status.setPadding(0, dp(10), 0, dp(14));
    card.addView(status);

    bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    // Progress uses a 0 to 1000 scale, so each step is a tenth of a percent.
    bar.setMax(1000);
    bar.setProgressTintList(ColorStateList.valueOf(0xFFFFD60A));
    card.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(10)));

    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setPadding(0, dp(18), 0, 0);
    action = button("Baixar", true);
    action.setOnClickListener(v -> start());
    actions.addView(action);
    back = button("Voltar", false);
    back.setOnClickListener(v -> onBackPressed());
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    bp.leftMargin = dp(12);
    actions.addView(back, bp);
    card.addView(actions);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF0A0A0C);
    ScrollView scroll = new ScrollView(this);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    sp.setMargins(pad, pad, pad, pad);
    root.addView(scroll, sp);
    // In landscape the card is capped in width, for example a 2400x1080 layout gets min(dp(560),
    // 1440); portrait uses the full width. Comparing old and new sizes keeps the setLayoutParams
    // call, which requests a new layout, from repeating when nothing changed.
    root.addOnLayoutChangeListener((v, l, t, rr, b, ol, ot, oR, ob) -> {
      int w = rr - l, h = b - t;
      if (w != oR - ol || h != ob - ot) {
        sp.width = w > h ? Math.min(dp(560), w * 3 / 5) : ViewGroup.LayoutParams.MATCH_PARENT;
        scroll.setLayoutParams(sp);
      }
    });
    setContentView(root);

    if (zip == null) {
      // A positive value means a partial download exists, so the text and button offer to
      // continue; the free-space hint adds 0.2 GB to SIZE.
      long have = download.doneBytes();
      status.setText(have > 0
          ? String.format(GameDownload.BR, "Download parado em %.2f de %.2f GB. Toque em Continuar para seguir de onde parou.",
              have / 1e9, download.SIZE / 1e9)
          : String.format(GameDownload.BR,
          "Baixa o DRAGON BALL FighterZ de PC (%.1f GB) e instala sozinho em Download/DBFZ. "
              + "Precisa de uns %.1f GB livres. Se a internet cair, ele continua de onde parou.",
          download.SIZE / 1e9, download.SIZE / 1e9 + .2));
      // The bar value is computed in long before the cast, for example half of SIZE on disk gives
      // 500.
      action.setText(have > 0 ? "Continuar" : "Baixar");
      // O progresso mostra o que já está em disco.
      bar.setProgress((int) (have * 1000 / download.SIZE));
    } else {
      status.setText("Instala o jogo do zip em Download/DBFZ. O zip não é apagado sem você pedir.");
      action.setText("Instalar");
    }
    // Only download mode with a valid stored key starts automatically; posting runs start after
    // onCreate returns.
    if (getIntent().getBooleanExtra("autostart", false)
        && zip == null && GameKeyActivity.valid(this)) {
      // Com a chave já guardada, começa sozinho como o botão faria.
      action.post(this::start);
    }
  }

  /**
   * Each gate that opens a dialog or screen returns early, and start is called again from the
   * dialog button or onActivityResult. running blocks a second start in this activity, and BUSY
   * blocks one in any other instance in the process.
   */
  private void start() {
    if (running) return;

    if (zip == null && !GameKeyActivity.valid(this)) {
      // Instalar não precisa da chave. Baixar, precisa.
      startActivityForResult(new Intent(this, GameKeyActivity.class), REQUEST_KEY);
      return;
    }
    if (!Compat.hasFileAccess(this)) {
      new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
          .setMessage("Permita o acesso aos arquivos para o jogo ser instalado em Download/DBFZ.")
          .setPositiveButton("Permitir", (d, w) -> Compat.requestFileAccess(this))
          .setNegativeButton("Cancelar", null).show();
      return;
    }
    // Asked once per install in both modes; finished removes replaceAsked, so the next install
    // asks again.
    if (download.target.isDirectory() && !preferences.getBoolean("replaceAsked", false)) {
      new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
          .setTitle("Já existe Download/DBFZ")
          .setMessage("Ela vai ser trocada pelo jogo novo quando a instalação terminar. O seu "
              + "save fica.")
          .setPositiveButton("Continuar", (d, w) -> {
            preferences.edit().putBoolean("replaceAsked", true).apply();
            start();
          })
          .setNegativeButton("Cancelar", null).show();
      return;
    }
    // compareAndSet claims the slot atomically, so two screens cannot both pass this point.
    if (!BUSY.compareAndSet(false, true)) {
      status.setText("A instalação já está rodando. Aguarde.");
      return;
    }
    running = true;
    cancelled = false;
    action.setVisibility(View.GONE);
    back.setText("Pausar");
    // Cleared again in the UI callback at the end of work.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    new Thread(this::work, "dbfz-download").start();
  }

  /**
   * Runs on the worker thread. running and BUSY are released before posting to the UI, so a start
   * call triggered by that callback, or by the browser screen's result, can pass the gates.
   */
  private void work() {
    File result = null;
    String error = null;
    boolean needBrowser = false;
    try {
      if (zip != null) {
        GameZipInstaller install = new GameZipInstaller(getContentResolver(), zip,
            download.target.getParentFile());
        // cancelled is copied on each progress report, so a cancel takes effect at the installer's
        // next tick and surfaces as GameZipInstaller.Cancelled.
        result = install.install((c, t, p) -> {
          install.cancel = cancelled;
          update("Instalando", c, t);
        });
      } else {
        // Cancellation is passed as a supplier that download.run polls.
        result = download.run(this::update, () -> cancelled);
        // O link só é guardado depois do download completo.
        if (download.lastGood != null) preferences.edit().putString(KEY_LINK, download.lastGood).apply();
      }
    } catch (GameDownload.BrowserRequired required) {
      needBrowser = true;
    } catch (InterruptedIOException | GameZipInstaller.Cancelled paused) {
      error = zip == null
          ? "Download pausado. Toque em Continuar para seguir de onde parou."
          : "Instalação cancelada.";
    } catch (Exception e) {
      // Falls back to toString so the status never receives null text.
      error = e.getMessage() == null ? e.toString() : e.getMessage();
    }
    running = false;
    BUSY.set(false);

    // Copies into effectively final locals so the UI lambda can capture them.
    File done = result;
    boolean asksBrowser = needBrowser;
    String message = error;
    runOnUiThread(() -> {
      // The worker may finish after the activity is destroyed; its views are then left untouched.
      if (isDestroyed()) return;
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      back.setText("Voltar");
      if (done != null) {
        finished(done);
      } else if (asksBrowser && !browserTried) {
        // Abre a página do MediaFire para o usuário concluir a verificação.
        browserTried = true;
        status.setText("O MediaFire pediu uma verificação neste aparelho: conclua na página que abriu.");
        startActivityForResult(new Intent(this, GameMediaFireActivity.class)
            .putExtra("page", download.PAGE), REQUEST_BROWSER);
      } else {
        // Reached on errors, pauses, or a second BrowserRequired in a row once the browser screen
        // was already tried.
        status.setText(asksBrowser
            ? "O MediaFire ainda está bloqueando o arquivo nesta conexão. Tente mais tarde (o que já baixou fica guardado)."
            : message);
        action.setText(zip == null ? "Continuar" : "Tentar de novo");
        action.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Called from the worker thread and posted to the UI thread. Example: done 3e9 and total 6e9
   * give bar 500 and the text 3.00 of 6.00 GB (50%). A total of zero or less shows only the label
   * over an empty bar.
   */
  private void update(String label, long done, long total) {
    runOnUiThread(() -> {
      if (isDestroyed()) return;
      if (total > 0) {
        bar.setProgress((int) (Math.min(done, total) * 1000 / total));
        status.setText(String.format(GameDownload.BR, "%s: %.2f de %.2f GB (%d%%)", label,
            done / 1e9, total / 1e9, done * 100 / total));
      } else {
        bar.setProgress(0);
        status.setText(label);
      }
    });
  }

  /**
   * Saves gameDirectory and clears replaceAsked even when the check below fails. In that case the
   * action button stays hidden and only Voltar remains.
   */
  private void finished(File game) {
    preferences.edit().putString("gameDirectory", game.getAbsolutePath())
        .remove("replaceAsked").apply();
    bar.setProgress(1000);
    if (!LauncherActivity.isGameDirectory(game.getAbsolutePath())) {
      status.setText("O jogo foi instalado mas está incompleto: falta "
          + "RED/Binaries/Win64/DRAGON_BALL_FighterZ.exe.");
      return;
    }
    status.setText("Jogo instalado em " + game.getAbsolutePath() + ". Pode jogar!");
    // Download mode turns the action button into a close button that returns RESULT_OK.
    if (zip == null) {
      setResult(RESULT_OK);
      action.setText("Pronto");
      action.setOnClickListener(v -> finish());
      action.setVisibility(View.VISIBLE);
      return;
    }
    // Zip mode asks about deleting the zip in a dialog that cannot be dismissed; both answers
    // return RESULT_OK and close.
    new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        .setTitle("Jogo instalado")
        .setMessage("Apagar o zip para liberar espaço? O jogo já está em Download/DBFZ.")
        .setPositiveButton("Apagar o zip", (d, w) -> {
          boolean deleted;
          try {
            // Any exception counts as not deleted; the outcome only changes the toast.
            deleted = DocumentsContract.deleteDocument(getContentResolver(), zip);
          } catch (Exception e) {
            deleted = false;
          }
          Toast.makeText(this, deleted ? "Zip apagado."
              : "Não deu para apagar: apague o zip pelo gerenciador de arquivos.", Toast.LENGTH_LONG).show();
          setResult(RESULT_OK);
          finish();
        })
        .setNegativeButton("Manter", (d, w) -> {
          setResult(RESULT_OK);
          finish();
        })
        .setCancelable(false).show();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A cancelled key screen does nothing. On success the GameDownload is rebuilt and lastGood
    // restored as in onCreate before retrying.
    if (request == REQUEST_KEY) {
      if (result == RESULT_OK && GameKeyActivity.valid(this)) {
        GameKeyActivity.load(this);
        download = GameDownload.game(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS));
        download.lastGood = preferences.getString(KEY_LINK, null);
        start();
      }
      return;
    }
    if (request != REQUEST_BROWSER) return;
    // The verification screen returns the session used for the retry; without a url the session is
    // left as it was.
    if (result == RESULT_OK && data != null && data.getStringExtra("url") != null) {
      // A página aprovada devolve a sessão do navegador: link, UA, cookies e referer.
      download.session = new GameDownload.Session(data.getStringExtra("url"),
          data.getStringExtra("ua"),
          data.getStringExtra("cookie"),
          data.getStringExtra("referer"));
      start();
    } else {
      status.setText("O MediaFire não liberou o arquivo. Toque em Continuar e conclua a verificação da página.");
      // Re-arms the automatic browser opening for the next try.
      browserTried = false;
      action.setText("Continuar");
      action.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBackPressed() {
    // While work runs, back (and the Pausar button, which calls this) only requests a pause or
    // cancel; work restores the buttons when it ends.
    if (running) {
      cancelled = true;
      status.setText(zip == null ? "Pausando..." : "Cancelando...");
    } else super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // Stops a running worker at its next check, since the activity will not handle its result.
    cancelled = true;
    super.onDestroy();
  }

  /**
   * Primary buttons are solid yellow with dark text; secondary ones are translucent with a grey
   * border.
   */
  private TextView button(String label, boolean primary) {
    TextView b = text(label, 15f, primary ? 0xFF0A0A0C : 0xFFF5F0E6, FzUi.CAPS);
    b.setGravity(Gravity.CENTER);
    int p = dp(12);
    b.setPadding(dp(22), p, dp(22), p);
    b.setBackground(primary ? box(0xFFFFD60A, dp(4), 0, 0) : box(0x33FFFFFF, dp(4), Math.max(1, dp(1)), 0xFFB9B4AA));
    FzUi.pressable(b);
    return b;
  }

  private TextView text(String value, float sp, int color, Typeface face) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setTypeface(face);
    return view;
  }

  /**
   * A border is drawn only for a positive strokeWidth.
   */
  private static GradientDrawable box(int color, float radius, int strokeWidth, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(radius);
    if (strokeWidth > 0) drawable.setStroke(strokeWidth, stroke);
    return drawable;
  }

  /**
   * Converts density-independent pixels to whole screen pixels using the current display metrics.
   */
  private int dp(float value) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
        getResources().getDisplayMetrics()));
  }
}
