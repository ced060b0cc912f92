/*
 * Draws a small floating emblem over the app as a control panel. The emblem's position and hidden
 * flag live in SharedPreferences. A tap opens a menu that calls back into the Screen, the
 * edit-buttons runnable or the touch-with-controller runnable. A drag moves the emblem within the
 * panel and saves the new spot. wake() brightens the emblem and schedules a fade 10 seconds later,
 * and every touch and menu choice calls it again. Touches that do not start on the emblem pass
 * through to the views underneath.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

final class ShadowPanel extends FrameLayout {

    /**
     * Stored as pixel offsets inside the panel; -1, the default, means no position has been saved
     * yet.
     */
    private static final String KEY_EMBLEM_X = "shadow_emblem_x_v2";
    private static final String KEY_EMBLEM_Y = "shadow_emblem_y_v2";
    private static final String KEY_EMBLEM_HIDDEN = "shadow_emblem_hidden";
    static final String KEY_TOUCH_WITH_CONTROLLER = "touch_with_controller";
    private static final float ALPHA_AWAKE = 0.55f; private static final float ALPHA_REST = 0.2f; private static final int PURPLE = 0xFFA43CFF;

    interface Screen { boolean isStretched(); void setStretched(boolean on); boolean isStatsShown(); void setStatsShown(boolean on); default void showHelp() {} }

    private final Screen screen;
    private final SharedPreferences preferences;
    private final Runnable onEditButtons;
    private final Runnable onTouchWithController;
    private final ImageView emblem;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Dims to the resting alpha over 400 ms, or to fully transparent while the emblem is hidden.
     */
    private final Runnable fade = new Runnable() { @Override public void run() { emblem.animate().alpha(hidden() ? 0f : ALPHA_REST).setDuration(400).start(); } };

    ShadowPanel(Activity activity, Runnable onEditButtons, Runnable onTouchWithController, Screen screen, SharedPreferences prefs) {
        super(activity);
        this.onEditButtons = onEditButtons; this.onTouchWithController = onTouchWithController; this.screen = screen; this.preferences = prefs;

        emblem = new ImageView(activity);
        emblem.setImageResource(R.drawable.shadow_ll);
        emblem.setScaleType(ImageView.ScaleType.FIT_CENTER);
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(0xCC0B0812);
        disc.setStroke(dp(1.5f), PURPLE);
        emblem.setBackground(disc);
        emblem.setPadding(dp(2), dp(2), dp(2), dp(2));
        addView(emblem, new LayoutParams(dp(30), dp(30)));

        emblem.setOnTouchListener(new EmblemDrag());
        // Placement is posted because the panel and emblem have no size until the first layout
        // pass.
        post(this::placeEmblem); wake();
    }

    private int dp(float v) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics())); }
    private boolean hidden() { return preferences.getBoolean(KEY_EMBLEM_HIDDEN, false); }
    private void placeEmblem() {
        float x = preferences.getFloat(KEY_EMBLEM_X, -1f), y = preferences.getFloat(KEY_EMBLEM_Y, -1f);
        // Without a saved spot, the emblem is centred at 0.27 of the panel height left of the
        // middle and 7.5% down; for a 1920x1080 panel and a 90 px emblem that gives x 960 - 291.6
        // - 45 = 623.4 and y 81 - 45 = 36.
        if (x < 0 || y < 0) { x = getWidth() * 0.5f - getHeight() * 0.27f - emblem.getWidth() * 0.5f; y = getHeight() * 0.075f - emblem.getHeight() * 0.5f; }
        // Clamping keeps a spot saved on a larger screen inside the current panel.
        emblem.setX(Math.max(0, Math.min(x, getWidth() - emblem.getWidth()))); emblem.setY(Math.max(0, Math.min(y, getHeight() - emblem.getHeight())));
        requestTransparentRegion(emblem);
    }
    private void showMenu() {
        PopupMenu menu = new PopupMenu(getContext(), emblem);
        menu.getMenu().add(0, 7, 1, "Como jogar");
        // Items are matched by id, not by position: 7 help, 6 FPS, 1 edit, 5 hide, and any other
        // id, here 2, toggles touch plus controller.
        menu.getMenu().add(0, 6, 2, "Mostrar FPS").setCheckable(true).setChecked(screen.isStatsShown());
        menu.getMenu().add(0, 1, 2, "Editar botões");
        menu.getMenu().add(0, 2, 3, "Toque + controle").setCheckable(true)
                .setChecked(preferences.getBoolean(KEY_TOUCH_WITH_CONTROLLER, false));
        menu.getMenu().add(0, 5, 4, "Ocultar o Shadow");
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 7)       { screen.showHelp(); }
            else if (item.getItemId() == 6) { screen.setStatsShown(!screen.isStatsShown()); }
            else if (item.getItemId() == 5) { preferences.edit().putBoolean(KEY_EMBLEM_HIDDEN, true).apply(); Toast.makeText(getContext(), "Shadow oculto. Toque no mesmo cantinho para ele voltar.", Toast.LENGTH_LONG).show(); }
            else if (item.getItemId() == 1) { onEditButtons.run(); }
            else {
                boolean on = preferences.getBoolean(KEY_TOUCH_WITH_CONTROLLER, false);
                preferences.edit().putBoolean(KEY_TOUCH_WITH_CONTROLLER, !on).apply();
                Toast.makeText(getContext(), !on
                                ? "Toque + controle: os botões ficam na tela com o controle plugado."
                                : "Só controle: os botões somem quando um controle é plugado.",
                        Toast.LENGTH_SHORT).show();
                onTouchWithController.run();
            }
            wake(); return true;
        });
        menu.show();
    }
    // Only gestures that start on the emblem are taken; other touches pass through to the views below.
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        if (x < emblem.getX() || x > emblem.getX() + emblem.getWidth() || y < emblem.getY() || y > emblem.getY() + emblem.getHeight()) {
            // Only the initial down is refused outside the emblem; a drag that began on it keeps
            // receiving moves even when the finger leaves its bounds.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) return false;
        }
        return super.dispatchTouchEvent(e);
    }
    /**
     * Cancelling the running animation first stops a fade already in progress from overriding the
     * awake alpha, and removing the old callback restarts the 10-second timer.
     */
    void wake() { emblem.animate().cancel(); emblem.setAlpha(hidden() ? 0f : ALPHA_AWAKE); handler.removeCallbacks(fade); handler.postDelayed(fade, 10_000L); }

    private final class EmblemDrag implements View.OnTouchListener {
        private float downX, downY, startX, startY; private boolean moved;
        @Override public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the view moves during the drag, so
                    // coordinates relative to it would shift under the finger.
                    downX = e.getRawX(); downY = e.getRawY(); startX = v.getX(); startY = v.getY(); moved = false; wake(); return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    // The drag starts only after more than 8 dp of combined travel (24 px at 3x
                    // density, so a 10 by 10 px jitter stays a tap), and once started it stays a
                    // drag until release.
                    if (Math.abs(dx) + Math.abs(dy) > dp(8)) moved = true;
                    if (moved) { v.setX(Math.max(0, Math.min(startX + dx, getWidth() - v.getWidth()))); v.setY(Math.max(0, Math.min(startY + dy, getHeight() - v.getHeight()))); requestTransparentRegion(v); }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    // A drag saves the position; a tap unhides a hidden emblem or else opens the
                    // menu.
                    if (moved) preferences.edit().putFloat(KEY_EMBLEM_X, v.getX()).putFloat(KEY_EMBLEM_Y, v.getY()).apply();
                    else if (hidden()) { preferences.edit().putBoolean(KEY_EMBLEM_HIDDEN, false).apply(); Toast.makeText(getContext(), "Shadow de volta.", Toast.LENGTH_SHORT).show(); }
                    else showMenu();
                    wake(); return true;
            }
            // Other actions, such as a cancel, are consumed without saving or opening the menu.
            return true;
        }
    }
}
