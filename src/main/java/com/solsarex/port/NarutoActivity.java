/*
 * Hosts the SDL game surface and stacks touch controls, a control editor panel, a stats overlay, a
 * settings panel and a shader-preparation panel over it. Before the base onCreate it copies
 * runtime DLLs from the APK assets. getLibraries picks the native module by CPU support, and
 * getArguments passes the game directory. Once the Selo gate passes, onCreate starts a background
 * ticket-renewal thread, requests a display mode and surface frame rate, and wires the views.
 * Their callbacks reach the native hook through static native methods, each call guarded against
 * UnsatisfiedLinkError. One main-looper Handler drives the polling and receives input-device
 * events, and onDestroy clears it and unregisters both listeners.
 */
package com.solsarex.port;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.libsdl.app.SDLActivity;

public class NarutoActivity extends SDLActivity {

    /**
     * Read by the settings panel's isStretched, where non-zero means stretched; applyStretch
     * always writes 0 here, so the panel reads it as off after any request.
     */
    private static final String KEY_SCREEN = "menu_screen_v3";
    private static final String KEY_STRETCH = "stretch";
    /**
     * 1200000 ms is 20 minutes between renewals after an answer; when Selo gives no answer (null)
     * the thread waits 60000 ms instead.
     */
    private static final long TICKET_RENEW_MS = 1200000L;

    /* O runtime que o jogo usa, copiado dos assets do APK para a pasta do aplicativo. */
    private static final String[] RUNTIME_DLLS = { "msvcp140.dll", "cpprest141_2_10.dll" };

    /**
     * True while an external gamepad or joystick is known; it changes only through
     * setControllerMode, so applyControllerMode runs once per transition.
     */
    private boolean controllerMode;
    private TouchControlsView controls;
    private FzToque.EditorPanel editorPanel;
    private View helpOverlay;
    private InputManager inputManager;
    private SharedPreferences preferences;
    private ProgressBar prepareBar;
    private TextView prepareCount;
    private LinearLayout preparePanel;
    /**
     * The surface last reported by surfaceChanged, kept so a display mode change can reapply the
     * rate; it becomes null after surfaceDestroyed.
     */
    private Surface rateSurface;
    private DisplayManager.DisplayListener displayListener;
    private ShadowPanel shadowPanel;
    private StatsOverlayView statsView;
    /**
     * Rate chosen by requestRefreshRate; 0 means no rate of its own, and ownFrameRate then may
     * fall back to the display's current mode.
     */
    private int surfaceFrameRate;
    /**
     * Main-looper handler shared by the stats poll, the shader-progress poll, the deferred panel
     * build and the input-device listener, so all of them run on the UI thread and onDestroy
     * cancels every pending post at once.
     */
    private final Handler statsHandler = new Handler(Looper.getMainLooper());

    /* Mostra o progresso do preparo de shaders enquanto o hook informa um total; some quando acaba
     * ou se nada aparecer em 20 segundos. */
    private final Runnable prepareUpdater = new Runnable() {
        @Override
        public void run() {
            // Index 0 is the count done and index 1 the total; null or a total of 0 means the hook
            // has reported nothing.
            int[] progress;
            try {
                progress = nativeShaderPrepare();
            } catch (UnsatisfiedLinkError e) {
                // Without the native library the poll stops for good, because nothing is reposted.
                return;
            }
            if (progress != null && progress[1] > 0) {
                prepareSeen = true;
                preparePanel.setVisibility(View.VISIBLE);
                prepareBar.setMax(progress[1]);
                prepareBar.setProgress(progress[0]);
                // The percentage uses long math so done*100 cannot overflow an int; for example 37
                // of 120 gives 3700/120 = 30, shown as "37 de 120  (30%)".
                prepareCount.setText(progress[0] + " de " + progress[1] + "  ("
                        + progress[0] * 100L / progress[1] + "%)");
            } else if (prepareSeen || SystemClock.uptimeMillis() - prepareStarted > 20000L) {
                preparePanel.setVisibility(View.GONE);
                return;
            }
            statsHandler.postDelayed(this, 250L);
        }
    };

    /**
     * Polls the native stats once a second and passes them to the overlay; like the progress poll,
     * it stops for good if the library is missing.
     */
    private final Runnable statsUpdater = new Runnable() {
        @Override
        public void run() {
            float[] values;
            try {
                values = nativeStatsValues();
            } catch (UnsatisfiedLinkError e) {
                return;
            }
            statsView.setValues(values);
            statsHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * Every event rescans all devices instead of using the id, so an addition, change or removal
     * leads to the same recomputation.
     */
    private final InputManager.InputDeviceListener controllerListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int deviceId) {
            updateControllerMode();
        }

        @Override
        public void onInputDeviceChanged(int deviceId) {
            updateControllerMode();
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            updateControllerMode();
        }
    };

    /**
     * Mode id seen by the last display change; starting at -1 makes the first notification with a
     * real id reapply the rate.
     */
    private int lastRateMode = -1;

    @Override
    protected String[] getLibraries() {
        // The single library name comes from nativeModule, which checks the forcing file, the
        // bundled v8.0 library and the CPU features.
        return new String[] { nativeModule() };
    }

    @Override
    protected String[] getArguments() {
        // The Intent extra wins over the saved preference; with neither there are no arguments at
        // all.
        String game = getIntent().getStringExtra("gameDirectory");
        if (game == null) {
            game = getSharedPreferences("naruto", MODE_PRIVATE)
                    .getString("gameDirectory", null);
        }
        return game != null ? new String[] { game } : new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the copies are finished before anything the base class
        // starts.
        installRuntimeDlls();
        super.onCreate(savedInstanceState);
        // When the base class failed to load its libraries, none of the overlays are built and
        // every view field stays null.
        if (mBrokenLibraries) {
            return;
        }
        /* Sem a liberacao do Selo volta para o launcher e encerra o processo. */
        if (!Selo.allowed(this)) {
            startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            // The process is killed right after the launcher is started in a new task, so nothing
            // of this activity keeps running.
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        startOnlineTicket();
        preferences = getSharedPreferences("naruto", MODE_PRIVATE);
        // Letterboxes the surface to the saved render aspect; preferences must be assigned first
        // because fitPicture reads them.
        fitPicture(false);
        int hzIndex = preferences.getInt("screen_hz", 0);
        // Clamps a stored index into the table's range, so a stale or out-of-range preference
        // cannot throw.
        hzIndex = Math.max(0, Math.min(LauncherActivity.SCREEN_HZ_VALUES.length - 1, hzIndex));
        // The default multiplier 1 means no frame generation; with a non-positive rate as well,
        // requestRefreshRate returns without changing anything.
        int frameGenTimes = preferences.getInt("framegen_playing", 1);
        requestRefreshRate(frameGenTimes, LauncherActivity.SCREEN_HZ_VALUES[hzIndex]);
        // Must follow requestRefreshRate because it reads the surfaceFrameRate set there.
        requestSurfaceFrameRate();
        try {
            // The native side is told at startup that stretch is off, matching what applyStretch
            // always stores.
            nativeSetStretch(false);
        } catch (UnsatisfiedLinkError e) {
            /* Sem o hook carregado nao ha o que avisar. */
        }
        // Options are loaded before the view is built, so it starts from the saved state.
        TouchControlsView.loadOptions(this);
        /* O controle de toque por cima da superficie do SDL. */
        controls = new TouchControlsView(this, new TouchControlsView.Listener() {
            @Override
            public void onState(int buttons, int lx, int ly, int rx, int ry, int lt, int rt) {
                try {
                    // Forwards the buttons, both stick axes and both triggers unchanged on every
                    // state change.
                    nativeSetTouch(buttons, lx, ly, rx, ry, lt, rt);
                } catch (UnsatisfiedLinkError e) {
                    /* Sem o hook nao ha jogo atras do controle. */
                }
            }

            @Override
            public void onStretch(boolean on) {
                applyStretch(on);
            }

            @Override
            public void onSelection(String caption, float scale, boolean off, boolean buttonSelected) {
                updateEditorPanel(caption, scale, off, buttonSelected);
            }

            @Override
            public void onEditing(boolean on) {
                // Brought to front so the editor sits above the stats overlay and the panels added
                // after it.
                editorPanel.setVisibility(on ? View.VISIBLE : View.GONE);
                if (on) editorPanel.bringToFront();
                if (shadowPanel != null) shadowPanel.wake();
            }
        }, false);
        // The order of addContentView sets stacking: controls, editor panel, stats overlay,
        // settings panel, then the prepare panel, which is added last because its build is posted.
        addContentView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        buildEditorPanel();
        statsView = new StatsOverlayView(this, preferences);
        statsView.setVisibility(View.GONE);
        FrameLayout.LayoutParams statsLp = new FrameLayout.LayoutParams(
                statsView.preferredWidth(), statsView.preferredHeight(), Gravity.TOP | Gravity.START);
        addContentView(statsView, statsLp);
        /* Posicao inicial centrada no alto; depois a posicao salva, se houver. */
        statsView.post(() -> {
            ViewGroup host = (ViewGroup) statsView.getParent();
            statsView.setX((host.getWidth() - statsView.getWidth()) / 2f);
            statsView.setY(host.getHeight() / 6f);
            host.requestTransparentRegion(statsView);
            statsView.restorePosition();
        });
        // The first stats poll runs one second after creation.
        statsHandler.postDelayed(statsUpdater, 1000L);
        // The prepare panel is built in a post so it lands above the settings panel, and
        // prepareStarted is taken at that same moment, which starts the 20 s window there.
        statsHandler.post(() -> {
            buildPreparePanel();
            prepareStarted = SystemClock.uptimeMillis();
            statsHandler.post(prepareUpdater);
        });
        // The first callback toggles editing mode; the second reapplies the controller rule, for
        // example after the keep-touch option changes.
        shadowPanel = new ShadowPanel(this, () -> {
            controls.setEditing(!controls.isEditing());
        }, () -> applyControllerMode(), new ShadowPanel.Screen() {
            @Override
            public boolean isStretched() {
                return preferences.getInt(KEY_SCREEN, 0) != 0;
            }

            @Override
            public void setStretched(boolean on) {
                applyStretch(on);
            }

            @Override
            public void showHelp() {
                openHelp();
            }

            @Override public boolean isStatsShown() {
                return preferences.getBoolean("menu_stats", false);
            }

            @Override public void setStatsShown(boolean on) {
                preferences.edit().putBoolean("menu_stats", on).apply();
                try {
                    nativeSetShowStats(on);
                } catch (UnsatisfiedLinkError ignored) {
                }
                // Clearing the values when turning the overlay off empties what it showed.
                if (!on) statsView.setValues(null);
            }

        }, preferences);
        addContentView(shadowPanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        /* Acompanha controles plugados e desligados para esconder ou mostrar o toque. */
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        // Passing statsHandler delivers the device callbacks on the main thread, alongside the
        // polls.
        inputManager.registerInputDeviceListener(controllerListener, statsHandler);
        // An initial scan catches a controller that was already connected before the activity
        // started.
        updateControllerMode();
    }

    @Override
    public void onBackPressed() {
        // Back closes help first, then leaves editing, and only then falls through to the default
        // behaviour.
        if (helpOverlay != null) {
            closeHelp();
            return;
        }
        /* O gesto de voltar sai da edicao antes de qualquer outra coisa. */
        if (controls != null && controls.isEditing()) {
            controls.setEditing(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The ticket thread checks this flag only between sleeps and is not interrupted, so it
        // exits after its current wait ends.
        ticketRunning = false;
        statsHandler.removeCallbacksAndMessages(null);
        if (inputManager != null)
            inputManager.unregisterInputDeviceListener(controllerListener);
        if (displayListener != null)
            getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener);
        super.onDestroy();
    }

    /**
     * Copia as dependencias de runtime dos assets do APK para a pasta externa do aplicativo,
     * so quando o tamanho do arquivo ja presente difere.
     */
    private void installRuntimeDlls() {
        File dir = getExternalFilesDir(null);
        // Without external storage nothing is copied.
        if (dir == null) return;
        for (String name: RUNTIME_DLLS) {
            File target = new File(dir, name);
            try (InputStream in = getAssets().open(name)) {
                // The whole asset is read into memory in 64 KiB chunks, starting from a 4 MiB
                // buffer that grows as needed.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(4 << 20);
                byte[] buffer = new byte[64 << 10];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, read);
                }
                // Only sizes are compared: a same-size file with other content is kept, while a
                // missing target has length 0, so any non-empty asset gets written.
                if (target.length() != bytes.size()) {
                    /* Grava num nome temporario e so depois troca, para nao deixar o arquivo pela metade. */
                    File temp = new File(dir, name + ".tmp");
                    try (FileOutputStream out = new FileOutputStream(temp)) {
                        bytes.writeTo(out);
                    }
                    // If the rename fails the temp file is removed and the target stays as it was.
                    if (!temp.renameTo(target)) temp.delete();
                }
            } catch (IOException e) {
                // A failure is logged per file and the loop goes on with the next name.
                Log.w("dbfz", name + ": " + e);
            }
        }
    }

    /**
     * A biblioteca do jogo: a v8.0 quando 'forcar_v80.txt' existe ou a CPU nao tem ARMv8.2;
     * sem a biblioteca v8.0 no APK, sempre a padrao.
     */
    private String nativeModule() {
        File dir = getExternalFilesDir(null);
        boolean force = dir != null && new File(dir, "forcar_v80.txt").isFile();
        boolean bundled = new File(getApplicationInfo().nativeLibraryDir, "libdbfz_v80.so").isFile();
        boolean supported = GpuDrivers.cpuHasV82();
        Log.i("dbfz", "CPU: " + (supported ? "ARMv8.2 (atomics + lrcpc)" : "ARMv8.0, biblioteca basica")
                + (force ? " (forcar_v80.txt)" : "") + (bundled ? "" : " - sem a biblioteca ARMv8.0 no APK"));
        // Decision examples: no bundled v8.0 library gives "dbfz"; bundled with ARMv8.2 and no
        // forcing file gives "dbfz"; bundled with the forcing file, or with a CPU lacking v8.2,
        // gives "dbfz_v80".
        if (!bundled) {
            return "dbfz";
        }
        return (force || !supported) ? "dbfz_v80" : "dbfz";
    }

    private float ownFrameRate() {
        if (surfaceFrameRate > 0) {
            return surfaceFrameRate;
        }
        /* Sem taxa propria, a partir do API 35 segue a do modo atual da tela. */
        if (Build.VERSION.SDK_INT < 35) {
            return 0f;
        }
        try {
            // displayNow throws when there is no display, and that case falls to the catch, which
            // returns 0.
            return displayNow().getMode().getRefreshRate();
        } catch (RuntimeException e) {
            return 0f;
        }
    }

    /**
     * Escolhe o modo de tela: com uma taxa pedida, o modo mais proximo dela; com geracao de quadros,
     * o modo de 30 vezes o multiplicador se existir, senao (a partir de 3x) o mais rapido.
     */
    private void requestRefreshRate(int multi, int frameRate) {
        // Cases: multiplier 2 with rate 0 uses 60 Hz if such a mode exists, else returns;
        // multiplier 3 with rate 0 and no 90 Hz mode keeps rate 0 and picks the fastest mode; a
        // positive rate picks the closest mode.
        if (frameRate <= 0 && multi < 2) {
            return;
        }
        if (frameRate <= 0 && hasRefreshRate(multi * 30)) {
            frameRate = multi * 30;
        } else if (frameRate <= 0 && multi < 3) {
            return;
        }
        // In the fastest-mode case this stays 0, so ownFrameRate later falls back to the display's
        // rate on API 35 and up.
        surfaceFrameRate = frameRate;
        try {
            Display display = Compat.display(this);
            Display.Mode current = display.getMode();
            Display.Mode best = current;
            for (Display.Mode mode: display.getSupportedModes()) {
                // Only modes with the current physical resolution qualify, so the chosen mode
                // never changes resolution.
                if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                        || mode.getPhysicalHeight() != current.getPhysicalHeight()) {
                    continue;
                }
                if (frameRate <= 0) {
                    if (mode.getRefreshRate() > best.getRefreshRate()) {
                        best = mode;
                    }
                } else if (Math.abs(mode.getRefreshRate() - frameRate)
                        < Math.abs(best.getRefreshRate() - frameRate)) {
                    best = mode;
                }
            }
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Only a preference on the window; the system decides which mode it actually uses.
            params.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(params);
        } catch (RuntimeException e) {
            /* Nada para pedir sem a tela. */
        }
    }

    private boolean hasRefreshRate(int rate) {
        try {
            Display display = Compat.display(this);
            Display.Mode current = display.getMode();
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()
                        && Math.abs(mode.getRefreshRate() - rate) < 1f) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            /* Na duvida nao forca modo algum. */
        }
        return false;
    }

    /**
     * Passa a taxa propria para a superficie quando ela muda e de novo quando o modo da tela troca.
     */
    private void requestSurfaceFrameRate() {
        // Skipped without a surface, or below API 35 without a rate of its own, because
        // ownFrameRate would then return 0 anyway.
        if (mSurface == null || (surfaceFrameRate <= 0 && Build.VERSION.SDK_INT < 35)) return;
        mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Every size or format change reapplies the rate to the current surface.
                rateSurface = holder.getSurface();
                applySurfaceFrameRate(rateSurface);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                rateSurface = null;
            }
        });
        try {
            DisplayManager displayManager = getSystemService(DisplayManager.class);
            if (displayManager != null) displayManager.registerDisplayListener(
                    displayListener = new DisplayManager.DisplayListener() {
                        @Override public void onDisplayAdded(int displayId) { }
                        @Override public void onDisplayRemoved(int displayId) { }

                        @Override
                        public void onDisplayChanged(int displayId) {
                            try {
                                // Display change callbacks can arrive for any change, so the rate
                                // is reapplied only when the mode id really differs from the last
                                // one seen.
                                int id = displayNow().getMode().getModeId();
                                if (id != lastRateMode) {
                                    lastRateMode = id;
                                    applySurfaceFrameRate(rateSurface);
                                }
                            } catch (RuntimeException e) {
                                /* Sem tela no momento, nada a refazer. */
                            }
                        }
                    }, new Handler(Looper.getMainLooper()));
        } catch (RuntimeException e) {
            /* Sem o aviso de troca de modo a taxa fica a ultima aplicada. */
        }
    }

    private void applySurfaceFrameRate(Surface surface) {
        try {
            float rate = ownFrameRate();
            // Nothing is set for a zero rate, a missing surface or one that is no longer valid.
            if (rate <= 0 || surface == null || !surface.isValid()) {
                return;
            }
            Log.i("naruto", "taxa da superficie: " + rate + " Hz"
                    + (surfaceFrameRate > 0 ? " (gerar quadros)" : " (a da tela)"));
            if (Build.VERSION.SDK_INT >= 31) {
                // On API 31 and up, an own rate may switch modes even if not seamless, while
                // following the display allows only seamless changes; API 30 uses the two-argument
                // form, and older versions get no hint.
                surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                        surfaceFrameRate > 0 ? Surface.CHANGE_FRAME_RATE_ALWAYS
                                : Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
            } else if (Build.VERSION.SDK_INT >= 30) {
                surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            }
        } catch (RuntimeException e) {
            /* Sem a dica de taxa a superficie segue como esta. */
        }
    }

    private Display displayNow() {
        // Throwing turns a missing display into a RuntimeException, which every caller already
        // catches.
        Display current = Compat.display(this);
        if (current == null) {
            throw new IllegalStateException("no display yet");
        }
        return current;
    }

    /* Renova o ticket online num arquivo enquanto a atividade vive; sem resposta tenta de novo em um minuto. */
    private void startOnlineTicket() {
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            return;
        }
        File ticket = new File(dir, "online_ticket.txt");
        // When the gate is off, any stale ticket file is removed and no thread starts.
        if (!Selo.on()) {
            ticket.delete();
            return;
        }
        ticketRunning = true;
        Thread thread = new Thread(() -> {
            while (ticketRunning) {
                // Three outcomes: a non-empty value is written by temp file and rename, an empty
                // one deletes the ticket and logs the denial, and null leads to a retry after 60
                // s.
                String value = Selo.onlineTicket(this);
                if (value != null && !value.isEmpty()) {
                    try {
                        File temp = new File(dir, "online_ticket.txt.tmp");
                        try (FileOutputStream out = new FileOutputStream(temp)) {
                            out.write(value.getBytes("UTF-8"));
                        }
                        if (!temp.renameTo(ticket)) temp.delete();
                    } catch (IOException e) {
                        Log.w("dbfz", "ticket online: " + e);
                    }
                } else if (value != null) {
                    ticket.delete();
                    Log.w("dbfz", "ticket online negado: " + Selo.lastDenial());
                }
                try {
                    Thread.sleep(value == null ? 60000L : TICKET_RENEW_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "ticket-online");
        // Daemon, so the thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Volatile because the main thread clears it and the ticket thread reads it.
     */
    private volatile boolean ticketRunning;
    private long prepareStarted;
    /**
     * Set on the first non-zero total; after that, a total going back to zero hides the panel at
     * once instead of waiting for the 20 s timeout.
     */
    private boolean prepareSeen;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Input events can only switch controller mode on; an event from a non-controller calls
        // setControllerMode(false), which is a no-op while it is already off.
        if (!controllerMode) {
            setControllerMode(isController(event.getDevice()));
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (!controllerMode) {
            setControllerMode(isController(event.getDevice()));
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /* Com controle ligado o toque some, a menos que a opcao de manter o toque esteja ativa. */
    private void applyControllerMode() {
        if (controls == null) {
            return;
        }
        // When hiding, editing ends and all touches are released, so no button stays held while
        // the layer is invisible.
        boolean hide = controllerMode && !preferences.getBoolean("touch_with_controller", false);
        if (hide) {
            controls.setEditing(false);
            controls.releaseAll();
        }
        controls.setVisibility(hide ? View.GONE : View.VISIBLE);
        shadowPanel.wake();
    }

    /* O estiramento fica sempre desligado, qualquer que seja o pedido. */
    private void applyStretch(boolean on) {
        preferences.edit().putBoolean(KEY_STRETCH, false).putInt(KEY_SCREEN, 0).apply();
        fitPicture(false);
        try {
            nativeSetStretch(false);
        } catch (UnsatisfiedLinkError ignored) {
        }
        try {
            nativeShadowSet("renut_present_stretch", "false");
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    private static void enablePresentStretch() {
        try {
            nativeShadowSet("renut_present_stretch", "true");
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * The panel stays hidden until the controls report that editing has started.
     */
    private void buildEditorPanel() {
        editorPanel = new FzToque.EditorPanel(this, controls);
        editorPanel.setVisibility(View.GONE);
        addContentView(editorPanel, FzToque.EditorPanel.place(this));
    }

    private void buildPreparePanel() {
        preparePanel = new LinearLayout(this);
        preparePanel.setOrientation(LinearLayout.VERTICAL);
        preparePanel.setGravity(Gravity.CENTER);
        preparePanel.setBackgroundColor(0xF20B0812);
        // Clickable so touches on the visible panel do not reach the controls beneath it.
        preparePanel.setClickable(true);
        int pad = dp(32f);
        preparePanel.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("PREPARANDO SHADERS");
        title.setTextColor(0xFFFF9A2E);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
        title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        title.setLetterSpacing(0.12f);
        title.setGravity(Gravity.CENTER);
        preparePanel.addView(title);

        TextView note = new TextView(this);
        note.setText("S\u00f3 na primeira vez (e depois de atualizar o jogo ou trocar o driver).\nAssim o jogo roda sem engasgos desde o come\u00e7o.");
        note.setTextColor(0xCCF5E6C4);
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        noteLp.topMargin = dp(10f);
        preparePanel.addView(note, noteLp);

        prepareBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        prepareBar.setIndeterminate(false);
        prepareBar.setProgressTintList(ColorStateList.valueOf(0xFFFF7A1A));
        prepareBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF2A2236));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(dp(420f), dp(14f));
        barLp.topMargin = dp(24f);
        preparePanel.addView(prepareBar, barLp);

        prepareCount = new TextView(this);
        prepareCount.setTextColor(0xFFF5E6C4);
        prepareCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        prepareCount.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        countLp.topMargin = dp(10f);
        preparePanel.addView(prepareCount, countLp);

        // Starts hidden; prepareUpdater shows it only once the hook reports a total.
        preparePanel.setVisibility(View.GONE);
        addContentView(preparePanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void openHelp() {
        // Only one help overlay at a time, and none before the controls exist.
        if (helpOverlay != null || controls == null) {
            return;
        }
        // Editing ends and held touches are released before the guide covers the controls.
        controls.setEditing(false);
        controls.releaseAll();
        // The first action closes help and enters editing; "Voltar ao jogo" only closes.
        helpOverlay = new FzToque.Guia(this, 0, true, () -> {
            closeHelp();
            controls.setEditing(true);
        }, "Voltar ao jogo", this::closeHelp);
        addContentView(helpOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void closeHelp() {
        if (helpOverlay == null) {
            return;
        }
        ((ViewGroup) helpOverlay.getParent()).removeView(helpOverlay);
        helpOverlay = null;
        // After help, the controls return to the mode kept in the static TouchControlsView.mode.
        controls.setMode(TouchControlsView.mode);
    }

    private int dp(float value) {
        // Converts density-independent pixels to whole pixels, rounded to the nearest one.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /* Centraliza a superficie do jogo na proporcao salva; perto da tela inteira vira MATCH_PARENT. */
    private void fitPicture(boolean full) {
        if (mSurface == null) {
            return;
        }
        Rect bounds = Compat.windowBounds(getWindowManager());
        // Working with the long and short sides makes the result the same in either orientation.
        int longSide = Math.max(bounds.width(), bounds.height());
        int shortSide = Math.min(bounds.width(), bounds.height());
        float aspect = preferences.getFloat("render_aspect", 1.7777778f);
        int width = longSide;
        int height = shortSide;
        // Example: a 2400x1080 window with aspect 1.7777778 has ratio 2.22 > 1.78, so width =
        // round(1080*1.7777778) = 1920 and height stays 1080.
        if (!full && shortSide > 0 && aspect > 0f) {
            if ((float) longSide / (float) shortSide > aspect) {
                width = Math.round(shortSide * aspect);
            } else {
                height = Math.round(longSide / aspect);
            }
        }
        // A side within 2 px of the full window becomes MATCH_PARENT, so rounding does not leave a
        // thin border.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width >= longSide - 2 ? RelativeLayout.LayoutParams.MATCH_PARENT : width,
                height >= shortSide - 2 ? RelativeLayout.LayoutParams.MATCH_PARENT : height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mSurface.setLayoutParams(params);
        if (mLayout != null) {
            // Black background fills the bars around a letterboxed surface.
            mLayout.setBackgroundColor(0xFF000000);
        }
    }

    private static boolean isController(InputDevice device) {
        // Virtual and built-in devices never count; the full gamepad or joystick source bits must
        // be set.
        if (device == null || device.isVirtual() || !device.isExternal()) {
            return false;
        }
        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private void setControllerMode(boolean on) {
        // No-op before the controls exist or when the state is unchanged, so repeated events cost
        // nothing.
        if (controls != null && on != controllerMode) {
            controllerMode = on;
            applyControllerMode();
        }
    }

    private void updateControllerMode() {
        boolean found = false;
        // One matching device is enough to turn controller mode on.
        for (int id : InputDevice.getDeviceIds()) {
            if (isController(InputDevice.getDevice(id))) {
                found = true;
                break;
            }
        }
        setControllerMode(found);
    }

    private void updateEditorPanel(String caption, float scale, boolean off, boolean buttonSelected) {
        editorPanel.update(caption, scale, off, buttonSelected);
    }

    /**
     * Native hooks; every call site catches UnsatisfiedLinkError, so the activity keeps working
     * when the hook is not loaded.
     */
    private static native void nativeSetShowStats(boolean show);

    private static native void nativeSetStretch(boolean stretch);

    private static native void nativeSetTouch(int buttons, int lx, int ly, int rx, int ry, int lt, int rt);

    /**
     * Returns the done and total pair read by prepareUpdater.
     */
    private static native int[] nativeShaderPrepare();

    /**
     * The boolean result is ignored by every caller in this class.
     */
    private static native boolean nativeShadowSet(String key, String value);

    private static native float[] nativeStatsValues();
}
