/*
 * Draws a translucent overlay panel with GPU, CPU, RAM and FPS rows, or a small collapsed pill
 * that shows only the FPS. The caller pushes a float array through setValues. That call also
 * samples system memory and, at most every 2 seconds, starts a thread that reads this process's
 * PSS; onDraw then renders from the array plus those memory fields. Touch handling drags the view
 * once the finger passes a slop threshold and saves the position in the shared preferences, while
 * a plain tap toggles the collapsed state, which is also saved and resizes the layout params.
 * restorePosition reapplies the saved position, and clampToParent keeps the panel inside its
 * parent once the parent has been laid out.
 */
package com.solsarex.port;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Debug;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** Painel com GPU, CPU, RAM e FPS. É arrastável (a posição é lembrada)
 *  e recolhe para uma tarjinha com só o FPS. */
public class StatsOverlayView extends View {
    /**
     * Preference keys for the dragged position and the collapsed flag; they are written on drag
     * end or toggle and read back at construction and in restorePosition.
     */
    private static final String KEY_X = "stats_x";
    private static final String KEY_Y = "stats_y";
    private static final String KEY_COLLAPSED = "stats_collapsed";

    private final SharedPreferences preferences;
    private final ActivityManager activityManager;
    private final float density;
    /**
     * Minimum finger travel, 8 dp in pixels (16 px at density 2), before a touch counts as a drag
     * instead of a tap.
     */
    private final float touchSlop;

    /** Valores recebidos: [0] FPS, [1] CPU %, [2] CPU MHz, [3] GPU %; os itens 5-7 são opcionais. */
    private float[] values;
    private boolean collapsed;

    // Nome da resolução escolhida no menu.
    private final String resolution;

    /**
     * Raw screen coordinates of the initial touch, used only to measure travel against touchSlop.
     */
    private float downX;
    private float downY;
    /**
     * Distance from the view's top-left corner to the finger, so the panel keeps the same grab
     * point while it follows the finger.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    private boolean dragging;
    private boolean moved;

    private final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    /**
     * Negative values mean "not read yet". gameMegabytes is written by the PSS thread and read on
     * the UI thread, hence volatile.
     */
    private float ramPercent = -1f;
    private volatile float gameMegabytes = -1f;
    private long lastPssRead;
    /**
     * Guards against starting a second PSS thread while one is still running; it is cleared in
     * that thread's finally block.
     */
    private volatile boolean pssReading;

    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint button = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * Restores the collapsed flag before the first size query, so preferredWidth and
     * preferredHeight already match the saved state. The resolution index is clamped into the
     * RESOLUTION_NAMES bounds, so an out-of-range stored value cannot index outside the array.
     */
    public StatsOverlayView(Context context, SharedPreferences preferences) {
        super(context);
        this.preferences = preferences;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = 8f * density;
        collapsed = preferences.getBoolean(KEY_COLLAPSED, false);
        int resolutionIndex = preferences.getInt("menu_resolution_pc2", 3);
        resolution = LauncherActivity.RESOLUTION_NAMES[Math.max(0,
                Math.min(LauncherActivity.RESOLUTION_NAMES.length - 1, resolutionIndex))];

        background.setColor(0x8C000000);
        label.setColor(0xFFFF8C3A);
        label.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        value.setColor(0xFFFFFFFF);
        value.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        unit.setColor(0xFFA0A4AA);
        unit.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        track.setStyle(Paint.Style.STROKE);
        track.setColor(0x40FFFFFF);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        text.setColor(0xFFFFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        text.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        button.setColor(0x40FFFFFF);
    }

    /**
     * The collapsed pill is 24 dp tall and the full panel 74 dp; at density 2 that is 48 px or 148
     * px.
     */
    public int preferredHeight() {
        return Math.round((collapsed ? 24 : 74) * density);
    }

    /** Mantém o painel inteiro dentro do pai. */
    private void clampToParent() {
        // Does nothing until the view sits in a ViewGroup whose width is known. A zero width means
        // the parent has not been laid out, and clamping then would pin the panel to 0,0.
        if (!(getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) getParent();
        int parentWidth = parent.getWidth();
        if (parentWidth == 0) return;
        // Clamps each axis to the range from 0 to the parent size minus the panel size.
        setX(Math.max(0, Math.min(getX(), parentWidth - getWidth())));
        setY(Math.max(0, Math.min(getY(), parent.getHeight() - getHeight())));
        parent.requestTransparentRegion(this);
    }

    /**
     * 64 dp when collapsed and 152 dp when expanded; setCollapsed copies both this and
     * preferredHeight into the layout params.
     */
    public int preferredWidth() {
        return Math.round((collapsed ? 64 : 152) * density);
    }

    /**
     * Negative inputs are treated as missing and shown as "--"; other values are rounded to whole
     * numbers, for example 42.6 becomes "43".
     */
    private static String percent(float value) {
        return value >= 0 ? String.format("%.0f", value) : "--";
    }

    /** Área do botão de recolher/expandir (canto superior direito). */
    private boolean onCollapseButton(float x, float y) {
        return x > getWidth() - 34f * density && y < 30f * density;
    }

    /** Cor de verde (0%) a vermelho (100%) conforme o uso. */
    private static int usageColor(float usage) {
        // Maps usage to an HSV hue from 120 down to 0 after clamping it to 0–100. For example, 50
        // gives (1 - 0.5) * 120 = 60, and 150 clamps to 1, giving hue 0.
        return Color.HSVToColor(new float[]{(1f - Math.max(0f, Math.min(1f, usage / 100f))) * 120f, 0.85f, 1f});
    }

    /**
     * Refreshes the system-wide used-memory percentage on each call. The per-process PSS is read
     * off the UI thread, and its result lands in gameMegabytes on a later frame.
     */
    private void readMemory() {
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            if (memoryInfo.totalMem > 0) {
                ramPercent = (memoryInfo.totalMem - memoryInfo.availMem) * 100f / memoryInfo.totalMem;
            }
        }
        // A leitura do PSS é lenta: no máximo a cada 2 s e numa thread à parte.
        long now = SystemClock.uptimeMillis();
        // Stamping lastPssRead before the thread starts means a thread that fails still waits the
        // full 2 s before the next attempt.
        if (now - lastPssRead >= 2000 && !pssReading) {
            lastPssRead = now;
            pssReading = true;
            new Thread(() -> {
                try {
                    Debug.MemoryInfo info = new Debug.MemoryInfo();
                    Debug.getMemoryInfo(info);
                    int totalPss = info.getTotalPss();
                    // Total PSS is in kilobytes, so dividing by 1024 gives megabytes; a
                    // non-positive result leaves the previous reading in place.
                    if (totalPss > 0) gameMegabytes = totalPss / 1024f;
                } catch (RuntimeException ignored) {
                } finally {
                    pssReading = false;
                }
            }, "painel-ram").start();
        }
    }

    /**
     * Saves the new state, resizes through the layout params so the parent re-measures, and posts
     * the clamp so it runs after the new size has been applied.
     */
    private void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        preferences.edit().putBoolean(KEY_COLLAPSED, collapsed).apply();
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = preferredWidth();
            params.height = preferredHeight();
            setLayoutParams(params);
        }
        post(this::clampToParent);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setValues has supplied an array, because every row reads fixed
        // indices from it.
        if (values == null) return;
        float width = getWidth();
        float height = getHeight();
        // Com os itens 5 e 6 preenchidos, o FPS mostrado é o do item 5.
        float sgFps = values.length > 5 ? values[5] : 0;
        float sgFt = values.length > 6 ? values[6] : 0;
        // Item 5 replaces item 0 only when it is above 1 and item 6 is positive; for example, [58,
        // …, 60, 16.6] shows 60.
        float fps = sgFps > 1 && sgFt > 0 ? sgFps : values[0];
        // Without item 7, the frame time comes from the FPS: 60 fps gives 1000 / 60 ≈ 16.7 ms. A
        // zero or negative FPS yields -1, which hides the "ms" column.
        float ftMax = values.length > 7 ? values[7] : (fps > 0 ? 1000f / fps : -1);

        rect.set(0, 0, width, height);
        canvas.drawRoundRect(rect, 7f * density, 7f * density, background);

        // Tarjinha recolhida: só o FPS.
        if (collapsed) {
            value.setTextSize(12f * density);
            unit.setTextSize(9f * density);
            String fpsText = fps >= 0 ? String.format("%.0f", fps) : "--";
            float textWidth = value.measureText(fpsText);
            float unitWidth = unit.measureText(" FPS");
            float baseX = (width - textWidth - unitWidth) / 2f;
            // Ascent is negative and descent positive, so subtracting half their sum moves the
            // baseline until the glyphs are centred vertically in the pill.
            float baseY = height / 2f - (value.descent() + value.ascent()) / 2f;
            canvas.drawText(fpsText, baseX, baseY, value);
            canvas.drawText(" FPS", baseX + textWidth, baseY, unit);
            return;
        }

        float padding = 8f * density;
        float rowGap = 14.5f * density;

        label.setTextSize(11f * density);
        value.setTextSize(11f * density);
        unit.setTextSize(9f * density);
        // Column anchors: labels sit at the padding, the first number block ends 34 dp plus a
        // three-digit width further right, and the second number starts at 84 dp.
        float valueX = padding + 34f * density;
        float secondValueX = padding + 84f * density;
        float y = padding + 10.5f * density;
        String[] ram;
        // The PSS is converted to a short figure: 1536 MB shows as "1.5" GB, 700 MB as "700" MB,
        // and a negative value (not read yet) as "--" with no unit.
        if (gameMegabytes >= 1024) {
            ram = new String[]{String.format("%.1f", gameMegabytes / 1024f), "GB"};
        } else if (gameMegabytes >= 0) {
            ram = new String[]{String.format("%.0f", gameMegabytes), "MB"};
        } else {
            ram = new String[]{"--", ""};
        }
        row(canvas, "GPU", percent(values[3]), "%", "", "", padding, valueX, secondValueX, y);
        row(canvas, "CPU", percent(values[1]), "%", values[2] > 0 ? String.format("%.0f", values[2]) : "", "MHz", padding, valueX, secondValueX, y + rowGap);
        row(canvas, "RAM", ram[0], ram[1], "", "", padding, valueX, secondValueX, y + 2f * rowGap);
        row(canvas, "FPS", fps >= 0 ? String.format("%.0f", fps) : "--", "",
            ftMax > 0 ? String.format("%.1f", ftMax) : "", "ms", padding, valueX, secondValueX, y + 3f * rowGap);
    }

    /**
     * Draws one line: the label, a right-aligned number with an optional unit, and an optional
     * second number and unit. An empty numberUnit or number2 skips that part.
     */
    private void row(Canvas canvas, String rowLabel, String number, String numberUnit, String number2, String unit2,
                     float left, float valueX, float secondValueX, float y) {
        canvas.drawText(rowLabel, left, y, label);
        // Números alinhados à direita dentro da mesma largura reservada para 3 dígitos,
        // para a unidade "%" não balançar quando 97%->98% ou 9%->10%.
        float placeholderWidth = value.measureText("000");
        float rightEdge = valueX + placeholderWidth;
        // With a monospace font, "7" is one third the width of "000", so it starts two digit
        // widths to the right and its last digit lines up with "100".
        canvas.drawText(number, rightEdge - value.measureText(number), y, value);
        if (!numberUnit.isEmpty()) canvas.drawText(numberUnit, rightEdge + 2f * density, y, unit);
        if (!number2.isEmpty()) {
            canvas.drawText(number2, secondValueX, y, value);
            canvas.drawText(unit2, secondValueX + value.measureText(number2) + 2f * density, y, unit);
        }
    }

    /** Arrasta o painel; um toque sem arrastar recolhe/expande. */
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Every branch returns true, so the view keeps receiving the MOVE and UP events of a
        // gesture it began.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                moved = false;
                downX = event.getRawX();
                downY = event.getRawY();
                touchOffsetX = event.getRawX() - getX();
                touchOffsetY = event.getRawY() - getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // The slop test latches "moved" on; after that the panel follows the finger
                    // even if it comes back inside the slop.
                    if (Math.abs(event.getRawX() - downX) > touchSlop
                            || Math.abs(event.getRawY() - downY) > touchSlop) {
                        moved = true;
                    }
                    if (moved) {
                        setX(event.getRawX() - touchOffsetX);
                        setY(event.getRawY() - touchOffsetY);
                        clampToParent();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (moved) {
                        // Only a real drag saves the position. A cancelled gesture that never
                        // moved neither saves nor toggles, and only an UP without movement counts
                        // as a tap.
                        preferences.edit().putFloat(KEY_X, getX()).putFloat(KEY_Y, getY()).apply();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        setCollapsed(!collapsed);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Negative coordinates are the "never saved" default, so a fresh install leaves the panel
     * wherever its parent first placed it.
     */
    public void restorePosition() {
        float x = preferences.getFloat(KEY_X, -1f);
        float y = preferences.getFloat(KEY_Y, -1f);
        if (x >= 0 && y >= 0) {
            setX(x);
            setY(y);
            clampToParent();
        }
    }

    /**
     * Passing null hides the panel with GONE, skips the memory read and leaves onDraw with nothing
     * to draw. Any non-null array shows the panel and refreshes the memory figures once per call.
     */
    public void setValues(float[] values) {
        this.values = values;
        if (values != null) readMemory();
        setVisibility(values != null ? View.VISIBLE : View.GONE);
        invalidate();
    }
}
