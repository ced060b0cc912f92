/*
 * Checks a GitHub repository's releases for a newer arm64 APK, offers it in a dialog, downloads it
 * with a progress dialog and hands it to the system package installer. onResume starts one
 * background check per instance; a result is passed back to the UI thread with runOnUiThread.
 * Accepting the offer leads to download, which writes updates/update.apk under the app's external
 * files directory and calls install. When the app cannot yet request package installs, install
 * keeps the file in pending and sends the user to the system setting, and the next onResume
 * installs it. A version the user chose to skip is stored in the shared preferences and is never
 * offered again.
 */
package com.solsarex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateChecker {
    private static final String KEY_SKIP = "update_skip_version";
    static final String APK_NAME = "update.apk";

    private final Activity activity;
    private final SharedPreferences preferences;
    private final String repo;
    /**
     * Makes the network check run at most once per instance, however many times the activity
     * resumes.
     */
    private boolean checked;
    /**
     * APK waiting for the install permission; it is set only by install and consumed by onResume
     * or cleared by "Agora não".
     */
    private File pending;

    UpdateChecker(Activity activity, String repo) {
        this.activity = activity;
        this.repo = repo;
        preferences = activity.getSharedPreferences("naruto", 0);
    }

    /**
     * Must be called from the activity's onResume. It first retries a pending install if the user
     * has now granted the permission, and only otherwise starts the one-time check.
     */
    void onResume() {
        if (pending != null && activity.getPackageManager().canRequestPackageInstalls()) {
            File apk = pending;
            pending = null;
            install(apk);
            return;
        }
        if (checked) return;
        checked = true;
        new Thread(this::check, "update check").start();
    }

    private void check() {
        try {
            // Procura o release mais recente (não rascunho) com APK arm64.
            HttpURLConnection connection = open("https://api.github.com/repos/" + repo + "/releases?per_page=10");
            // Any non-200 reply, such as a rate-limit error, ends the check without a message.
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return;
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(readAll(in), StandardCharsets.UTF_8);
            }
            JSONArray releases = new JSONArray(body);
            String installed = installedVersion(activity);
            // Releases are walked in API order, and the first non-draft release that has an arm64
            // APK decides the outcome. If that release is not newer or was skipped, the method
            // returns without looking at older releases.
            for (int index = 0; index < releases.length(); index++) {
                JSONObject release = releases.getJSONObject(index);
                if (release.optBoolean("draft")) continue;
                JSONArray assets = release.optJSONArray("assets");
                String apkUrl = null;
                long apkSize = 0;
                for (int a = 0; assets != null && a < assets.length(); a++) {
                    JSONObject asset = assets.getJSONObject(a);
                    // If several assets end in "-arm64.apk", the last one in the list wins.
                    if (asset.optString("name").endsWith("-arm64.apk")) {
                        apkUrl = asset.optString("browser_download_url");
                        apkSize = asset.optLong("size");
                    }
                }
                if (apkUrl == null) continue;
                // A leading "v" or "V" is stripped from the tag, so "v1.4.2" is compared as
                // "1.4.2".
                String latest = release.optString("tag_name").replaceFirst("^[vV]", "");
                if (!newer(latest, installed) || latest.equals(preferences.getString(KEY_SKIP, ""))) return;
                String notes = plain(release.optString("body"));
                String url = apkUrl;
                long size = apkSize;
                activity.runOnUiThread(() -> offer(latest, installed, notes, url, size));
                return;
            }
        } catch (Exception error) {
            Log.i("naruto", "update check: " + error);
        }
    }

    private void offer(String latest, String installed, String notes, String url, long size) {
        // The check is asynchronous and can finish after the activity has started finishing, so
        // the dialog is skipped then.
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle("Atualização disponível: v" + latest)
                .setMessage("Você tem a v" + installed + ". Seus saves e configurações continuam.\n\n" + notes)
                .setPositiveButton("Atualizar", (dialog, which) -> download(latest, url, size))
                .setNegativeButton("Depois", null)
                .setNeutralButton("Pular esta", (dialog, which) ->
                        preferences.edit().putString(KEY_SKIP, latest).apply())
                .show();
    }

    private void download(String latest, String url, long size) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * density);
        layout.setPadding(padding, padding / 2, padding, 0);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is shown in tenths of a percent: 5 MB of 20 MB gives 5 * 1000 / 20 = 250.
        bar.setMax(1000);
        TextView label = new TextView(activity);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        label.setText("Baixando…");
        layout.addView(bar);
        layout.addView(label);
        // One-element array used as a mutable flag shared by the Cancel button, the download
        // thread and the final UI callback.
        final boolean[] cancelled = {false};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Baixando a v" + latest)
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton("Cancelar", (d, which) -> cancelled[0] = true)
                .show();
        new Thread(() -> {
            File folder = new File(activity.getExternalFilesDir(null), "updates");
            folder.mkdirs();
            File apk = new File(folder, APK_NAME);
            String error = null;
            try {
                HttpURLConnection connection = open(url);
                connection.setRequestProperty("Accept", "application/octet-stream");
                // Falls back to the asset size from the release JSON when the server sends no
                // Content-Length; if both are unknown, progress is never shown.
                long total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : size;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[65536];
                    long written = 0, reported = 0;
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        // The flag is polled once per chunk of up to 64 KiB, and the exception
                        // carries the loop into the common error path.
                        if (cancelled[0]) throw new IOException("cancelado");
                        out.write(buffer, 0, read);
                        written += read;
                        long now = System.currentTimeMillis();
                        // Progress updates reach the UI thread at most every 150 ms. reported
                        // starts at 0, so the first chunk always reports.
                        if (now - reported > 150 && total > 0) {
                            reported = now;
                            long done = written;
                            activity.runOnUiThread(() -> {
                                bar.setProgress((int) (done * 1000 / total));
                                label.setText(String.format(Locale.ROOT, "%.1f de %.1f MB",
                                        done / 1048576.0, total / 1048576.0));
                            });
                        }
                    }
                    // A known asset size acts as a completeness check: a byte count that differs
                    // marks the download as failed even without an exception.
                    if (size > 0 && written != size) error = "o arquivo veio incompleto";
                }
            } catch (Exception downloadError) {
                error = downloadError.getMessage();
            }
            String failure = error;
            activity.runOnUiThread(() -> {
                dialog.dismiss();
                // A cancelled download closes the dialog silently and shows neither an error nor
                // the installer.
                if (cancelled[0]) return;
                if (failure != null) {
                    new AlertDialog.Builder(activity)
                            .setMessage("Não deu para baixar a atualização: " + failure)
                            .setPositiveButton("OK", null).show();
                    return;
                }
                install(apk);
            });
        }, "update download").start();
    }

    /**
     * Without the "install unknown apps" permission, the file is kept and the user is sent to that
     * setting. Installation resumes in onResume when they come back.
     */
    private void install(File apk) {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            pending = apk;
            new AlertDialog.Builder(activity)
                    .setTitle("Permitir a instalação")
                    .setMessage("Para instalar a atualização, o Android pede para permitir que este app instale apps. Ative a opção na próxima tela e volte.")
                    .setPositiveButton("Abrir", (dialog, which) -> activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))))
                    .setNegativeButton("Agora não", (dialog, which) -> pending = null)
                    .show();
            return;
        }
        // The installer opens a URI built for APK_NAME through LogProvider, and the grant flag
        // lets it read that URI.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(LogProvider.uriFor(activity, APK_NAME), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception error) {
            new AlertDialog.Builder(activity)
                    .setMessage("Não deu para abrir o instalador: " + error.getMessage())
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * A lookup failure returns "0", so any release whose version has a positive part compares as
     * newer.
     */
    private static String installedVersion(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception error) {
            return "0";
        }
    }

    /**
     * Compares dot-separated numeric parts after dropping any "-suffix", padding missing parts
     * with 0. For example, "1.10.0-beta" against "1.9" compares 1 = 1, then 10 > 9, so the result
     * is true. "1.2" against "1.2.0" is equal and returns false.
     */
    static boolean newer(String candidate, String current) {
        String[] left = candidate.split("-")[0].split("\\.");
        String[] right = current.split("-")[0].split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int a = i < left.length ? parse(left[i]) : 0;
            int b = i < right.length ? parse(right[i]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    /**
     * Strips non-digits before parsing, so "3rc" reads as 3, while "" or an overflowing value
     * falls back to 0.
     */
    private static int parse(String value) {
        try {
            return Integer.parseInt(value.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    /**
     * Turns release notes into dialog text: it drops callout lines such as "> [!NOTE]", heading
     * hashes, quote markers, bold markers, backticks and pipes. Links keep only their text, three
     * or more newlines become one blank line, and the result is cut to 900 characters plus an
     * ellipsis.
     */
    private static String plain(String markdown) {
        String text = markdown.replace("\r", "").replaceAll("(?m)^>\\s*\\[!\\w+\\]\\s*$", "")
                .replaceAll("(?m)^#+\\s*", "").replaceAll("(?m)^>\\s?", "")
                .replaceAll("\\*\\*|`|\\|", "").replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1")
                .replaceAll("\n{3,}", "\n\n").trim();
        return text.length() > 900 ? text.substring(0, 900) + "…" : text;
    }

    /**
     * Shared connection setup with an 8 s connect timeout and a 15 s read timeout. The GitHub JSON
     * Accept header set here is replaced with octet-stream by download.
     */
    private static HttpURLConnection open(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "naruto-port-updater");
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    /**
     * Reads until read reports no more bytes and returns everything as a single array; the caller
     * owns and closes the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
