/*
 * Routes a few window, inset, display and storage-permission queries to the platform call that
 * fits the running Android version, with API 30 as the single split point in every method. All
 * methods are static and take the Activity, Window, WindowManager or WindowInsets the caller
 * already holds, so nothing is cached between calls. The one piece of state is a flag in the
 * private "compat" preferences, which requestFileAccess uses to tell a first storage request from
 * a permission the user has refused for good.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

// Wrappers de compatibilidade de API por versao de Android. Concentra em um
// lugar so os APIs que mudaram ou foram depreciados ao longo das versoes do
// Android, escolhendo a chamada certa pra versao em que o app roda.
public final class Compat {
    /**
     * Never instantiated; every entry point is static.
     */
    private Compat() {
    }

    // ---- Recortes (notch / camera furada) ----
    // Retorna {left, top, right, bottom} do safe inset de cutout.
    public static int[] cutout(WindowInsets insets) {
        // On API 30+ the cutout is read as an Insets of the displayCutout type; the older path
        // below reads the DisplayCutout object directly.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets ci = insets.getInsets(WindowInsets.Type.displayCutout());
            return new int[]{ci.left, ci.top, ci.right, ci.bottom};
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        // With no cutout (null) the result is four zeros, so callers can always index 0..3 without
        // a null check.
        return cutout == null
                ? new int[4]
                : new int[]{cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()};
    }

    // Modo de cutout: em api 30+ desenha em qualquer area recortada (ALWAYS);
    // antes disso, so nas bordas curtas (SHORT_EDGES).
    public static int cutoutMode() {
        return Build.VERSION.SDK_INT >= 30
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    // ---- Display default ----
    // getDefaultDisplay() esta depreciado desde api 30; em versoes mais novas o
    // display vem direto da Activity via getDisplay().
    public static Display display(Activity a) {
        return Build.VERSION.SDK_INT >= 30 ? a.getDisplay() : a.getWindowManager().getDefaultDisplay();
    }

    // ---- Permissao de acesso a arquivos ----
    // Em api 30+ o acesso amplo a arquivos vem de MANAGE_EXTERNAL_STORAGE, que nao
    // e permissao de runtime normal: nao da pra pedir com um dialogo qualquer; tem que
    // mandar o usuario pra tela especial do sistema ("Permitir acesso a todos os
    // arquivos"). Versoes mais antigas: permissao de runtime READ/WRITE_EXTERNAL_STORAGE.
    public static boolean hasFileAccess(Context ctx) {
        if (Build.VERSION.SDK_INT >= 30) {
            // Only the all-files grant counts on this path; the older read/write runtime
            // permissions are not checked here.
            return Environment.isExternalStorageManager();
        }
        // Both read and write must be granted; either one alone returns false.
        return ctx.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only starts the request and returns at once; the outcome arrives later, from the settings
     * screen or from the permission result with request code 0x1021, so callers need to check
     * hasFileAccess again once control comes back.
     */
    public static void requestFileAccess(Activity a) {
        if (Build.VERSION.SDK_INT >= 30) {
            a.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + a.getPackageName())));
            return;
        }
        // The storage_asked flag is needed because shouldShowRequestPermissionRationale is also
        // false before the very first request; only the flag set plus no rationale means the user
        // chose not to be asked again.
        SharedPreferences p = a.getSharedPreferences("compat", Context.MODE_PRIVATE);
        if (p.getBoolean("storage_asked", false)
                && !a.shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Permissao negada de vez ("nao perguntar de novo"): o unico jeito e a
            // tela de configuracoes do app do proprio sistema.
            Toast.makeText(a, "Permissões > Armazenamento > Permitir",
                    Toast.LENGTH_LONG).show();
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + a.getPackageName())));
            return;
        }
        // The flag is written before the dialog appears, so even a dismissed dialog counts as
        // asked, and later calls rely on the rationale result alone.
        p.edit().putBoolean("storage_asked", true).apply();
        a.requestPermissions(new String[]{
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 0x1021);
    }

    // ---- Barras do sistema (status bar / navigation bar no modo imersivo) ----
    public static void hideBars(Window window, boolean full, boolean keepNav, boolean transientBar) {
        if (Build.VERSION.SDK_INT >= 30) {
            if (full) {
                // Deixa o conteudo desenhar atras das barras do sistema.
                window.setDecorFitsSystemWindows(false);
            }
            WindowInsetsController c = window.getInsetsController();
            if (c != null) {
                // keepNav hides only the status bar; otherwise status and navigation bars
                // (systemBars) are both hidden.
                c.hide(keepNav ? WindowInsets.Type.statusBars() : WindowInsets.Type.systemBars());
                // When transientBar is false the controller's current behavior is left as it is;
                // no other behavior is set here.
                if (transientBar) {
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
            return;
        }
        // Example: keepNav=false, full=true, transientBar=false gives FULLSCREEN, HIDE_NAVIGATION,
        // LAYOUT_STABLE, LAYOUT_FULLSCREEN, LAYOUT_HIDE_NAVIGATION and IMMERSIVE.
        int vis = !keepNav
                ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (full) {
            // These LAYOUT flags are the pre-30 counterpart of setDecorFitsSystemWindows(false):
            // content is laid out as if the bars were absent, and LAYOUT_STABLE keeps that layout
            // from jumping when the bars come back.
            vis |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        if (transientBar) {
            vis |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // barras aparecem so por um tempo ao deslizar
        } else {
            vis |= View.SYSTEM_UI_FLAG_IMMERSIVE;        // barras voltam e ficam ao deslizar
        }
        // This replaces the decor view's whole flag set, so flags set on it earlier are dropped.
        window.getDecorView().setSystemUiVisibility(vis);
    }

    // ---- Metricas da janela ----
    public static Rect windowBounds(WindowManager wm) {
        if (Build.VERSION.SDK_INT >= 30) {
            // On API 30+ this is the current window's bounds; the older path below returns the
            // full real size of the default display with origin 0,0, so the two can differ when
            // the window does not fill the screen.
            return wm.getCurrentWindowMetrics().getBounds();
        }
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        return new Rect(0, 0, size.x, size.y);
    }

    // Inset inferior do teclado na tela.
    public static int imeBottom(WindowInsets insets) {
        // Before API 30 this is the bottom system window inset, which is not limited to the
        // keyboard and also includes the navigation bar.
        return Build.VERSION.SDK_INT >= 30
                ? insets.getInsets(WindowInsets.Type.ime()).bottom
                : insets.getSystemWindowInsetBottom();
    }
}
