/*
 * Holds two full-size children that replace each other: a home view with a 16:9 muted looping
 * video over four tip rows, and a tab body with an icon, title and close header above a scrolling
 * list of rows. home and open swap their visibility and recolour the border of the shared Slab
 * background. The video runs only when it is enabled, the panel is resumed, the home view is
 * showing and a surface exists. startVideo checks all four, so it is called from each place one of
 * them turns true, while stopVideo is called wherever one turns false. The row factories append to
 * rows, which open clears, so a tab's rows must be added after open.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/** Painel do mod. A Home mostra um video (mudo, em loop) acima de uma lista de dicas.
 *  Abrir uma tab esconde a Home e mostra o corpo com header e linhas de ajuste. */
final class FzPanel extends FrameLayout {
    /**
     * Pixel size of one layout unit; dp and the text sizes multiply by it.
     */
    private final float u;
    private final boolean videoEnabled;
    private final int videoResource;
    private final FzUi.Slab slab;
    private final FrameLayout cutin;
    private final TextureView video;
    private final LinearLayout homeBox, body, rows;
    private final FzWidgets.Label title;
    private final ImageView icon;
    private final ScrollView scroll;

    private Runnable onClose;
    private boolean home = true;
    private Surface surface;
    private MediaPlayer player;
    private boolean resumed;

    FzPanel(Context context, int videoRes, boolean videoEnabled) {
        super(context);
        videoResource = videoRes;
        // A resource id of 0 disables the video, so startVideo never builds a player.
        this.videoEnabled = videoEnabled && videoRes != 0;
        u = FzUi.unit(context);

        // Kept as a field so home and open can recolour the border without replacing the
        // background.
        slab = new FzUi.Slab(context, 0xEE09090B, 0xFFFFD60A, 16f, 2f, 5f);
        setBackground(slab);

        // --- Home: video acima, dicas abaixo ---
        homeBox = new LinearLayout(context);
        homeBox.setOrientation(LinearLayout.VERTICAL);
        homeBox.setPadding(dp(19), dp(4), dp(24), dp(10));
        cutin = new FrameLayout(context) {
            @Override protected void onMeasure(int w, int h) {
                // Forces the video box to 9/16 of its width, e.g. 320 wide gives 180 high.
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(
                        Math.round(MeasureSpec.getSize(w) * 9f / 16f), MeasureSpec.EXACTLY));
            }
        };
        cutin.setBackgroundColor(Color.BLACK);
        video = new TextureView(context);
        video.setOpaque(true);
        cutin.addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the video so the frame draws on top of it.
        cutin.addView(new Mask(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        homeBox.addView(cutin, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        String[][] radar = {
            {"TOQUE NUMA ESFERA", "cada uma é um ajuste do jogo"},
            {"FAÇA UM DESEJO", "Shenron ajusta todas de uma vez"},
            {"TOQUE NO LUTADOR", "para trocar por outro do elenco"},
            {"TOQUE NO RADAR", "tutorial dos botões e editor do controle"},
        };
        for (String[] entry : radar) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView dot = text("★", 13f, 0xFFE02424);
            dot.setPadding(dp(2), 0, dp(8), 0);
            row.addView(dot);
            LinearLayout copy = new LinearLayout(context);
            copy.setOrientation(LinearLayout.VERTICAL);
            TextView title = text(entry[0], 11.5f, 0xFFFFD60A);
            title.setTypeface(FzUi.CAPS);
            title.setLetterSpacing(0.10f);
            copy.addView(title);
            TextView hint = text(entry[1], 10.5f, 0xFFB9B4AA);
            hint.setPadding(0, dp(1), 0, 0);
            hint.setMaxLines(1);
            copy.addView(hint);
            row.addView(copy);
            // Zero height with weight 1 makes the four tip rows share equally whatever height the
            // video box leaves.
            homeBox.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
        addView(homeBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
                // The surface is the last requirement for playback, so startVideo is retried here.
                surface = new Surface(texture);
                startVideo();
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) { fitVideo(); }
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                stopVideo();
                if (surface != null) surface.release();
                surface = null;
                return true;
            }
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
        });

        // --- Body: header (icone+titulo+fechar) + rows de tab ---
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(26), dp(10), dp(30), dp(14));
        // Hidden until open shows a tab.
        body.setVisibility(GONE);
        addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        header.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(36)));
        title = new FzWidgets.Label(context, "", 21, 0xFFFFD60A, FzUi.HEAVY, 0.01f);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        titleLp.leftMargin = dp(6);
        header.addView(title, titleLp);
        TextView closeButton = text("✕", 15, 0xFFF5F0E6);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setBackground(new FzUi.Slab(context, 0xFF202024, 0xFF5A5A62, 5f, 1.2f, 0f));
        FzUi.pressable(closeButton);
        // Does nothing until setOnClose supplies an action.
        closeButton.setOnClickListener(v -> { if (onClose != null) onClose.run(); });
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(40), dp(32)));
        body.addView(header);

        scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(0, dp(4), 0, dp(4));
        scroll.addView(rows);
        body.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private int dp(float dp) { return Math.round(dp * u); }

    // Center-crop do video na TextureView.
    private void fitVideo() {
        // Skips when there is no player yet or the view has not been laid out.
        if (player == null || video.getWidth() == 0) return;
        int videoWidth, videoHeight;
        // These getters can throw IllegalStateException when the player is in an invalid state;
        // the transform is then left as it was.
        try {
            videoWidth = player.getVideoWidth();
            videoHeight = player.getVideoHeight();
        } catch (IllegalStateException ignored) { return; }
        if (videoWidth <= 0 || videoHeight <= 0) return;
        float width = video.getWidth(), height = video.getHeight();
        // Cover scale, e.g. a 320x180 view and 640x480 video give max(0.5, 0.375) = 0.5. The
        // matrix scales the view-stretched frame by 640·0.5/320 = 1 and 480·0.5/180 ≈ 1.33 about
        // the centre, cropping top and bottom.
        float coverScale = Math.max(width / videoWidth, height / videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * coverScale / width, videoHeight * coverScale / height, width / 2f, height / 2f);
        video.setTransform(matrix);
    }

    private void startVideo() {
        // player != null keeps repeated calls from creating a second player.
        if (!videoEnabled || !resumed || !home || surface == null || player != null) return;
        try {
            player = new MediaPlayer();
            player.setDataSource(getContext(), Uri.parse(
                    "android.resource://" + getContext().getPackageName() + "/" + videoResource));
            player.setSurface(surface);
            player.setLooping(true);
            // Both channels silenced, so the video plays muted.
            player.setVolume(0f, 0f);
            player.setOnVideoSizeChangedListener((mediaPlayer, w, h) -> fitVideo());
            // prepareAsync returns before the player is ready, so playback starts from the
            // prepared callback.
            player.setOnPreparedListener(mediaPlayer -> mediaPlayer.start());
            player.prepareAsync();
        } catch (Exception e) {
            Log.w("dbfz", "video do launcher: " + e);
            // Releases a partly built player so a later call can try again.
            stopVideo();
        }
    }

    private void stopVideo() {
        if (player == null) return;
        // The field is cleared even if release throws, so startVideo can build a new player.
        try { player.release(); } catch (Exception e) { Log.w("dbfz", "video do launcher: " + e); }
        player = null;
    }

    private TextView text(String content, float sizeSp, int color) {
        TextView view = new TextView(getContext());
        view.setText(content);
        // Sizes are pixels derived from u, so the system font-size setting does not change them.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeSp * u);
        view.setTextColor(color);
        view.setTypeface(FzUi.TEXT);
        view.setIncludeFontPadding(false);
        return view;
    }

    // Botao de acao: label curta + descricao multilinha + pill de botao. Descricao NUNCA ellipsiza.
    TextView action(String label, Supplier<String> info, String button, Runnable action) {
        LinearLayout line = new LinearLayout(getContext());
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(dp(2), dp(8), 0, dp(8));

        LinearLayout copy = new LinearLayout(getContext());
        copy.setOrientation(LinearLayout.VERTICAL);
        TextView labelView = text(label.toUpperCase(Locale.ROOT), 10.5f, 0xFFF5F0E6);
        labelView.setTypeface(FzUi.CAPS);
        labelView.setLetterSpacing(0.14f);
        copy.addView(labelView);
        TextView infoView = text(info.get(), 11f, 0xFFB9B4AA);
        infoView.setLineSpacing(dp(1.5f), 1f);
        infoView.setPadding(0, dp(3), 0, 0);
        infoView.setMaxLines(3);
        copy.addView(infoView);
        line.addView(copy, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        TextView buttonView = text(button, 11.5f, 0xFF0A0A0C);
        buttonView.setTypeface(FzUi.HEAVY);
        buttonView.setGravity(Gravity.CENTER);
        buttonView.setBackground(new FzUi.Slab(getContext(), 0xFFFFD60A, 0xFF000000, 6f, 1.4f, 0f));
        FzUi.pressable(buttonView);
        buttonView.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(dp(96), dp(34));
        buttonLp.leftMargin = dp(8);
        line.addView(buttonView, buttonLp);
        rows.addView(line);

        View divider = new View(getContext());
        divider.setBackgroundColor(0x22FFFFFF);
        // At least one pixel thick even when dp(1) rounds to 0.
        rows.addView(divider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        return infoView; // o caller pode atualizar o texto depois
    }

    // --- fabricas de linha das tabs (info SEMPRE embaixo do controle) ---
    FzWidgets.Bar bar(String label, int min, int max, int step, int value, int[] waypoints,
                      IntFunction<String> info, IntConsumer setter) {
        TextView labelView = text(label.toUpperCase(Locale.ROOT), 10.5f, 0xFFF5F0E6);
        labelView.setTypeface(FzUi.CAPS);
        labelView.setLetterSpacing(0.14f);
        // The first row of a tab gets less top padding (6 units) than later rows (12).
        labelView.setPadding(dp(2), rows.getChildCount() == 0 ? dp(6) : dp(12), 0, dp(7));
        rows.addView(labelView);
        FzWidgets.Bar bar = new FzWidgets.Bar(getContext(), min, max, step, value, waypoints);
        rows.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView infoView = text(info.apply(value), 11.5f, 0xFFB9B4AA);
        infoView.setLineSpacing(dp(1.5f), 1f);
        infoView.setPadding(dp(2), dp(6), dp(2), 0);
        rows.addView(infoView);
        bar.setListener(newValue -> {
            setter.accept(newValue);
            infoView.setText(info.apply(newValue));
        });
        return bar;
    }

    /**
     * Same layout and listener order as bar, with a chip set in place of the bar.
     */
    FzWidgets.Chips choice(String label, String[] names, int value,
                           IntFunction<String> info, IntConsumer setter) {
        TextView labelView = text(label.toUpperCase(Locale.ROOT), 10.5f, 0xFFF5F0E6);
        labelView.setTypeface(FzUi.CAPS);
        labelView.setLetterSpacing(0.14f);
        labelView.setPadding(dp(2), rows.getChildCount() == 0 ? dp(6) : dp(12), 0, dp(5));
        rows.addView(labelView);
        FzWidgets.Chips chips = new FzWidgets.Chips(getContext(), names, value);
        rows.addView(chips, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView infoView = text(info.apply(value), 11.5f, 0xFFB9B4AA);
        infoView.setLineSpacing(dp(1.5f), 1f);
        infoView.setPadding(dp(2), dp(6), dp(2), 0);
        rows.addView(infoView);
        chips.setListener(newValue -> {
            setter.accept(newValue);
            infoView.setText(info.apply(newValue));
        });
        return chips;
    }

    /**
     * The video resumes only if the panel is resumed and a surface exists; otherwise a later
     * resume or surface callback starts it.
     */
    void home() {
        home = true;
        body.setVisibility(GONE);
        homeBox.setVisibility(VISIBLE);
        slab.colors(0xEE09090B, 0xFFFFD60A);
        startVideo();
    }

    boolean isHome() { return home; }

    void note(String text) {
        TextView view = text(text, 10f, 0xFF7C7870);
        view.setPadding(dp(2), dp(10), 0, 0);
        rows.addView(view);
    }

    /**
     * Switches to the tab body, stops the video and clears the rows, so the caller adds this tab's
     * rows afterwards.
     */
    void open(String heading, Bitmap art, int color) {
        home = false;
        stopVideo();                       // a tab assume toda a area
        homeBox.setVisibility(GONE);       // some de vez: video + dicas
        body.setVisibility(VISIBLE);
        slab.colors(0xEE09090B, color);
        title.setText(heading);
        title.setColor(color);
        icon.setImageBitmap(art);
        // The icon takes no space when there is no art, so the title moves left.
        icon.setVisibility(art != null ? VISIBLE : GONE);
        rows.removeAllViews();
        // Each tab opens scrolled to the top, not where the previous tab was left.
        scroll.scrollTo(0, 0);
        body.setAlpha(0f);                 // entrada sutil
        body.setTranslationX(dp(26));
        // Fades in while sliding 26 units from the right over 190 ms.
        body.animate().alpha(1f).translationX(0f).setDuration(190).start();
    }

    void pause() {
        // Clearing resumed also stops home from restarting the video until resume.
        resumed = false;
        stopVideo();
    }

    void resume() {
        resumed = true;
        startVideo();
    }

    void setOnClose(Runnable action) { onClose = action; }

    // Moldura por cima do video.
    private final class Mask extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Mask(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            // Stroke is at least one pixel; insetting by half keeps the centred stroke inside the
            // view bounds.
            float stroke = Math.max(1, u * 1.4f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(FzUi.alpha(0xFFFFD60A, 0.85f));
            float half = stroke / 2f;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, paint);
        }
    }
}
