/*
 * Builds two full-screen menu overlays entirely in code: a fighter picker and a wish picker.
 * Roster loads every fighter's grid portrait once, preselects the fighter whose code matches the
 * saved code, and keeps a current index that the enlarged preview and one custom-drawn grid view
 * share. A tap on a grid cell goes through show, which updates the index, swaps the preview and
 * redraws the grid. Wish builds one card per entry of parallel string arrays, starts hidden, and
 * is driven by show, then granted or hide, with picks and back presses passed to callbacks. All
 * sizes scale by a per-context unit from FzUi.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Telas de menu: o seletor de lutadores (um retrato grande + uma grade
 * com um quadro por lutador) e a escolha de desejo do Shenron (um cartao por opcao).
 */
final class FzScenes {

    private FzScenes() {
    }

    /** Botao de bloco: primario = amarelo com contorno preto; secundario = escuro com contorno cinza. */
    private static TextView button(Context context, String text, boolean primary) {
        // Dark text sits on the primary yellow fill and light text on the secondary dark fill, so
        // both variants stay readable.
        TextView view = text(context, text, 12f, primary ? 0xFF0A0A0C : 0xFFF5F0E6);
        view.setTypeface(FzUi.HEAVY);
        view.setGravity(Gravity.CENTER);
        FzUi.Slab slab = new FzUi.Slab(context,
                primary ? 0xFFFFD60A : 0xFF202024,
                primary ? 0xFF000000 : 0xFF5A5A62,
                7f, 1.4f, 0f);
        view.setBackground(slab);
        FzUi.pressable(view);
        return view;
    }

    /**
     * Size is given in units and set as raw pixels (for example 12 units with a unit of 2.5 gives
     * 30 px), so text scales with the same unit as the layout rather than with the system font
     * scale; font padding is dropped so text lines up tightly inside small tiles.
     */
    private static TextView text(Context context, String value, float units, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, units * FzUi.unit(context));
        view.setTextColor(color);
        view.setTypeface(FzUi.TEXT);
        view.setIncludeFontPadding(false);
        return view;
    }

    /** "Escolha seu lutador": preview grande a esquerda + grade de quadros a direita. */
    static final class Roster extends FrameLayout {

        private final float unit;
        private final List<FzElenco.Lutador> fighters;
        /**
         * Parallel to fighters by index; an entry may be null, and onDraw then leaves that cell
         * with only its fill and outline.
         */
        private final Bitmap[] faces;
        private final ImageView preview;
        private final FzWidgets.Label name;
        private final Grid grid;
        /**
         * Selected fighter index; it stays 0 when no code matches savedCode, including when
         * savedCode is null.
         */
        private int current;

        Roster(Context context, String savedCode,
               Consumer<FzElenco.Lutador> onStart, Runnable onBack) {
            super(context);
            this.unit = FzUi.unit(context);
            setBackgroundColor(0xFF07080F);
            // A clickable root consumes touches, so taps on empty areas do not fall through to
            // views behind the overlay.
            setClickable(true);

            // The list order fixes both grid order and the indices used by faces and current.
            this.fighters = FzElenco.all(context);
            faces = new Bitmap[fighters.size()];
            for (int i = 0; i < faces.length; i++) {
                faces[i] = FzElenco.art(context, "fz_p_" + fighters.get(i).code);
                // The loop does not stop at the first match, so if codes repeat the last matching
                // fighter is preselected.
                if (fighters.get(i).code.equals(savedCode)) current = i;
            }

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(dp(26), dp(12), dp(22), dp(12));
            addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // Vinheta: figura grande sobre o escuro, com o nome do lutador embaixo.
            FrameLayout vignette = new FrameLayout(context);
            preview = new ImageView(context);
            // FIT_END anchors the figure to the bottom-right of the vignette, next to the grid.
            preview.setScaleType(ImageView.ScaleType.FIT_END);
            LayoutParams previewLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Reserves space at the bottom so the figure ends above the name label.
            previewLp.bottomMargin = dp(44);
            vignette.addView(preview, previewLp);
            // Fade para o escuro embaixo pro nome ler bem por cima da figura.
            android.view.View fade = new android.view.View(context);
            android.graphics.drawable.GradientDrawable fadeGrad =
                    new android.graphics.drawable.GradientDrawable(
                            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{0x0007080F, 0xFF07080F});
            fade.setBackground(fadeGrad);
            LayoutParams fadeLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(70), Gravity.BOTTOM);
            // The fade covers from 40 to 110 units above the bottom, overlapping the lower 66
            // units of the preview, which ends 44 units up.
            fadeLp.bottomMargin = dp(40);
            vignette.addView(fade, fadeLp);
            name = new FzWidgets.Label(context, "", 19f, 0xFFF5F0E6, FzUi.HEAVY, 0.01f);
            vignette.addView(name, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            // Weights 0.9 against 2 give the vignette about 31% of the row width.
            layout.addView(vignette, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.9f));

            // Grade: cabecalho, explicacao da aura, grade de quadros.
            LinearLayout right = new LinearLayout(context);
            right.setOrientation(LinearLayout.VERTICAL);
            LinearLayout head = new LinearLayout(context);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(new FzWidgets.Label(context, "ESCOLHA O SEU LUTADOR", 21f,
                            0xFFFFD60A, FzUi.HEAVY, 0.01f),
                    new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            TextView voltar = button(context, "VOLTAR", false);
            voltar.setOnClickListener(v -> onBack.run());
            head.addView(voltar, new LinearLayout.LayoutParams(dp(96), dp(34)));
            TextView iniciar = button(context, "ESCOLHER", true);
            // The fighter is read when the button is tapped, so it reflects the latest grid
            // selection.
            iniciar.setOnClickListener(v -> onStart.accept(fighters.get(current)));
            LinearLayout.LayoutParams startLp = new LinearLayout.LayoutParams(dp(116), dp(34));
            startLp.leftMargin = dp(6);
            head.addView(iniciar, startLp);
            right.addView(head);
            TextView note = text(context,
                    "Ele fica na tela do launcher, com a aura na cor dele."
                            + " Não muda nada no jogo.",
                    11f, 0xFFB9B4AA);
            note.setPadding(dp(4), dp(2), 0, dp(8));
            right.addView(note);
            grid = new Grid(context);
            // Zero height with weight 1 lets the grid take all height left under the header and
            // note.
            right.addView(grid, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 2f);
            rightLp.leftMargin = dp(10);
            layout.addView(right, rightLp);

            // Must run after grid is assigned, because show invalidates it.
            show(current);
        }

        private int dp(float value) {
            return Math.round(value * unit);
        }

        private void show(int index) {
            current = index;
            FzElenco.Lutador f = fighters.get(index);
            // The bust flag picks between two art prefixes; the grid itself always uses the
            // "fz_p_" art.
            Bitmap bust = FzElenco.art(getContext(), (f.bust ? "fz_b_" : "fz_f_") + f.code);
            preview.setImageBitmap(bust);
            // Troca de lutador: o retrato entra pela esquerda com fade.
            preview.setAlpha(0.30f);
            preview.setTranslationX(-dp(20));
            preview.animate().alpha(1f).translationX(0f).setDuration(180).start();
            name.setText(f.name.toUpperCase(Locale.ROOT));
            // The name colour is the fighter's aura blended with white by FzUi.mix at factor 0.25.
            name.setColor(FzUi.mix(f.aura, 0xFFFFFFFF, 0.25f));
            // Redraw so the highlight moves to the new cell.
            grid.invalidate();
        }

        /** Desenha todos os quadros numa view so: fundo, retrato recortado e contorno. */
        private final class Grid extends android.view.View {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            private final Path path = new Path();
            private final RectF rect = new RectF();
            /**
             * Placeholder until the first size is known; before that cell is 0, so touches are
             * ignored.
             */
            private int columns = 9;
            private float cell;

            Grid(Context context) {
                super(context);
            }

            @Override
            protected void onSizeChanged(int w, int h, int ow, int oh) {
                // Escolhe entre 5 e 15 colunas o numero que da o maior quadro cabendo no painel.
                float bestCell = 0f;
                final int n = faces.length;
                // Worked example: 30 fighters in a 600x200 panel give 10 columns of 60 px, since 9
                // columns need 4 rows (min(66.7, 50) = 50) and 11 give min(54.5, 66.7) = 54.5.
                // Strict > keeps the smaller column count on ties; with no fighters rows is 0,
                // height divides to infinity, and 5 columns win.
                for (int c = 5; c <= 15; c++) {
                    int rows = (n + c - 1) / c;
                    float size = Math.min(w / (float) c, h / (float) rows);
                    if (size > bestCell) {
                        bestCell = size;
                        columns = c;
                    }
                }
                cell = bestCell;
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // Corner and inset scale with the cell, so the tile shape stays the same at any
                // size.
                float corner = cell * 0.10f;
                float inset = cell * 0.05f;
                for (int i = 0; i < faces.length; i++) {
                    // Cells fill row by row from the top-left; leftover width or height stays
                    // empty at the right and bottom.
                    float left = (i % columns) * cell;
                    float top = (i / columns) * cell;
                    boolean selected = i == current;
                    FzUi.slab(path, left + inset, top + inset,
                            left + cell - inset, top + cell - inset, corner);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(selected
                            ? FzUi.alpha(fighters.get(i).aura, 0.55f) : 0xFF17171B);
                    canvas.drawPath(path, paint);
                    if (faces[i] != null) {
                        // Only the portrait is clipped to the rounded slab; restoring before the
                        // stroke keeps the outline unclipped.
                        canvas.save();
                        canvas.clipPath(path);
                        rect.set(left + inset, top + inset,
                                left + cell - inset, top + cell - inset);
                        // The paint is shared, and drawBitmap uses its alpha, so resetting to
                        // opaque white keeps the portrait from inheriting the translucent selected
                        // fill.
                        paint.setColor(0xFFFFFFFF);
                        // A null source rectangle draws the whole bitmap, scaled into the inset
                        // cell.
                        canvas.drawBitmap(faces[i], null, rect, paint);
                        canvas.restore();
                    }
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(unit * (selected ? 2.6f : 1.1f));
                    paint.setColor(selected ? 0xFFFFD60A : 0xFF4A4A52);
                    canvas.drawPath(path, paint);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Claiming ACTION_DOWN is required to receive the matching ACTION_UP.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) return true;
                // Moves and cancels are consumed without action, and cell <= 0 means no layout has
                // happened yet.
                if (event.getActionMasked() != MotionEvent.ACTION_UP || cell <= 0) return true;
                int col = (int) (event.getX() / cell);
                int row = (int) (event.getY() / cell);
                int index = row * columns + col;
                // The x check stops taps right of the last column from wrapping into the next row:
                // with 10 columns of 60 px, x = 650 gives col 10 and index 10 on row 0, which is
                // rejected here. Taps below the last fighter fail the length check, and tapping
                // the current cell does nothing.
                if (event.getX() < columns * cell && index >= 0
                        && index < faces.length && index != current) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    show(index);
                }
                return true;
            }
        }
    }

    /** Escolha de desejo do Shenron: um cartao por opcao. */
    static final class Wish extends FrameLayout {

        private final float unit;
        private final FzWidgets.Label title;
        private final FzWidgets.Label granted;
        private final TextView back;
        private final LinearLayout column;
        private final View[] cards;

        /**
         * The arrays are read in parallel by index, and names fixes the card count, so the other
         * three must be at least as long; a recommended index outside that range highlights no
         * card.
         */
        Wish(Context context, String[] names, String[] tags, String[] details, String[] tips,
             int recommended, IntConsumer onPick, Runnable onBack) {
            super(context);
            this.unit = FzUi.unit(context);
            setClickable(true);

            column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            title = new FzWidgets.Label(context, "DIGA O SEU DESEJO", 21f,
                    0xFFC8FFD2, FzUi.HEAVY, 0.02f);
            column.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            TextView hint = text(context, "Shenron ajusta todas as esferas de uma vez.", 10.5f, 0xFFCFE8D4);
            hint.setShadowLayer(unit * 4f, 0, unit, 0xFF000000);
            hint.setPadding(dp(4), 0, 0, dp(5));
            column.addView(hint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            cards = new View[names.length];
            for (int i = 0; i < names.length; i++) {
                // A final copy of the index for the click listener, which passes it to onPick.
                final int choice = i;
                boolean suggested = i == recommended;
                LinearLayout card = new LinearLayout(context);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(dp(20), dp(5), dp(18), dp(9));
                // The recommended card gets a yellow outline and title, and the others get green.
                card.setBackground(new FzUi.Slab(context,
                        0xEE06180F, suggested ? 0xFFFFD60A : 0xFF78FF96, 10f, 1.8f, 3f));
                card.addView(new FzWidgets.Label(context, names[i], 15f, suggested ? 0xFFFFD60A : 0xFFC8FFD2,
                        FzUi.HEAVY, 0.01f), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                TextView tag = text(context,
                        tags[i].toUpperCase(Locale.ROOT) + "  ·  " + details[i], 10.5f, 0xFFF5F0E6);
                tag.setPadding(dp(2), 0, 0, 0);
                tag.setMaxLines(2);
                card.addView(tag);
                // The recommended card shows a fixed hint instead of its tip entry.
                TextView tip = text(context, suggested ? "Recomendado para este aparelho."
                                : "Para " + tips[i] + ".", 9.5f,
                        suggested ? 0xFFFFD60A : 0xFFB9B4AA);
                tip.setPadding(dp(2), dp(2), 0, 0);
                tip.setMaxLines(1);
                card.addView(tip);
                FzUi.pressable(card);
                card.setOnClickListener(v -> onPick.accept(choice));
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                clp.bottomMargin = dp(4);
                column.addView(card, clp);
                cards[i] = card;
            }

            back = button(context, "VOLTAR", false);
            back.setOnClickListener(v -> onBack.run());
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(120), dp(32));
            blp.topMargin = dp(4);
            column.addView(back, blp);
            // The column is only as tall as its content and is centred vertically in the overlay.
            addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));

            granted = new FzWidgets.Label(context, "SEU DESEJO FOI REALIZADO", 27f,
                    0xFFFFD60A, FzUi.HEAVY, 0.02f);
            granted.setVisibility(GONE);
            addView(granted, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // The overlay starts hidden and appears only through show.
            setVisibility(GONE);
        }

        private int dp(float value) {
            return Math.round(value * unit);
        }

        void show() {
            // Resets the granted state, so the overlay can be shown again after granted or hide.
            setVisibility(VISIBLE);
            granted.setVisibility(GONE);
            column.setVisibility(VISIBLE);
            title.setAlpha(0f);
            title.animate().alpha(1f).setStartDelay(900).setDuration(400).start();
            // Index i counts the title at 0 and the hint at 1, so with three cards the first card
            // starts at 1430 ms and the back button, at i = 5, starts at 1700 ms, 90 ms apart
            // each.
            for (int i = 0; i < column.getChildCount(); i++) {
                android.view.View child = column.getChildAt(i);
                if (child == title) continue;
                child.setAlpha(0f);
                child.setTranslationY(dp(18));
                child.animate().alpha(1f).translationY(0f)
                        .setStartDelay(1250 + i * 90L).setDuration(320).start();
            }
        }

        void hide() {
            // Cancelling pending delayed animations stops them from running while the overlay is
            // hidden.
            for (int i = 0; i < column.getChildCount(); i++) column.getChildAt(i).animate().cancel();
            title.animate().cancel();
            granted.animate().cancel();
            setVisibility(GONE);
        }

        void granted(String text) {
            column.animate().cancel();
            column.setVisibility(GONE);
            granted.setText(text);
            granted.setVisibility(VISIBLE);
            // The message starts 17% of the overlay height lower, enlarged 1.5 times and
            // transparent, then settles into place; before layout the height is 0, so there is no
            // vertical offset.
            granted.setTranslationY(getHeight() * 0.17f);
            granted.setAlpha(0f);
            granted.setScaleX(1.5f);
            granted.setScaleY(1.5f);
            granted.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                    .setStartDelay(450).setDuration(260).start();
        }

        /** Ajusta as margens laterais da coluna de cartoes. */
        void place(float marginLeft, float marginRight) {
            // LayoutParams here resolves to FrameLayout.LayoutParams, matching how column was
            // added; margins are rounded to whole pixels, and setLayoutParams triggers a new
            // layout.
            LayoutParams lp = (LayoutParams) column.getLayoutParams();
            lp.leftMargin = Math.round(marginLeft);
            lp.rightMargin = Math.round(marginRight);
            column.setLayoutParams(lp);
        }
    }
}
