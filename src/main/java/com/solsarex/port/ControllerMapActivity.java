/*
 * Lets the user bind each of sixteen game actions to a physical gamepad source, for one of two
 * saved profiles, and shows the result as a 4 x 4 grid. Key events and joystick motion from the
 * pad are turned into source names such as south, dpup or lefttrigger and all end up in
 * padPressed. That method either assigns the source to the action being captured or briefly lights
 * the tiles already bound to it. The mapping map is the in-memory copy of the active profile:
 * loadMapping fills it from preferences, padPressed edits it, save writes it back and refreshAll
 * redraws every tile from it. The capture state (listening, its pulse animator and the 9 s timeout
 * posted on root) is changed only through setListening, which keeps the three consistent.
 */
package com.solsarex.port;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

// Mapa de botoes pro controle. O mapeamento mora no SharedPreferences
// ("naruto", prefixo "pad_" ou "pad2_" conforme o perfil).
//
// Como funciona o modo "captura": toca numa acao, a celula entra em pulso e o
// proximo botao que o controle mandar vira a nova origem daquela acao. Se
// ninguem apertar nada em 9 s, a captura e cancelada.
public class ControllerMapActivity extends Activity {

    // Cada acao: {id, rotulo Xbox, rotulo PlayStation, origem padrao}.
    private static final String[][] ACTIONS = {
            {"a", "A", "\u2715", "south"},
            {"b", "B", "\u25cb", "east"},
            {"x", "X", "\u25a1", "west"},
            {"y", "Y", "\u25b3", "north"},
            {"lb", "LB", "L1", "leftshoulder"},
            {"rb", "RB", "R1", "rightshoulder"},
            {"lt", "LT", "L2", "lefttrigger"},
            {"rt", "RT", "R2", "righttrigger"},
            {"up", "\u2191", "\u2191", "dpup"},
            {"down", "\u2193", "\u2193", "dpdown"},
            {"left", "\u2190", "\u2190", "dpleft"},
            {"right", "\u2192", "\u2192", "dpright"},
            {"start", "START", "START", "start"},
            {"back", "BACK", "SELECT", "back"},
            {"l3", "L3", "L3", "leftstick"},
            {"r3", "R3", "R3", "rightstick"},
    };

    /**
     * refreshAll falls back to the raw source name for anything missing here, and "none", which
     * standardSource returns for unknown actions, shows as a dash.
     */
    private static final Map<String, String> SOURCE_NAMES = new HashMap<>();
    static {
        SOURCE_NAMES.put("south", "A / \u2715");
        SOURCE_NAMES.put("east", "B / \u25cb");
        SOURCE_NAMES.put("west", "X / \u25a1");
        SOURCE_NAMES.put("north", "Y / \u25b3");
        SOURCE_NAMES.put("leftshoulder", "LB / L1");
        SOURCE_NAMES.put("rightshoulder", "RB / R1");
        SOURCE_NAMES.put("lefttrigger", "LT / L2");
        SOURCE_NAMES.put("righttrigger", "RT / R2");
        SOURCE_NAMES.put("dpup", "\u2191");
        SOURCE_NAMES.put("dpdown", "\u2193");
        SOURCE_NAMES.put("dpleft", "\u2190");
        SOURCE_NAMES.put("dpright", "\u2192");
        SOURCE_NAMES.put("start", "START");
        SOURCE_NAMES.put("back", "BACK / SELECT");
        SOURCE_NAMES.put("leftstick", "L3");
        SOURCE_NAMES.put("rightstick", "R3");
        SOURCE_NAMES.put("none", "—");
    }

    private SharedPreferences prefs;
    private float density;
    /**
     * Active profile, 1 or 2; any value other than 2 still reads and writes profile 1's keys
     * through prefix().
     */
    private int controller = 1;

    /**
     * Action id to source name for the active profile; after loadMapping it always holds all
     * sixteen ids.
     */
    private final Map<String, String> mapping = new HashMap<>();
    /**
     * tiles and sourceViews are keyed by action id and filled by buildTile, so they are complete
     * only once buildGrid has run.
     */
    private final Map<String, LinearLayout> tiles = new HashMap<>();
    private final Map<String, TextView> sourceViews = new HashMap<>();
    /**
     * One chip per profile, at index profile minus one.
     */
    private final TextView[] controllerChips = new TextView[2];
    private TextView hint;
    private TextView padStatus;
    // Raiz do layout.
    private FrameLayout root;

    private String listening;          // acao esperando o proximo botao, ou null
    /**
     * Infinite scale pulse on the listening tile; it must be cancelled before another tile starts
     * listening, or the old tile keeps pulsing.
     */
    private ObjectAnimator listeningPulse;
    /**
     * The same Runnable instance is posted and removed, which is what lets removeCallbacks in
     * setListening and onDestroy cancel a pending timeout.
     */
    private final Runnable stopListening = () -> setListening(null);

    // Ultimos valores de gatilho e hat, pra detectar quando o gatilho passa do
    // limite e quando o d-pad muda de posicao.
    private float lastLeftTrigger, lastRightTrigger, lastHatX, lastHatY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mapping is loaded before any view exists because refreshAll at the end reads it for
        // every tile.
        prefs = getSharedPreferences("naruto", MODE_PRIVATE);
        density = getResources().getDisplayMetrics().density;
        loadMapping();

        // root is assigned early because setListening posts and removes the capture timeout on it.
        root = new FrameLayout(this);
        FzUi.setup(this);
        root.setBackgroundColor(0xFF07080F);
        ImageView bg = new ImageView(this);
        bg.setImageBitmap(FzElenco.art(this, "fz_bg"));
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bg.setAlpha(0.28f);
        root.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView stamp = new ImageView(this);
        stamp.setImageBitmap(FzElenco.art(this, "fz_kanji"));
        stamp.setColorFilter(0xFFFFD60A);
        stamp.setAlpha(0.07f);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(dp(300), dp(300), Gravity.END | Gravity.BOTTOM);
        sp.rightMargin = dp(10);
        root.addView(stamp, sp);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // Order matters: buildHeader creates padStatus and the hint is created just below, both
        // before refreshAll, refreshPadStatus or any setListening call uses them.
        col.addView(buildHeader());
        col.addView(buildPresets());
        col.addView(buildGrid());
        hint = text("Toque numa ação e aperte o botão do controle que vai fazer isso.", 11, 0xCCEDE3D0, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(6), 0, 0);
        col.addView(hint);

        FitLayout fit = new FitLayout(this);
        fit.addView(col, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams box = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        box.setMargins(dp(40), dp(12), dp(28), dp(12));
        root.addView(fit, box);
        setContentView(root);
        // Full-screen layout with status and navigation bars hidden; transientBar is false, so no
        // swipe-transient bar behavior is requested.
        Compat.hideBars(getWindow(), true, false, false);
        // buildTile leaves each source line empty; this fills all of them from the loaded mapping.
        refreshAll();
        refreshPadStatus();
    }

    private View buildHeader() {
        LinearLayout h = new LinearLayout(this);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout title = new LinearLayout(this);
        title.setOrientation(LinearLayout.VERTICAL);
        title.addView(new FzWidgets.Label(this, "CONTROLES", 22, 0xFFFFD60A,
                FzUi.HEAVY, 0.02f), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        padStatus = text("", 11, 0xFFB9B4AA, false);
        title.addView(padStatus);
        h.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // VOLTAR only finishes the activity; nothing is pending to save because each capture saves
        // at once.
        TextView back = pill("VOLTAR", true, 0xFFFFEFE0);
        back.setOnClickListener(v -> finish());
        h.addView(back, new LinearLayout.LayoutParams(dp(110), dp(36)));
        h.setPadding(0, 0, 0, dp(6));
        return h;
    }

    // Dois perfis salvos, cada um com o seu prefixo; trocar de perfil recarrega
    // o mapeamento daquele perfil.
    private View buildPresets() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, 0, 0, dp(6));
        String[] names = {"CONTROLE 1", "CONTROLE 2"};
        for (int i = 0; i < names.length; i++) {
            final int value = i + 1;
            TextView chip = pill(names[i], false, 0xFFEDE3D0);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Tapping the active profile does nothing. Otherwise any capture is cancelled first,
            // while listening still names a tile from the old state, then the new profile replaces
            // the map and every tile and both chips are redrawn.
            chip.setOnClickListener(v -> {
                if (controller == value) return;
                setListening(null);
                controller = value;
                loadMapping();
                refreshAll();
                refreshControllerChips();
                punch(v);
            });
            controllerChips[i] = chip;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(32), 1);
            lp.rightMargin = i < names.length - 1 ? dp(6) : 0;
            row.addView(chip, lp);
        }
        refreshControllerChips();
        return row;
    }

    private void refreshControllerChips() {
        for (int i = 0; i < controllerChips.length; i++) {
            TextView chip = controllerChips[i];
            if (chip == null) continue;
            boolean active = controller == i + 1;
            chip.setBackground(slab(active));
            chip.setTextColor(active ? 0xFF0A0A0C : 0xFFF5F0E6);
        }
    }

    // Grade 4 x 4 = as 16 acoes, sem scroll. Cada celula mostra os rotulos do
    // botao em cima e a origem mapeada embaixo.
    private View buildGrid() {
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        // The row count is ACTIONS.length / 4, so ACTIONS must hold a multiple of four entries; a
        // remainder would get no tile, and refreshAll would find no source view for it.
        for (int r = 0; r < ACTIONS.length / 4; r++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < 4; c++) {
                // r * 4 + c walks ACTIONS in order, so row 1, column 2 is entry 6, "lt".
                View cell = buildTile(ACTIONS[r * 4 + c]);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(66), 1);
                lp.rightMargin = c < 3 ? dp(6) : 0;
                row.addView(cell, lp);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(6);
            grid.addView(row, lp);
        }
        return grid;
    }

    private View buildTile(final String[] action) {
        final String id = action[0];
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(dp(6), dp(4), dp(6), dp(4));
        cell.setBackground(tileBackground(false));
        // When the Xbox and PlayStation labels match (d-pad, START, L3, R3) only one is shown;
        // otherwise both, as in "LB  ·  L1".
        boolean same = action[1].equals(action[2]);
        TextView top = text(same ? action[1] : action[1] + "  ·  " + action[2], 15, 0xFFFFF4EA, true);
        top.setGravity(Gravity.CENTER);
        cell.addView(top);
        TextView source = text("", 11, 0xFFB9B4AA, false);
        source.setGravity(Gravity.CENTER);
        source.setMaxLines(1);
        cell.addView(source);
        // Tapping the tile that is already listening cancels the capture; tapping any other tile
        // moves the capture to that tile.
        cell.setOnClickListener(v -> setListening(id.equals(listening) ? null : id));
        tiles.put(id, cell);
        sourceViews.put(id, source);
        return cell;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int source = event.getSource();
        // A key counts only if its source carries gamepad or joystick bits and its code maps to a
        // source name; keyboard d-pad keys and unmapped pad buttons go through normal dispatch.
        boolean fromPad = (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) != 0;
        String sourceName = sourceForKey(event.getKeyCode());
        if (fromPad && sourceName != null) {
            // Only the first DOWN of a press counts; auto-repeat events would otherwise capture or
            // flash again while the button is held. refreshPadStatus runs here so a pad connected
            // after the screen opened appears on its first press.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                padPressed(sourceName);
                refreshPadStatus();
            }
            // UP tambem consumido, pra tecla do controle nao chegar ao resto da tela.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // Gatilhos analogicos contam como botao quando passam de 0.6; o hat do
    // d-pad conta a cada mudanca pra uma posicao nao neutra.
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Needs every JOYSTICK source bit and a MOVE action; anything else, such as touch or mouse
        // motion, goes through normal dispatch.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(event);
        }
        // Each trigger is the larger of its trigger axis and the brake or gas axis, since axis()
        // keeps the maximum and never returns below zero.
        float lt = axis(event, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE);
        float rt = axis(event, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS);
        // Edge detection against the previous event: 0.5 then 0.7 fires once, 0.7 then 0.9 fires
        // nothing, and the trigger has to drop to 0.6 or below before it can fire again.
        if (lt > 0.6f && lastLeftTrigger <= 0.6f) padPressed("lefttrigger");
        if (rt > 0.6f && lastRightTrigger <= 0.6f) padPressed("righttrigger");
        lastLeftTrigger = lt;
        lastRightTrigger = rt;

        float hx = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Fires on each change to a nonzero value: 0 to -1 gives dpleft, -1 straight to 1 gives
        // dpright, and going back to 0 fires nothing. A negative Y value is up.
        if (hx != lastHatX && hx != 0f) padPressed(hx < 0f ? "dpleft" : "dpright");
        if (hy != lastHatY && hy != 0f) padPressed(hy < 0f ? "dpup" : "dpdown");
        lastHatX = hx;
        lastHatY = hy;
        // Joystick MOVE events are always consumed, even when nothing fired, so stick motion never
        // reaches the views.
        return true;
    }

    // Captura ou marca a celula que corresponde ao botao apertado.
    private void padPressed(String source) {
        if (listening != null) {
            String id = listening;
            // Troca: quem ja usava essa origem fica com a origem antiga desta acao.
            String old = mapping.get(id);
            // Swap example: with a=south and b=east, capturing a and pressing east gives b the old
            // south and a east. If no other action uses the source only the captured action
            // changes, and pressing the source it already has changes nothing.
            for (String[] other : ACTIONS) {
                if (other[0].equals(id)) continue;
                if (source.equals(mapping.get(other[0]))) mapping.put(other[0], old);
            }
            mapping.put(id, source);
            // Writes every action of the active profile in one batch, so the stored profile
            // matches the map after each capture.
            save();
            LinearLayout tile = tiles.get(id);
            int[] tileLoc = new int[2];
            int[] rootLoc = new int[2];
            tile.getLocationOnScreen(tileLoc);
            root.getLocationOnScreen(rootLoc);
            punch(tile);
            // Clears the pulse and timeout for the captured tile; refreshAll then redraws both
            // tiles of a swap.
            setListening(null);
            refreshAll();
            return;
        }
        // Fora do modo captura o botao so acende a celula correspondente, pra
        // voce ver qual botao liga qual acao sem precisar decorar o mapa todo.
        for (String[] action : ACTIONS) {
            // Every action bound to this source lights up, not only the first one found.
            if (source.equals(mapping.get(action[0]))) {
                final LinearLayout tile = tiles.get(action[0]);
                tile.setBackground(tileBackground(true));
                // After 220 ms the tile returns to its plain background unless it became the
                // listening tile in the meantime, so the flash cannot erase the capture highlight.
                tile.postDelayed(() -> {
                    if (!action[0].equals(listening)) tile.setBackground(tileBackground(false));
                }, 220);
            }
        }
    }

    private void setListening(String action) {
        // The pending timeout and pulse are always cleared first, so at most one of each exists
        // however often tiles are tapped.
        root.removeCallbacks(stopListening);
        if (listeningPulse != null) {
            listeningPulse.cancel();
            listeningPulse = null;
        }
        // The cancelled pulse leaves the old tile at whatever scale it reached, so the scale is
        // reset, and refreshAll replaces its prompt text with its source again.
        if (listening != null) {
            LinearLayout old = tiles.get(listening);
            old.setBackground(tileBackground(false));
            old.setScaleX(1);
            old.setScaleY(1);
            refreshAll();
        }
        listening = action;
        // A null action ends the capture; only the default hint needs restoring here.
        if (action == null) {
            hint.setText("Toque numa ação e aperte o botão do controle que vai fazer isso.");
            return;
        }
        LinearLayout tile = tiles.get(action);
        tile.setBackground(tileBackground(true));
        sourceViews.get(action).setText("APERTE O BOTÃO…");
        sourceViews.get(action).setTextColor(0xFFFFFFFF);
        // Scales the tile from 1 to 1.06 over 420 ms and back, forever, until setListening cancels
        // it.
        listeningPulse = ObjectAnimator.ofPropertyValuesHolder(tile,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f));
        listeningPulse.setDuration(420);
        listeningPulse.setRepeatCount(ValueAnimator.INFINITE);
        listeningPulse.setRepeatMode(ValueAnimator.REVERSE);
        listeningPulse.start();
        hint.setText("Aperte agora, no controle, o botão que vai fazer \"" + actionTitle(action) + "\".");
        // Nine seconds later stopListening runs setListening(null), unless a press or another tap
        // removes it first.
        root.postDelayed(stopListening, 9000);
    }

    private void save() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String[] action : ACTIONS) {
            // Keys are prefix plus action id, e.g. "pad2_lt" for profile 2.
            editor.putString(prefix(controller) + action[0], mapping.get(action[0]));
        }
        editor.apply();
    }

    private void loadMapping() {
        for (String[] action : ACTIONS) {
            // Actions with no stored key take their default source from column 3 of ACTIONS; every
            // entry is overwritten, so switching profiles keeps nothing from the previous one.
            mapping.put(action[0], prefs.getString(prefix(controller) + action[0], action[3]));
        }
    }

    // Prefixo das chaves de cada perfil: "pad_" pro controle 1, "pad2_" pro 2.
    static String prefix(int controller) {
        return controller == 2 ? "pad2_" : "pad_";
    }

    private void refreshAll() {
        for (String[] action : ACTIONS) {
            String mapped = mapping.get(action[0]);
            TextView source = sourceViews.get(action[0]);
            String pretty = SOURCE_NAMES.get(mapped);
            // Sources that differ from the action's default show in yellow and defaults in grey,
            // so remapped actions stand out.
            boolean stock = mapped.equals(action[3]);
            source.setText("◀ " + (pretty != null ? pretty : mapped));
            source.setTextColor(stock ? 0xFFB9B4AA : 0xFFFFD60A);
        }
    }

    private void refreshPadStatus() {
        StringBuilder pads = new StringBuilder();
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device == null) continue;
            int src = device.getSources();
            // Needs all gamepad bits; virtual devices are skipped, and matching names are joined
            // with commas.
            boolean gamepad = (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
            if (gamepad && !device.isVirtual()) {
                if (pads.length() > 0) pads.append(", ");
                pads.append(device.getName());
            }
        }
        padStatus.setText(pads.length() == 0
                ? "Nenhum controle conectado. Ligue um pelo cabo ou Bluetooth."
                : "Controle: " + pads);
    }

    // Tecla do controle -> nome da origem.
    private static String sourceForKey(int keyCode) {
        // The d-pad keycodes also come from keyboards, so dispatchKeyEvent checks the source bits
        // before trusting this result.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return "south";
            case KeyEvent.KEYCODE_BUTTON_B: return "east";
            case KeyEvent.KEYCODE_BUTTON_X: return "west";
            case KeyEvent.KEYCODE_BUTTON_Y: return "north";
            case KeyEvent.KEYCODE_BUTTON_L1: return "leftshoulder";
            case KeyEvent.KEYCODE_BUTTON_L2: return "lefttrigger";
            case KeyEvent.KEYCODE_BUTTON_R1: return "rightshoulder";
            case KeyEvent.KEYCODE_BUTTON_R2: return "righttrigger";
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return "leftstick";
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return "rightstick";
            case KeyEvent.KEYCODE_BUTTON_START: return "start";
            case KeyEvent.KEYCODE_BUTTON_SELECT: return "back";
            case KeyEvent.KEYCODE_DPAD_UP: return "dpup";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "dpdown";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "dpleft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "dpright";
            default: return null;
        }
    }

    /**
     * Default source for an action id, or "none" when the id is not in ACTIONS.
     */
    static String standardSource(String action) {
        for (String[] row : ACTIONS) {
            if (row[0].equals(action)) return row[3];
        }
        return "none";
    }

    static String[] actionNames() {
        // Action ids in grid order, in a new array on every call.
        String[] result = new String[ACTIONS.length];
        for (int i = 0; i < ACTIONS.length; i++) result[i] = ACTIONS[i][0];
        return result;
    }

    private String actionTitle(String id) {
        for (String[] action : ACTIONS) {
            if (action[0].equals(id)) {
                return action[1].equals(action[2]) ? action[1] : action[1] + " / " + action[2];
            }
        }
        // Returns the id itself when it is not in ACTIONS.
        return id;
    }

    // Maior valor entre os eixos, nunca abaixo de zero.
    private static float axis(MotionEvent e, int... axes) {
        float max = 0f;
        // Starting from 0 drops negative readings: -0.2 and 0.4 give 0.4, and -0.2 alone gives 0.
        for (int a : axes) max = Math.max(max, e.getAxisValue(a));
        return max;
    }

    private void punch(View view) {
        // Cancelling first keeps a second punch from stacking on a running one; the scale rises to
        // 1.06 in 90 ms, then eases back to 1 in 150 ms.
        view.animate().cancel();
        view.animate().scaleX(1.06f).scaleY(1.06f).setDuration(90)
                .withEndAction(() -> view.animate().scaleX(1).scaleY(1).setDuration(150).start())
                .start();
    }

    private TextView text(String valueText, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(valueText);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTypeface(bold ? Typeface.create("sans-serif-condensed", Typeface.BOLD) : Typeface.DEFAULT);
        return view;
    }

    // Fundo dos botoes (FzUi.Slab): cheio com borda preta quando ativo, painel
    // escuro com borda cinza quando inativo.
    private Drawable slab(boolean on) {
        return new FzUi.Slab(this,
                on ? 0xFFFFD60A : 0xFF202024,
                on ? 0xFF000000 : 0xFF5A5A62, 6, 1.4f, 0);
    }

    // Botao com fundo slab e efeito de encolher ao toque.
    private TextView pill(String valueText, boolean on, int textColor) {
        TextView b = text(valueText, 12, textColor, true);
        b.setGravity(Gravity.CENTER);
        b.setLetterSpacing(0.08f);
        b.setTypeface(FzUi.HEAVY);
        b.setTextColor(on ? 0xFF0A0A0C : 0xFFF5F0E6);
        b.setBackground(slab(on));
        b.setClickable(true);
        // Returns false so the tap still reaches the OnClickListener; the listener only adds the
        // press-in scale.
        b.setOnTouchListener((v, ev) -> {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(90).start();
            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP
                    || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1).scaleY(1).setDuration(160).start();
            }
            return false;
        });
        return b;
    }

    // Celula do mapa: painel escuro, cantos quase retos.
    private Drawable tileBackground(boolean hot) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(hot ? 0xF03A2C00 : 0xE60C0C0F);
        d.setCornerRadius(dp(2));
        // Hot tiles get a 2 dp yellow border and plain tiles a faint 1 dp white one; Math.max
        // keeps the stroke at least 1 px on low densities.
        d.setStroke(Math.max(1, dp(hot ? 2 : 1)), hot ? 0xFFFFD60A : 0x40FFFFFF);
        return d;
    }

    private int dp(float value) {
        // Rounds to the nearest pixel, so dp(1) is 1 at density 1.0 and 3 at density 2.75.
        return Math.round(value * density);
    }

    @Override
    protected void onDestroy() {
        // Nao deixa o timeout nem o pulso da captura rodarem depois que a activity morrer.
        root.removeCallbacks(stopListening);
        if (listeningPulse != null) listeningPulse.cancel();
        super.onDestroy();
    }
}
