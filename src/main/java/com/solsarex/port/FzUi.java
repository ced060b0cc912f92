package com.solsarex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base visual do launcher: unidade de layout, fontes, cores, texto contornado e as placas
 * inclinadas (slabs) dos botoes e paineis.
 */
final class FzUi {

    // Fontes da plataforma (nenhuma fonte em assets).
    static final Typeface HEAVY = Typeface.create("sans-serif-black", Typeface.NORMAL);
    static final Typeface CAPS = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    static final Typeface TEXT = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);

    private FzUi() {
    }

    /**
     * Prepara a UI do processo antes de montar uma tela. As fontes sao da plataforma e nascem com
     * a classe, entao basta que a classe carregue aqui (tambem no processo ":game").
     */
    static void setup(Context context) {
    }

    /** Pixels por unidade: o lado menor da tela vale 360 unidades, em qualquer orientacao. */
    static float unit(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) / 360f;
    }

    /** dp em pixels, arredondado (pode dar 0 em telas de baixa densidade). */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** A cor com o alfa multiplicado por {@code alpha} (limitado a 0..1). */
    static int alpha(int color, float alpha) {
        float a = Math.max(0f, Math.min(1f, alpha));
        return (color & 0x00FFFFFF) | (Math.round((color >>> 24) * a) << 24);
    }

    /** Mistura canal a canal (ARGB): t 0 da {@code a}, t 1 da {@code b}; t fora de 0..1 e limitado. */
    static int mix(int a, int b, float t) {
        float s = Math.max(0f, Math.min(1f, t));
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = (a >>> shift) & 0xFF, to = (b >>> shift) & 0xFF;
            out |= Math.round(from + (to - from) * s) << shift;
        }
        return out;
    }

    /** Baseline que centraliza o texto do paint na vertical em {@code centre}. */
    static float baseline(Paint paint, float centre) {
        return centre - (paint.ascent() + paint.descent()) / 2f;
    }

    /**
     * Texto com contorno preto de largura {@code stroke} por baixo do preenchimento na cor dada.
     * O contorno segue o alfa da cor, e o paint volta em FILL com essa cor.
     */
    static void outlined(Canvas canvas, Paint paint, String text, float x, float y, int color, float stroke) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke);
        paint.setColor(color & 0xFF000000);
        canvas.drawText(text, x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Poe em {@code path} uma placa inclinada: o topo corre {@code radius} para a direita da base,
     * e os quatro cantos sao arredondados na mesma medida (o menos que a placa comporta).
     */
    static void slab(Path path, float l, float t, float r, float b, float radius) {
        path.reset();
        float lean = Math.max(0f, Math.min(radius, (r - l) / 2f));
        float side = (float) Math.hypot(lean, b - t);
        if (side <= 0f) {
            path.addRect(l, t, r, b, Path.Direction.CW);
            return;
        }
        float c = Math.max(0f, Math.min(radius, Math.min(r - l - lean, side) / 2f));
        // Passo ao longo do lado inclinado, descendo da direita para a esquerda.
        float sx = lean / side * c, sy = (b - t) / side * c;
        path.moveTo(l + lean + c, t);
        path.lineTo(r - c, t);
        path.quadTo(r, t, r - sx, t + sy);
        path.lineTo(r - lean + sx, b - sy);
        path.quadTo(r - lean, b, r - lean - c, b);
        path.lineTo(l + c, b);
        path.quadTo(l, b, l + sx, b - sy);
        path.lineTo(l + lean - sx, t + sy);
        path.quadTo(l + lean, t, l + lean + c, t);
        path.close();
    }

    /** Encolhe a view ao toque e a devolve ao soltar; o clique segue para o OnClickListener. */
    static void pressable(View view) {
        view.setClickable(true);
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(90).start();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
            }
            return false;
        });
    }

    /** Ponto branco suave, opaco no centro e sumindo ate a borda; para pintar com filtro de cor. */
    static Bitmap softDot(int size) {
        int[] pixels = new int[size * size];
        float half = size / 2f;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float dx = (x + 0.5f - half) / half, dy = (y + 0.5f - half) / half;
                float fall = Math.max(0f, 1f - (dx * dx + dy * dy));
                pixels[y * size + x] = (Math.round(255 * fall * fall) << 24) | 0x00FFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * Fundo de placa: face inclinada com borda, e por baixo um degrau de {@code depth} unidades na
     * cor da borda escurecida (o "lado" da placa em 3D). Raio, borda e degrau em unidades.
     */
    static final class Slab extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final float radius, stroke, depth;
        private int fill, edge;
        private int alpha = 255;

        Slab(Context context, int fill, int edge, float radius, float stroke, float depth) {
            float unit = unit(context);
            this.fill = fill;
            this.edge = edge;
            this.radius = radius * unit;
            this.stroke = stroke * unit;
            this.depth = depth * unit;
        }

        void colors(int fill, int edge) {
            this.fill = fill;
            this.edge = edge;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float half = stroke / 2f;
            float l = bounds.left + half, t = bounds.top + half;
            float r = bounds.right - half, b = bounds.bottom - half - depth;
            if (depth > 0) {
                slab(path, l, t + depth, r, b + depth, radius);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(faded(mix(edge, 0xFF000000, 0.55f)));
                canvas.drawPath(path, paint);
            }
            slab(path, l, t, r, b, radius);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(faded(fill));
            canvas.drawPath(path, paint);
            if (stroke > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                paint.setColor(faded(edge));
                canvas.drawPath(path, paint);
            }
        }

        private int faded(int color) {
            return alpha(color, alpha / 255f);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
