/*
 * Lays out only the first child, shrinking it to fit the parent's height and centering it
 * vertically. onMeasure measures the child at full width with unbounded height and, when it is too
 * tall, picks a scale and remeasures it wider so its content reflows. onLayout then applies that
 * scale from the top-left corner and offsets the child down. The scale field carries the result
 * from onMeasure to onLayout, so measure must run first.
 */
package com.solsarex.port;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Escala um filho único para caber na altura do pai (até 4 passes, escala mínima 0.5) e o
 * centraliza verticalmente quando sobra altura.
 */
public class FitLayout extends ViewGroup {
    /**
     * Set by onMeasure and read by onLayout; reset to 1 on every measure.
     */
    private float scale = 1f;

    public FitLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child == null) return;
        int cw = child.getMeasuredWidth();
        int ch = child.getMeasuredHeight();
        child.layout(0, 0, cw, ch);
        child.setPivotX(0);
        child.setPivotY(0);
        child.setScaleX(scale);
        child.setScaleY(scale);
        float occupied = ch * scale;
        // Free height split in half; e.g. parent 800, child 600 at scale 1 gives pad 100, and an
        // overflowing child gives 0.
        float pad = Math.max(0, (b - t - occupied)) / 2f;
        child.setTranslationY(pad);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        View child = getChildAt(0);
        int w = MeasureSpec.getSize(wSpec);
        int h = MeasureSpec.getSize(hSpec);
        if (child == null || child.getVisibility() == GONE) {
            setMeasuredDimension(w, h);
            return;
        }
        child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int ch = child.getMeasuredHeight();
        scale = 1f;
        for (int i = 0; i < 4; i++) {
            // A height of 0, as from an unspecified spec, means no limit, so nothing is scaled;
            // the +1 absorbs rounding.
            if (h <= 0 || ch * scale <= h + 1) break;
            // E.g. h 600, ch 1000 gives 0.6; the child is remeasured at w/0.6 so it draws back to
            // w after scaling. Reflow changes the height, hence up to four passes.
            scale = Math.max(0.5f, h / (float) ch);
            int reW = Math.round(w / scale);
            child.measure(MeasureSpec.makeMeasureSpec(reW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            ch = child.getMeasuredHeight();
        }
        setMeasuredDimension(w, h > 0 ? h : Math.round(ch * scale));
    }
}
