/*
 * Builds the how-to-play guide, the touch-control editor and a logging test screen, all around
 * TouchControlsView. Guia gets its step list from moves(mode) and shows each step's texts. While
 * it is attached, it calls the selected step's Demo every animation frame with a 2.8-second cycle
 * fraction, and the Demo drives a demo-mode TouchControlsView through demoState. Editor stacks an
 * editing TouchControlsView under a draggable EditorPanel: the panel's bars and plates write into
 * the control, and the control's onSelection callback refreshes the panel. Guia and EditorPanel
 * both flip the shared static options mode, repeat and flick on TouchControlsView and save them at
 * once.
 */
package com.solsarex.port;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

// FzToque.java — o guia e o editor de controles.
//
// O guia é o próprio controle rodando do lado: reaproveita a classe TouchControlsView em modo demo,
// sobre a arena de fundo.

final class FzToque
{
    /**
     * Not instantiable; only the static helpers and nested views are used.
     */
    private FzToque() {}

    // Um passo do guia: o controle em modo demo, tocado em ciclo.
    private interface Demo { void playFrame(TouchControlsView controls, float cycle, long elapsedMillis); }

    /**
     * One step of the guide: the name shown in the list and in the title, the two caption texts,
     * the highlight color for its row and title, and the Demo that animates the preview. All
     * fields are final.
     */
    private static final class Move
    {
        final String name;
        final String how;
        final String what;
        final int color;
        final Demo demo;
        Move(String name, String how, String what, int color, Demo demo)
        {
            this.name = name;
            this.how = how;
            this.what = what;
            this.color = color;
            this.demo = demo;
        }
    }

    /**
     * Joins label and text with three spaces and colors only the label, indices 0 to label.length,
     * gold and bold italic. The text after the spaces keeps the TextView's own color.
     */
    private static CharSequence labeled(String label, String text)
    {
        SpannableString s = new SpannableString(label + "   " + text);
        s.setSpan(new ForegroundColorSpan(0xFFFFD60A), 0, label.length(), 0);
        s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), 0, label.length(), 0);
        return s;
    }

    /**
     * Builds a new array on each call. MODE_CLASSIC gives 6 steps and any other mode value gives
     * 12. The walking, attack and partner steps are the same Move objects in both lists. The
     * same-named DRAGON RUSH and SUPER DASH steps pass different bits to tap in the two lists.
     */
    private static Move[] moves(int mode)
    {
        // Indexed by the same slot that picks the button bit in attacks, so each label matches its
        // bit.
        final String[] slotName = {"FRACO", "MÉDIO", "FORTE", "KI"};
        Demo attacks = (v, cycle, t) -> {
            // Splits the cycle into quarters, one per button. For example, cycle 0.6 gives 2.4, so
            // slot 2, bit 0x2000 and label FORTE. held is true because 2.4 % 1 = 0.4 < 0.55.
            // Math.min keeps the slot at 3 even if the cycle reached exactly 1.
            int slot = Math.min(3, (int) (cycle * 4));
            int button = slot == 0 ? 0x4000 : slot == 1 ? 0x8000 : slot == 2 ? 0x2000 : 0x1000;
            // O botão fica aceso pouco mais da metade de cada quarto do ciclo.
            boolean held = (cycle * 4) % 1f < 0.55f;
            // The first argument carries the bit only while held. The fourth carries it for the
            // whole quarter, and the label stays for the whole quarter.
            v.demoState(held ? button : 0, 0, 0, button, 0, slotName[slot]);
        };
        // Plays four phases with short all-zero gaps of 0.04 between them: second argument -1
        // (DEFESA), third +1 (AGACHA), third -1 (PULO), then second +1 (CORRIDA). In the last
        // phase the value drops to 0 between 0.86 and 0.91, so forward is entered twice, as the
        // running caption describes.
        Demo walk = (v, cycle, t) -> {
            if (cycle < 0.3f) v.demoState(0, -1, 0, 0, 0, "DEFESA");
            else if (cycle < 0.34f) v.demoState(0, 0, 0, 0, 0, null);
            else if (cycle < 0.54f) v.demoState(0, 0, 1, 0, 0, "AGACHA");
            else if (cycle < 0.58f) v.demoState(0, 0, 0, 0, 0, null);
            else if (cycle < 0.76f) v.demoState(0, 0, -1, 0, 0, "PULO");
            else if (cycle < 0.80f) v.demoState(0, 0, 0, 0, 0, null);
            else v.demoState(0, (cycle < 0.86f || cycle > 0.91f) ? 1 : 0, 0, 0, 0, "CORRIDA");
        };
        // During the first 40% of the cycle, 0x100 is a short tap: the first argument until 0.14,
        // the fourth until 0.24, the label until 0.38. From 0.4 to 0.94, 0x10000 is held in both
        // arguments, with TROCA shown after 0.62. The last 6% is neutral, so the loop restarts
        // from rest.
        Demo partners = (v, cycle, t) -> {
            if (cycle < 0.4f)
            {
                v.demoState(cycle < 0.14f ? 0x100 : 0, 0, 0, cycle < 0.24f ? 0x100 : 0,
                    0, cycle < 0.38f ? "CHAMA" : null);
            }
            else if (cycle < 0.94f)
            {
                v.demoState(0x10000, 0, 0, 0x10000, 0, cycle > 0.62f ? "TROCA" : null);
            }
            else v.demoState(0, 0, 0, 0, 0, null);
        };
        // These three steps are built once per call and placed in both lists.
        Move walkMove = new Move("ANDAR, DEFENDER E PULAR",
            "Arraste o Radar do Dragão, à esquerda. Duas vezes para a frente: corrida.",
            "Para trás defende (para trás e para baixo defende golpe baixo), para baixo agacha, para cima pula.",
            0xFF7CFFAE, walk);
        Move partnersMove = new Move("PARCEIROS",
            "Toque em A1 ou A2. Segure para trocar de lutador.",
            "O parceiro entra, dá um golpe e sai. Segurando, ele fica no lugar do seu lutador, que descansa.",
            0xFFE9E4D8, partners);
        Move attacksMove = new Move("OS QUATRO ATAQUES",
            "Toque em L, M, H ou S.",
            "L é o golpe rápido, M alcança mais longe, H é o mais forte e lança o rival, S solta rajadas de ki.",
            0xFF3FA9F5, attacks);
        // Classic list: six steps, with the special move shown as a quarter-circle plus a button
        // instead of a slide.
        if (mode == TouchControlsView.MODE_CLASSIC)
        {
            return new Move[] {
                walkMove,
                attacksMove,
                new Move("GOLPE ESPECIAL E SUPER",
                    "Meia-lua no analógico (baixo, diagonal, frente) e um ataque. Com DRAGON RUSH: super.",
                    "Como no controle de verdade, sem atalho. Meia-lua e SUPER DASH é o meteoro (3 barras).",
                    0xFFFF8A1E, (v, cycle, t) -> {
                        // Down for 20% of the cycle, then diagonal (0.7, 0.7), then forward. 0x200
                        // is added after 0.5 together with the SUPER! label. Everything is
                        // released at 0.8.
                        if (cycle < 0.2f) v.demoState(0, 0, 1, 0, 0, null);
                        else if (cycle < 0.4f) v.demoState(0, 0.7f, 0.7f, 0, 0, null);
                        else if (cycle < 0.8f) v.demoState(cycle > 0.5f ? 0x200 : 0, 1, 0,
                            cycle > 0.5f ? 0x200 : 0, 0, cycle > 0.5f ? "SUPER!" : null);
                        else v.demoState(0, 0, 0, 0, 0, null);
                    }),
                new Move("DRAGON RUSH", "Toque em DRAGON RUSH.",
                    "Agarra o rival mesmo se ele estiver defendendo e joga ele para o alto.",
                    0xFFFF8A1E, tap(0x200, null)),
                new Move("SUPER DASH", "Toque em SUPER DASH.",
                    "Voa direto até o rival, de qualquer lugar da tela.",
                    0xFF6FD8FF, tap(0x20000, null)),
                partnersMove
            };
        }
        // List for any mode other than MODE_CLASSIC: twelve steps. In the combo step the first
        // argument flickers on the raw elapsed time, not the cycle. It is on when t % 140 >= 60,
        // so on for 80 ms and off for 60 ms of every 140 ms. The fourth argument stays set until
        // 0.9 of the cycle.
        return new Move[] {
            walkMove,
            attacksMove,
            new Move("COMBO AUTOMÁTICO", "Segure L, M ou H perto do rival.",
                "O botão repete sozinho e o combo do jogo sai inteiro. O de M termina em super se houver barra de ki.",
                0xFFFFC61A, (v, cycle, t) -> v.demoState(cycle < 0.9f && t % 140 >= 60 ? 0x8000 : 0, 0, 0,
                    cycle < 0.9f ? 0x8000 : 0, 0, cycle > 0.25f && cycle < 0.9f ? "COMBO!" : null)),
            new Move("GOLPE ESPECIAL", "Deslize um ataque para o lado onde o rival está.",
                "Sai o golpe especial daquele botão: no S do Goku, o Kamehameha. Deslizando para o outro lado sai outro golpe.",
                0xFF46D36B, slide(0x1000, "ESPECIAL!")),
            new Move("SUPER", "Deslize o DRAGON RUSH para o lado do rival.",
                "O super do lutador, com a cena dele. Gasta 1 barra de ki.",
                0xFFFF8A1E, slide(0x100000, "SUPER!")),
            new Move("METEORO", "Deslize o SUPER DASH para o lado do rival.",
                "O golpe mais forte do lutador. Gasta 3 barras de ki.",
                0xFF6FD8FF, slide(0x200000, "METEORO!")),
            new Move("DRAGON RUSH", "Toque em DRAGON RUSH.",
                "Agarra o rival mesmo se ele estiver defendendo e joga ele para o alto.",
                0xFFFF8A1E, tap(0x100000, null)),
            new Move("SUPER DASH", "Toque em SUPER DASH.",
                "Voa direto até o rival, de qualquer lugar da tela.",
                0xFF6FD8FF, tap(0x200000, null)),
            new Move("VANISH", "Toque em VANISH.",
                "Some e reaparece atrás do rival com um chute. Gasta 1 barra de ki.",
                0xFFB98CFF, tap(0x400000, null)),
            new Move("CARREGAR KI", "Segure KI.",
                "Enche as barras de ki, que pagam o super, o meteoro e o vanish.",
                0xFFFFE14A, (v, cycle, t) -> v.demoState(cycle < 0.85f ? 0x800000 : 0, 0, 0,
                    cycle < 0.85f ? 0x800000 : 0, 0, null)),
            new Move("SPARKING!", "Toque em SPARK!",
                "Uma vez por luta: afasta o rival, recupera vida aos poucos e deixa o time mais forte por um tempo.",
                0xFFFF3B30, tap(0x1000000, null)),
            partnersMove
        };
    }

    /**
     * Base TextView behind every label, row and plate in this file. The size is in sp, the
     * typeface is FzUi.TEXT, and font padding is turned off so line heights follow the text size.
     */
    private static TextView line(Context context, String text, float sp, int color)
    {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setTypeface(FzUi.TEXT);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Single-line, all-caps, centered button. filled gives dark text on a gold slab; otherwise
     * light text on a dark slab with a grey edge. Padding is 12 by 7 dp; Guia and EditorPanel
     * change it for their toggles.
     */
    private static TextView plate(Context context, String text, boolean filled, View.OnClickListener listener)
    {
        TextView view = line(context, text, 11.5f, filled ? 0xFF0A0A0C : 0xFFF5F0E6);
        view.setTypeface(FzUi.HEAVY);
        view.setAllCaps(true);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(1);
        int d = FzUi.dp(context, 1);
        view.setPadding(12 * d, 7 * d, 12 * d, 7 * d);
        view.setBackground(new FzUi.Slab(context, filled ? 0xFFFFD60A : 0xFF202024,
            filled ? 0xFF000000 : 0xFF5A5A62, 6, 1.2f, 0));
        view.setOnClickListener(listener);
        FzUi.pressable(view);
        return view;
    }

    /**
     * Arena art scaled with CENTER_CROP and dimmed by the given alpha: 0.7 in Teste, 0.62 in the
     * guide preview, 0.55 in the editor.
     */
    private static ImageView scene(Context context, float alpha)
    {
        ImageView arena = new ImageView(context);
        arena.setImageBitmap(FzElenco.art(context, "fz_bg_namek"));
        arena.setScaleType(ImageView.ScaleType.CENTER_CROP);
        arena.setAlpha(alpha);
        return arena;
    }

    /**
     * A quick press: the bit is in the first argument for the first 30% of the cycle and in the
     * fourth until 42%. The label shows between 5% and 70% of the cycle; every caller here passes
     * null.
     */
    private static Demo tap(int bit, String label)
    {
        return (v, cycle, t) -> v.demoState(cycle < 0.30f ? bit : 0, 0, 0,
            cycle < 0.42f ? bit : 0, 0, cycle > 0.05f && cycle < 0.7f ? label : null);
    }

    // Pinta a barra de dourado, com o fundo claro translúcido.
    private static void tint(SeekBar bar)
    {
        ColorStateList gold = ColorStateList.valueOf(0xFFFFD60A);
        bar.setProgressTintList(gold);
        bar.setThumbTintList(gold);
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x66FFFFFF));
    }

    // Tela de teste: registra no log cada estado do controle.
    static final class Teste extends FrameLayout
    {
        /**
         * Options are loaded before the control is created, the same order used by Guia and
         * Editor. setClickable(true) keeps taps from passing to whatever lies beneath.
         */
        Teste(Context context)
        {
            super(context);
            setBackgroundColor(0xFF07080F);
            setClickable(true);
            addView(scene(context, 0.7f), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            TouchControlsView.loadOptions(context);
            addView(new TouchControlsView(context, new TouchControlsView.Listener() {
                @Override public void onStretch(boolean active) {}
                @Override public void onState(int buttons, int lx, int ly, int rx, int ry, int lt, int rt)
                {
                    // Logs uptime, hex buttons, lx, ly, lt and rt for each reported state; rx and
                    // ry are received but not logged.
                    android.util.Log.i("DBFZTOQUE", android.os.SystemClock.uptimeMillis() + " b=" + Integer.toHexString(buttons)
                        + " lx=" + lx + " ly=" + ly + " lt=" + lt + " rt=" + rt);
                }
            }, false), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Empty tracking callbacks, so each slider listener in EditorPanel only overrides
     * onProgressChanged.
     */
    private abstract static class Bar implements SeekBar.OnSeekBarChangeListener
    {
        @Override public void onStartTrackingTouch(SeekBar s) {}
        @Override public void onStopTrackingTouch(SeekBar s) {}
    }

    // Segura o botão e desliza para o lado do rival.
    private static Demo slide(int slotBit, String label)
    {
        // Holds the button alone for 14% of the cycle. It then ramps the fifth argument linearly
        // from 0 to 1.25 over the next 22%; for example, cycle 0.25 gives (0.11 / 0.22) × 1.25 =
        // 0.625. It holds at 1.25 with the label until 0.8, then releases everything.
        return (v, cycle, t) -> {
            if (cycle < 0.14f) v.demoState(slotBit, 0, 0, slotBit, 0, null);
            else if (cycle < 0.36f) v.demoState(slotBit, 0, 0, slotBit,
                (cycle - 0.14f) / 0.22f * 1.25f, null);
            else if (cycle < 0.80f) v.demoState(slotBit, 0, 0, slotBit, 1.25f, label);
            else v.demoState(0, 0, 0, 0, 0, null);
        };
    }

    // Guia passo a passo, com o controle em demonstração ao lado.
    static final class Guia extends LinearLayout
    {
        /**
         * Preview control fed only by demoState from the frame loop.
         */
        private final TouchControlsView controls;
        private final FzWidgets.Label name;
        private final TextView counter;
        private final TextView how;
        private final TextView what;
        private final LinearLayout list;
        private final ScrollView scroll;
        /**
         * Plates for mode, repeat and flick, in that order; labels() fills their text.
         */
        private final TextView[] toggles = new TextView[3];
        /**
         * Rebuilt by reload whenever the mode changes; selected always indexes into this array.
         */
        private Move[] moves;
        private int selected;
        /**
         * Gate for the frame loop: set on attach, cleared on detach.
         */
        private boolean running;
        /**
         * Uptime base for the demo clock. It is reset in select and on attach, so each step starts
         * its cycle at 0.
         */
        private long startedAt;

        /**
         * Left column with weight 0.34 (title, hint, step list, toggles, buttons) and right column
         * with weight 0.66 (preview, step row, captions). The fields are all assigned before the
         * final reload, because reload and select use them. showEditor is only wired when canEdit
         * is true.
         */
        Guia(Context context, int firstMove, boolean canEdit,
             Runnable showEditor, String closeLabel, Runnable closeGuide)
        {
            super(context);
            FzUi.setup(context);
            int d = FzUi.dp(context, 1);
            setOrientation(HORIZONTAL);
            setBackgroundColor(0xFF07080F);
            setClickable(true);
            setPadding(16 * d, 10 * d, 16 * d, 10 * d);

            // Loads the saved static options before labels() and reload read
            // TouchControlsView.mode.
            TouchControlsView.loadOptions(context);

            // Coluna da esquerda: a lista dos passos e as opções.
            LinearLayout left = new LinearLayout(context);
            left.setOrientation(VERTICAL);

            FzWidgets.Label title = new FzWidgets.Label(context, "COMO JOGAR", 19, 0xFFFFD60A, FzUi.HEAVY, 0.02f);
            left.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            TextView hint = line(context,
                "Dois dedos: o esquerdo anda, o direito luta. Toque num passo para ver.", 10, 0xFFB9B4AA);
            hint.setPadding(0, 2 * d, 0, 6 * d);
            left.addView(hint);

            list = new LinearLayout(context);
            list.setOrientation(VERTICAL);
            scroll = new ScrollView(context);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.addView(list);
            // Height 0 with weight 1 lets the list take whatever vertical space is left between
            // the hint and the bottom rows.
            left.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

            // Template with weight 1. Each plate gets its own copy, so a row shares its width
            // equally: a third for each toggle, and in the bottom row half each, or the full width
            // when canEdit is false.
            LayoutParams halfParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            halfParams.setMargins(0, 5 * d, 4 * d, 0);

            LinearLayout toggleRow = new LinearLayout(context);
            // As duas opções só valem no modo 2 dedos: fora dele ficam esmaecidas.
            toggles[0] = plate(context, "", false, v -> {
                // 1 - mode switches between two mode values. The step list differs per mode, so
                // reload rebuilds it and returns to the first step.
                TouchControlsView.mode = 1 - TouchControlsView.mode;
                TouchControlsView.saveOptions(context);
                reload(0);
            });
            toggles[1] = plate(context, "", false, v -> {
                // Repeat and flick do not change the step list, so only the plate texts are
                // refreshed.
                TouchControlsView.repeat = !TouchControlsView.repeat;
                TouchControlsView.saveOptions(context);
                labels();
            });
            toggles[2] = plate(context, "", false, v -> {
                TouchControlsView.flick = !TouchControlsView.flick;
                TouchControlsView.saveOptions(context);
                labels();
            });
            for (TextView toggle : toggles)
            {
                toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
                toggle.setPadding(4 * d, 7 * d, 4 * d, 7 * d);
                toggleRow.addView(toggle, new LinearLayout.LayoutParams(halfParams));
            }
            left.addView(toggleRow);

            LinearLayout bottom = new LinearLayout(context);
            if (canEdit) bottom.addView(plate(context, "Editar botões", false, v -> showEditor.run()), new LinearLayout.LayoutParams(halfParams));
            bottom.addView(plate(context, closeLabel, true, v -> closeGuide.run()), new LinearLayout.LayoutParams(halfParams));
            left.addView(bottom);
            addView(left, new LayoutParams(0, LayoutParams.MATCH_PARENT, 0.34f));

            // Coluna da direita: o bonequinho e a legenda.
            LinearLayout right = new LinearLayout(context);
            right.setOrientation(VERTICAL);
            right.setGravity(Gravity.CENTER_VERTICAL);
            right.setPadding(14 * d, 0, 0, 0);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
            int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
            // Screen ratio of long side to short side; Math.max(1, …) avoids dividing by zero.
            float aspect = (float) longSide / Math.max(1, shortSide);
            // Fits the preview to the screen's ratio inside the given width and the given height
            // minus 104 dp kept for the rows below. For example, with d = 1, width 600 and height
            // 400: h = 296 and aspect 2 gives 592, so w becomes 592. With width 500, h becomes
            // 250.
            FrameLayout framed = new FrameLayout(context) {
                @Override protected void onMeasure(int widthSpec, int heightSpec)
                {
                    int w = MeasureSpec.getSize(widthSpec);
                    int h = MeasureSpec.getSize(heightSpec) - 104 * d;
                    if (w > h * aspect) w = Math.round(h * aspect);
                    else h = Math.round(w / aspect);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
            };
            GradientDrawable frameEdge = new GradientDrawable();
            frameEdge.setColor(0xFF000000);
            // The gold edge is at least 2 px thick even on low-density screens.
            frameEdge.setStroke(Math.max(2, Math.round(1.5f * d)), 0xFFFFD60A);
            framed.setBackground(frameEdge);
            framed.setPadding(2 * d, 2 * d, 2 * d, 2 * d);
            framed.addView(scene(context, 0.62f), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // SILENT discards the preview's callbacks, so the demo never produces real input.
            controls = new TouchControlsView(context, SILENT, false);
            controls.setDemo(true);
            framed.addView(controls, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            LayoutParams frameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.CENTER_HORIZONTAL;
            right.addView(framed, frameParams);

            // Linha com o nome do passo, o contador e as setas.
            LinearLayout controlsRow = new LinearLayout(context);
            controlsRow.setGravity(Gravity.CENTER_VERTICAL);
            name = new FzWidgets.Label(context, "", 16, 0xFFFFD60A, FzUi.HEAVY, 0.02f);
            controlsRow.addView(name, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            counter = line(context, "", 11, 0xFFB9B4AA);
            counter.setTypeface(FzUi.HEAVY);
            counter.setPadding(0, 0, 8 * d, 0);
            controlsRow.addView(counter);
            LayoutParams small = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            small.leftMargin = 4 * d;
            controlsRow.addView(plate(context, "◄ Anterior", false, v -> step(-1)), small);
            // Both arrows wrap around through step().
            controlsRow.addView(plate(context, "Próximo ►", true, v -> step(1)),
                new LinearLayout.LayoutParams(small));
            LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = 7 * d;
            right.addView(controlsRow, rowParams);

            how = line(context, "", 11.5f, 0xFFF5F0E6);
            how.setLineSpacing(0, 1.1f);
            // how may use up to two lines. what is fixed at exactly two lines, so its height does
            // not change from step to step.
            how.setMaxLines(2);
            how.setPadding(0, 5 * d, 0, 0);
            right.addView(how);

            what = line(context, "", 11.5f, 0xFFF5F0E6);
            what.setLineSpacing(0, 1.1f);
            what.setMinLines(2);
            what.setMaxLines(2);
            what.setPadding(0, 3 * d, 0, 0);
            right.addView(what);

            addView(right, new LayoutParams(0, LayoutParams.MATCH_PARENT, 0.66f));
            // reload clamps firstMove into the valid range.
            reload(firstMove);
        }

        /**
         * Listener that ignores every callback; shared by all Guia instances.
         */
        private static final TouchControlsView.Listener SILENT = new TouchControlsView.Listener() {
            @Override public void onStretch(boolean active) {}
            @Override public void onState(int buttons, int lx, int ly, int rx, int ry, int lt, int rt) {}
        };

        /**
         * Dims repeat and flick to alpha 0.35 outside the two-finger mode. They stay clickable and
         * still toggle.
         */
        private void labels()
        {
            boolean twoFinger = TouchControlsView.mode == TouchControlsView.MODE_TWO;
            toggles[0].setText(twoFinger ? "Dois dedos" : "Clássico");
            toggles[1].setText(TouchControlsView.repeat ? "Segurar: sim" : "Segurar: não");
            toggles[2].setText(TouchControlsView.flick ? "Deslizar: sim" : "Deslizar: não");
            toggles[1].setAlpha(twoFinger ? 1f : 0.35f);
            toggles[2].setAlpha(twoFinger ? 1f : 0.35f);
        }

        /**
         * Switches the preview to the saved mode, rebuilds the steps and one row per step, and
         * refreshes the toggle texts before selecting. Each row's click captures its own position.
         * The index is clamped: 20 in classic mode (6 steps) becomes 5, and -1 becomes 0.
         */
        private void reload(int index)
        {
            Context context = getContext();
            int d = FzUi.dp(context, 1);
            // O roteiro segue o modo de controle guardado.
            controls.setMode(TouchControlsView.mode);
            moves = moves(TouchControlsView.mode);
            list.removeAllViews();
            for (int i = 0; i < moves.length; i++)
            {
                TextView row = line(context, (i + 1) + "   " + moves[i].name, 11, 0xFFF5F0E6);
                row.setTypeface(FzUi.HEAVY);
                row.setPadding(13 * d, 5 * d, 8 * d, 5 * d);
                row.setMaxLines(1);
                final int position = i;
                row.setOnClickListener(v -> select(position));
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.bottomMargin = 3 * d;
                list.addView(row, params);
            }
            labels();
            select(Math.max(0, Math.min(moves.length - 1, index)));
        }

        /**
         * Highlights the chosen row with its step color and resets the others, scrolls the row
         * into view, and fills the title, counter and captions. It restarts the demo clock and
         * clears the preview state, so the previous step's pressed bits do not linger.
         */
        private void select(int index)
        {
            selected = index;
            Context context = getContext();
            for (int i = 0; i < list.getChildCount(); i++)
            {
                TextView row = (TextView) list.getChildAt(i);
                boolean active = i == index;
                row.setBackground(new FzUi.Slab(context, active ? moves[i].color : 0xFF16161A,
                    active ? 0xFF000000 : 0xFF3A3A42, 7, 1.2f, 0));
                row.setTextColor(active ? 0xFF0A0A0C : 0xFFF5F0E6);
            }
            View active = list.getChildAt(index);
            // Deferred with post and given the row's own bounds, which
            // requestChildRectangleOnScreen expects in the child's coordinates.
            scroll.post(() -> scroll.requestChildRectangleOnScreen(active,
                new android.graphics.Rect(0, 0, active.getWidth(), active.getHeight()), false));
            name.setText(moves[index].name);
            name.setColor(moves[index].color);
            counter.setText((index + 1) + " / " + moves.length);
            how.setText(labeled("COMO FAZER", moves[index].how));
            what.setText(labeled("O QUE FAZ", moves[index].what));
            startedAt = android.os.SystemClock.uptimeMillis();
            controls.demoState(0, 0, 0, 0, 0, null);
        }

        private void step(int direction)
        {
            // Adds moves.length before % so going back from 0 wraps to the end; Java's % can
            // return negative values. For example, with 12 steps, (0 - 1 + 12) % 12 = 11.
            select((selected + direction + moves.length) % moves.length);
        }

        // O roteiro roda com a janela aparecendo e para sozinho quando ela some.
        private final Runnable frame = new Runnable() {
            // Stops without reposting once running is false. Otherwise it maps elapsed time to a
            // 2.8-second cycle, so 4200 ms gives 1400 / 2800 = 0.5. It passes the raw elapsed time
            // too, for demos that use it, and reschedules itself for the next animation frame.
            @Override public void run()
            {
                if (!running) return;
                long elapsed = android.os.SystemClock.uptimeMillis() - startedAt;
                moves[selected].demo.playFrame(controls, (elapsed % 2800) / 2800f, elapsed);
                postOnAnimation(this);
            }
        };

        /**
         * Sets running before posting the frame, so the first run is not rejected, and restarts
         * the clock.
         */
        @Override protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();
            running = true;
            startedAt = android.os.SystemClock.uptimeMillis();
            postOnAnimation(frame);
        }

        /**
         * Clearing running ends the loop at its next run.
         */
        @Override protected void onDetachedFromWindow()
        {
            running = false;
            super.onDetachedFromWindow();
        }
    }

    static final class Editor extends FrameLayout
    {
        /**
         * close runs only when the control reports onEditing(false); the Concluir plate asks for
         * that through setEditing(false).
         */
        Editor(Context context, Runnable close)
        {
            super(context);
            setBackgroundColor(0xFF07080F);
            setClickable(true);
            addView(scene(context, 0.55f), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            TouchControlsView.loadOptions(context);
            // One-element holder that lets the listener, created before the panel, reach it later.
            // The null check covers callbacks that arrive before the assignment below.
            EditorPanel[] panelHolder = new EditorPanel[1];
            TouchControlsView controls = new TouchControlsView(context, new TouchControlsView.Listener() {
                @Override public void onState(int buttons, int lx, int ly, int rx, int ry, int lt, int rt) {}
                @Override public void onEditing(boolean active)
                {
                    if (!active) close.run();
                }
                @Override public void onSelection(String label, float scale, boolean off, boolean buttonSelected)
                {
                    EditorPanel panel = panelHolder[0];
                    if (panel != null) panel.update(label, scale, off, buttonSelected);
                }
                @Override public void onStretch(boolean active) {}
            }, false);
            addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(panelHolder[0] = new EditorPanel(context, controls), EditorPanel.place(context));
            // Editing starts only after the panel is in the holder, so selection callbacks can
            // reach it.
            controls.setEditing(true);
        }
    }

    /**
     * Floating settings panel for the editor. It writes size, opacity, visibility and options into
     * the control, and update() rewrites its widgets from the control's selection reports.
     */
    static final class EditorPanel extends LinearLayout
    {
        private final TextView title;
        private final TextView sizeLabel;
        private final TextView hideButton;
        private final TextView[] toggles = new TextView[3];
        private final SeekBar opacityBar;
        private final SeekBar sizeBar;
        private final TouchControlsView controls;
        /**
         * The off value from the last update, which the hide plate inverts when it asks the
         * control.
         */
        private boolean selectionOff;

        EditorPanel(Context context, TouchControlsView controls)
        {
            super(context);
            this.controls = controls;
            FzUi.setup(context);
            int d = FzUi.dp(context, 1);
            setOrientation(VERTICAL);
            setPadding(14 * d, 9 * d, 14 * d, 10 * d);
            GradientDrawable edge = new GradientDrawable();
            edge.setColor(0xF00B0B0E);
            edge.setCornerRadius(2 * d);
            edge.setStroke(Math.max(2, Math.round(1.5f * d)), 0xFFFFD60A);
            setBackground(edge);

            title = line(context, "", 14, 0xFFFFD60A);
            title.setTypeface(FzUi.HEAVY);
            title.setPadding(0, 0, 0, 3 * d);
            addView(title);
            addView(line(context, "Arraste os botões. Os cantos do retângulo mudam a área do analógico.",
                10, 0xAAFFFFFF));

            sizeLabel = line(context, "", 11, 0xFFF5F0E6);
            sizeLabel.setPadding(0, 7 * d, 0, 0);
            addView(sizeLabel);
            sizeBar = new SeekBar(context);
            // Progress 0 to 150 maps to scale 0.5 to 2.0 with value / 100 + 0.5; for example, 75
            // gives 1.25. update() applies the inverse.
            sizeBar.setMax(150);
            tint(sizeBar);
            sizeBar.setOnSeekBarChangeListener(new Bar() {
                @Override public void onProgressChanged(SeekBar s, int value, boolean user)
                {
                    // Only user drags are forwarded, so setProgress calls from update do not write
                    // back into the control.
                    if (user) controls.setSelectedScale(value / 100f + 0.5f);
                }
            });
            addView(sizeBar);

            addView(line(context, "Transparência dos controles", 11, 0xFFF5F0E6));
            opacityBar = new SeekBar(context);
            // Progress 0 to 85 maps to opacity 0.15 to 1.0; for example, 50 gives 0.65.
            opacityBar.setMax(85);
            tint(opacityBar);
            opacityBar.setOnSeekBarChangeListener(new Bar() {
                @Override public void onProgressChanged(SeekBar s, int value, boolean user)
                {
                    if (user) controls.setOpacity(value / 100f + 0.15f);
                }
            });
            addView(opacityBar);

            // Wrap-content template; each plate gets its own copy with 3 dp side margins.
            LayoutParams equal = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            equal.setMargins(3 * d, 6 * d, 3 * d, 0);

            LinearLayout options = new LinearLayout(context);
            options.setGravity(Gravity.CENTER);
            toggles[0] = plate(context, "", false, v -> {
                // After switching mode, the panel returns to its no-selection state: general
                // title, size bar at scale 1 (progress 50), and the hide plate disabled.
                TouchControlsView.mode = 1 - TouchControlsView.mode;
                TouchControlsView.saveOptions(context);
                controls.setMode(TouchControlsView.mode);
                update(null, 1f, false, false);
            });
            toggles[1] = plate(context, "", false, v -> {
                TouchControlsView.repeat = !TouchControlsView.repeat;
                TouchControlsView.saveOptions(context);
                labels();
            });
            toggles[2] = plate(context, "", false, v -> {
                TouchControlsView.flick = !TouchControlsView.flick;
                TouchControlsView.saveOptions(context);
                labels();
            });
            for (TextView toggle : toggles)
            {
                toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                toggle.setPadding(8 * d, 6 * d, 8 * d, 6 * d);
                options.addView(toggle, new LinearLayout.LayoutParams(equal));
            }
            addView(options);

            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.CENTER);
            hideButton = plate(context, "Ocultar", false,
                v -> controls.setSelectedOff(!selectionOff));
            buttons.addView(hideButton, new LinearLayout.LayoutParams(equal));
            // After a layout reset, the panel is returned to its no-selection state.
            buttons.addView(plate(context, "Padrão", false, v -> {
                controls.resetLayout();
                update(null, 1f, false, false);
            }), new LinearLayout.LayoutParams(equal));
            buttons.addView(plate(context, "Concluir", true, v -> controls.setEditing(false)),
                new LinearLayout.LayoutParams(equal));
            addView(buttons);

            // Arrastar: o painel segue o dedo pelo título.
            final float[] grab = new float[2];
            // On down, stores the distance from the finger to the panel's origin. On move, places
            // the panel so that distance is kept: panel X 100 and finger 150 give 50, and a finger
            // at 300 puts the panel at 250. Returning true keeps the move events coming to the
            // title.
            title.setOnTouchListener((v, e) -> {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    grab[0] = e.getRawX() - getX();
                    grab[1] = e.getRawY() - getY();
                }
                else if (e.getActionMasked() == MotionEvent.ACTION_MOVE)
                {
                    setX(e.getRawX() - grab[0]);
                    setY(e.getRawY() - grab[1]);
                    // Pede ao pai que refaça a região transparente da janela.
                    if (getParent() != null) getParent().requestTransparentRegion(this);
                }
                return true;
            });
            update(null, 1f, false, false);
        }

        /**
         * 330 dp wide, centered at the top, 34 dp down.
         */
        static FrameLayout.LayoutParams place(Context context)
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FzUi.dp(context, 330), LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            params.topMargin = FzUi.dp(context, 34);
            return params;
        }

        /**
         * A null label means no button is selected: the general title, the hint about sizing all
         * buttons, and a disabled, dimmed hide plate. The size bar uses the reported scale, and
         * the opacity bar reads the control's current opacity each time.
         */
        void update(String label, float scale, boolean off, boolean buttonSelected)
        {
            selectionOff = off;
            title.setText(label == null ? "EDITAR CONTROLES  ✥" : label.toUpperCase() + "  ✥");
            sizeLabel.setText(label == null
                ? "Tamanho de todos (toque num botão para mudar só ele)" : "Tamanho: " + label);
            sizeBar.setProgress(Math.round((scale - 0.5f) * 100));
            opacityBar.setProgress(Math.round((controls.getOpacity() - 0.15f) * 100));
            hideButton.setText(off ? "Mostrar" : "Ocultar");
            hideButton.setEnabled(buttonSelected);
            hideButton.setAlpha(buttonSelected ? 1f : 0.4f);
            labels();
        }

        /**
         * Same as Guia's labels() except for the mode plate's text.
         */
        private void labels()
        {
            boolean twoFinger = TouchControlsView.mode == TouchControlsView.MODE_TWO;
            toggles[0].setText(twoFinger ? "Modo: 2 dedos" : "Modo: clássico");
            toggles[1].setText(TouchControlsView.repeat ? "Segurar: sim" : "Segurar: não");
            toggles[2].setText(TouchControlsView.flick ? "Deslizar: sim" : "Deslizar: não");
            toggles[1].setAlpha(twoFinger ? 1f : 0.35f);
            toggles[2].setAlpha(twoFinger ? 1f : 0.35f);
        }
    }
}
