/*
 * Custom-drawn game controls: a stepped percentage slider, a segmented selector with a sliding
 * highlight, an outlined text label, a pulsing play button, and a container that positions the
 * arena and controls. Every size is a multiple of FzUi.unit, and the rounded shapes are built into
 * a reused Path by FzUi.slab. The slider and the selector call their listener only when a touch
 * changes the value. Stage gives each child an exact size and position, then passes the computed
 * layout zones to the arena.
 */
package com.solsarex.port;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** Widgets desenhados a mao para a interface do jogo. */
final class FzWidgets {
    private FzWidgets() {}

    /**
     * Slider whose value stays within [min, max] and moves in multiples of step counted from min;
     * ticks with percent labels are drawn under the track at each value in marks.
     */
    static final class Bar extends View {
        interface Listener { void onChanged(int value); }
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path(); private final int min; private final int max; private final int step; private final int[] marks; private final float unit; private int value; private boolean dragging; private Listener listener;
        /**
         * Step is raised to at least 1 and the starting value is clamped, so the first draw
         * already shows a valid position.
         */
        Bar(Context context, int min, int max, int step, int value, int[] marks) { super(context); this.min = min; this.max = max; this.step = Math.max(1, step); this.marks = marks; this.value = Math.max(min, Math.min(max, value)); unit = FzUi.unit(context); label.setTextAlign(Paint.Align.CENTER); label.setTypeface(FzUi.HEAVY); }
        /**
         * Fixed height of 58 units: a 36-unit track and thumb, plus room below for mark ticks and
         * their labels.
         */
        @Override protected void onMeasure(int w, int h) { setMeasuredDimension(MeasureSpec.getSize(w), Math.round(58f * unit)); }
        @Override protected void onDraw(Canvas canvas) {
            float track = 36f * unit, y = track / 2f, stroke = 12f * unit; float thumb = thumbWidth(), x = centerOf(value);
            // The corner radius is scaled by stroke/track so the thin track matches the thumb's
            // rounding; the coloured fill is clipped at the thumb centre and blends yellow to
            // orange by how far value is between min and max.
            FzUi.slab(path, 0, y - stroke / 2f, getWidth(), y + stroke / 2f, 9f * unit * stroke / track); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF202024); canvas.drawPath(path, paint); canvas.save(); canvas.clipRect(0, 0, x, track); paint.setColor(FzUi.mix(0xFFFFD60A, 0xFFFF8A00, (value - min) / (float) (max - min))); canvas.drawPath(path, paint); canvas.restore();
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f * unit); paint.setColor(0xFF5A5A62); canvas.drawPath(path, paint); label.setTypeface(FzUi.CAPS); label.setTextSize(10.5f * unit);
            // Ticks and labels go below the track; the label of the mark equal to the current
            // value is drawn lighter.
            for (int mark : marks) { float mx = centerOf(mark); paint.setColor(0xFF5A5A62); canvas.drawLine(mx, track + unit, mx, track + 5f * unit, paint); label.setColor(mark == value ? 0xFFF5F0E6 : 0xFF7C7870); canvas.drawText(mark + "%", mx, FzUi.baseline(label, track + 13f * unit), label); }
            // While dragging, the thumb widens by one unit on each side and gets a thicker
            // outline.
            float grow = dragging ? unit : 0; FzUi.slab(path, x - thumb / 2f - grow, 0, x + thumb / 2f + grow, track, 9f * unit); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFD60A); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth((dragging ? 2.2f : 1.6f) * unit); paint.setColor(Color.BLACK); canvas.drawPath(path, paint);
            label.setTypeface(FzUi.HEAVY); label.setTextSize(14.5f * unit); label.setColor(0xFF0A0A0C); canvas.drawText(value + "%", x, FzUi.baseline(label, y), label);
        }
        /**
         * On DOWN the parent is asked not to intercept, so a scrolling container cannot take over
         * a horizontal drag; UP applies the final position before clearing dragging, while CANCEL
         * keeps the value it has.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN: if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); dragging = true; move(event.getX()); return true; case MotionEvent.ACTION_MOVE: move(event.getX()); return true; case MotionEvent.ACTION_UP: move(event.getX()); dragging = false; invalidate(); return true; case MotionEvent.ACTION_CANCEL: dragging = false; invalidate(); return true; default: return false; } }
        /**
         * Haptic tick and listener fire only when the snapped value changes; redraw happens every
         * time so drag styling updates.
         */
        private void move(float x) { int next = valueAt(x); if (next != value) { value = next; performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); if (listener != null) listener.onChanged(value); } invalidate(); }
        /**
         * Inverse of centerOf, rounded to the nearest step. Example with unit 1, width 400, range
         * 0..100, step 5: thumb 62, range 338, x=200 gives visual 169, 169/338*100/5 = 10, so 50.
         * Range is floored at 1 for views narrower than the thumb.
         */
        private int valueAt(float x) { float visual = x - thumbWidth() / 2f; float range = Math.max(1, getWidth() - thumbWidth()); int raw = min + Math.round(visual / range * (max - min) / step) * step; return Math.max(min, Math.min(max, raw)); }
        /**
         * Maps min to half a thumb from the left edge and max to half a thumb from the right, so
         * the thumb never leaves the view.
         */
        private float centerOf(int v) { return thumbWidth() / 2f + (getWidth() - thumbWidth()) * (v - min) / (float) (max - min); }
        private float thumbWidth() { return 62f * unit; }
        /**
         * setValue clamps like the constructor but neither vibrates nor calls the listener.
         */
        void setListener(Listener listener) { this.listener = listener; } void setValue(int value) { this.value = Math.max(min, Math.min(max, value)); invalidate(); }
    }

    /**
     * Row of equal segments with one highlighted; the highlight slides between segments instead of
     * jumping.
     */
    static final class Chips extends View {
        interface Listener { void onSelected(int index); }
        /**
         * position is the highlight's fractional segment index, animated toward selected; pressed
         * is -1 when no segment is touched.
         */
        private final String[] labels; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path(); private final float unit; private int selected, pressed = -1; private float position; private ValueAnimator slide; private Listener listener; private int accent = 0xFFFFD60A;
        /**
         * position starts equal to selected, so the highlight begins in place with no animation.
         */
        Chips(Context context, String[] labels, int selected) { super(context); this.labels = labels; this.selected = selected; position = selected; unit = FzUi.unit(context); label.setTextAlign(Paint.Align.CENTER); label.setTypeface(FzUi.HEAVY); }
        @Override protected void onMeasure(int w, int h) { setMeasuredDimension(MeasureSpec.getSize(w), Math.round(38f * unit)); }
        @Override protected void onDraw(Canvas canvas) {
            // Each shape is one radius wider than its segment, so the width leaves one radius plus
            // the gaps. Example, width 300, unit 1, three labels: segment (300-9-8)/3 = 94.33,
            // last shape spans 196.67 to 300.
            float height = getHeight(), radius = 9f * unit, gap = 4f * unit; float segment = (getWidth() - radius * 1f - gap * (labels.length - 1)) / labels.length;
            for (int i = 0; i < labels.length; i++) { float x = i * (segment + gap); FzUi.slab(path, x, 2f * unit, x + segment + radius, height - 2f * unit, radius); paint.setStyle(Paint.Style.FILL); paint.setColor(i == pressed ? 0xFF3A3A40 : 0xFF202024); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f * unit); paint.setColor(0xFF5A5A62); canvas.drawPath(path, paint); }
            // Drawn after all segments so it covers them, one unit wider on each side and full
            // height.
            float selectedX = position * (segment + gap); FzUi.slab(path, selectedX - unit, 0, selectedX + segment + radius + unit, height, radius); paint.setStyle(Paint.Style.FILL); paint.setColor(accent); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f * unit); paint.setColor(Color.BLACK); canvas.drawPath(path, paint);
            // Each label's colour goes from light to dark as position nears its index, so text
            // crossfades during a slide; long labels are shrunk to fit the segment less 6 units.
            for (int i = 0; i < labels.length; i++) { float x = i * (segment + gap) + segment / 2f + radius / 2f; float a = Math.max(0, 1f - Math.abs(position - i)); label.setTextSize(13.5f * unit); float max = segment - 6f * unit; float width = label.measureText(labels[i]); if (width > max) label.setTextSize(13.5f * unit * max / width); label.setColor(FzUi.mix(0xFFF5F0E6, 0xFF0A0A0C, a)); canvas.drawText(labels[i], x, FzUi.baseline(label, height / 2f), label); }
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // Repeats the onDraw geometry with 9 and 4 units as radius and gap, minus half a
            // radius because segments' centres sit that far right; the index is clamped to a valid
            // segment.
            float segment = (getWidth() - 9f * unit - 4f * unit * (labels.length - 1)) / labels.length; int index = (int) ((event.getX() - 9f * unit / 2f) / (segment + 4f * unit)); index = Math.max(0, Math.min(labels.length - 1, index));
            // Selection happens on UP, for the segment under the finger at release; releasing on
            // the selected segment only clears the pressed shade.
            switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN: pressed = index; invalidate(); return true; case MotionEvent.ACTION_MOVE: pressed = index; invalidate(); return true; case MotionEvent.ACTION_UP: pressed = -1; if (index != selected) { performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); setSelected(index); if (listener != null) listener.onSelected(index); } invalidate(); return true; case MotionEvent.ACTION_CANCEL: pressed = -1; invalidate(); return true; default: return false; }
        }
        /**
         * Any running slide is cancelled and the new one starts from the current position, so an
         * interrupted slide continues smoothly over 170 ms; calls from code do not reach the
         * listener.
         */
        void setSelected(int index) { if (index == selected) return; selected = index; if (slide != null) slide.cancel(); slide = ValueAnimator.ofFloat(position, index); slide.setDuration(170); slide.addUpdateListener(a -> { position = (float) a.getAnimatedValue(); invalidate(); }); slide.start(); }
        void setListener(Listener listener) { this.listener = listener; } void setAccent(int accent) { this.accent = accent; invalidate(); }
    }

    /**
     * Single line of outlined text that scales itself down when given less width than it needs.
     */
    static final class Label extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private String text; private int color; private final float stroke;
        /**
         * Outline width is a fifth of the text size, at least 2 px.
         */
        Label(Context context, String text, float sizeDp, int color, Typeface typeface, float spacing) { super(context); float unit = FzUi.unit(context); this.text = text; this.color = color; paint.setTypeface(typeface); paint.setTextSize(sizeDp * unit); paint.setLetterSpacing(spacing); stroke = Math.max(2f, sizeDp * unit * .2f); }
        /**
         * Wanted width adds the outline on both sides plus 30% of the text size; resolveSize lets
         * the parent's limits win.
         */
        @Override protected void onMeasure(int w, int h) { int width = Math.round(paint.measureText(text) + stroke * 2f + paint.getTextSize() * .3f); int height = Math.round(paint.descent() - paint.ascent() + stroke); setMeasuredDimension(resolveSize(width, w), resolveSize(height, h)); }
        /**
         * Overflowing text is scaled about the left edge at mid height; no scaling when the
         * available width is zero or less.
         */
        @Override protected void onDraw(Canvas canvas) { float max = getWidth() - stroke * 2f; float width = paint.measureText(text); canvas.save(); if (width > max && max > 0) { float scale = max / width; canvas.scale(scale, scale, 0, getHeight() / 2f); } FzUi.outlined(canvas, paint, text, stroke, FzUi.baseline(paint, getHeight() / 2f), color, stroke); canvas.restore(); }
        /**
         * A new text changes the wanted width, so layout is requested as well as a redraw.
         */
        void setText(String value) { if (!value.equals(text)) { text = value; requestLayout(); invalidate(); } }
        void setColor(int value) { color = value; invalidate(); }
    }

    /**
     * Play button drawn from splash art: a dark shadow copy plus a tinted copy, with the label
     * text over it and a looping pulse.
     */
    static final class Play extends View {
        /**
         * pulse runs between 0 and 1 from the animator; press is 1 while a touch is down.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF rect = new RectF(); private final Bitmap splash; private final float unit; private final ValueAnimator animator; private String label = "JOGAR", kicker = "READY?"; private float pulse, press;
        Play(Context context) { super(context); unit = FzUi.unit(context); splash = FzElenco.art(context, "fz_tinta_b"); text.setTextAlign(Paint.Align.CENTER); setClickable(true);
            // Goes 0 to 1 and back, each way in 1300 ms, without end, redrawing on every frame.
            animator = ValueAnimator.ofFloat(0, 1); animator.setDuration(1300); animator.setRepeatCount(ValueAnimator.INFINITE); animator.setRepeatMode(ValueAnimator.REVERSE); animator.addUpdateListener(a -> { pulse = (float) a.getAnimatedValue(); invalidate(); }); }
        // The pulse runs only while the button is on screen.
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); animator.start(); }
        @Override protected void onDetachedFromWindow() { animator.cancel(); super.onDetachedFromWindow(); }
        /**
         * press only changes the drawing; handling goes to the base View, so clicks still work
         * through setClickable.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { press = 1; invalidate(); } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) { press = 0; invalidate(); } return super.onTouchEvent(event); }
        @Override protected void onDraw(Canvas canvas) {
            // Scale about the centre grows up to 2.5% with the pulse and shrinks 5% while pressed,
            // e.g. both at 1 gives 0.975.
            float w = getWidth(), h = getHeight(); float s = 1f + pulse * .025f - press * .05f; canvas.save(); canvas.scale(s, s, w / 2f, h / 2f);
            // SRC_IN keeps the art's shape but fills it with one colour: first a translucent black
            // copy moved 3 and 4 units down-right as a shadow, then the rect moves back for the
            // main copy, whose blend toward pale yellow grows with pulse and gets 1 added while
            // pressed.
            if (splash != null) { rect.set(w * .01f + 3f * unit, h * .02f + 4f * unit, w * .99f + 3f * unit, h * .98f + 4f * unit); paint.setColorFilter(new PorterDuffColorFilter(0xB0000000, PorterDuff.Mode.SRC_IN)); canvas.drawBitmap(splash, null, rect, paint); rect.offset(-3f * unit, -4f * unit); paint.setColorFilter(new PorterDuffColorFilter(FzUi.mix(0xFFFFD60A, 0xFFFFF3A0, pulse * .35f + press), PorterDuff.Mode.SRC_IN)); canvas.drawBitmap(splash, null, rect, paint); }
            // Main label is 44% of the height, shrunk to at most half the width, centred at 37%
            // across.
            text.setTypeface(FzUi.HEAVY); text.setColor(0xFF0A0A0C); text.setLetterSpacing(.02f); text.setTextSize(h * .44f); float max = w * .5f; float width = text.measureText(label); if (width > max) text.setTextSize(h * .44f * max / width); canvas.drawText(label, w * .37f, FzUi.baseline(text, h * .53f), text);
            // The small letter-spaced kicker uses its y directly as the baseline, above the main
            // label.
            text.setTypeface(FzUi.CAPS); text.setLetterSpacing(.26f); text.setTextSize(h * .105f); canvas.drawText(kicker, w * .33f, h * .31f, text); canvas.restore();
        }
        void setLabel(String main, String sub) { label = main; kicker = sub; invalidate(); }
    }

    /**
     * Full-size container; the add order sets draw order, arena at the bottom and overlay on top.
     */
    static final class Stage extends ViewGroup {
        private final FzArena arena; private final View panel, play, wish, capsule, overlay; private final float unit;
        /**
         * Children may draw past their own bounds, as the play button does when its pulse scales
         * it above 1.
         */
        Stage(Context context, FzArena arena, View panel, View play, View wish, View capsule, View overlay) { super(context); this.arena = arena; this.panel = panel; this.play = play; this.wish = wish; this.capsule = capsule; this.overlay = overlay; unit = FzUi.unit(context); setClipChildren(false); addView(arena); addView(panel); addView(play); addView(wish); addView(capsule); addView(overlay); }
        @Override protected void onMeasure(int w, int h) { setMeasuredDimension(MeasureSpec.getSize(w), MeasureSpec.getSize(h)); }
        /**
         * Example, 1000x500 px, unit 1: panel 320 wide at 668..988; play 660..994 by 396..492;
         * figure 400, heroRight 132, hitLeft 256, availableRight 660, span 404; wish 250 from 270,
         * capsule 120 from 526, both 446..488.
         */
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) { float width = r - l, height = b - t, pad = 12f * unit; place(arena, 0, 0, width, height); place(overlay, 0, 0, width, height); float panelWidth = Math.max(270f * unit, Math.min(400f * unit, width * .32f)); float panelRight = width - pad, left = panelRight - panelWidth, top = pad, panelBottom = height - pad - 92f * unit; place(panel, left, top, panelRight, panelBottom - 4f * unit); place(play, left - 8f * unit, panelBottom, panelRight + 6f * unit, height - pad + 4f * unit); float figureHeight = Math.min(height * .80f, width * .26f / .6f); float heroRight = pad + figureHeight * .3f, controlTop = height - 44f * unit; float hitLeft = heroRight + figureHeight * .3f + 4f * unit, availableRight = left - 8f * unit; float span = availableRight - hitLeft; float wishWidth = Math.min(span * .62f, 250f * unit), capsuleWidth = Math.min(span * .32f, 120f * unit); float wishLeft = hitLeft + (span - wishWidth - capsuleWidth - 6f * unit) / 2f; place(wish, wishLeft, height - pad - 42f * unit, wishLeft + wishWidth, height - pad); place(capsule, wishLeft + wishWidth + 6f * unit, height - pad - 42f * unit, wishLeft + wishWidth + 6f * unit + capsuleWidth, height - pad); arena.setZones(heroRight, controlTop, figureHeight, hitLeft, pad, availableRight, height - pad - 42f * unit - 4f * unit); }
        /**
         * Sizes use rounded edges measured with EXACTLY, so children take the given box; negative
         * sizes become 0.
         */
        private static void place(View view, float l, float t, float r, float b) { int left = Math.round(l), top = Math.round(t), right = Math.round(r), bottom = Math.round(b); view.measure(MeasureSpec.makeMeasureSpec(Math.max(0, right - left), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, bottom - top), MeasureSpec.EXACTLY)); view.layout(left, top, right, bottom); }
    }
}
