/*
 * Draws an animated scene on a Canvas: a fighter wrapped in a flame aura, seven star balls in a
 * grid with a radar item in the eighth slot, a power readout, and, in some modes, a dark sky with
 * clouds, lightning and a dragon. setZones fixes the pixel geometry and rebuilds the ball and
 * radar bitmaps, and every draw reads that geometry. intro, summon, grant, play and reset each set
 * a mode and its start time through start(). onDraw derives every animation value from the time
 * spent in that mode, and calls finish() to return to idle and post the completion callback.
 * Touches are handled only in idle and reported through Listener when the press and the release
 * land on the same target.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Locale;
import java.util.Random;

/**
 * Cena das esferas desenhada no Canvas: lutador com aura, as 7 esferas, o
 * Dragon Radar, o céu com o dragão e os efeitos de cada modo.
 */
final class FzArena extends View {

    /**
     * Callbacks fired from onTouchEvent on ACTION_UP, and only when the press and the release hit
     * the same target; onRadar has an empty default body, so implementors may skip it.
     */
    interface Listener {
        void onBall(int index);

        default void onRadar() {
        }

        void onFighter();
    }

    /**
     * Sizes the bx, by, ball, names and values arrays; STARS has exactly one row per star count
     * from 1 to 7.
     */
    static final int BALLS = 7;

    /**
     * Scale factor taken from FzUi.unit and multiplied into every stroke width, text size and
     * offset constant, so those values are in device-independent units.
     */
    private final float unit;
    /**
     * Every use of background, logo, rays and smoke checks for null first, so the scene still
     * draws without these bitmaps.
     */
    private final Bitmap background;
    private final Bitmap logo;
    private final Bitmap rays;
    private final Bitmap smoke;
    /**
     * Soft round sprite reused through tint() as the glow for almost every effect: halos, sparks,
     * shadows, comets and the grant light.
     */
    private final Bitmap dot;

    /**
     * Regenerated by setZones only when the computed bitmap size changes, so these stay null until
     * setZones has run.
     */
    private final Bitmap[] ball = new Bitmap[BALLS];
    private Bitmap stone;
    private Bitmap radarArt;
    /**
     * Half-resolution, pre-darkened copy of the background, rebuilt in onSizeChanged and stretched
     * to the full view in onDraw.
     */
    private Bitmap backdrop;
    private int ballSize;

    /**
     * paint draws plain bitmaps and shapes, add draws with BlendMode.PLUS so glows brighten what
     * lies beneath, and layer only carries the tint and alpha of the saveLayer in drawGrantLight.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint add = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint layer = new Paint();
    /**
     * Centered by default; each method that changes the alignment or letter spacing sets it back,
     * because the other labels assume centered text with no spacing.
     */
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path burst = new Path();
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    /**
     * Fixed seed, so the sequence of shake offsets and lightning shapes is the same on every run.
     */
    private final Random random = new Random(7);
    /**
     * Cache of SRC_IN filters keyed by the requested color, filled and cleared by tint().
     */
    private final SparseArray<PorterDuffColorFilter> filters = new SparseArray<>();

    // geometria em pixels, definida por setZones()
    private final RectF ballsZone = new RectF();
    /**
     * Centers of the seven balls on their resting grid, written by setZones; touch hit tests and
     * labels always use these, never the animated positions.
     */
    private final float[] bx = new float[BALLS];
    private final float[] by = new float[BALLS];
    /**
     * Ball radius in pixels from setZones; most sizes in the scene are multiples of it.
     */
    private float radius;
    private float fighterX;
    private float groundY;
    private float fighterH;
    private float radarX;
    private float radarY;

    // estado
    private static final int IDLE = 0, INTRO = 1, WISH = 2, GRANT = 3, PLAY = 4;
    /**
     * Current phase; onDraw turns the elapsed time since modeStart into each animation curve for
     * that phase.
     */
    private int mode = IDLE;
    private long modeStart;
    /**
     * -1 means no press is pending; ACTION_DOWN in idle records the point and ACTION_UP compares
     * it with the release point.
     */
    private float pressX = -1;
    private float pressY;
    /**
     * Index of the highlighted ball, or -1; it only shows while the mode is idle.
     */
    private int selected = -1;

    private int aura = 0xFFFFD23C;
    /**
     * Base aura strength, kept in 0.55..1.3 by setPower.
     */
    private float intensity = 0.70f;
    /**
     * Value the scouter shows; powerShown eases toward it one frame at a time.
     */
    private int power;
    private float powerShown;

    // lutador atual e o anterior, que some durante a troca
    private Bitmap fighter;
    private Bitmap fighterOld;
    private String fighterName = "";
    /**
     * Uptime at which an animated fighter change began, or 0 when no change is in progress.
     */
    private long fighterSwap;

    /**
     * radarChosen highlights the radar item in idle, and radarFresh makes it pulse and wear the
     * star badge.
     */
    private boolean radarChosen;
    private boolean radarFresh;

    // dragão renderizado; sem ele, o corpo é desenhado à mão
    private FzDragonGl dragon;
    /**
     * Key built from the file list by setGame, so the same set of files is not loaded twice.
     */
    private String dragonFrom;
    private long dragonStart;
    /**
     * Seconds subtracted from the dragon clock: summon sets 1.45 and grant sets 0.1.
     */
    private float dragonDelay;
    /**
     * Opacity for the rendered dragon frame; drawSky sets it from the sky fade and drawGrantLight
     * forces it to 1.
     */
    private float dragonAlpha = 1;

    // relâmpagos do céu
    private long bolt;
    /**
     * Room for 28 points, more than the 16 that drawSky can generate.
     */
    private final float[] boltX = new float[28];
    private final float[] boltY = new float[28];
    private int boltPoints;

    /**
     * Posted once on the first frame after intro(), then set to null.
     */
    private Runnable introStarted;
    private boolean introPending;
    private long lastFrame;
    private boolean running;

    /**
     * Filled with empty strings in the constructor so labels can be drawn before setBall is
     * called.
     */
    private final String[] names = new String[BALLS];
    private final String[] values = new String[BALLS];

    private Listener listener;
    /**
     * Completion callback for the current mode, taken and cleared by finish().
     */
    private Runnable modeDone;
    /**
     * Makes grantApply run once per grant, on the first frame at or after 0.25 s.
     */
    private boolean grantApplied;
    private Runnable grantApply;

    FzArena(Context context) {
        super(context);
        unit = FzUi.unit(context);
        background = FzElenco.art(context, "fz_bg");
        logo = FzElenco.art(context, "fz_logo");
        rays = FzElenco.art(context, "fz_raios_a");
        smoke = FzElenco.art(context, "fz_fumaca");
        dot = FzUi.softDot(128);
        add.setBlendMode(BlendMode.PLUS);
        text.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < BALLS; i++) {
            names[i] = "";
            values[i] = "";
        }
    }

    /** Desenha uma esfera com {@code star} estrelas, ou a esfera de pedra. */
    static Bitmap drawBall(int star, int size, boolean stoneBall) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float cx = size / 2f, cy = size / 2f;
        float r = size / 2.4f;

        ink.setShader(new RadialGradient(cx - r * 0.28f, cy - r * 0.34f, r * 1.45f,
                stoneBall ? new int[]{0xFFB4B0A4, 0xFF85817A, 0xFF4E4B46, 0xFF2E2C29}
                        : new int[]{0xFFFFEE9A, 0xFFFFBE3C, 0xFFF58A12, 0xFFB65200},
                new float[]{0f, 0.38f, 0.74f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, ink);
        ink.setShader(null);

        if (!stoneBall) {
            // estrelas vermelhas de 5 pontas
            float[][] at = STARS[star - 1];
            // Star points reach 0.2 r for up to four stars and 0.17 r for five or more, so the
            // crowded layouts do not overlap.
            float outer = r * (star > 4 ? 0.17f : 0.2f);
            Path star5 = new Path();
            for (float[] a : at) {
                star5.reset();
                for (int i = 0; i < 10; i++) {
                    // Ten vertices, 36 degrees apart and starting straight up, alternate between
                    // the outer radius and 0.42 of it to make a five-pointed star.
                    double angle = -Math.PI / 2 + i * Math.PI / 5;
                    float rr = (i % 2 == 0) ? outer : outer * 0.42f;
                    float sx = cx + a[0] * r + (float) Math.cos(angle) * rr;
                    float sy = cy + a[1] * r + (float) Math.sin(angle) * rr;
                    if (i == 0) {
                        star5.moveTo(sx, sy);
                    } else {
                        star5.lineTo(sx, sy);
                    }
                }
                star5.close();
                ink.setColor(0xFFD81818);
                canvas.drawPath(star5, ink);
            }
            // Soft glow from the lower right, painted over the stars.
            ink.setShader(new RadialGradient(cx + r * 0.2f, cy + r * 0.55f, r * 0.9f,
                    new int[]{0x66FFE9A0, 0x00FFE9A0}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r, ink);
            ink.setShader(null);
        }

        // reflexo achatado no topo
        float hx = cx - r * 0.34f, hy = cy - r * 0.5f;
        ink.setShader(new RadialGradient(hx, hy, r * 0.42f,
                new int[]{stoneBall ? 0x66FFFFFF : 0xE6FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.scale(1.25f, 0.8f, hx, hy);
        canvas.drawCircle(hx, hy, r * 0.42f, ink);
        canvas.restore();
        ink.setShader(null);

        ink.setStyle(Paint.Style.STROKE);
        // Stroke width never goes below 1.5 px, so small bitmaps keep a visible outline.
        ink.setStrokeWidth(Math.max(1.5f, r * 0.045f));
        ink.setColor(stoneBall ? 0xFF24221F : 0xFF7A3200);
        canvas.drawCircle(cx, cy, r, ink);
        return bitmap;
    }

    /**
     * Star centers as offsets from the ball center in units of r; row k holds k + 1 stars.
     */
    private static final float[][][] STARS = {
            {{0, 0}},
            {{-0.24f, -0.2f}, {0.24f, 0.2f}},
            {{0, -0.3f}, {-0.27f, 0.2f}, {0.27f, 0.2f}},
            {{-0.25f, -0.25f}, {0.25f, -0.25f}, {-0.25f, 0.25f}, {0.25f, 0.25f}},
            {{0, -0.36f}, {-0.34f, -0.08f}, {0.34f, -0.08f}, {-0.2f, 0.3f}, {0.2f, 0.3f}},
            {{0, 0}, {0, -0.4f}, {-0.38f, -0.12f}, {0.38f, -0.12f}, {-0.24f, 0.33f}, {0.24f, 0.33f}},
            {{0, 0}, {0, -0.42f}, {-0.37f, -0.2f}, {0.37f, -0.2f}, {-0.37f, 0.22f}, {0.37f, 0.22f}, {0, 0.42f}},
    };

    // ------------------------------------------------------------------
    // Layout
    // ------------------------------------------------------------------

    private static final float LOGO = 78f;
    /**
     * Fraction of the view height where the grant light and the ball orbit are centered.
     */
    private static final float LIGHT_Y = 0.34f;

    /**
     * Lays out a grid of four balls on top and three below, spaced 2.75 r across and 3.45 r down,
     * with the radar in the eighth cell. With a 440 px zone and 300 px available height, radius =
     * min(40, 43.5) = 40, the columns sit at center ±55 and ±165, and the radar at +165 on the
     * bottom row.
     */
    void setZones(float fx, float fy, float fH, float bl, float bt, float br, float bb) {
        fighterX = fx;
        groundY = fy;
        fighterH = fH;
        ballsZone.set(bl, bt, br, bb);
        float availH = bb - bt - LOGO * unit - SCOUTER * unit;
        // 4 esferas em cima, 3 embaixo e o radar no lugar da oitava
        radius = Math.min((br - bl) / 11f, availH / 6.9f);
        float centerX = (bl + br) / 2f;
        // Centers a block 6.9 radii tall inside the free height, then drops 1.25 r so the top
        // row's centers sit below its upper edge.
        float top = bt + LOGO * unit + (availH - 6.9f * radius) / 2f + radius * 1.25f;
        for (int i = 0; i < 4; i++) {
            bx[i] = centerX + ((i - 1.5f) * radius * 2.75f);
            by[i] = top;
        }
        for (int i = 0; i < 3; i++) {
            bx[i + 4] = centerX + ((i - 1.5f) * radius * 2.75f);
            by[i + 4] = top + radius * 3.45f;
        }
        radarX = centerX + 1.5f * radius * 2.75f;
        radarY = top + 3.45f * radius;
        // Bitmaps are drawn 2.4 r wide, which makes their circle radius r again; with r = 40 this
        // gives 96 px. The minimum of 32 px keeps tiny layouts usable, and equal sizes skip the
        // rebuild.
        int wanted = Math.max(32, Math.round(radius * 2.4f));
        if (wanted != ballSize) {
            ballSize = wanted;
            radarArt = drawRadar(ballSize);
            for (int i = 0; i < BALLS; i++) {
                ball[i] = drawBall(i + 1, ballSize, false);
            }
            stone = drawBall(0, ballSize, true);
        }
        invalidate();
    }

    float ballRadius() {
        return radius;
    }

    float ballX(int index) {
        return bx[index];
    }

    float ballY(int index) {
        return by[index];
    }

    /** Ícone do Dragon Radar. */
    static Bitmap drawRadar(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cx = size / 2f, cy = size / 2f;
        float r = size / 2.4f;

        RectF cap = new RectF(cx - r * 0.2f, cy - r * 1.16f, cx + r * 0.2f, cy - r * 0.8f);
        ink.setColor(0xFFE9E9EE);
        canvas.drawRoundRect(cap, r * 0.08f, r * 0.08f, ink);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(Math.max(1.5f, r * 0.05f));
        ink.setColor(0xFF15151A);
        canvas.drawRoundRect(cap, r * 0.08f, r * 0.08f, ink);
        ink.setStyle(Paint.Style.FILL);

        ink.setShader(new RadialGradient(cx - r * 0.3f, cy - r * 0.4f, r * 1.5f,
                new int[]{0xFFFFFFFF, 0xFFE4E4EA, 0xFFA9A9B4},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, ink);
        ink.setShader(null);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(Math.max(1.5f, r * 0.06f));
        ink.setColor(0xFF15151A);
        canvas.drawCircle(cx, cy, r, ink);
        ink.setStyle(Paint.Style.FILL);

        float hubR = r * 0.74f;
        ink.setShader(new RadialGradient(cx, cy, hubR, new int[]{0xFF4BF08C, 0xFF19B45A, 0xFF0A6A34},
                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, hubR, ink);
        ink.setShader(null);

        canvas.save();
        Path hub = new Path();
        hub.addCircle(cx, cy, hubR, Path.Direction.CW);
        // Clipping to the hub circle keeps the seven grid lines in each direction inside it;
        // restore drops the clip before the hub outline is stroked.
        canvas.clipPath(hub);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(Math.max(1f, r * 0.022f));
        ink.setColor(0x7003401C);
        float grid = hubR * 0.36f;
        for (int i = -3; i <= 3; i++) {
            canvas.drawLine(cx + i * grid, cy - hubR, cx + i * grid, cy + hubR, ink);
            canvas.drawLine(cx - hubR, cy + i * grid, cx + hubR, cy + i * grid, ink);
        }
        canvas.restore();

        ink.setStrokeWidth(Math.max(1.5f, r * 0.055f));
        ink.setColor(0xFF15151A);
        canvas.drawCircle(cx, cy, hubR, ink);
        ink.setStyle(Paint.Style.FILL);

        Path arrow = new Path();
        arrow.moveTo(cx, cy - hubR * 0.16f);
        arrow.lineTo(cx + hubR * 0.12f, cy + hubR * 0.12f);
        arrow.lineTo(cx - hubR * 0.12f, cy + hubR * 0.12f);
        arrow.close();
        ink.setColor(0xFFE02424);
        canvas.drawPath(arrow, ink);

        ink.setShader(new RadialGradient(cx - grid, cy - hubR * 0.5f, hubR * 0.5f,
                new int[]{0x99FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx - grid, cy - hubR * 0.5f, hubR * 0.5f, ink);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();
        long now = SystemClock.uptimeMillis();
        final float time = now / 1000f;
        // intro() sets this flag so the timeline restarts on the first frame that is actually
        // drawn; any time spent before that frame is not counted.
        if (introPending) {
            // a introdução conta a partir do primeiro quadro desenhado
            introPending = false;
            modeStart = now;
            if (introStarted != null) {
                post(introStarted);
                introStarted = null;
            }
        }
        // t is the time in the current mode and drives the one-shot timelines; time is absolute
        // uptime and drives looping motion such as bobbing and rotation.
        float t = (now - modeStart) / 1000f;
        lastFrame = now;

        // wish rises over 1.1 s in WISH; in GRANT it stays at 1 until 3.25 s, then falls to 0 by
        // 4.15 s.
        final float wish = mode == WISH ? ease(t / 1.1f) : (mode == GRANT ? 1f - ease((t - 3.25f) / 0.9f) : 0f);
        // summon starts at 0.35 s of WISH and is full at 2.25 s; in GRANT it is fixed at 1.
        final float summon = mode == WISH ? ease((t - 0.35f) / 1.9f) : (mode == GRANT ? 1f : 0f);
        // shake reaches 1 after 1.15 s of PLAY; calm reaches 1 after 1.9 s of INTRO and is 1 in
        // every other mode.
        final float shake = mode == PLAY ? Math.min(1f, t / 1.15f) : 0f;
        final float calm = mode == INTRO ? Math.min(1f, t / 1.9f) : 1f;

        // Everything up to the matching restore shares the shake offset, which is a random shift
        // of at most ±2.5·unit·shake on each axis; the full-screen flashes drawn after the restore
        // are not moved.
        canvas.save();
        if (shake > 0.1f) {
            float s = unit * 5f * shake;
            canvas.translate((random.nextFloat() - 0.5f) * s, (random.nextFloat() - 0.5f) * s);
        }

        if (backdrop != null) {
            rect.set(0, 0, width, height);
            paint.setAlpha(255);
            paint.setColorFilter(null);
            canvas.drawBitmap(backdrop, null, rect, paint);
        }
        if (wish > 0f) {
            drawSky(canvas, width, height, time, wish, summon, mode == GRANT ? t : -1);
        }

        float cy0 = (by[0] + by[4]) / 2f;
        // The glow behind the balls starts midway between the two rows and moves to the wish line
        // as wish grows.
        float cy = cy0 + ((wishGroundY() - cy0) * wish);

        // brilho atrás das esferas
        float ballGlow = 0.3f + 0.1f * (float) Math.sin(time * 1.7f);
        tint(add, 0xFFFF8A00, ballGlow * calm);
        // The halo narrows from 7.5 r to 5 r as wish rises and is squashed to 0.62 of its width.
        float halo = radius * (7.5f - wish * 2.5f);
        rect.set(ballsZone.centerX() - halo, cy - halo * 0.62f,
                ballsZone.centerX() + halo, cy + halo * 0.62f);
        canvas.drawBitmap(dot, null, rect, add);

        drawFighter(canvas, time, now, shake, calm);

        if (logo != null) {
            // The logo fades in while calm goes from 0.55 to 0.9 and shrinks from 1.6 times its
            // final height to 1.0; its alpha is also multiplied by 1 - wish, so it disappears
            // under the sky.
            float ingame = ease((calm - 0.55f) / 0.35f);
            float lh = LOGO * unit * 1.06f * (1.6f - 0.6f * ingame);
            float lw = (lh * logo.getWidth()) / logo.getHeight();
            float lxc = ballsZone.centerX();
            float lyc = ballsZone.top + LOGO * unit * 0.5f;
            rect.set(lxc - lw / 2, lyc - lh / 2, lxc + lw / 2, lyc + lh / 2);
            paint.setColorFilter(null);
            paint.setAlpha(Math.round(255 * ingame * (1 - wish)));
            canvas.drawBitmap(logo, null, rect, paint);
            paint.setAlpha(255);
        }

        drawBalls(canvas, time, t, wish, calm);
        drawRadarItem(canvas, time, wish, calm);
        if (mode == IDLE || mode == INTRO) {
            drawScouter(canvas, time, calm);
        }

        canvas.restore();

        if (mode == GRANT) {
            // First flash peaks at 0.85 at 0.25 s and is gone by 0.65 s; a second, 0.55 peak comes
            // at 3.12 s with a ±0.22 s width. The brighter of the two is drawn.
            float flash = 0.85f * (t < 0.25f ? t / 0.25f : Math.max(0f, 1f - (t - 0.25f) / 0.4f));
            float flash2 = 0.55f * Math.max(0, 1 - Math.abs(t - 3.12f) / 0.22f);
            float full = Math.max(flash, flash2);
            // grantApply runs at the peak of the first flash, while the screen is nearly white.
            if (!grantApplied && t >= 0.25f) {
                grantApplied = true;
                if (grantApply != null) {
                    grantApply.run();
                }
            }
            canvas.drawColor(FzUi.alpha(0xFFEFFFF2, full));
            if (t > 5f) {
                finish();
            }
        } else if (mode == PLAY) {
            // The screen fades to white as shake goes from 0.45 to 1, and the rays grow up to 5.2
            // fighter heights.
            float out = ease((shake - 0.45f) / 0.55f);
            if (rays != null && shake > 0.15f) {
                float size = fighterH * (1.2f + shake * 4f);
                matrix.reset();
                matrix.postScale(size / rays.getWidth(), size / rays.getHeight());
                matrix.postTranslate(-size / 2, -size / 2);
                matrix.postRotate(time * 40f);
                matrix.postTranslate(fighterX, groundY - fighterH * 0.5f);
                tint(add, 0xFFFFFFFF, Math.min(1f, shake * 1.4f));
                canvas.drawBitmap(rays, matrix, add);
            }
            canvas.drawColor(FzUi.alpha(0xFFFFFFFF, out));
            // finish leaves the mode at PLAY, so the white screen stays until another call changes
            // the mode; without a callback, finish is not called at all.
            if (shake >= 1f && modeDone != null) {
                finish();
            }
        } else if (mode == INTRO) {
            // Black fades out during the first 0.45 s of the intro.
            canvas.drawColor(FzUi.alpha(0xFF000000, 1f - ease(t / 0.45f)));
            if (calm >= 1f) {
                finish();
            }
        }

        // Frames keep coming while running or in any non-idle mode; an idle, paused view only
        // redraws when invalidated.
        if (running || mode != IDLE) {
            postInvalidateOnAnimation();
        }
    }

    // ------------------------------------------------------------------
    // O céu: nuvens, o dragão e relâmpagos
    // ------------------------------------------------------------------

    private void drawSky(Canvas canvas, float width, float height, float t,
                         float appear, float summon, float grantT) {
        // The sky layers are drawn back to front: darkening, a light column, back clouds, the
        // dragon or grant light, then the front clouds, so the dragon sits between the two cloud
        // bands.
        canvas.drawColor(FzUi.alpha(0xFF020C0B, 0.9f * appear));
        float cx = ballsZone.centerX();
        float ysun = wishGroundY();

        tint(add, FzUi.mix(0xFFFFD60A, 0xFFFFFFFF, 0.3f), 0.22f * appear);
        rect.set(cx - radius * 2.4f, -height * 0.2f, cx + radius * 2.4f, ysun + radius);
        canvas.drawBitmap(dot, null, rect, add);

        if (smoke != null) {
            clouds(canvas, width, height, t * 9f * unit, 0xFF1C6A58, 0.5f * appear, 0f);
        }

        // dragonAlpha = 1.5·appear, capped at 1, so the dragon is fully opaque once the sky is two
        // thirds in; grantT below 0 marks WISH, anything else is GRANT.
        if (summon > 0) {
            dragonAlpha = Math.max(0f, Math.min(1f, 1.5f * appear));
            if (grantT < 0) {
                drawDragon(canvas, width, height, t, summon);
            } else {
                drawGrantLight(canvas, width, height, t, summon, grantT);
            }
        }

        if (smoke != null) {
            clouds(canvas, width, height, -t * 14f * unit + 0.4f * width,
                    0xFF0A2A26, 0.62f * appear, height * 0.06f);
        }

        // um relâmpago novo a cada 520 a 1419 ms
        long now = SystemClock.uptimeMillis();
        // The wait is drawn again on every frame, but it is never less than 520 ms and a bolt
        // always comes once 1419 ms have passed.
        if (now - bolt > 520 + random.nextInt(900)) {
            bolt = now;
            // 9 to 16 points start at the top edge, between 10% and 90% of the width; each step
            // goes 3% to 8% of the height down and up to ±4.5% of the width sideways.
            boltPoints = 9 + random.nextInt(8);
            float x = width * (0.1f + random.nextFloat() * 0.8f);
            float y = 0;
            for (int i = 0; i < boltPoints; i++) {
                boltX[i] = x;
                boltY[i] = y;
                x += (random.nextFloat() - 0.5f) * width * 0.09f;
                y += height * (0.03f + random.nextFloat() * 0.05f);
            }
        }
        // A bolt lives for 200 ms, fading linearly, and only shows once the sky is more than half
        // faded in.
        float boltLife = 1 - (now - bolt) / 200f;
        if (boltLife > 0 && boltPoints > 1 && appear > 0.5f) {
            canvas.drawColor(FzUi.alpha(0xFFB8FFD0, 0.10f * boltLife));
            path.reset();
            path.moveTo(boltX[0], boltY[0]);
            for (int i = 1; i < boltPoints; i++) {
                path.lineTo(boltX[i], boltY[i]);
            }
            // The color filter is cleared so that setColor controls the stroke, and the style goes
            // back to FILL afterwards because the other uses of add expect fill.
            add.setColorFilter(null);
            add.setStyle(Paint.Style.STROKE);
            add.setStrokeJoin(Paint.Join.ROUND);
            add.setColor(FzUi.alpha(0xFFFFD60A, 0.35f * boltLife));
            add.setStrokeWidth(9 * unit);
            canvas.drawPath(path, add);
            add.setColor(FzUi.alpha(0xFFFFFFFF, boltLife));
            add.setStrokeWidth(2.2f * unit);
            canvas.drawPath(path, add);
            add.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Grant timeline in seconds: the gold shine grows from 0.2 to 0.8 and fades from 2.9 to 3.4;
     * the dragon is tinted dark from 0.25 and brightens from 1.1, then shrinks and fades from 1.5
     * to 2.0; the core light appears from 1.45 and goes out from 3.05.
     */
    private void drawGrantLight(Canvas canvas, float width, float height, float t,
                                float summon, float grantT) {
        float cx = ballsZone.centerX();
        float ysun = height * LIGHT_Y;
        float godray = ease((grantT - 0.25f) / 0.55f);
        float rise = ease((grantT - 1.1f) / 0.45f);
        float fade = ease((grantT - 1.5f) / 0.5f);
        float shine = ease((grantT - 0.2f) / 0.6f) * (1 - ease((grantT - 2.9f) / 0.5f));

        if (shine > 0) {
            float length = height * (0.62f + 0.22f * rise - 0.3f * fade);
            tint(add, 0xFFFFD85C, shine * 0.8f);
            rect.set(cx - length * 1.25f, ysun - length, cx + length * 1.25f, ysun + length);
            canvas.drawBitmap(dot, null, rect, add);
        }

        // o dragão escurece, clareia e encolhe até virar luz
        if (fade < 1) {
            int eyeTone = FzUi.mix(0xFF050A06, 0xFFFFF6C4, rise);
            // A SRC_ATOP filter on the layer tints only the pixels the dragon covers; a new filter
            // object is made on each frame because the tone and the strength change.
            layer.setColorFilter(new PorterDuffColorFilter(FzUi.alpha(eyeTone, Math.max(godray * 0.92f, rise)),
                    PorterDuff.Mode.SRC_ATOP));
            // The layer alpha is 1 - fade², so the dragon stays mostly visible early in the fade
            // and drops quickly at the end.
            layer.setAlpha(Math.round(255 * (1 - fade * fade)));
            canvas.save();
            // Scaling around the light point makes the dragon shrink to 6% of its size toward the
            // light.
            float s = 1 - 0.94f * fade;
            canvas.scale(s, s, cx, ysun);
            // The dragon is drawn into a separate layer so the tint and alpha apply to it as a
            // whole; dragonAlpha is forced to 1 because the layer already does the fading.
            int save = canvas.saveLayer(0, 0, width, height, layer);
            dragonAlpha = 1f;
            drawDragon(canvas, width, height, t, summon);
            canvas.restoreToCount(save);
            canvas.restore();
        }

        float core = ease((grantT - 1.45f) / 0.5f) * (1 - ease((grantT - 3.05f) / 0.3f));
        if (core > 0) {
            // The pulse wobbles ±10% and adds a spike of up to +0.9 within ±0.25 s of 3.05 s, the
            // same moment the core begins to go out.
            float pulse = 1f + 0.1f * (float) Math.sin(t * 17f) + 0.9f * Math.max(0, 1 - Math.abs(grantT - 3.05f) / 0.25f);
            float coreRadius = 0.085f * height * pulse * core;
            float glowRadius = 0.24f * height * pulse * core;

            tint(add, 0xFFFFC53A, 0.85f * core);
            rect.set(cx - glowRadius, ysun - glowRadius, cx + glowRadius, ysun + glowRadius);
            canvas.drawBitmap(dot, null, rect, add);

            // A wide horizontal glow bar about 1.05 view heights to each side, then a white bar at
            // 55% of its length and 45% of its thickness, then the white core and inner core,
            // which reuse the last tint.
            float barLength = 1.05f * height * core * pulse;
            float barThickness = 0.02f * height;
            tint(add, 0xFFFFE9A0, 0.9f * core);
            rect.set(cx - barLength, ysun - barThickness, cx + barLength, ysun + barThickness);
            canvas.drawBitmap(dot, null, rect, add);

            tint(add, 0xFFFFFFFF, core);
            rect.set(cx - barLength * 0.55f, ysun - barThickness * 0.45f,
                    cx + barLength * 0.55f, ysun + barThickness * 0.45f);
            canvas.drawBitmap(dot, null, rect, add);

            rect.set(cx - coreRadius, ysun - coreRadius, cx + coreRadius, ysun + coreRadius);
            canvas.drawBitmap(dot, null, rect, add);
            float innerRadius = coreRadius * 0.6f;
            rect.set(cx - innerRadius, ysun - innerRadius, cx + innerRadius, ysun + innerRadius);
            canvas.drawBitmap(dot, null, rect, add);
        }
    }

    /**
     * Horizontal line near the bottom of the ball zone where the balls gather during a wish; the
     * dragon's tail also starts from it.
     */
    private float wishGroundY() {
        return ballsZone.bottom - radius * 0.55f;
    }

    /** Faixa de fumaça repetida na horizontal, tingida e deslocada. */
    private void clouds(Canvas canvas, float width, float height, float offset, int tone,
                        float alpha, float y) {
        // Each tile is 62% of the view height tall and keeps the smoke art's aspect ratio.
        float cloudH = height * 0.62f;
        float cloudW = cloudH * smoke.getWidth() / smoke.getHeight();
        // The double modulo maps any offset, including a negative one, to a start in (-cloudW, 0]:
        // with cloudW 300, both 450 and -450 give -150.
        float ox = -((offset % cloudW) + cloudW) % cloudW;
        tint(paint, tone, alpha);
        for (float x = ox; x < width; x += cloudW) {
            // Each tile is one pixel wider than the step, so no seam shows between neighbors.
            rect.set(x, y - height * 0.05f, x + cloudW + 1, y - height * 0.05f + cloudH);
            canvas.drawBitmap(smoke, null, rect, paint);
        }
        paint.setColorFilter(null);
        paint.setAlpha(255);
    }

    // ------------------------------------------------------------------
    // O dragão
    // ------------------------------------------------------------------

    void setGame(File[] files, int artnr) {
        StringBuilder key = new StringBuilder();
        for (File file : files) {
            key.append(file).append('|');
        }
        if (key.toString().equals(dragonFrom) || files.length == 0) {
            return;
        }
        dragonFrom = key.toString();
        if (dragon != null) {
            dragon.release();
        }
        dragon = new FzDragonGl(this::postInvalidateOnAnimation);
        dragon.load(files, getContext().getCacheDir(), artnr);
    }

    /**
     * Also clears dragonFrom, so a later setGame with the same files builds a new renderer.
     */
    void releaseDragon() {
        if (dragon != null) {
            dragon.release();
            dragon = null;
            dragonFrom = null;
        }
    }

    private static final int D_BELLY = 0xFFE9D88C;
    private static final int D_DARK = 0xFF146B34;
    private static final int D_LINE = 0xFF04180B;
    private static final int D_MANE = 0xFF0E5428;
    private static final int D_HORN = 0xFFB89250;
    private static final int D_SKIN = 0xFF2A9A4C;
    private static final int D_LIGHT = 0xFF49C672;
    private static final int D_BELLY_DARK = 0xFFB8A050;

    /**
     * With a ready renderer, one frame is drawn in a cell from 2% above the top to the bottom, 1.2
     * times as wide as it is tall, on top of a faint glow; a null frame draws nothing that frame.
     * The frame time is the seconds since dragonStart minus dragonDelay, which is negative at
     * first.
     */
    private void drawDragon(Canvas canvas, float width, float height, float t, float summon) {
        if (dragon != null && dragon.ready()) {
            float dragonTop = -height * 0.02f;
            float dragonBottom = height;
            float cell = dragonBottom - dragonTop;
            float dragonW = cell * 1.2f;
            float cx = ballsZone.centerX();
            Bitmap frame = dragon.frame(Math.round(dragonW), Math.round(cell),
                    (SystemClock.uptimeMillis() - dragonStart) / 1000f - dragonDelay, summon);
            if (frame != null) {
                tint(add, 0xFF3CFF8C, summon * 0.16f * dragonAlpha);
                rect.set(cx - cell * 0.42f, dragonTop - cell * 0.06f,
                        cx + cell * 0.42f, dragonTop + cell * 0.66f);
                canvas.drawBitmap(dot, null, rect, add);
                rect.set(cx - dragonW / 2, dragonTop, cx + dragonW / 2, dragonBottom);
                paint.setColorFilter(null);
                paint.setAlpha(Math.round(dragonAlpha * 255));
                canvas.drawBitmap(frame, null, rect, paint);
                paint.setAlpha(255);
            }
            return;
        }
        // Base body radius: the smaller of 6.2% of the height and 7.5% of the zone width.
        float sphere = Math.min(0.062f * height, (ballsZone.right - ballsZone.left) * 0.075f);
        // quantos dos 190 segmentos do corpo já apareceram
        int segments = Math.max(3, Math.round(summon * 190));

        // brilho ao longo do corpo
        for (int i = 0; i <= segments; i += 6) {
            float u = i / 190f;
            float r = sphere * (2.4f + u * 1.2f);
            tint(add, 0xFF78FF96, 0.07f);
            rect.set(spineX(u, t) - r, spineY(u, height) - r, spineX(u, t) + r, spineY(u, height) + r);
            canvas.drawBitmap(dot, null, rect, add);
        }

        // corpo em duas passadas: primeiro contorno e cristas, depois pele e barriga
        paint.setColorFilter(null);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        // Two passes put every dark outline circle under every skin circle; in one pass, the
        // outline of each new segment would cover the skin of the one before it.
        for (int pass = 0; pass < 2; pass++) {
            float px = spineX(0, t), py = spineY(0, height);
            for (int i = 1; i <= segments; i++) {
                float u = i / 190f;
                float sx = spineX(u, t), sy = spineY(u, height);
                // Segments grow from 0.5 to 1.12 sphere toward the head end.
                float r = sphere * (0.5f + u * 0.62f);
                float dx = sx - px, dy = sy - py;
                // The 0.001 floor avoids dividing by zero when two spine points coincide.
                float len = (float) Math.max(0.001, Math.hypot(dx, dy));
                // (nx, ny) is the travel direction rotated 90 degrees and then flipped so ny is
                // never positive, meaning upward on screen; crests go on that side and the belly
                // on the other.
                float ux = dx / len, uy = dy / len, nx = uy, ny = -ux;
                // normal sempre apontando para cima
                if (ny > 0) {
                    nx = -nx;
                    ny = -ny;
                }
                if (pass == 0) {
                    paint.setColor(D_LINE);
                    canvas.drawCircle(sx, sy, r + 2.2f * unit, paint);
                    // A crest on every fifth segment, drawn in the outline pass so the skin
                    // circles of the next pass cover its base; each is swept back along the body
                    // and stroked before it is filled.
                    if (i % 5 == 0) {
                        // cristas das costas
                        path.reset();
                        path.moveTo(sx + nx * r * 0.6f + ux * r * 0.5f, sy + ny * r * 0.6f + uy * r * 0.5f);
                        path.lineTo(sx + nx * r * 1.9f - ux * r * 0.9f, sy + ny * r * 1.9f - uy * r * 0.9f);
                        path.lineTo(sx + nx * r * 0.6f - ux * r * 0.9f, sy + ny * r * 0.6f - uy * r * 0.9f);
                        path.close();
                        paint.setColor(D_LINE);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(3.4f * unit);
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        canvas.drawPath(path, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(D_MANE);
                        canvas.drawPath(path, paint);
                    }
                } else {
                    paint.setColor(D_SKIN);
                    canvas.drawCircle(sx, sy, r, paint);
                    paint.setColor(D_LIGHT);
                    canvas.drawCircle(sx + nx * r * 0.42f, sy + ny * r * 0.42f, r * 0.5f, paint);
                    // A belly patch on every third segment, in the lighter tone on every sixth.
                    if (i % 3 == 0) {
                        paint.setColor(i % 6 == 0 ? D_BELLY : D_BELLY_DARK);
                        canvas.drawCircle(sx - nx * r * 0.5f, sy - ny * r * 0.5f, r * 0.48f, paint);
                    }
                }
                px = sx;
                py = sy;
            }
        }

        // cabeça na ponta do corpo, virada para onde ele avança
        float hu = segments / 190f;
        float hx = spineX(hu, t), hy = spineY(hu, height);
        boolean facingLeft = hx <= spineX(Math.max(0, hu - 0.03f), t);
        drawHead(canvas, hx + (facingLeft ? 1 : -1) * sphere * 0.6f, hy,
                sphere * (0.5f + hu * 0.62f) * 1.72f, t, facingLeft);
    }

    /**
     * Horizontal sway: a cosine with 1.25 waves along the body whose phase drifts slowly with
     * time; the amplitude eases in over the first 22% of the body, so the tail starts at the zone
     * center.
     */
    private float spineX(float u, float t) {
        float span = (ballsZone.right - ballsZone.left) * 0.33f;
        float breath = (float) Math.cos(u * Math.PI * 2.5 + Math.PI / 4 + Math.sin(t * 0.5) * 0.1);
        return ballsZone.centerX() + span * ease(u / 0.22f) * breath;
    }

    /**
     * The spine rises in a straight line from half a radius above the wish line to 29% of the
     * height at u = 1, with a 2.5-wave ripple of 3.5% of the height.
     */
    private float spineY(float u, float height) {
        float base = wishGroundY() - radius * 0.5f;
        float up = base - (base - height * 0.29f) * u;
        return up - height * 0.035f * (float) Math.sin(u * Math.PI * 5f);
    }

    // ------------------------------------------------------------------
    // A cabeça, em coordenadas normalizadas
    // ------------------------------------------------------------------

    private void drawHead(Canvas canvas, float hx, float hy, float u, float t, boolean facingLeft) {
        float tilt = -16 + (float) Math.sin(t * 0.9f) * 3;
        canvas.save();
        canvas.translate(hx, hy);
        if (!facingLeft) {
            canvas.scale(-1, 1);
        }
        canvas.rotate(tilt);
        canvas.scale(u, u);

        // juba
        poly(0.25f, -0.82f, 1.45f, -1.2f, 0.95f, -0.62f, 1.75f, -0.5f, 1.05f,
                -0.12f, 1.65f, 0.28f, 0.95f, 0.30f, 1.3f, 0.78f, 0.4f, 0.5f);
        fillLine(canvas, D_MANE, 0.075f);

        // chifre
        poly(-0.25f, -0.86f, 0.55f, -2.0f, 0.5f, -1.5f, 1.0f, -1.9f, 0.62f, -1.22f, 1.2f, -1.4f, 0.35f, -0.78f);
        fillLine(canvas, D_HORN, 0.075f);

        // barba
        poly(-1.25f, 0.62f, -1.05f, 1.2f, -0.8f, 0.78f, -0.5f, 1.3f, -0.3f, 0.86f, 0.1f, 1.2f, 0.25f, 0.7f);
        fillLine(canvas, D_MANE, 0.075f);

        // interior da boca
        poly(-1.95f, 0.06f, -0.35f, 0.22f, -0.3f, 0.6f, -1.9f, 0.34f);
        fillLine(canvas, 0xFF5A0A14, 0.075f);

        // mandíbula
        poly(-1.98f, 0.30f, -1.2f, 0.42f, -0.4f, 0.52f, 0.35f, 0.50f, 0.55f, 0.74f,
                -0.30f, 0.92f, -1.30f, 0.76f, -1.90f, 0.50f);
        fillLine(canvas, D_BELLY, 0.075f);

        // crânio e focinho
        poly(-2.08f, 0.04f, -2.16f, -0.20f, -1.9f, -0.4f, -1.4f, -0.36f, -1.02f, -0.54f,
                -0.62f, -1.0f, -0.08f, -0.94f, 0.48f, -0.66f, 0.80f, -0.20f, 0.72f, 0.30f, 0.20f,
                0.42f, -0.50f, 0.26f, -1.20f, 0.18f, -1.80f, 0.14f);
        fillLine(canvas, D_SKIN, 0.075f);

        // reflexo do focinho e dentes
        poly(-2.05f, -0.16f, -1.88f, -0.34f, -1.4f, -0.30f, -1.0f, -0.46f, -0.62f, -0.92f,
                -0.10f, -0.86f, -0.50f, -0.62f, -0.95f, -0.30f, -1.5f, -0.16f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(D_LIGHT);
        canvas.drawPath(path, paint);
        paint.setColor(0xFFF6F2E4);
        // Six upper and six lower teeth step 0.25 units along the jaw, dropping 0.02 each.
        for (int i = 0; i < 6; i++) {
            float sx = -1.86f + i * 0.25f, sy = i * 0.02f;
            poly(sx, sy + 0.10f, sx + 0.07f, sy + 0.30f, sx + 0.15f, sy + 0.11f);
            canvas.drawPath(path, paint);
            poly(sx + 0.1f, sy + 0.4f, sx + 0.17f, sy + 0.22f, sx + 0.25f, sy + 0.42f);
            canvas.drawPath(path, paint);
        }

        // sobrancelha e narina
        poly(-1.22f, -0.50f, -0.56f, -1.06f, -0.12f, -0.78f, -0.72f, -0.56f);
        fillLine(canvas, D_DARK, 0.06f);
        paint.setColor(D_LINE);
        canvas.drawCircle(-1.95f, -0.2f, 0.07f, paint);

        // bigodes ondulando: contorno escuro e faixa clara por cima
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float sway = (float) Math.sin(t * 1.6f) * 0.3f;
        // Each whisker is a thick dark stroke with a thin light stroke over it; sway moves the
        // first and last control points.
        for (int pass = 0; pass < 2; pass++) {
            paint.setStrokeWidth(pass == 0 ? 0.2f : 0.1f);
            paint.setColor(pass == 0 ? D_LINE : D_LIGHT);
            for (int i = 0; i < 2; i++) {
                path.reset();
                path.moveTo(-1.98f, -0.10f + i * 0.12f);
                path.cubicTo(-2.9f, 0.1f + i * 0.5f + sway, -2.5f, 1.3f + i * 0.3f,
                        -3.4f - i * 0.3f, 1.9f + i * 0.5f + sway);
                canvas.drawPath(path, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();

        // olho brilhante, posicionado fora da transformação
        double tiltAngle = Math.toRadians(tilt);
        float eyeDx = (float) (-0.8f * u * Math.cos(tiltAngle) - (-0.5f * u) * Math.sin(tiltAngle));
        float eyeDy = (float) (-0.8f * u * Math.sin(tiltAngle) + (-0.5f * u) * Math.cos(tiltAngle));
        float eyeX = hx + (facingLeft ? +eyeDx : -eyeDx);
        float eyeY = hy + eyeDy;
        tint(add, 0xFFFF2814, 0.95f);
        float glow = 0.42f + (float) Math.sin(t * 5f) * 0.06f;
        rect.set(eyeX - glow * u, eyeY - glow * u, eyeX + glow * u, eyeY + glow * u);
        canvas.drawBitmap(dot, null, rect, add);
        tint(add, 0xFFFFE8DC, 1f);
        rect.set(eyeX - 0.17f * u, eyeY - 0.08f * u, eyeX + 0.17f * u, eyeY + 0.08f * u);
        canvas.drawBitmap(dot, null, rect, add);
    }

    // ------------------------------------------------------------------
    // Lutador
    // ------------------------------------------------------------------

    private void drawFighter(Canvas canvas, float t, long now, float shake, float calm) {
        // troca de lutador em 420 ms
        float swap = fighterSwap == 0 ? 1 : Math.min(1f, (now - fighterSwap) / 420f);
        if (swap >= 1) {
            fighterSwap = 0;
            fighterOld = null;
        }
        // show fades in while calm goes from 0.5 to 0.9 and again over the first 80% of a fighter
        // change.
        float show = ease((calm - 0.5f) / 0.4f) * ease(swap / 0.8f);
        // This local glow strength hides the int field of the same name: with intensity 0.7 at
        // rest it is 0.7, and with shake at 1 in PLAY it reaches 1.9.
        float power = (intensity + 1.2f * shake) * show;

        float midY = groundY - fighterH * 0.5f;

        // raios girando e duas camadas de chama
        if (rays != null) {
            // The rays turn at 9 degrees per second and grow with shake and power.
            float size = fighterH * (1.35f + shake * 0.5f) * (0.9f + 0.1f * power);
            matrix.reset();
            matrix.postScale(size / rays.getWidth(), size / rays.getHeight());
            matrix.postTranslate(-size / 2, -size / 2);
            matrix.postRotate(t * 9f);
            matrix.postTranslate(fighterX, midY);
            tint(add, aura, 0.6f * power);
            canvas.drawBitmap(rays, matrix, add);
        }
        // Two flame layers with shifted time and smaller scale keep the outlines from moving in
        // step.
        auraFlame(canvas, midY, t, power, 1.0f, 0.58f);
        auraFlame(canvas, midY, t * 1.3f + 2f, power, 0.78f, 0.46f);

        // faíscas subindo
        for (int i = 0; i < 14; i++) {
            // 14 sparks loop from the ground up to 1.08 fighter heights at speeds from five
            // groups, shrinking and fading as they rise.
            float phase = ((t * (0.35f + (i % 5) * 0.06f)) + i * 0.173f) % 1f;
            float x = fighterX + (float) Math.sin(i * 2.4f + t * 0.6f) * fighterH
                    * (0.2f + (i % 3) * 0.05f);
            float y = groundY - phase * 1.08f * fighterH;
            float size = unit * (5f + (i % 4) * 2.2f) * (1 - phase * 0.6f) * (0.7f + 0.6f * power);
            tint(add, FzUi.mix(aura, 0xFFFFFFFF, 0.35f), 0.85f * (1 - phase) * show);
            rect.set(x - size, y - size * 1.5f, x + size, y + size * 1.5f);
            canvas.drawBitmap(dot, null, rect, add);
        }

        // sombra elíptica no chão
        tint(paint, 0xFF000000, 0.55f * show);
        rect.set(fighterX - fighterH * 0.24f, groundY - fighterH * 0.035f,
                fighterX + fighterH * 0.24f, groundY + fighterH * 0.045f);
        canvas.drawBitmap(dot, null, rect, paint);
        paint.setColorFilter(null);

        // o lutador anterior sai para a esquerda esvanecendo
        if (fighterOld != null && swap < 1) {
            // The old fighter fades out in the first half of the change while sliding left by 12%
            // of the fighter height.
            drawArt(canvas, fighterOld, 1 - ease(swap / 0.5f), -fighterH * 0.12f * swap, 1f);
        }
        if (fighter != null) {
            float larger = 1 + (float) Math.sin(t * 2.2f) * 0.006f;
            // The new fighter slides in from 10% to the right and breathes with a ±0.6% scale.
            drawArt(canvas, fighter, show, fighterH * 0.10f * (1 - ease(swap)), larger);
            // A white-mixed flash while changing fighter or shaking.
            if (swap < 1 || shake > 0) {
                tint(add, FzUi.mix(aura, 0xFFFFFFFF, 0.5f),
                        0.9f * (1 - swap) + 0.5f * shake);
                float halo = fighterH * 0.7f;
                rect.set(fighterX - halo, midY - halo, fighterX + halo, midY + halo);
                canvas.drawBitmap(dot, null, rect, add);
            }
        }

        // nome do lutador e dica de toque
        if (!fighterName.isEmpty()) {
            text.setTypeface(FzUi.HEAVY);
            text.setTextSize(15f * unit);
            text.setLetterSpacing(0.02f);
            // Locale.ROOT keeps the upper-casing independent of the device language.
            FzUi.outlined(canvas, text, fighterName.toUpperCase(Locale.ROOT), fighterX,
                    groundY + 21f * unit, FzUi.alpha(0xFFF5F0E6, show), 3.2f * unit);
            text.setTypeface(FzUi.CAPS);
            text.setTextSize(9f * unit);
            text.setLetterSpacing(0.16f);
            FzUi.outlined(canvas, text, "TOQUE PARA TROCAR DE LUTADOR",
                    fighterX, groundY + 35f * unit, FzUi.alpha(0xFFFFD60A, show * 0.9f),
                    2.4f * unit);
            text.setLetterSpacing(0);
        }
    }

    /**
     * Fits the art to fighterH × scale with its feet on groundY, but caps the width at
     * 1.9·fighterX so it never crosses the left edge. With fighterX 200, fighterH 300 and 800×400
     * art, the width 600 is cut to 380 and the height to 190.
     */
    private void drawArt(Canvas canvas, Bitmap art, float alpha, float dx, float scale) {
        float targetH = fighterH * scale;
        float targetW = (art.getWidth() * targetH) / art.getHeight();
        float maxW = fighterX * 1.9f;
        if (targetW > maxW) {
            targetH *= maxW / targetW;
            targetW = maxW;
        }
        rect.set(fighterX - targetW / 2 + dx, groundY - targetH, fighterX + targetW / 2 + dx, groundY);
        paint.setColorFilter(null);
        paint.setAlpha(Math.round(255 * Math.max(0, Math.min(1, alpha))));
        canvas.drawBitmap(art, null, rect, paint);
        paint.setAlpha(255);
    }

    /**
     * Builds a closed ring of 72 samples around an ellipse; on the upper half, where -sin > 0
     * means above the center on screen, the flicker terms push the edge outward and the sides
     * narrow. The loop runs two steps past the start so the midpoint smoothing closes without a
     * corner.
     */
    private void auraFlame(Canvas canvas, float midY, float t, float power,
                           float scale, float opacity) {
        float cx = fighterX;
        float rx = fighterH * 0.27f * scale * (0.92f + power * 0.14f);
        float ry = fighterH * 0.5f * scale * (0.92f + power * 0.14f);
        float cy = midY + fighterH * 0.1f;
        path.reset();
        final int steps = 72;
        float lastX = 0, lastY = 0;
        for (int i = 0; i <= steps + 1; i++) {
            double angle = (i % steps) * Math.PI * 2 / steps;
            float up = (float) Math.max(0, -Math.sin(angle));
            float flicker = 0.5f + 0.5f * (float) Math.sin(angle * 5 + t * 5.5f
                    + Math.sin(t * 1.7f + angle) * 0.8f);
            float lick = 0.28f * up * up + 0.42f * flicker * flicker * flicker
                    + 0.07f * (float) Math.sin(angle * 11 - t * 9);
            float outside = 1 + lick * up;
            float x = cx + rx * (float) Math.cos(angle) * (1 - 0.16f * up * up
                    + 0.06f * (float) Math.sin(angle * 4 + t * 4));
            float y = cy + ry * (float) Math.sin(angle) * outside;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                // Each sample is the control point and the midpoint to the next sample is the end,
                // which gives a smooth curve through the jitter.
                path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            }
            lastX = x;
            lastY = y;
        }
        path.close();
        add.setColorFilter(null);
        // The gradient is clear up to 22% of the radius and brightest at the rim, so the flame
        // reads as a hollow shell around the fighter.
        add.setShader(new RadialGradient(cx, cy, ry * 1.25f,
                new int[]{FzUi.alpha(aura, 0f), FzUi.alpha(aura, 0.42f),
                        FzUi.alpha(FzUi.mix(aura, 0xFFFFFFFF, 0.45f), 0.95f)},
                new float[]{0.22f, 0.66f, 1f}, Shader.TileMode.CLAMP));
        // Opacity is scaled by power and capped at 1; the shader is removed before the rim stroke.
        add.setAlpha(Math.round(255 * Math.min(1f, opacity * power)));
        canvas.drawPath(path, add);
        add.setShader(null);
        add.setStyle(Paint.Style.STROKE);
        add.setStrokeJoin(Paint.Join.ROUND);
        add.setStrokeWidth(unit * 1.3f * scale);
        add.setColor(FzUi.alpha(FzUi.mix(aura, 0xFFFFFFFF, 0.55f),
                Math.min(1f, 0.5f * power)));
        canvas.drawPath(path, add);
        add.setStyle(Paint.Style.FILL);
    }

    // ------------------------------------------------------------------
    // Esferas e Dragon Radar
    // ------------------------------------------------------------------

    private void drawBalls(Canvas canvas, float t, float modeT, float wish, float calm) {
        for (int i = 0; i < BALLS; i++) {
            // In a wish, each ball moves from its grid cell to a row on the wish line spaced 1.12
            // r and shrinks to 48%; each also bobs ±5% r with its own phase.
            float x = bx[i] + (ballsZone.centerX() + radius * 1.12f * (i - 3) - bx[i]) * wish;
            float y = by[i] + (wishGroundY() - by[i]) * wish;
            float drawY = y + (float) Math.sin(t * 1.5f + i * 0.9f) * radius * 0.05f;
            float size = 1f - 0.52f * wish;

            if (mode == INTRO) {
                // cada esfera chega voando de fora da tela
                float u = ease((modeT - 0.15f - 0.12f * i) / 0.75f);
                if (u <= 0) {
                    continue;
                }
                // The direction of arrival, 0.55·i - 2.4 rad, fans from up-left for ball 0 to
                // down-right for ball 6, starting 75% of the width away; the trail points back
                // toward where it came from.
                double a = i * 0.55 - 2.4;
                float d = (1 - u) * getWidth() * 0.75f;
                x += (float) Math.cos(a) * d;
                drawY += (float) Math.sin(a) * d * 0.6f;
                if (u < 1f) {
                    comet(canvas, x, drawY, (float) Math.cos(a), (float) Math.sin(a) * 0.6f, 1 - u);
                }
            } else if (mode == GRANT) {
                // orbitam a luz, se espalham para fora da tela e voltam ao lugar
                float convergeX = ballsZone.centerX() + radius * 1.12f * (i - 3);
                float convergeY = wishGroundY();
                // lift moves the balls from the row to an orbit around the light between 1.7 and
                // 2.8 s; the orbit radius shrinks from 2.4 r to 1.1 r between 2.55 and 3.05 s; fly
                // pulls them outward, speeding up, from 3.1 s; dust brings them back to their grid
                // cells from 4.05 to 4.85 s.
                float lift = ease((modeT - 1.7f) / 1.1f);
                float fly = easeIn((modeT - 3.1f) / 0.75f);
                float dust = ease((modeT - 4.05f) / 0.8f);
                double orbit = modeT * 3.6 + i * (Math.PI * 2 / BALLS);
                float orbitR = radius * (2.4f - ease((modeT - 2.55f) / 0.5f) * 1.3f);
                float orbitX = ballsZone.centerX() + (float) Math.cos(orbit) * orbitR;
                float orbitY = getHeight() * LIGHT_Y + (float) Math.sin(orbit) * orbitR * 0.55f;
                // Outward directions are spread evenly around the circle, with the middle ball,
                // index 3, going straight up.
                double away = (i - 3) * (Math.PI * 2 / BALLS) - Math.PI / 2;
                float dirX = (float) Math.cos(away);
                float dirY = (float) Math.sin(away);
                float far = Math.max(getWidth(), getHeight()) * 0.9f;
                // Once the return starts, the ball travels inward from 90% of the larger view side
                // away, with its trail pointing outward; during the fly-out the trail points back
                // toward the center.
                if (dust > 0) {
                    x = bx[i] + dirX * far * (1 - dust);
                    drawY = by[i] + dirY * far * (1 - dust);
                    if (dust < 1f) {
                        comet(canvas, x, drawY, dirX, dirY, 1 - dust);
                    }
                    size = 1;
                } else {
                    x = convergeX + (orbitX - convergeX) * lift + dirX * far * fly;
                    drawY = convergeY + (orbitY - convergeY) * lift + dirY * far * fly;
                    size = 0.48f + lift * 0.1f;
                    if (fly > 0) {
                        comet(canvas, x, drawY, -dirX, -dirY, 0.95f);
                    }
                }
            }

            // The highlight only shows in idle: 16% larger, raised by 0.18 r, and ringed by a
            // circle that pulses by one unit.
            boolean chosen = i == selected && mode == IDLE;
            if (chosen) {
                size *= 1.16f;
                drawY -= radius * 0.18f;
            }
            // Unselected glow pulses between 0.34 and 0.5, and wish adds up to 0.25.
            float glow = 0.34f + 0.16f * (0.5f + 0.5f * (float) Math.sin(t * 2.3f + i * 1.3f));
            tint(add, chosen ? 0xFFFFD60A : 0xFFFF8A00, (chosen ? 0.75f : glow) + 0.25f * wish);
            float haloR = radius * (chosen ? 2.5f : 1.9f) * size;
            rect.set(x - haloR, drawY - haloR, x + haloR, drawY + haloR);
            canvas.drawBitmap(dot, null, rect, add);

            // Null until setZones has built the bitmaps.
            Bitmap art = ball[i];
            if (art != null) {
                float drawR = radius * 1.2f * size;
                rect.set(x - drawR, drawY - drawR, x + drawR, drawY + drawR);
                paint.setColorFilter(null);
                paint.setAlpha(Math.round(255));
                canvas.drawBitmap(art, null, rect, paint);
                paint.setAlpha(255);
            }
            if (chosen) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.2f * unit);
                paint.setColor(0xFFFFD60A);
                canvas.drawCircle(x, drawY, radius * 1.32f + unit * (float) Math.sin(t * 5f), paint);
                paint.setStyle(Paint.Style.FILL);
            }

            // nome e valor embaixo da esfera
            if (mode == IDLE || (mode == INTRO && calm > 0.92f)) {
                float a = mode == IDLE ? 1f : (calm - 0.92f) / 0.08f;
                text.setTypeface(FzUi.CAPS);
                text.setTextSize(Math.max(8.5f * unit, radius * 0.3f));
                text.setLetterSpacing(0.08f);
                float labelY = by[i] + radius * 1.22f + text.getTextSize() * 0.95f;
                FzUi.outlined(canvas, text, names[i], bx[i], labelY,
                        FzUi.alpha(chosen ? 0xFFFFD60A : 0xFFF5F0E6, a), 2.6f * unit);
                text.setTypeface(FzUi.HEAVY);
                text.setLetterSpacing(0);
                text.setTextSize(Math.max(11f * unit, radius * 0.4f));
                FzUi.outlined(canvas, text, values[i], bx[i], labelY + text.getTextSize() * 1.02f,
                        FzUi.alpha(0xFFFFD60A, a), 3f * unit);
            }
        }
    }

    private void drawRadarItem(Canvas canvas, float t, float wish, float calm) {
        // Visibility: during the intro it follows calm from 0.8 to 1, in PLAY it is 1, otherwise
        // it fades as 1 - 2.2·wish, so the radar is gone once wish passes about 0.45.
        float u = mode == INTRO ? ease((calm - 0.8f) / 0.2f) : (mode == PLAY
                ? 1f : 1 - Math.min(1f, wish * 2.2f));
        if (radarArt == null || u <= 0.01f) {
            return;
        }
        boolean active = radarChosen && mode == IDLE;
        float x = radarX, y = radarY + (float) Math.sin(t * 1.5f + 6.3f) * radius * 0.05f;
        float size = (0.6f + 0.4f * u) * (active ? 1.16f : 1f);
        if (active) {
            y -= radius * 0.18f;
        } else if (radarFresh) {
            // pulsa no começo de cada ciclo de 2 s
            float bt = t % 2f;
            float pulse = (float) Math.max(0, Math.sin(bt * Math.PI * 2.5)) * (bt < 0.8f ? 1f : 0f);
            size *= 1 + 0.1f * pulse;
        }
        float wave = 0.5f + 0.5f * (float) Math.sin(t * (radarFresh ? 4.2f : 2.3f));
        float glow = active ? 0.75f : (radarFresh ? 0.45f + wave * 0.35f : 0.28f + wave * 0.14f);
        tint(add, active ? 0xFFFFD60A : 0xFF78FF96, glow * u);
        float haloR = radius * (active ? 2.5f : (radarFresh ? 2.3f : 1.9f)) * size;
        rect.set(x - haloR, y - haloR, x + haloR, y + haloR);
        canvas.drawBitmap(dot, null, rect, add);
        float drawR = radius * 1.2f * size;
        rect.set(x - drawR, y - drawR, x + drawR, y + drawR);
        paint.setColorFilter(null);
        paint.setAlpha(Math.round(255 * u));
        canvas.drawBitmap(radarArt, null, rect, paint);
        paint.setAlpha(255);

        // onda do radar e 3 pontos piscando
        float ringR = radius * 0.7f * size;
        float ring = (t * 0.8f) % 1f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * unit);
        paint.setColor(FzUi.alpha(0xFFD8FFE4, (1 - ring) * u * 0.9f));
        canvas.drawCircle(x, y, ringR * ring, paint);
        paint.setStyle(Paint.Style.FILL);
        float[][] offs = {{-0.42f, -0.3f}, {0.36f, 0.14f}, {-0.1f, 0.46f}};
        for (int i = 0; i < 3; i++) {
            float a = 0.35f + 0.65f * (float) Math.abs(Math.sin(t * 3.1f + i * 2.1f));
            paint.setColor(FzUi.alpha(0xFFFFD60A, a * u));
            canvas.drawCircle(x + offs[i][0] * ringR, y + offs[i][1] * ringR,
                    0.075f * radius * size, paint);
        }

        if (active) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f * unit);
            paint.setColor(0xFFFFD60A);
            canvas.drawCircle(x, y, radius * 1.32f + unit * (float) Math.sin(t * 5f), paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // selo "NOVO" em estrela, balançando no canto do radar
        if (radarFresh && !active && (mode == IDLE || mode == INTRO)) {
            float badgeX = x + radius * 0.92f * size;
            float badgeY = y - radius * 0.92f * size;
            float badgeR = radius * 0.5f;
            canvas.save();
            canvas.rotate((float) Math.sin(t * 4.2f) * 7f + 12f, badgeX, badgeY);
            burst.reset();
            for (int i = 0; i < 20; i++) {
                double angle = i * Math.PI / 10;
                float r = i % 2 == 0 ? badgeR * 1.22f : badgeR * 0.86f;
                float px = badgeX + (float) Math.cos(angle) * r;
                float py = badgeY + (float) Math.sin(angle) * r;
                if (i == 0) {
                    burst.moveTo(px, py);
                } else {
                    burst.lineTo(px, py);
                }
            }
            burst.close();
            paint.setColor(FzUi.alpha(0xFFFFD60A, u));
            canvas.drawPath(burst, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f * unit);
            paint.setColor(FzUi.alpha(0xFF000000, u));
            canvas.drawPath(burst, paint);
            paint.setStyle(Paint.Style.FILL);
            text.setTypeface(FzUi.HEAVY);
            text.setLetterSpacing(0);
            text.setTextSize(badgeR * 0.62f);
            text.setStyle(Paint.Style.FILL);
            text.setColor(FzUi.alpha(0xFF000000, u));
            canvas.drawText("NOVO", badgeX, FzUi.baseline(text, badgeY), text);
            canvas.restore();
        }

        // Same layout and fade-in as the ball labels, with fixed text.
        if (mode == IDLE || (mode == INTRO && calm > 0.92f)) {
            float a = mode == IDLE ? 1f : (calm - 0.92f) / 0.08f;
            text.setTypeface(FzUi.CAPS);
            text.setTextSize(Math.max(8.5f * unit, radius * 0.3f));
            text.setLetterSpacing(0.08f);
            float labelY = radarY + radius * 1.22f + text.getTextSize() * 0.95f;
            FzUi.outlined(canvas, text, "CONTROLES", radarX, labelY,
                    FzUi.alpha(active ? 0xFFFFD60A : 0xFFF5F0E6, a), 2.6f * unit);
            text.setTypeface(FzUi.HEAVY);
            text.setLetterSpacing(0);
            text.setTextSize(Math.max(11f * unit, radius * 0.4f));
            FzUi.outlined(canvas, text, "Como jogar", radarX, labelY + text.getTextSize() * 1.02f,
                    FzUi.alpha(0xFFA6FFB8, a), 3f * unit);
        }
    }

    // ------------------------------------------------------------------
    // Scouter: poder de luta no rodapé
    // ------------------------------------------------------------------

    private static final float SCOUTER = 38f;

    /**
     * powerShown covers 12% of the remaining gap on each frame and snaps once within 1.5; going
     * from 0 to 1000 it shows 120, then 226, and so on. invalidate keeps frames coming while it
     * counts, even when paused.
     */
    private void drawScouter(Canvas canvas, float t, float calm) {
        float a = ease((calm - 0.8f) / 0.2f);
        if (a <= 0) {
            return;
        }
        // o número corre até o valor novo
        powerShown += (power - powerShown) * 0.12f;
        if (Math.abs(power - powerShown) < 1.5f) {
            powerShown = power;
        } else {
            invalidate();
        }
        float y = ballsZone.bottom - SCOUTER * unit * 0.42f;
        text.setTypeface(FzUi.CAPS);
        text.setTextSize(10f * unit);
        text.setLetterSpacing(0.24f);
        // The label is right-aligned just left of center and the number left-aligned just right of
        // it; the alignment is set back to CENTER at the end because the other labels assume it.
        text.setTextAlign(Paint.Align.RIGHT);
        FzUi.outlined(canvas, text, "PODER DE LUTA", ballsZone.centerX() - 4f * unit,
                FzUi.baseline(text, y), FzUi.alpha(0xFFA6FFB8, 0.92f * a), 2.4f * unit);
        text.setTypeface(FzUi.HEAVY);
        text.setLetterSpacing(0.02f);
        text.setTextSize(24f * unit);
        text.setTextAlign(Paint.Align.LEFT);
        // Locale.GERMANY groups thousands with dots, so 12500 prints as 12.500.
        FzUi.outlined(canvas, text, String.format(Locale.GERMANY, "%,d", Math.round(powerShown)),
                ballsZone.centerX() + 6f * unit, FzUi.baseline(text, y),
                FzUi.alpha(0xFFA6FFB8, a), 3.6f * unit);
        text.setLetterSpacing(0);
        text.setTextAlign(Paint.Align.CENTER);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** Rastro de 7 brilhos que diminuem ao longo de (dx, dy). */
    private void comet(Canvas canvas, float x, float y, float dx, float dy, float a) {
        for (int i = 1; i <= 7; i++) {
            float r = radius * (1.5f - i * 0.14f);
            tint(add, i < 3 ? 0xFFFFD60A : 0xFFFF8A00, a * (0.7f - i * 0.08f));
            float px = x + dx * radius * 0.9f * i;
            float py = y + dy * radius * 0.9f * i;
            rect.set(px - r, py - r, px + r, py + r);
            canvas.drawBitmap(dot, null, rect, add);
        }
    }

    /**
     * Smoothstep clamped to 0..1: 0.25 gives 0.15625 and 0.5 gives 0.5, and anything outside the
     * range sticks to the ends, so (t - start) / length works as a timed 0..1 ramp.
     */
    private static float ease(float u) {
        u = Math.max(0, Math.min(1, u));
        return u * u * (3 - 2 * u);
    }

    /**
     * Quadratic ease-in over the same clamped range; it starts slow, which makes the balls
     * accelerate as they fly out.
     */
    private static float easeIn(float u) {
        u = Math.max(0, Math.min(1, u));
        return u * u;
    }

    /**
     * Replaces the shared path with a closed polygon from x, y pairs; it needs an even number of
     * values, at least two.
     */
    private void poly(float... coords) {
        path.reset();
        path.moveTo(coords[0], coords[1]);
        for (int i = 2; i < coords.length; i += 2) {
            path.lineTo(coords[i], coords[i + 1]);
        }
        path.close();
    }

    /** Preenche o path atual com a cor dada e contorno escuro. */
    private void fillLine(Canvas canvas, int color, float stroke) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke);
        paint.setColor(D_LINE);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    /** Tinge o bitmap desenhado com a cor (filtros em cache) e aplica a opacidade. */
    private void tint(Paint target, int color, float alpha) {
        PorterDuffColorFilter filter = filters.get(color);
        if (filter == null) {
            if (filters.size() > 64) {
                filters.clear();
            }
            filter = new PorterDuffColorFilter(0xFF000000 | color, PorterDuff.Mode.SRC_IN);
            filters.put(color, filter);
        }
        target.setColorFilter(filter);
        target.setAlpha(Math.round(255 * Math.max(0, Math.min(1, alpha))));
    }

    // ------------------------------------------------------------------
    // Entrada e ciclo de vida
    // ------------------------------------------------------------------

    void intro(Runnable introStarted, Runnable done) {
        start(INTRO, done);
        introPending = true;
        this.introStarted = introStarted;
    }

    /**
     * Each grant resets the one-shot apply flag and restarts the dragon clock with a 0.1 s delay.
     */
    void grant(Runnable applied, Runnable done) {
        grantApply = applied;
        grantApplied = false;
        dragonStart = SystemClock.uptimeMillis();
        dragonDelay = 0.1f;
        start(GRANT, done);
    }

    void play(Runnable done) {
        start(PLAY, done);
    }

    /**
     * The dragon clock starts at -1.45 s; there is no completion callback, since WISH only ends
     * through dismiss or another start.
     */
    void summon() {
        dragonStart = SystemClock.uptimeMillis();
        dragonDelay = 1.45f;
        start(WISH, null);
    }

    /**
     * Only leaves WISH; any other mode continues.
     */
    void dismiss() {
        if (mode == WISH) {
            start(IDLE, null);
        }
    }

    boolean wishing() {
        return mode == WISH;
    }

    /**
     * Also drops any pending completion callback without running it, because start overwrites
     * modeDone.
     */
    void reset() {
        start(IDLE, null);
    }

    /** Pausa o loop contínuo: só redesenha sob demanda. */
    void pause() {
        running = false;
    }

    void resume() {
        running = true;
        invalidate();
    }

    void setRadar(boolean chosen, boolean fresh) {
        radarChosen = chosen;
        radarFresh = fresh;
        invalidate();
    }

    boolean busy() {
        return mode != IDLE;
    }

    void setListener(Listener value) {
        listener = value;
    }

    void setBall(int index, String name, String value) {
        names[index] = name;
        values[index] = value;
        invalidate();
    }

    /** Troca o lutador; com {@code animate}, o anterior sai em transição. */
    void setFighter(Bitmap art, String name, int auraColor, boolean animate) {
        fighterOld = animate ? fighter : null;
        fighter = art;
        fighterName = name;
        aura = auraColor;
        fighterSwap = animate ? SystemClock.uptimeMillis() : 0;
        invalidate();
    }

    void setSelected(int index) {
        selected = index;
        invalidate();
    }

    /**
     * normalized is clamped to 0..1 and mapped to an aura strength of 0.55..1.3, so 0.5 gives
     * 0.925; the scouter starts counting on the next drawn frame.
     */
    void setPower(int shown, float normalized) {
        power = shown;
        intensity = 0.55f + 0.75f * Math.max(0, Math.min(1, normalized));
    }

    /**
     * The callback is taken and cleared before posting so a second call cannot post it again;
     * posting runs it after the current draw instead of in the middle of onDraw.
     */
    private void finish() {
        Runnable done = modeDone;
        modeDone = null;
        if (mode != PLAY) {
            mode = IDLE;
        }
        if (done != null) {
            post(done);
        }
    }

    /**
     * Replaces any earlier callback without running it and restarts the mode clock.
     */
    private void start(int newMode, Runnable done) {
        mode = newMode;
        modeStart = SystemClock.uptimeMillis();
        modeDone = done;
        invalidate();
    }

    /** Qual esfera (0..6) fica sob o ponto, ou -1. */
    private int hitBall(float x, float y) {
        int found = -1;
        float best = radius * 1.35f;
        for (int i = 0; i < BALLS; i++) {
            float d = (float) Math.hypot(x - bx[i], y - by[i]);
            if (d < best) {
                best = d;
                found = i;
            }
        }
        return found;
    }

    /**
     * A box 0.6 fighter heights wide, from the top of the art down to 30 units below the ground,
     * which also covers the name label.
     */
    private boolean hitFighter(float x, float y) {
        return x > fighterX - fighterH * 0.3f && x < fighterX + fighterH * 0.3f
                && y > groundY - fighterH && y < groundY + 30f * unit;
    }

    boolean playing() {
        return mode == PLAY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Listener target = listener;
        // Without a listener, no touch is consumed, so events go on to other views.
        if (target == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (mode == INTRO) {
                // toque pula a introdução
                modeStart = 0;
                return true;
            }
            if (mode != IDLE) {
                return false;
            }
            pressX = x;
            pressY = y;
            // In idle the gesture is claimed only when it starts on a ball, the radar or the
            // fighter; otherwise returning false means no ACTION_UP arrives.
            return hitBall(x, y) >= 0 || hitRadar(x, y) || hitFighter(x, y);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mode == IDLE && pressX >= 0) {
            // A tap counts only when the press and the release hit the same target; balls are
            // checked before the radar and the radar before the fighter, and the fighter tap gives
            // no haptic feedback.
            int down = hitBall(pressX, pressY), up = hitBall(x, y);
            if (up >= 0 && up == down) {
                performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                listener.onBall(up);
            } else if (hitRadar(x, y) && hitRadar(pressX, pressY)) {
                performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                listener.onRadar();
            } else if (hitFighter(x, y) && hitFighter(pressX, pressY)) {
                listener.onFighter();
            }
            pressX = -1;
        }
        return true;
    }

    private boolean hitRadar(float x, float y) {
        return Math.hypot(x - radarX, y - radarY) < radius * 1.35f;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // fundo pré-composto em meia resolução
        int cacheWidth = Math.max(1, width / 2), cacheHeight = Math.max(1, height / 2);
        backdrop = Bitmap.createBitmap(cacheWidth, cacheHeight, Bitmap.Config.RGB_565);
        Canvas offscreen = new Canvas(backdrop);
        offscreen.drawColor(0xFF07080F);
        Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        if (background != null) {
            // Cover scaling anchored to the bottom: with a 540×960 cache and a 1000×1000
            // background, the scale is 0.96, so the 960 px square is centered and crops 210 px on
            // each side.
            float scale = Math.max((float) cacheWidth / background.getWidth(),
                    (float) cacheHeight / background.getHeight());
            float drawW = background.getWidth() * scale, drawH = background.getHeight() * scale;
            rect.set((cacheWidth - drawW) / 2, cacheHeight - drawH,
                    (cacheWidth + drawW) / 2, cacheHeight);
            offscreen.drawBitmap(background, null, rect, filter);
        }
        // escurecimento vertical e vinheta radial
        filter.setShader(new LinearGradient(0, 0, 0, cacheHeight,
                new int[]{0xE607080F, 0xA807080F, 0x5207080F, 0x9A07080F},
                new float[]{0f, 0.42f, 0.78f, 1f}, Shader.TileMode.CLAMP));
        offscreen.drawRect(0, 0, cacheWidth, cacheHeight, filter);
        filter.setShader(new RadialGradient(cacheWidth * 0.5f, cacheHeight * 0.52f, cacheWidth * 0.75f,
                new int[]{0x00000000, 0x00000000, 0xB0000000},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        offscreen.drawRect(0, 0, cacheWidth, cacheHeight, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Also clears dragonFrom, so a setGame after the view is attached again builds a new
        // renderer.
        releaseDragon();
    }
}
