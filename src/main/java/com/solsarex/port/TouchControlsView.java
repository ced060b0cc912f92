/*
 * Turns multi-touch input into a button bit mask, an eight-way stick value and two trigger values,
 * and reports them through Listener.onState. Touch events press and lift Button records; down()
 * decides for each frame which held buttons count (tap stretching, the wait to see if a flick
 * follows, single pulses for combos, auto-repeat), and send() combines them with the stick and any
 * running flick motion, calling the listener only when something changed. A tick runnable re-posts
 * itself to keep calling send and easing glow values while presses, fades, popups or a motion are
 * live. Each button's idle and lit looks are pre-rendered into bitmaps when its pixel size
 * changes, so onDraw only blits and cross-fades. An edit mode lets the user drag, resize and hide
 * elements and reshape the stick zone, saved per mode in SharedPreferences; a demo mode drives the
 * visuals from demoState without reporting to the listener.
 */
package com.solsarex.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen touch controls: an analog stick inside an editable zone plus
 * attack, special and system buttons, all rendered into local bitmaps.
 */
public class TouchControlsView extends View {

    /**
     * MODE_TWO is the fallback: setMode and loadOptions turn any value other than MODE_CLASSIC
     * into it.
     */
    public static final int MODE_TWO = 0;
    public static final int MODE_CLASSIC = 1;

    // button ids (public so the activity can refer to them)
    public static final int ID_L = 0x4000;
    public static final int ID_M = 0x8000;
    public static final int ID_H = 0x2000;
    public static final int ID_S = 0x1000;
    /**
     * Ids above 0xFFFF never reach the outgoing mask as they are. bitsOf expands Dash, Rush,
     * Vanish, Ki and Spark into attack bits, and send turns the A2 and PAD_DASH bits into trigger
     * values before it masks the result to 16 bits.
     */
    public static final int ID_DASH = 0x20_0000;
    public static final int ID_RUSH = 0x10_0000;
    public static final int ID_VANISH = 0x40_0000;
    public static final int ID_KI = 0x80_0000;
    public static final int ID_SPARK = 0x100_0000;
    public static final int ID_A1 = 0x100;
    public static final int ID_A2 = 0x10000;   // also drives the left trigger
    public static final int ID_BACK = 0x20;    // Select
    public static final int ID_START = 0x10;   // Start
    // Classic-mode Rush and Dash, sent as pad RB and right trigger.
    public static final int ID_PAD_RUSH = 0x200;
    /**
     * Above the 16-bit mask, so it reaches the listener only as the right-trigger value 0xFF.
     */
    public static final int ID_PAD_DASH = 0x20000;

    /**
     * onState is called only from send, and only when the state differs from the last one
     * reported. onEditing comes from setEditing. onSelection comes from notifySelection with a
     * null label and the overall scale when nothing is selected.
     */
    public interface Listener {
        void onState(int buttonBits, int lx, int ly, int rx, int ry, int lt, int rt);

        default void onEditing(boolean editing) {}

        void onStretch(boolean stretching);

        default void onSelection(String label, float scale, boolean off, boolean button) {}
    }

    /**
     * Picks the hit-zone extents in render and the painter in renderState: ATTACK gets a disc,
     * BURST a star, and both SLAB and SYSTEM go to renderSlab.
     */
    private enum Kind {ATTACK, SLAB, BURST, SYSTEM}

    /**
     * Bounds that setSelectedScale applies to a single button's scale, the stick scale and the
     * overall scale.
     */
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 2.0f;

    // ----- colour palette ----------------------------------------------------
    private static final int C_S = 0xFF46D36B;
    private static final int C_M = 0xFFFFC61A;
    private static final int C_H = 0xFFF0412F;
    private static final int C_L = 0xFF3FA9F5;
    private static final int C_RUSH = 0xFFFF8A1E;
    private static final int C_DASH = 0xFF6FD8FF;
    private static final int C_VANISH = 0xFFB98CFF;
    private static final int C_KI = 0xFFFFE14A;
    private static final int C_SPARK = 0xFFFF3B30;
    private static final int C_ASSIST = 0xFFE9E4D8;    // partner badges
    private static final int C_SYSTEM = 0xFF9A9AA6;    // Start/Select
    private static final int YELLOW = 0xFFFFD60A;
    private static final int INK = 0xFF0B0B0E;
    private static final int BONE = 0xFFF5F0E6;

    // ----- button model ------------------------------------------------------

    private static final class Button {
        /**
         * Base layout values come from layoutFor and never change. The mutable fields hold the
         * pixel geometry, saved user edits, the cached bitmaps and the press timing. Times are
         * uptimeMillis, with -1 meaning none.
         */
        final int id;
        final Kind kind;
        final String label;
        final String tag;        // small caps plaque (may be null)
        final String name;       // long name for the editor's selection panel
        final int color;         // glow/key colour
        final float x, y;        // position as fraction of screen height (base)
        final float radius;      // size as fraction of screen height (base)
        final int anchor;        // 0 center, <0 left-anchored, >0 right-anchored

        float cx, cy;            // live centre (pixels)
        /**
         * NaN means the user never moved it, so place falls back to the anchor formula. pin always
         * sets customX and customY together, so place only needs to check customX.
         */
        float customX = Float.NaN;  // user-dragged position as a fraction (saved)
        float customY = Float.NaN;
        float scale = 1f;        // user size factor (saved)
        float hw, hh;            // hit zone half-extents (pixels)
        float r;                 // drawing radius (pixels, = radius * height * scale * allScale)
        float bw, bh;            // bitmap half-size (pixels)
        Bitmap idle, lit;
        boolean off;             // hidden by the user
        float glow;              // 0..1 visual press animation

        int pointer = -1;        // who's holding it
        long downAt = -1;        // when the current press started
        long upAt = -1;          // when the last release happened
        long flickAt = -1;       // when a flick-special motion started
        /**
         * Finger position at press time. The flick test measures horizontal travel from this
         * point.
         */
        float downX, downY;

        Button(int id, Kind kind, String label, String tag, String name, int color,
               float x, float y, float radius, int anchor) {
            this.id = id; this.kind = kind; this.label = label; this.tag = tag;
            this.name = name; this.color = color;
            this.x = x; this.y = y; this.radius = radius; this.anchor = anchor;
        }
    }

    // ----- state -------------------------------------------------------------

    private final Listener listener;

    /**
     * Pixel size, zero until the view is laid out. Every fractional position, zone edge and radius
     * is multiplied by these.
     */
    private float width, height;
    /**
     * Static, so every instance shares them, and down() and flickable() read them on every frame.
     * loadOptions fills them and saveOptions stores them. The constructor builds its layout from
     * mode, so a saved mode takes effect only if loadOptions ran before construction.
     */
    public static int mode;
    public static boolean repeat = true;
    public static boolean flick = true;

    private Button[] buttons;
    private SharedPreferences layout;

    // user options
    private boolean hidden;
    /**
     * Applied in normal drawing through a layer in onDraw. The editor and the flick popup ignore
     * it.
     */
    private float opacity = 0.82f;
    private float allScale = 1f;      // scales every button and the stick
    private float stickScale = 1f;
    /**
     * NaN keeps relayout's default rest position. editDrag sets both fields once the stick is
     * dragged.
     */
    private float restFx = Float.NaN; // user-dragged stick rest position (fraction)
    private float restFy = Float.NaN;

    // editor
    private boolean editing;
    /**
     * At most one of selected and stickSelected is set. With neither set, setSelectedScale changes
     * allScale for everything.
     */
    private Button selected;
    private boolean stickSelected;
    private int editPointer = -1;
    private float grabDx, grabDy;    // where the finger grabbed the element
    private boolean dragging;
    // stick zone as screen fractions; its corners can be dragged one at a time
    private float zoneL = 0f, zoneT = 0.18f, zoneR = 0.46f, zoneB = 1f;
    /**
     * The corner indices match the order of the arrays in zoneCornerAt: left/top, right/top,
     * left/bottom, right/bottom.
     */
    private int dragCorner = -1;      // -1 none, 0 TL, 1 TR, 2 BL, 3 BR

    // analog stick
    private int stickPointer = -1;
    /**
     * followStick clamps these to the unit disc. In demo they are written directly by demoState.
     */
    private float stickX, stickY;        // -1..1, screen axes (+x right, +y down)
    private float restX, restY;          // stick rest position (pixels)
    private float stickRadius;
    private float stickGlow;

    // flick special
    private static final int[] MOTION_STEPS = {50, 50, 40, 90, 30};
    /**
     * MOTION_STEPS gives the milliseconds spent in each motion step. motionAt is -1 when no motion
     * runs, and motionBits are the attack bits pressed during step 3.
     */
    private long motionAt = -1;
    private int motionStep;
    private long motionStepAt;
    private int motionDir;
    private int motionBits;
    private Button motionFrom;

    // the popup shown when a flick special fires
    private String popText;
    private int popColor;
    private float popX, popY;
    private long popAt = -1;

    /**
     * lastButtons starts at -1. A 16-bit mask can never equal it, so the first send always
     * reports.
     */
    private int lastButtons = -1, lastLX, lastLY, lastLT, lastRT;
    /**
     * Set while a tick is posted, so startTicking never queues the runnable twice.
     */
    private boolean ticking;

    // demo playback, driven by demoState() instead of real touch
    private boolean demo;
    /**
     * Compared bit by bit against each Button id, not against the expanded attack bits.
     */
    private int demoLit;
    private float demoFingerDx;
    private int demoFinger;           // id of the button held by the demo finger

    // drawing resources
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Both are built by renderStick. A null radar means the view has not been laid out yet, and
     * onDraw skips drawing.
     */
    private Bitmap ball;
    private Bitmap radar;
    // One loop sends the state and animates the stick, the buttons and the popup.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so the startTicking call at the end of this run can post again.
            ticking = false;
            long now = SystemClock.uptimeMillis();
            send(now);

            // keep animating while anything is pressed, fading or pending
            boolean moving = motionAt >= 0 || stickPointer != -1 || stickGlow > 0.01f
                    || (popAt >= 0 && now - popAt < 700);
            // Glow eases toward its target and snaps once within 0.02. On press, starting from 0
            // it goes 0.6, 0.84, 0.936, 0.974, then snaps to 1. Release uses the slower 0.28
            // factor, so fading out takes more frames.
            for (Button b : buttons) {
                boolean lit = litNow(b, now);
                float target = lit ? 1f : 0f;
                b.glow += (target - b.glow) * (lit ? 0.6f : 0.28f);
                if (Math.abs(target - b.glow) < 0.02f) b.glow = target;
                // pending keeps the loop alive past the visible glow, so the timed windows in
                // down() (the flick wait, the tap stretch, the pulse end) still get a send when
                // they expire.
                moving |= b.glow > 0f || pending(b, now);
            }
            float stickTarget = stickPointer == -1 ? 0f : 1f;
            // No snap here, so the stick glow decays toward 0 for as long as it stays above the
            // 0.01 threshold checked above.
            stickGlow += (stickTarget - stickGlow) * 0.3f;

            invalidate();
            if (moving) startTicking();
        }
    };

    /**
     * Configures the shared paints once. setMode then builds the buttons for the static mode,
     * loads their saved layout and calls relayout, which returns early until the view has a size.
     */
    public TouchControlsView(Context context, Listener listener, boolean unused) {
        super(context);
        this.listener = listener;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setStrokeCap(Paint.Cap.ROUND);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(FzUi.HEAVY);
        setHapticFeedbackEnabled(true);
        setMode(mode);
    }

    // ----- layouts (positions as fractions, anchor 0=center,1=right,-1=left) -

    private static Button[] layoutFor(int mode) {
        // Each call returns new Button objects, so switching mode drops every in-memory edit and
        // loadLayout must re-apply the saved ones. With anchor 1, x and y are measured in screen
        // heights from the bottom-right corner.
        Button l = new Button(ID_L, Kind.ATTACK, "L", "FRACO", "Ataque fraco (L)", C_L, 0.470f, 0.715f, 0.082f, 1);
        Button m = new Button(ID_M, Kind.ATTACK, "M", "MÉDIO", "Ataque médio (M)", C_M, 0.315f, 0.560f, 0.082f, 1);
        Button h = new Button(ID_H, Kind.ATTACK, "H", "FORTE", "Ataque forte (H)", C_H, 0.160f, 0.715f, 0.082f, 1);
        Button s = new Button(ID_S, Kind.ATTACK, "S", "KI", "Rajada de ki (S)", C_S, 0.315f, 0.870f, 0.082f, 1);
        // partner badges, anchored to the left edge
        Button a1 = new Button(ID_A1, Kind.SLAB, "A1", "PARCEIRO", "Parceiro 1 (segure: troca)", C_ASSIST, 0.110f, 0.340f, 0.062f, -1);
        Button a2 = new Button(ID_A2, Kind.SLAB, "A2", "PARCEIRO", "Parceiro 2 (segure: troca)", C_ASSIST, 0.300f, 0.290f, 0.062f, -1);

        // Select and Start sit side by side at the top centre
        Button back = new Button(ID_BACK, Kind.SYSTEM, "SELECT", null, "Select", C_SYSTEM, -0.125f, 0.070f, 0.040f, 0);
        Button start = new Button(ID_START, Kind.SYSTEM, "PAUSA", null, "Pausa (Start)", C_SYSTEM, 0.125f, 0.070f, 0.040f, 0);

        if (mode == MODE_CLASSIC) {
            Button rush = new Button(ID_PAD_RUSH, Kind.SLAB, "DRAGON\nRUSH", null, "Dragon Rush (RB)", C_RUSH, 0.122f, 0.475f, 0.066f, 1);
            Button dash = new Button(ID_PAD_DASH, Kind.SLAB, "SUPER\nDASH", null, "Super Dash (RT)", C_DASH, 0.365f, 0.350f, 0.066f, 1);
            return new Button[]{l, m, h, s, rush, dash, a1, a2, back, start};
        } else {
            // Two-button mode: combo buttons press several attacks at once,
            // and flicking Rush/Dash sideways adds Super/Meteor.
            Button rush = new Button(ID_RUSH, Kind.SLAB, "DRAGON\nRUSH", "◄ SUPER ►", "Dragon Rush (deslize: super)", C_RUSH, 0.580f, 0.490f, 0.068f, 1);
            Button dash = new Button(ID_DASH, Kind.SLAB, "SUPER\nDASH", "◄ METEORO ►", "Super Dash (deslize: meteoro)", C_DASH, 0.118f, 0.490f, 0.068f, 1);
            Button vanish = new Button(ID_VANISH, Kind.SLAB, "VANISH", null, "Vanish (M + H)", C_VANISH, 0.315f, 0.375f, 0.064f, 1);
            Button ki = new Button(ID_KI, Kind.SLAB, "KI", "SEGURE", "Carregar ki (L + S)", C_KI, 0.670f, 0.880f, 0.064f, 1);
            Button spark = new Button(ID_SPARK, Kind.BURST, "SPARK!", null, "Sparking Blast", C_SPARK, 0.100f, 0.285f, 0.060f, 1);
            return new Button[]{l, m, h, s, rush, dash, vanish, ki, spark, a1, a2, back, start};
        }
    }

    // ----- layout assembly ---------------------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recomputes every pixel position and re-renders the bitmaps whose size changed.
        relayout();
    }

    private void relayout() {
        width = getWidth();
        height = getHeight();
        // Before the first layout pass there is nothing to place; onDraw also waits until radar
        // exists.
        if (width <= 0 || height <= 0) return;
        for (Button b : buttons) place(b);
        // Example: at a height of 1000 px with both scales at 1, the stick radius is 150 px.
        float stickR = height * 0.150f * stickScale * allScale;
        restX = Float.isNaN(restFx) ? height * 0.30f : restFx * width;
        // the stick rests low on the left by default
        restY = Float.isNaN(restFy) ? height * 0.720f : restFy * height;
        // Rebuilds the stick bitmaps only when the radius changes by more than half a pixel, so
        // moving the rest position never re-renders.
        if (radar == null || Math.abs(stickR - stickRadius) > 0.5f) {
            stickRadius = stickR;
            renderStick();
        }
    }

    private void place(Button b) {
        float radius = b.radius * height * b.scale * allScale;
        // Bitmaps are re-rendered only on the first placement or a size change above half a pixel.
        // Dragging a button only moves cx and cy.
        if (b.idle == null || Math.abs(radius - b.r) > 0.5f) {
            b.r = radius;
            render(b);
        }
        // A user-dragged position is a plain screen fraction and ignores the anchor and allScale.
        if (!Float.isNaN(b.customX)) {
            b.cx = b.customX * width;
            b.cy = b.customY * height;
            return;
        }
        float k = allScale;
        // Example with width 2000 and height 1000: L (x 0.470, y 0.715, anchor 1) lands at cx
        // 2000-470=1530, cy 1000-285=715. With allScale 1.2 it moves to 1436, 658, so scaling
        // pulls anchored buttons away from their corner.
        if (b.anchor == 0) {
            b.cx = width * 0.5f + b.x * height * k;
            b.cy = b.y * height * k;
        } else if (b.anchor > 0) {
            b.cx = width - b.x * height * k;
            b.cy = height - (1f - b.y) * height * k;
        } else {
            b.cx = b.x * height * k;
            b.cy = b.y * height * k;
        }
    }

    // ----- sprite rendering (bitmaps: the per-frame path only blits) ---------

    private void render(Button b) {
        float r = b.r;
        switch (b.kind) {
            // hw and hh are the half-extents of the elliptical hit zone used by reach. Slabs are
            // wider than tall; system buttons are even flatter.
            case ATTACK -> b.hw = b.hh = r;
            case BURST -> b.hw = b.hh = 1.05f * r;
            case SYSTEM -> { b.hw = 1.55f * r; b.hh = 0.62f * r; }
            default -> { b.hw = 1.42f * r; b.hh = 0.78f * r; }
        }
        float pad = r * 0.62f;       // room for the outer halo / shadow
        // Example: an attack disc with r 82 has hw 82 and pad about 50.8, so bw is 133 and the
        // bitmap is 266 px square.
        b.bw = (float) Math.ceil(b.hw + pad);
        b.bh = (float) Math.ceil(b.hh + pad);
        b.idle = renderState(b, false);
        b.lit = renderState(b, true);
    }

    private Bitmap renderState(Button b, boolean pressed) {
        // At least 2 px per side. The shape is centred at (bw, bh), which is why drawButton
        // offsets the bitmap by those half-sizes.
        Bitmap bm = Bitmap.createBitmap(Math.max(2, Math.round(b.bw * 2)),
                Math.max(2, Math.round(b.bh * 2)), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        float cx = b.bw, cy = b.bh;
        switch (b.kind) {
            case ATTACK -> renderAttack(c, b, cx, cy, pressed);
            case BURST -> renderBurst(c, b, cx, cy, pressed);
            default -> renderSlab(c, b, cx, cy, pressed);
        }
        return bm;
    }

    // attack: a round disc with a dotted shading pattern
    private void renderAttack(Canvas c, Button b, float cx, float cy, boolean down) {
        float r = b.r;
        // The pressed look lightens the key colour; the idle look uses it unchanged.
        int hue = down ? mix(b.color, 0xFFFFFFFF, 0.45f) : b.color;

        if (down) {
            // pressed: a starburst behind the disc
            star(cx, cy, r * 1.5f, r * 1.14f, 12, 0.2f);
            fill.setColor(YELLOW);
            c.drawPath(path, fill);
            line.setColor(INK);
            line.setStrokeWidth(r * 0.07f);
            c.drawPath(path, line);
        } else {
            // Idle discs get a translucent black disc offset down and right as a drop shadow.
            // Pressed discs get the starburst instead.
            fill.setColor(0x96000000);
            c.drawCircle(cx + r * 0.07f, cy + r * 0.11f, r * 1f, fill);
        }

        fill.setColor(mix(hue, 0xFF000000, 0.34f));
        c.drawCircle(cx, cy, r, fill);

        // The circular clip keeps the offset highlight disc and the dot grid inside the button.
        c.save();
        path.reset();
        path.addCircle(cx, cy, r * 1f, Path.Direction.CW);
        c.clipPath(path);

        fill.setColor(hue);
        c.drawCircle(cx - r * 0.13f, cy - r * 0.16f, r * 1f, fill);
        fill.setColor(0x46000000);
        // A staggered grid: odd columns shift half a spacing sideways, and rows are 0.87 spacing
        // apart, giving a hex-like pattern.
        float spacing = r * 0.155f;
        for (int row = -8; row <= 8; row++) {
            for (int col = -8; col <= 8; col++) {
                float px = cx + (row + (col & 1) * 0.5f) * spacing;
                float py = cy + col * spacing * 0.87f;
                // along projects the dot's offset onto a down-right direction. Dots appear only
                // past 0.18 and reach full size at about 0.77. A dot at the centre (along 0) is
                // not drawn, so the shading gathers toward the lower right.
                float along = ((px - cx) * 0.62f + (py - cy) * 0.78f) / r;
                if (along > 0.18f) {
                    c.drawCircle(px, py, spacing * 0.40f * Math.min(1f, (along - 0.18f) * 1.7f), fill);
                }
            }
        }
        fill.setColor(0x3CFFFFFF);
        c.drawCircle(cx - r * 0.42f, cy - r * 0.62f, r * 0.62f, fill);
        c.restore();

        // highlight arc, dark rim and label
        line.setColor(0xBEFFFFFF);
        line.setStrokeWidth(r * 0.075f);
        rect.set(cx - r * 0.74f, cy - r * 0.74f, cx + r * 0.74f, cy + r * 0.74f);
        // Angles run clockwise from +x, so a 62 degree sweep starting at 200 degrees lays a
        // highlight across the upper left.
        c.drawArc(rect, 200f, 62f, false, line);

        line.setColor(INK);
        line.setStrokeWidth(r * 0.11f);
        c.drawCircle(cx, cy, r - r * 0.05f, line);

        text.setTypeface(FzUi.HEAVY);
        text.setTextSize(r * 1.22f);
        // The label sits a little above centre to leave room for the tag plate hanging at 0.74 r.
        FzUi.outlined(c, text, b.label, cx - r * 0.03f, FzUi.baseline(text, cy - r * 0.13f),
                0xFFFFFFFF, r * 0.16f);

        // Plate colours invert when pressed: a yellow plate with ink text instead of an ink plate
        // with bone text.
        plate(c, b.tag, cx, cy + r * 0.74f, r * 0.30f,
                down ? YELLOW : INK, down ? INK : BONE);
    }

    // burst: an eleven-point star
    private void renderBurst(Canvas c, Button b, float cx, float cy, boolean down) {
        float r = b.r;
        // The shadow star uses the same down-right offset as the attack-disc shadow, so all kinds
        // cast the same shadow.
        star(cx + r * 0.07f, cy + r * 0.11f, r * 1.3f, r * 0.92f, 11, -0.3f);
        fill.setColor(0x96000000);
        c.drawPath(path, fill);

        star(cx, cy, r * 1.3f, r * 0.92f, 11, -0.3f);
        fill.setColor(down ? YELLOW : b.color);
        c.drawPath(path, fill);
        line.setColor(INK);
        line.setStrokeWidth(r * 0.10f);
        c.drawPath(path, line);
        // An inner, smaller star with the same phase forms a second ring of colour inside the ink
        // outline.
        star(cx, cy, r * 0.98f, r * 0.70f, 11, -0.3f);
        fill.setColor(down ? 0xFFFFFFFF : YELLOW);
        c.drawPath(path, fill);

        text.setTypeface(FzUi.HEAVY);
        text.setTextSize(r * 0.50f);
        FzUi.outlined(c, text, b.label, cx, FzUi.baseline(text, cy), down ? C_SPARK : 0xFFFFFFFF, r * 0.13f);
    }

    // special/system plate: a hard-shadowed slab
    private void renderSlab(Canvas c, Button b, float cx, float cy, boolean down) {
        float r = b.r;
        // rr is the slab corner radius, derived from the half-height so flatter slabs get tighter
        // corners.
        float hw = b.hw, hh = b.hh, rr = hh * 0.55f;
        boolean system = b.kind == Kind.SYSTEM;

        // solid lower-right shadow
        Path shadow = path;
        // FzUi.slab writes the outline into the shared path object, so each later shape reuses and
        // replaces it.
        FzUi.slab(shadow, cx - hw + r * 0.07f, cy - hh + r * 0.11f,
                cx + hw + r * 0.07f, cy + hh + r * 0.11f, rr);
        fill.setColor(system ? 0x6E000000 : 0x96000000);
        c.drawPath(shadow, fill);

        // face
        FzUi.slab(path, cx - hw, cy - hh, cx + hw, cy + hh, rr);
        fill.setColor(down ? mix(b.color, 0xFFFFFFFF, 0.25f)
                : (system ? 0xE0101014 : 0xFF131318));
        c.drawPath(path, fill);

        // idle gameplay slabs get a coloured band on the left and a dot pattern
        if (!down && !system) {
            c.save();
            c.clipPath(path);
            Path band = new Path();
            // The band starts left of the face, so the clip leaves only its rounded right edge
            // visible as a coloured strip down the left side.
            FzUi.slab(band, cx - hw - rr, cy - hh, cx - hw + rr + r * 0.34f, cy + hh, rr);
            fill.setColor(b.color);
            c.drawPath(band, fill);
            fill.setColor((b.color & 0x00FFFFFF) | 0x46000000);
            float grain = r * 0.17f;
            for (int row = 0; row < 5; row++) {
                for (int col = -4; col <= 4; col++) {
                    // Each row steps right by one grain, and odd columns shift half a grain. The
                    // -0.30 col term slants the columns, so the pattern runs diagonally.
                    float px = cx - hw + r * 0.62f + row * grain
                            + (col & 1) * grain * 0.5f - col * grain * 0.30f;
                    float py = cy + col * grain * 0.87f;
                    // Dot radius shrinks linearly across the five rows, from 0.30 grain on row 0
                    // down to 0.06 grain on row 4.
                    float drop = grain * 0.30f * (1f - row / 5f);
                    c.drawCircle(px, py, drop, fill);
                }
            }
            c.restore();
            FzUi.slab(path, cx - hw, cy - hh, cx + hw, cy + hh, rr);
        }

        // rim: button colour on gameplay slabs, faint white on system ones
        line.setColor(down ? INK : (system ? 0x5AFFFFFF : b.color));
        line.setStrokeWidth(r * (system ? 0.05f : 0.085f));
        c.drawPath(path, line);
        if (!system) {
            // A second ink outline just outside the coloured rim separates gameplay slabs from the
            // game picture behind them.
            FzUi.slab(path, cx - hw - r * 0.06f, cy - hh - r * 0.06f,
                    cx + hw + r * 0.06f, cy + hh + r * 0.06f, rr);
            line.setColor(INK);
            line.setStrokeWidth(r * 0.06f);
            c.drawPath(path, line);
        }

        // label (shifted right on gameplay slabs, up when a plaque hangs below)
        String[] lines = b.label.split("\n");
        text.setTypeface(FzUi.HEAVY);
        // System labels use 0.56 r, multi-line labels 0.50 r, labels of two characters or fewer
        // such as A1 use 0.92 r, and other single lines use 0.60 r.
        float ts = system ? r * 0.56f
                : (lines.length > 1 ? r * 0.50f
                : (b.label.length() <= 2 ? r * 0.92f : r * 0.60f));
        text.setTextSize(ts);
        float ox = system ? 0f : r * 0.20f, oy = b.tag != null ? r * 0.10f : 0f;
        int ink = down ? INK : BONE;
        for (int i = 0; i < lines.length; i++) {
            // Lines are centred around cy - oy. With two lines, i - 0.5 places them at -0.49 ts
            // and +0.49 ts.
            float ly = cy - oy + (i - (lines.length - 1) / 2f) * ts * 0.98f;
            if (system || down) {
                // flat text
                text.setStyle(Paint.Style.FILL);
                text.setColor(system && !down ? (BONE & 0x00FFFFFF) | 0xDC000000 : ink);
                c.drawText(lines[i], cx + ox, FzUi.baseline(text, ly), text);
            } else {
                FzUi.outlined(c, text, lines[i], cx + ox, FzUi.baseline(text, ly), ink, r * 0.09f);
            }
        }

        // The plate straddles the bottom edge of the slab and moves right by half the label
        // offset.
        plate(c, b.tag, cx + ox * 0.5f, cy + hh, r * 0.25f,
                down ? INK : YELLOW, down ? YELLOW : INK);
    }

    /**
     * A null tag draws nothing, which is how buttons without a plaque skip it.
     */
    private void plate(Canvas c, String tag, float cx, float cy, float size, int fillColor, int inkColor) {
        if (tag == null) return;
        text.setTypeface(FzUi.CAPS);
        text.setTextSize(size);
        text.setLetterSpacing(0.04f);
        // The plate's half-width is half the measured tag width plus 0.55 of the text size as
        // padding, so longer tags get wider plates.
        float w = text.measureText(tag) / 2f + size * 0.55f;
        float hh = size * 0.72f;
        FzUi.slab(path, cx - w, cy - hh, cx + w, cy + hh, hh * 0.7f);
        fill.setColor(fillColor);
        c.drawPath(path, fill);
        // Dark plates get a faint white border; light plates get an ink border.
        line.setColor(fillColor == INK ? 0x3CFFFFFF : INK);
        line.setStrokeWidth(Math.max(1f, size * 0.07f));
        c.drawPath(path, line);
        text.setColor(inkColor);
        text.setStyle(Paint.Style.FILL);
        c.drawText(tag, cx, FzUi.baseline(text, cy), text);
        // Letter spacing is reset because the same text paint draws every other label.
        text.setLetterSpacing(0f);
    }

    // ----- joystick -----------------------------------------------------------

    private void renderStick() {
        float R = stickRadius;
        // The bitmap is 2.30 R across, leaving room around the disc for the offset shadow and
        // outer ring strokes.
        int size = Math.max(2, Math.round(R * 2.30f));
        radar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(radar);
        float cx = size / 2f, cy = size / 2f;

        fill.setColor(0x78000000);                       // shadow disc
        c.drawCircle(cx + R * 0.04f, cy + R * 0.06f, R, fill);
        fill.setColor(0xD0072312);
        c.drawCircle(cx, cy, R, fill);

        // grid inside the base
        c.save();
        path.reset();
        path.addCircle(cx, cy, R * 0.94f, Path.Direction.CW);
        c.clipPath(path);
        line.setColor(0x7040FF86);
        line.setStrokeWidth(Math.max(1f, R * 0.014f));
        for (int i = -3; i <= 3; i++) {
            float p = i * R * 0.31f;
            c.drawLine(cx + p, cy - R, cx + p, cy + R, line);
            c.drawLine(cx - R, cy + p, cx + R, cy + p, line);
        }
        fill.setColor(0x2840FF86);
        c.drawCircle(cx, cy, R * 0.46f, fill);
        c.restore();

        line.setColor(INK);
        line.setStrokeWidth(R * 0.10f);
        c.drawCircle(cx, cy, R * 0.95f, line);
        line.setColor(0xFF7CFFAE);
        line.setStrokeWidth(R * 0.022f);
        c.drawCircle(cx, cy, R * 0.885f, line);

        // four direction marks around the ring
        for (int i = 0; i < 4; i++) {
            c.save();
            c.rotate(i * 90f, cx, cy);
            path.reset();
            float tip = R * 0.80f;
            path.moveTo(cx + tip, cy);
            path.lineTo(cx + R * 0.64f, cy - R * 0.10f);
            path.lineTo(cx + R * 0.64f, cy + R * 0.10f);
            path.close();
            fill.setColor(YELLOW);
            c.drawPath(path, fill);
            line.setColor(INK);
            line.setStrokeWidth(R * 0.03f);
            c.drawPath(path, line);
            c.restore();
        }

        // The ball bitmap is about 0.98 R wide, and drawStick centres it on the deflected stick
        // position.
        int ballD = Math.max(2, Math.round(R * 0.98f));
        ball = FzArena.drawBall(4, ballD, false);
    }

    private void followStick(float fx, float fy) {
        // Deflection is measured in stick radii from the rest point and clamped to the unit
        // circle. Example with rest (300, 720) and radius 150: a finger at (405, 860) gives (0.7,
        // 0.933), length 1.167, which normalises to (0.6, 0.8).
        float dx = (fx - restX) / stickRadius;
        float dy = (fy - restY) / stickRadius;
        float len = (float) Math.hypot(dx, dy);
        if (len > 1f) { dx /= len; dy /= len; }
        stickX = dx;
        stickY = dy;
    }

    // ----- touch input ---------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In demo, touch is declined so it reaches whatever lies beneath the view.
        if (demo) return false;
        if (editing) return onEditTouch(event);

        long now = SystemClock.uptimeMillis();
        int action = event.getActionMasked();
        int index = event.getActionIndex();

        // a fresh first finger means nothing else can still be held; this
        // heals lost ACTION_UP/CANCEL events
        if (action == MotionEvent.ACTION_DOWN) {
            // Any button or stick still marked held from an earlier gesture is released before the
            // new first finger is processed.
            for (Button b : buttons) if (b.pointer != -1) lift(b, now);
            stickPointer = -1;
        }

        // While hidden, new fingers are ignored, but moves and releases below are still processed.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                && !hidden) {
            int pid = event.getPointerId(index);
            float fx = event.getX(index), fy = event.getY(index);
            Button hit = buttonAt(fx, fy);
            if (hit != null) {
                if (hit.pointer == -1) {
                    press(hit, pid, fx, fy, now);
                }
                // a second finger landing on an already-held button does not retarget it
            } else if (stickPointer == -1 && inZone(fx, fy)) {
                // Buttons are tested first, so a touch on a button inside the zone presses the
                // button. The stick takes only one finger and only inside the zone.
                stickPointer = pid;
                followStick(fx, fy);
            }
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // ACTION_MOVE carries every active pointer, so each one is routed to the stick or to
            // the button it holds.
            for (int i = 0; i < event.getPointerCount(); i++) {
                int pid = event.getPointerId(i);
                float fx = event.getX(i), fy = event.getY(i);
                if (pid == stickPointer) {
                    followStick(fx, fy);
                    continue;
                }
                Button held = heldBy(pid);
                if (held == null) continue;

                // In classic mode a held finger slides onto another free button: the old one lifts
                // and the new one presses within the same event.
                if (mode == MODE_CLASSIC) {
                    // slide onto the next button without lifting the finger
                    Button over = buttonAt(fx, fy);
                    if (over != null && over != held && over.pointer == -1) {
                        lift(held, now);
                        press(over, pid, fx, fy, now);
                    }
                } else if (flickable(held) && held.flickAt < 0 && motionAt < 0) {
                    float dx = fx - held.downX, dy = fy - held.downY;
                    // Example: r 82 at a height of 1000 gives max(34.4, 30) = 34.4 px of
                    // horizontal travel, which must also exceed 1.2 times the vertical travel.
                    float threshold = Math.max(held.r * 0.42f, height * 0.030f);
                    if (Math.abs(dx) > threshold && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                        startMotion(held, dx > 0 ? 1 : -1, now);
                    }
                }
            }
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL) {
            // UP and CANCEL release everything; POINTER_UP only that pointer
            boolean broad = action != MotionEvent.ACTION_POINTER_UP;
            // For ACTION_UP and ACTION_CANCEL the pointer id is read but not needed, since broad
            // lifts everything.
            int pid = event.getPointerId(index);
            for (Button b : buttons) {
                if (b.pointer == -1) continue;
                if (broad || b.pointer == pid) lift(b, now);
            }
            // The stick recentres at once on release; stickGlow then fades through the tick loop.
            if (broad || stickPointer == pid) {
                stickPointer = -1;
                stickX = stickY = 0f;
            }
        }

        // Every touch event reports immediately and restarts the animation loop.
        send(now);
        startTicking();
        invalidate();
        return true;
    }

    /**
     * Clearing upAt and flickAt keeps the previous press's timing from leaking into down() for
     * this one.
     */
    private void press(Button b, int pointer, float fx, float fy, long now) {
        b.pointer = pointer;
        b.downAt = now;
        b.upAt = -1L;
        b.flickAt = -1L;
        b.downX = fx;
        b.downY = fy;
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    private boolean flickable(Button b) {
        // only attacks and Rush/Dash accept flicks, and only in two-button mode
        return flick && mode == MODE_TWO
                && (b.kind == Kind.ATTACK || b.id == ID_RUSH || b.id == ID_DASH);
    }

    /**
     * downAt is kept, so down() can still stretch a very short tap after release.
     */
    private void lift(Button b, long now) {
        b.pointer = -1;
        b.upAt = now;
    }

    private Button find(int id) {
        for (Button b : buttons) if (b.id == id) return b;
        return null;
    }

    /**
     * Picks the button whose hit ellipse is nearest in normalised distance, so overlapping zones
     * go to the one the finger is relatively closer to. Hidden buttons are skipped.
     */
    private Button buttonAt(float fx, float fy) {
        Button best = null;
        float bestScore = Float.MAX_VALUE;
        for (Button b : buttons) {
            if (b.off) continue;
            float score = reach(b, fx, fy);
            // a small slop beyond the shape's edge keeps thumb contact reliable
            if (score < 1.22f && score < bestScore) { bestScore = score; best = b; }
        }
        return best;
    }

    /**
     * 1.0 falls on the ellipse edge. Example: an attack disc with hw 82 and a finger 90 px to the
     * right gives 1.10, still inside the 1.22 limit in buttonAt.
     */
    private static float reach(Button b, float fx, float fy) {
        float nx = (fx - b.cx) / b.hw, ny = (fy - b.cy) / b.hh;
        return (float) Math.sqrt(nx * nx + ny * ny);   // 1.0 at the shape's edge
    }

    private Button heldBy(int pointer) {
        for (Button b : buttons) if (b.pointer == pointer) return b;
        return null;
    }

    /**
     * Zone edges are inclusive and held as screen fractions, so the zone follows size changes.
     */
    private boolean inZone(float fx, float fy) {
        return fx >= zoneL * width && fx <= zoneR * width
                && fy >= zoneT * height && fy <= zoneB * height;
    }

    /** Should this button be drawn lit right now? */
    private boolean litNow(Button b, long now) {
        // Demo lighting comes only from the ids given to demoState, ignoring all press timing.
        if (demo) return (demoLit & b.id) != 0;
        // A button stays lit while its flick motion plays, even after the finger has lifted.
        return b.pointer != -1 || down(b, now) || (motionAt >= 0 && motionFrom == b);
    }

    /** Is this button contributing to the outgoing bit mask right now? */
    private boolean down(Button b, long now) {
        // downAt is -1 before the first press and after releaseAll.
        if (b.downAt < 0) return false;
        boolean held = b.pointer != -1;
        long engageAt = b.downAt;
        if (flickable(b)) {
            // wait briefly to see whether the press turns into a flick
            engageAt = b.downAt + (b.kind == Kind.ATTACK ? 55 : 90);
            // A release before the flick wait ends engages at the release time. Example: an attack
            // tapped from 0 to 30 ms engages at min(55, 30) = 30, and the stretch rule below then
            // keeps it down until 100 ms.
            if (!held) engageAt = Math.min(engageAt, b.upAt);
        }
        if (now < engageAt) return false;
        // a flick started before engaging swallows the press; a later one ends it
        if (b.flickAt >= 0 && (b.flickAt <= engageAt || now >= b.flickAt)) return false;

        // heldFor counts from engagement, not from touchdown, so the flick wait does not shorten
        // pulses or delay repeat further.
        long heldFor = now - engageAt;
        // In two-button mode these buttons send one 110 ms pulse and then go quiet even while
        // still held.
        if (mode == MODE_TWO && (b.id == ID_RUSH || b.id == ID_DASH
                || b.id == ID_VANISH || b.id == ID_SPARK)) {
            // combo buttons fire a single short pulse
            return heldFor < 110;
        }
        // Once released, a button stays down until at least 70 ms after engagement, or until the
        // real release if that came later.
        if (!held) {
            // a quick tap still reads: stretch any too-short press to ~70 ms
            return now < Math.max(b.upAt, engageAt + 70);
        }
        // After 230 ms held, auto-repeat cycles every 140 ms: 60 ms released, then 80 ms pressed.
        // Example: heldFor 250 gives 20 (up) and heldFor 300 gives 70 (down).
        if (repeat && mode == MODE_TWO && b.kind == Kind.ATTACK && heldFor > 230) {
            return (heldFor - 230) % 140 >= 60;
        }
        return true;
    }

    // ----- flick specials ------------------------------------------------------

    /**
     * Start a flick special: the stick plays a motion toward {@code dir} and
     * the button's attack bits are pressed on the last step.
     */
    private void startMotion(Button from, int dir, long now) {
        // the flick replaces the button's own press
        from.flickAt = now;
        // The motion starts on the next send, which reads it through the motion fields below.
        motionAt = now;
        motionStep = 0;
        motionStepAt = now;
        motionDir = dir;
        motionFrom = from;
        // Rush flicks press L and M, Dash flicks H and S, and an attack flick presses its own bit.
        motionBits = from.id == ID_RUSH ? ID_L | ID_M
                : from.id == ID_DASH ? ID_H | ID_S : from.id;

        popText = from.id == ID_RUSH ? "SUPER!"
                : from.id == ID_DASH ? "METEORO!" : "ESPECIAL!";
        popColor = from.color;
        popX = from.cx;
        // The popup starts just above the button and drawPop moves it upward.
        popY = from.cy - from.hh * 1.2f;
        popAt = now;

        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    private void send(long now) {
        int bits = 0;
        if (!hidden) {
            // While hidden, no button bits are sent, but the stick and any running motion still
            // are.
            for (Button b : buttons) if (down(b, now)) bits |= bitsOf(b.id);
        }

        int lx, ly;
        // A dead zone: deflections of 0.32 or less report a centred stick.
        if (Math.hypot(stickX, stickY) <= 0.32f) {
            lx = 0; ly = 0;
        } else {
            // snap to one of 8 directions
            double step = Math.PI / 4;
            // The stick is snapped to the nearest multiple of 45 degrees, with y negated so up is
            // positive. Example: stick (0.5, -0.5) gives atan2(0.5, 0.5) = 45 degrees, slot 1, cos
            // and sin both round to 1, so lx and ly are both 32767.
            int slot = (int) Math.round(Math.atan2(-stickY, stickX) / step);
            double ang = slot * step;
            int sx = (int) Math.round(Math.cos(ang));
            int sy = (int) Math.round(Math.sin(ang));
            lx = sx * 32767;
            ly = sy * 32767;
        }

        // advance the flick motion one step at a time
        if (motionAt >= 0) {
            // The motion advances at most one step per send. The five steps last 50, 50, 40, 90
            // and 30 ms, about 260 ms in all if sends keep up.
            long stepTime = now - motionStepAt;
            if (stepTime >= MOTION_STEPS[motionStep]) {
                motionStep++;
                motionStepAt = now;
            }
            if (motionStep >= MOTION_STEPS.length) {
                motionAt = -1;
            } else {
                // down, down-forward, forward, forward + attack, neutral
                lx = motionStep == 0 || motionStep == 4 ? 0 : 32767 * motionDir;
                // ly -32767 means down under the positive-up convention above, so steps 0 and 1
                // point down and step 1 also leans toward motionDir.
                ly = motionStep <= 1 ? -32767 : 0;
                // The attack bits are added only during step 3, on top of anything the buttons
                // already press.
                if (motionStep == 3) bits |= motionBits;
            }
        }

        // Trigger values are taken from the bits above 0xFFFF before the mask drops them.
        int lt = (bits & ID_A2) != 0 ? 0xFF : 0;
        int rt = (bits & ID_PAD_DASH) != 0 ? 0xFF : 0;
        bits &= 0xFFFF;

        // Unchanged states are not reported, so the tick loop can call send every frame without
        // flooding the listener.
        if (bits == lastButtons && lx == lastLX && ly == lastLY
                && lt == lastLT && rt == lastRT) {
            return;
        }
        lastButtons = bits; lastLX = lx; lastLY = ly; lastLT = lt; lastRT = rt;
        // In demo the last* fields still update, but nothing is reported.
        if (!demo) {
            listener.onState(bits, lx, ly, 0, 0, lt, rt);
        }
    }

    // combo buttons press several attack buttons at once
    private static int bitsOf(int id) {
        // Two-button combo ids map to several attack bits; every other id is already a mask bit
        // and passes through unchanged.
        return switch (id) {
            case ID_RUSH -> ID_L | ID_M;
            case ID_DASH -> ID_H | ID_S;
            case ID_VANISH -> ID_M | ID_H;
            case ID_KI -> ID_L | ID_S;
            case ID_SPARK -> ID_L | ID_M | ID_H | ID_S;
            default -> id;
        };
    }

    // ----- animations & associated state-driven graphics -------------------

    private boolean pending(Button b, long now) {
        // True while held, for 270 ms after press (longer than the 90 ms slab wait plus the 110 ms
        // pulse) and for 160 ms after release (longer than the 70 ms tap stretch).
        return b.pointer != -1 || (b.downAt >= 0 && now < b.downAt + 270)
                || (b.upAt >= 0 && now < b.upAt + 160);
    }

    private void drawFinger(Canvas c) {
        // demoFinger 0 matches no button id, and onDraw only calls this when it is not 0.
        Button b = find(demoFinger);
        if (b == null) return;
        // dx is in hit-zone half-widths, so 1 puts the fake thumb on the right edge of the button.
        float fx = b.cx + demoFingerDx * b.hw;
        float fy = b.cy + b.hh * 0.25f;
        float r = height * 0.058f;
        fill.setColor(0x66FFFFFF);
        c.drawCircle(fx, fy, r, fill);
        line.setColor(0xEEFFFFFF);
        line.setStrokeWidth(height * 0.006f);
        c.drawCircle(fx, fy, r, line);
    }

    private void drawButton(Canvas c, Button b) {
        // a pressed button shrinks by 7 % and cross-fades to its lit bitmap
        float scale = 1f - 0.070f * b.glow;
        c.save();
        c.scale(scale, scale, b.cx, b.cy);
        // A fully lit button skips the idle bitmap. Between the extremes both are drawn, with the
        // lit one faded in by glow.
        if (b.glow < 0.999f) {
            bitmapPaint.setAlpha(255);
            c.drawBitmap(b.idle, b.cx - b.bw, b.cy - b.bh, bitmapPaint);
        }
        if (b.glow > 0.001f) {
            bitmapPaint.setAlpha(Math.round(255 * b.glow));
            c.drawBitmap(b.lit, b.cx - b.bw, b.cy - b.bh, bitmapPaint);
        }
        c.restore();
    }

    // ----- direction motion ----------------------------------------------------

    private void drawMotion(Canvas c, long now) {
        Button b = motionFrom;
        float p;
        int dir;
        if (demo) {                  // the finger's swipe doubles as the motion
            if (demoFinger == 0 || Math.abs(demoFingerDx) < 0.05f) return;
            b = find(demoFinger);
            // In demo the arrow length follows the swipe: dx 0.6 gives p 0.5, and full length is
            // reached at dx 1.2.
            p = Math.min(1f, Math.abs(demoFingerDx) / 1.2f);
            dir = demoFingerDx > 0 ? 1 : -1;
        } else {
            if (motionAt < 0 || b == null) return;
            // Outside demo the arrow grows to full length over the first 140 ms of the motion.
            p = Math.min(1f, (now - motionAt) / 140f);
            dir = motionDir;
        }
        if (b == null) return;

        // The arrow reaches from 0.9 half-widths at p 0 to 2.4 half-widths at p 1, pointing toward
        // dir.
        float len = b.hw * (0.9f + p * 1.5f);
        float wing = b.hh * 0.55f;
        path.reset();
        path.moveTo(b.cx + dir * b.hw * 0.6f, b.cy - wing);
        path.lineTo(b.cx + dir * len, b.cy - wing * 0.5f);
        path.lineTo(b.cx + dir * (len + wing * 1.5f), b.cy);
        path.lineTo(b.cx + dir * len, b.cy + wing * 0.5f);
        path.lineTo(b.cx + dir * b.hw * 0.6f, b.cy + wing);
        path.close();
        fill.setColor(YELLOW);
        c.drawPath(path, fill);
        line.setColor(INK);
        line.setStrokeWidth(b.r * 0.07f);
        c.drawPath(path, line);
    }

    private void drawPop(Canvas c, long now) {
        if (popText == null || popAt < 0) return;
        // outside the demo the popup rises and fades out after 650 ms
        float t = (now - popAt) / 650f;
        // A demo popup stays on screen until demoState clears popText.
        if (t >= 1f && !demo) return;
        float k = Math.min(1f, t);
        // The text grows from 0.7 to full size over the first 130 ms (k*5 reaches 1 at k 0.2).
        float size = height * 0.058f * (0.7f + 0.3f * Math.min(1f, k * 5));
        text.setTypeface(FzUi.HEAVY);
        text.setTextSize(size);
        // Alpha stays full until k 0.6, about 390 ms, then falls linearly. At k 0.8, 255 * 0.5
        // rounds to 128.
        int a = demo ? 255 : Math.round(255 * (1f - Math.max(0f, k - 0.6f) / 0.4f));
        text.setAlpha(a);
        // The popup is kept three text heights from either side and at least 1.2 heights from the
        // top.
        float x = Math.max(size * 3, Math.min(width - size * 3, popX));
        float y = Math.max(size * 1.2f, popY - height * 0.050f * (demo ? 1f : k));
        text.setStyle(Paint.Style.STROKE);
        text.setStrokeWidth(size * 0.22f);
        text.setColor(alpha(INK, a));
        c.drawText(popText, x, y, text);
        text.setStyle(Paint.Style.FILL);
        text.setColor(alpha(YELLOW, a));
        c.drawText(popText, x, y, text);
    }

    // ----- editing ---------------------------------------------------------------

    private int zoneCornerAt(float fx, float fy) {
        // A corner grabs within 0.07 screen heights, measured as straight distance.
        float reach = height * 0.070f;
        float[] cx = {zoneL * width, zoneR * width, zoneL * width, zoneR * width};
        float[] cy = {zoneT * height, zoneT * height, zoneB * height, zoneB * height};
        for (int i = 0; i < 4; i++) {
            if (Math.hypot(fx - cx[i], fy - cy[i]) < reach) return i;
        }
        return -1;
    }

    /**
     * Single-finger editing: the first down picks a target and fixes editPointer, and only that
     * pointer's moves drag.
     */
    private boolean onEditTouch(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN) {
            float fx = event.getX(index), fy = event.getY(index);
            editPointer = event.getPointerId(index);
            dragging = false;
            // Zone corners come first, so a corner under a button still grabs the corner.
            dragCorner = zoneCornerAt(fx, fy);
            if (dragCorner >= 0) {
                dragging = true;
            } else {
                Button hit = null;
                float bestScore = Float.MAX_VALUE;
                // Unlike buttonAt, this includes hidden buttons so they can be selected and turned
                // back on, and it allows 1.25 slop.
                for (Button b : buttons) {
                    float s = reach(b, fx, fy);
                    if (s < 1.25f && s < bestScore) { bestScore = s; hit = b; }
                }
                if (hit != null) {
                    selected = hit;
                    stickSelected = false;
                    grabDx = hit.cx - fx;
                    grabDy = hit.cy - fy;
                    dragging = true;
                } else if (Math.hypot(fx - restX, fy - restY) < stickRadius) {
                    selected = null;
                    stickSelected = true;
                    grabDx = restX - fx;
                    grabDy = restY - fy;
                    dragging = true;
                } else {
                    selected = null;
                    stickSelected = false;
                }
                // Tapping empty space also notifies, telling the listener that nothing is
                // selected.
                notifySelection();
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        } else if (action == MotionEvent.ACTION_MOVE && dragging) {
            // The index is looked up again on every move because pointer indices can change as
            // other fingers come and go.
            int i = event.findPointerIndex(editPointer);
            if (i >= 0) editDrag(event.getX(i), event.getY(i));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(index) == editPointer)) {
            // Saving happens once at the end of a drag, not on every move.
            if (dragging) saveLayout();
            dragging = false;
            dragCorner = -1;
            editPointer = -1;
        }
        invalidate();
        return true;
    }

    private void editDrag(float fx, float fy) {
        if (dragCorner >= 0) {
            // Corners clamp to the screen and keep a minimum span, so the
            // zone can never lose a corner off screen or invert.
            float fxa = Math.max(0f, Math.min(1f, fx / width));
            float fya = Math.max(0f, Math.min(1f, fy / height));
            // Each corner moves its own two edges. Example: dragging the top-left corner past the
            // right edge with zoneR 0.46 stops zoneL at 0.34.
            if (dragCorner == 0 || dragCorner == 2) zoneL = Math.min(fxa, zoneR - 0.12f);
            else zoneR = Math.max(fxa, zoneL + 0.12f);
            if (dragCorner == 0 || dragCorner == 1) zoneT = Math.min(fya, zoneB - 0.12f);
            else zoneB = Math.max(fya, zoneT + 0.12f);
            return;
        }
        if (stickSelected) {
            // The rest point stays a full stick radius from every screen edge, so the whole base
            // stays visible.
            restX = Math.max(stickRadius, Math.min(width - stickRadius, fx + grabDx));
            restY = Math.max(stickRadius, Math.min(height - stickRadius, fy + grabDy));
            restFx = restX / width;
            restFy = restY / height;
        } else if (selected != null) {
            // Buttons stay inside the screen by their hit half-extents. pin then stores the new
            // position as fractions.
            selected.cx = Math.max(selected.hw, Math.min(width - selected.hw, fx + grabDx));
            selected.cy = Math.max(selected.hh, Math.min(height - selected.hh, fy + grabDy));
            pin(selected);
        }
    }

    /**
     * Stores the live centre as screen fractions, after which place ignores the anchor formula for
     * this button.
     */
    private void pin(Button b) {
        b.customX = b.cx / width;
        b.customY = b.cy / height;
    }

    private void notifySelection() {
        // The boolean pair tells the listener whether the selection can be hidden (off) and
        // whether it is a button.
        if (stickSelected) listener.onSelection("Analógico", stickScale, false, false);
        else if (selected != null) listener.onSelection(selected.name, selected.scale, selected.off, true);
        else listener.onSelection(null, allScale, false, false);
    }

    private void drawEditor(Canvas c) {
        // dim the screen so the dragged elements stand out
        fill.setColor(0x55000000);
        // The editor draws the controls at full opacity over this dimmer, ignoring the opacity
        // setting.
        c.drawRect(0, 0, width, height, fill);

        // the stick zone
        rect.set(zoneL * width, zoneT * height, zoneR * width, zoneB * height);
        fill.setColor(0x22FFD60A);
        c.drawRect(rect, fill);
        line.setColor(0xCCFFD60A);
        line.setStrokeWidth(height * 0.004f);
        // The dash effect is cleared right after each use because the line paint is shared with
        // the bitmap painters.
        line.setPathEffect(new DashPathEffect(new float[]{height * 0.020f, height * 0.012f}, 0));
        c.drawRect(rect, line);
        line.setPathEffect(null);
        // corner handles, big enough to grab and to see
        float hh = height * 0.022f;
        fill.setColor(YELLOW);
        c.drawCircle(rect.left, rect.top, hh, fill);
        c.drawCircle(rect.right, rect.top, hh, fill);
        c.drawCircle(rect.left, rect.bottom, hh, fill);
        c.drawCircle(rect.right, rect.bottom, hh, fill);
        text.setTypeface(FzUi.CAPS);
        text.setStyle(Paint.Style.FILL);
        text.setColor(0xEEFFD60A);
        text.setTextSize(height * 0.032f);
        text.setTextAlign(Paint.Align.LEFT);
        c.drawText("ÁREA DO ANALÓGICO", rect.left + hh * 1.6f, rect.top + height * 0.050f, text);
        text.setTextAlign(Paint.Align.CENTER);

        drawStick(c, 1f);
        if (stickSelected) outline(c, restX, restY, stickRadius, stickRadius);

        for (Button b : buttons) {
            // Glow is forced to 0 so every button shows its idle bitmap while editing.
            b.glow = 0f;
            if (b.off) {
                // Hidden buttons are drawn through a layer at alpha 0x50, about a third of full
                // strength, then crossed out.
                int layer = c.saveLayerAlpha(b.cx - b.bw, b.cy - b.bh,
                        b.cx + b.bw, b.cy + b.bh, 0x50);
                drawButton(c, b);
                c.restoreToCount(layer);
                // hidden-button marker so the user can find what they turned off
                line.setColor(C_SPARK);
                line.setStrokeWidth(b.r * 0.12f);
                c.drawLine(b.cx - b.hw * 0.6f, b.cy - b.hh * 0.6f, b.cx + b.hw * 0.6f, b.cy + b.hh * 0.6f, line);
            } else {
                drawButton(c, b);
            }
        }
        // The 1.22 outline factor matches the hit slop in buttonAt, so the ring shows roughly
        // where touches register.
        if (selected != null) outline(c, selected.cx, selected.cy, selected.hw * 1.22f, selected.hh * 1.22f);
    }

    private void outline(Canvas c, float cx, float cy, float hw, float hh) {
        line.setColor(YELLOW);
        line.setStrokeWidth(height * 0.006f);
        line.setPathEffect(new DashPathEffect(new float[]{height * 0.018f, height * 0.012f}, 0));
        rect.set(cx - hw, cy - hh, cx + hw, cy + hh);
        c.drawOval(rect, line);
        line.setPathEffect(null);
    }

    // ----- main draw -------------------------------------------------------------

    @Override
    protected void onDraw(Canvas c) {
        // Nothing is drawn before layout; radar is built by the first relayout with a real size.
        if (width <= 0 || height <= 0 || radar == null) return;
        if (editing) { drawEditor(c); return; }
        if (hidden) return;
        long now = SystemClock.uptimeMillis();

        int layer = -1;
        // One layer for the stick, buttons and motion arrow, so overlapping parts fade as a whole
        // instead of compounding alpha.
        if (opacity < 0.99f) {
            layer = c.saveLayerAlpha(0, 0, width, height, Math.round(255 * opacity));
        }

        drawStick(c, 1f);
        for (Button b : buttons) {
            if (!b.off) drawButton(c, b);
        }
        drawMotion(c, now);
        // The layer is restored before the popup, so opacity does not dim it.
        if (layer >= 0) c.restoreToCount(layer);
        drawPop(c, now);

        if (demo && demoFinger != 0) drawFinger(c);
    }

    private void drawStick(Canvas c, float alpha) {
        float R = stickRadius;
        // The base sits at 62 percent alpha when idle and reaches full strength as stickGlow
        // approaches 1.
        bitmapPaint.setAlpha(Math.round(255 * alpha * (0.62f + stickGlow * 0.38f)));
        c.drawBitmap(radar, restX - radar.getWidth() / 2f, restY - radar.getHeight() / 2f, bitmapPaint);

        float ballR = R * 0.58f;
        // Full deflection moves the ball 0.58 R from the rest point.
        float ballX = restX + stickX * ballR, ballY = restY + stickY * ballR;

        if (stickGlow > 0.02f) {
            fill.setColor(alpha(YELLOW, Math.round(70 * stickGlow)));
            c.drawCircle(ballX, ballY, R * 0.50f, fill);
        }
        bitmapPaint.setAlpha(Math.round(255 * alpha));
        c.drawBitmap(ball, ballX - ball.getWidth() / 2f, ballY - ball.getHeight() / 2f, bitmapPaint);
        line.setColor(INK);
        line.setStrokeWidth(R * 0.045f);
        c.drawCircle(ballX, ballY, ball.getWidth() / 2.4f, line);
    }

    // ----- layout persistence & control API ---------------------------------------

    private static SharedPreferences options(Context context) {
        // Global options live in their own file; button layouts use one file per mode, chosen in
        // setMode.
        return context.getSharedPreferences("fz_toque", Context.MODE_MULTI_PROCESS);
    }

    public static void loadOptions(Context context) {
        SharedPreferences sp = options(context);
        // Any stored value other than MODE_CLASSIC reads back as MODE_TWO.
        mode = sp.getInt("modo", MODE_TWO) == MODE_CLASSIC ? MODE_CLASSIC : MODE_TWO;
        repeat = sp.getBoolean("repetir", true);
        flick = sp.getBoolean("deslizar", true);
    }

    // Saved layouts older than this version are cleared on load.
    private static final int LAYOUT_VERSION = 1;

    /**
     * commit writes synchronously, unlike the apply used for layouts.
     */
    public static void saveOptions(Context context) {
        options(context).edit()
                .putInt("modo", mode)
                .putBoolean("repetir", repeat)
                .putBoolean("deslizar", flick)
                .commit();
    }

    private void loadLayout() {
        // A file written before versioning reads as version 0 and is wiped, so old keys never mix
        // with new ones.
        if (layout.getInt("layout_version", 0) < LAYOUT_VERSION) {
            layout.edit().clear().putInt("layout_version", LAYOUT_VERSION).apply();
        }
        for (Button b : buttons) {
            // A missing position key returns NaN, keeping the anchor placement; saveLayout writes
            // NaN back for unmoved buttons.
            b.customX = layout.getFloat("x_" + b.id, Float.NaN);
            b.customY = layout.getFloat("y_" + b.id, Float.NaN);
            b.scale = layout.getFloat("s_" + b.id, 1f);
            b.off = layout.getBoolean("off_" + b.id, false);
        }
        opacity = layout.getFloat("opacity", 0.82f);
        stickScale = layout.getFloat("stick_s", 1f);
        allScale = layout.getFloat("all_s", 1f);
        restFx = layout.getFloat("stick_x", Float.NaN);
        restFy = layout.getFloat("stick_y", Float.NaN);
        zoneL = layout.getFloat("zone_l", 0f);
        zoneT = layout.getFloat("zone_t", 0.18f);
        zoneR = layout.getFloat("zone_r", 0.46f);
        zoneB = layout.getFloat("zone_b", 1f);
    }

    /**
     * Every button is written each time, including NaN positions and default scales.
     */
    private void saveLayout() {
        if (demo) return;
        SharedPreferences.Editor ed = layout.edit();
        for (Button b : buttons) {
            ed.putFloat("x_" + b.id, b.customX);
            ed.putFloat("y_" + b.id, b.customY);
            ed.putFloat("s_" + b.id, b.scale);
            ed.putBoolean("off_" + b.id, b.off);
        }
        ed.putInt("layout_version", LAYOUT_VERSION);
        ed.putFloat("opacity", opacity);
        ed.putFloat("stick_s", stickScale);
        ed.putFloat("all_s", allScale);
        ed.putFloat("stick_x", restFx);
        ed.putFloat("stick_y", restFy);
        ed.putFloat("zone_l", zoneL);
        ed.putFloat("zone_t", zoneT);
        ed.putFloat("zone_r", zoneR);
        ed.putFloat("zone_b", zoneB);
        ed.apply();
    }

    /** Forget the current mode's layout. */
    public void resetLayout() {
        // Clears only the current mode's file; loadLayout then finds version 0, rewrites the
        // version and loads defaults.
        layout.edit().clear().apply();
        loadLayout();
        selected = null;
        stickSelected = false;
        relayout();
        notifySelection();
        invalidate();
    }

    // ----- public API ---------------------------------------------------------------

    public void setMode(int newMode) {
        // The mode is normalised first, so layoutFor and the preferences file always agree.
        mode = newMode == MODE_CLASSIC ? MODE_CLASSIC : MODE_TWO;
        buttons = layoutFor(mode);
        layout = getContext().getSharedPreferences(
                mode == MODE_CLASSIC ? "controls_fz_classico" : "controls_fz_dois",
                Context.MODE_MULTI_PROCESS);
        loadLayout();
        selected = null;
        stickSelected = false;
        motionAt = -1;
        relayout();
        invalidate();
    }

    public boolean isEditing() {
        return editing;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setEditing(boolean on) {
        if (editing == on) return;
        editing = on;
        if (on) {
            hidden = false;
            // Entering the editor releases everything and reports it, so no button stays held
            // while elements are dragged.
            releaseAll();
        } else {
            saveLayout();
        }
        selected = null;
        stickSelected = false;
        listener.onEditing(on);
        notifySelection();
        invalidate();
    }

    public void setDemo(boolean on) {
        demo = on;
        invalidate();
    }

    public void setOpacity(float value) {
        // Kept between 0.15 and 1, so the controls never become fully invisible.
        opacity = Math.max(0.15f, Math.min(1f, value));
        saveLayout();
        invalidate();
    }

    /**
     * The target is the selected stick, else the selected button, else every element through
     * allScale.
     */
    public void setSelectedScale(float s) {
        float value = Math.max(MIN_SCALE, Math.min(MAX_SCALE, s));
        if (stickSelected) {
            stickScale = value;
        } else if (selected != null) {
            selected.scale = value;
            // Pinning freezes the current centre, so resizing grows the button in place instead of
            // moving it by the anchor formula.
            pin(selected);
        } else {
            allScale = value;
        }
        relayout();
        saveLayout();
        invalidate();
    }

    public void setSelectedOff(boolean off) {
        if (selected == null) return;
        selected.off = off;
        saveLayout();
        notifySelection();
        invalidate();
    }

    /**
     * Clears every press, flick and motion and reports the empty state straight away, bypassing
     * any timed release.
     */
    public void releaseAll() {
        for (Button b : buttons) {
            b.pointer = -1;
            b.flickAt = -1;
            b.upAt = -1;
            b.downAt = -1;
        }
        motionAt = -1;
        stickPointer = -1;
        stickX = stickY = 0f;
        send(SystemClock.uptimeMillis());
        invalidate();
    }

    /**
     * postOnAnimation runs the tick on the next frame; the flag blocks duplicates until it has
     * run.
     */
    private void startTicking() {
        if (ticking) return;
        ticking = true;
        postOnAnimation(tick);
    }

    /** Drive the widget from a replay frame instead of touch input. `finger`
     *  (a button id) moves the fake thumb, and `pop` is the text to show
     *  above it. */
    public void demoState(int buttonBits, float sx, float sy, int finger, float dx, String pop) {
        // Replaces touch with a scripted frame: lit ids, stick deflection, the button under the
        // fake thumb, its swipe and an optional popup text.
        demoLit = buttonBits;
        stickX = sx;
        stickY = sy;
        // only actual stick motion highlights the ball
        stickGlow = sx == 0f && sy == 0f ? 0f : 1f;
        demoFinger = finger;
        demoFingerDx = dx;
        for (Button b : buttons) {
            b.glow = (buttonBits & b.id) != 0 ? 1f : 0f;
        }
        // re-arm the popup only when a new text arrives
        if (pop != null && !pop.equals(popText)) {
            // The popup anchors above the finger's button, or above the stick base when the finger
            // matches no button.
            Button from = find(finger);
            popX = from != null ? from.cx : restX;
            popY = from != null ? from.cy - from.hh * 1.2f : restY - stickRadius * 1.15f;
            popAt = SystemClock.uptimeMillis();
        }
        popText = pop;
        // A null pop clears popAt, so drawPop stops drawing it.
        if (pop == null) popAt = -1;
        invalidate();
    }

    // ----- helpers ------------------------------------------------------------------

    private static int alpha(int color, int a) {
        // a is expected in 0..255; it replaces the colour's alpha byte and keeps the RGB.
        return (color & 0x00FFFFFF) | (a << 24);
    }

    private static int mix(int a, int b, float t) {
        return FzUi.mix(a, b, t);
    }

    /**
     * Builds a closed star in the shared path with spokes*2 vertices alternating between the outer
     * and inner radius. Example: 12 spokes give 24 points 15 degrees apart, starting at angle (in
     * radians).
     */
    private void star(float cx, float cy, float outer, float inner, int spokes, float angle) {
        path.reset();
        for (int i = 0; i < spokes * 2; i++) {
            double a = angle + i * Math.PI / spokes;
            float r = (i % 2 == 0) ? outer : inner;
            float x = cx + (float) Math.cos(a) * r;
            float y = cy + (float) Math.sin(a) * r;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
    }

}
