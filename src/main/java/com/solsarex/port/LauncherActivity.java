/*
 * Runs the launcher screen of the game port. It builds the menu views and opens settings panels
 * from taps on seven "balls", a capsule button, a radar and a wish scene, and each control stores
 * an int or string in one SharedPreferences file. On play, writeSettings turns those preferences
 * into key=value entries merged into naruto.ini in the app's external files folder and into the
 * [screenSetting] section of the game folder's config.ini, and can seed a default options save;
 * startGame then ends any leftover ":game" process and opens NarutoActivity. The code also
 * installs or picks the PC game folder, GPU drivers and the online nick, and builds a diagnostic
 * report that it shares through a chooser. The shared state is preferences, openBall and the
 * overlay views, and onCreate must set preferences before buildContent runs.
 */
package com.solsarex.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import np.dcc.protect.EntryPoint;

/**
 * Holds all launcher state on the UI thread. Only the driver install, the driver import,
 * exit-reason recording and report writing run on worker threads, and each posts its UI work back
 * with runOnUiThread.
 */
public class LauncherActivity extends Activity {
    /**
     * Package-private, so other classes in the package can open the same preferences file by this
     * name.
     */
    static final String PREFERENCES = "naruto";
    static final String KEY_MODULE = "module";
    static final String MODULE = "dbfz";
    static final String KEY_GAME = "menu_game_v2";
    /**
     * Used twice: as the preference key holding the chosen game path, and as the intent extra name
     * that startGame passes to NarutoActivity.
     */
    static final String KEY_GAME_DIRECTORY = "gameDirectory";

    /**
     * Holds a driver folder name. An empty string means the phone's system driver, as
     * selectDriver("") stores it; a missing key lets chooseDefaultDriver pick an installed driver.
     */
    private static final String KEY_GPU_DRIVER = "gpu_driver";

    /**
     * Request codes read by onActivityResult. REQUEST_GAME_ZIP forwards the picked zip to
     * GameDownloadActivity under REQUEST_GAME, so both import paths end in refresh().
     */
    private static final int REQUEST_FOLDER = 1;
    private static final int REQUEST_DRIVER = 2;
    private static final int REQUEST_GAME = 3;
    private static final int REQUEST_GAME_ZIP = 4;
    private static final String KEY_MSAA = "menu_msaa";

    /**
     * Stores an index into the GAME_FPS_* arrays, not a frame rate; index 2 is 24 FPS.
     */
    private static final String KEY_GAME_FPS = "menu_game_fps_dbfz";
    /**
     * Index into RESOLUTION_NAMES and the first column of PRESET_KEYS; the presets store 3 (720p)
     * or 5 (1080p) here.
     */
    static final String KEY_RESOLUTION = "menu_resolution_pc2";
    private static final String KEY_RESOLUTION_OLD = "menu_resolution_pc";
    /**
     * Offset between RESOLUTION_NAMES and WINDOW_NAMES: resolution index 3 (720p) is window choice
     * 0 and index 5 (1080p) is window choice 2.
     */
    private static final int WINDOW_FIRST = 3;
    // escala 3D em % da tela nativa; as duas chaves seguintes só servem para migrar
    private static final String KEY_SCALE_PERCENT = "menu_dbfz_escala_real";
    private static final String KEY_SCALE_SHOWN = "menu_dbfz_escala_porcento";
    /**
     * Old index into SCALE_VALUES. It is also column 1 of PRESET_KEYS, so applyPreset still writes
     * it, and it writes KEY_SCALE_PERCENT with it.
     */
    private static final String KEY_SCALE = "menu_dbfz_escala_nativa";
    static final String KEY_ASPECT = "menu_aspect";
    static final String KEY_SHADOWS = "menu_shadows";
    private static final String KEY_TEXTURES = "menu_textures";
    private static final String KEY_ONLINE_NICK = "online_nick";
    private static final String KEY_LANGUAGE = "menu_language";
    private static final String KEY_EFFECTS = "menu_effects2";
    private static final String KEY_PARTICLES = "menu_particles4";
    private static final String KEY_STATS = "menu_stats";
    private static final String KEY_FSR = "menu_fsr2";
    private static final String KEY_FSR_OLD = "menu_fsr";
    private static final String KEY_TAB = "menu_tab_dbfz";
    private static final String KEY_TRAILER_SOUND = "trailer_sound";

    private static final String REPO = "example-dev/example-port";
    // dbfz.log no relatório: o começo e o fim, o meio é cortado
    private static final int REPORT_TAIL = 3584 * 1024;
    /**
     * With REPORT_TAIL, at most 3840 KB of dbfz.log goes into the report. A 10240 KB log keeps its
     * first 256 KB and its last 3584 KB, and the cut notice reports the 6400 KB between them.
     */
    private static final int REPORT_HEAD = 256 * 1024;
    private static final String KEY_FRAMEGEN = "menu_framegen";
    private static final String KEY_FRAMEGEN_MODE = "menu_framegen_mode";
    /**
     * writeSettings sets this to 2 before every launch.
     */
    static final String KEY_FRAMEGEN_PLAYING = "framegen_playing";
    private static final String KEY_FIGHTER = "fz_lutador";
    private static final String KEY_TUTORIAL_SEEN = "fz_tutorial_visto";

    static final String KEY_SCREEN_HZ = "screen_hz";

    /**
     * Index of 1080p in RESOLUTION_NAMES; resolutionDefault falls back to RESOLUTION_720P (index
     * 3) on phones that lowRamPhone reports.
     */
    static final int RESOLUTION_DEFAULT = 5;

    static final int RESOLUTION_720P = 3;

    static final int SHADOW_DEFAULT = 1;

    static final String KEY_RENDER_ASPECT = "render_aspect";
    static final String SHADOW_GROUP = "https://chat.example/portdev_ports";

    private static final int PARTICLE_DEFAULT = 1;
    /**
     * scalePercent clamps every stored or migrated percent into SCALE_MIN..SCALE_MAX, and the bar
     * in openBall moves in SCALE_STEP increments.
     */
    private static final int SCALE_MIN = 25;
    private static final int SCALE_MAX = 200;
    private static final int SCALE_STEP = 5;
    /**
     * Enforced twice: cleanNick stops after this many kept characters, and the nick dialog adds a
     * LengthFilter of the same size.
     */
    private static final int NICK_MAX = 10;
    /**
     * Column of PRESETS that matches KEY_GAME_FPS, which is entry 7 of PRESET_KEYS; gameFpsChoice
     * reads its default from here.
     */
    private static final int PRESET_FPS_COLUMN = 7;
    private static final String FSR_WITH_FRAMEGEN =
            "Com Gerar quadros ligado o FSR fica desligado sozinho (a tela estica a imagem sem custo).";

    static {
        EntryPoint.stub(20);
    }

    static final int[] SCREEN_HZ_VALUES = { 0 };

    private static final String[] FRAMEGEN_NAMES = { "Desligado", "2x", "3x", "4x" };
    private static final int[] FRAMEGEN_MULTIPLIERS = { 1, 2, 3, 4 };
    private static final String[] FRAMEGEN_HINTS = { "jogo", "30\u219260", "30\u219290", "30\u2192120" };
    private static final String[] FRAMEGEN_TEXT = {
            "Gerar quadros desligado: a tela mostra s\u00f3 os quadros do jogo.",
            "Gerar quadros 2x (AMD): um quadro gerado entre dois do jogo; com o jogo a 30, a tela mostra 60.",
            "Gerar quadros 3x (AMD): dois quadros gerados entre dois do jogo; com o jogo a 30, a tela vai a 90.",
            "Gerar quadros 4x (AMD): tr\u00eas quadros gerados entre dois do jogo; com o jogo a 30, a tela vai a 120 (o m\u00e1ximo do X7 Pro; com o jogo a 60 fica em 2x).", };

    private static final String[] FRAMEGEN_MODE_NAMES = { "Desempenho", "Qualidade" };
    private static final String[] FRAMEGEN_MODE_HINTS = { "leve", "anterior" };
    private static final String[] FRAMEGEN_MODE_TEXT = {
            "Gerar quadros no modo Desempenho: cerca de 1/4 do peso na GPU, com a mesma imagem nos testes.",
            "Gerar quadros no modo Qualidade: o modo anterior, mais pesado (fluxo \u00f3ptico maior e interpola\u00e7\u00e3o completa).", };

    private static final String[] FSR_NAMES = { "Desligado", "720p", "900p", "1080p", "Tela" };
    private static final String[] FSR_HINTS = { "bilinear", "AMD FSR 1", "AMD FSR 1", "AMD FSR 1", "AMD FSR 1" };
    private static final String[] FSR_LINES = { "", "720", "900", "1080", "0" };
    private static final String[] FSR_TEXT = {
            "FSR desligado: a imagem do jogo \u00e9 esticada at\u00e9 a tela com filtro comum (mais borrada).",
            "FSR 720p (AMD): amplia a Resolu\u00e7\u00e3o escolhida at\u00e9 720p com bordas n\u00edtidas. O mais leve.",
            "FSR 900p (AMD): amplia at\u00e9 900p com bordas n\u00edtidas. Meio-termo entre 720p e 1080p.",
            "FSR 1080p (AMD): o jogo renderiza na Resolu\u00e7\u00e3o escolhida e o FSR amplia at\u00e9 1080p com bordas n\u00edtidas.",
            "FSR na resolu\u00e7\u00e3o da tela (AMD): amplia at\u00e9 a resolu\u00e7\u00e3o cheia do celular; um pouco mais pesado que 1080p.", };

    /**
     * The GAME_FPS_* arrays are parallel and indexed by the stored KEY_GAME_FPS value. Their order
     * is not ascending, so a new rate has to be appended to every array, GAME_FPS_PACE included,
     * at the same position.
     */
    private static final String[] GAME_FPS_NAMES = { "30 FPS", "60 FPS", "24 FPS", "40 FPS", "50 FPS" };
    private static final String[] GAME_FPS_CHIPS = { "30", "60", "24", "40", "50" };
    private static final String[] GAME_FPS_VALUES = { "30", "60", "24", "40", "50" };
    // ritmo em que o jogo roda para cada opção de FPS
    private static final int[] GAME_FPS_PACE = { 30, 60, 30, 60, 60 };
    private static final String[] GAME_FPS_HINTS = { "padr\u00e3o", "pesado", "experimental", "experimental",
            "experimental" };
    private static final String[] GAME_FPS_TEXT = {
            "30 FPS: a luta continua na velocidade normal (a l\u00f3gica do jogo segue a 60), s\u00f3 um quadro em cada dois \u00e9 desenhado. Metade do trabalho da GPU, menos calor e bateria.",
            "60 FPS: todos os quadros desenhados, como no PC.",
            "24 FPS (experimental): como o 30, mas a tela recebe 24 dos 30 quadros. 20% menos GPU que o 30, para celular que n\u00e3o segura 30. A luta continua na velocidade normal.",
            "40 FPS (experimental): o jogo roda a 60 e a tela recebe 40. Um ter\u00e7o a menos de GPU que o 60, mais fluido que o 30.",
            "50 FPS (experimental): o jogo roda a 60 e a tela recebe 50. Um pouco menos de GPU e calor que o 60.", };

    private static final String[] LANGUAGE_NAMES = { "Portugu\u00eas", "English", "Espa\u00f1ol", "Fran\u00e7ais" };
    private static final String[] LANGUAGE_VALUES = { "pt-BR", "en-US", "es-ES", "fr-FR" };
    private static final String[] LANGUAGE_TEXT = { "Textos do jogo em portugu\u00eas do Brasil.",
            "Game text in English.", "Textos del juego en espa\u00f1ol.", "Textes du jeu en fran\u00e7ais." };

    private static final String[] TEXTURE_NAMES = { "Metade", "Cheia" };
    private static final String[] TEXTURE_VALUES = { "metade", "cheia" };
    private static final String[] TEXTURE_HINTS = { "pouca RAM", "PC" };
    private static final String[] TEXTURE_TEXT = {
            "Texturas pela metade: as grandes em meia resolu\u00e7\u00e3o, um quarto da mem\u00f3ria. Para celulares de at\u00e9 6 GB de RAM.",
            "Texturas cheias: como no PC, quando as Texturas do jogo est\u00e3o em Alto ou Ultra (no Baixo e no M\u00e9dio elas j\u00e1 v\u00eam menores). Pesa na mem\u00f3ria (uns 3 GB no total).", };

    private static final String[] TAB_NAMES = { "Recomendado", "Imagem", "Gr\u00e1ficos", "Sistema" };
    private static final String[] TAB_TEXT = {
            "Recomendado: configura\u00e7\u00f5es prontas. Um toque muda tudo; depois d\u00e1 para ajustar nas outras abas.",
            "Imagem: a escala 3D sobre a resolu\u00e7\u00e3o da tela, o FPS e a mem\u00f3ria das texturas.",
            "Gr\u00e1ficos: as op\u00e7\u00f5es gr\u00e1ficas do pr\u00f3prio jogo (valem no lugar das do menu do jogo).",
            "Sistema: o painel de FPS, o controle e o driver da GPU." };

    private static final String[] PRESET_NAMES = { "Baixo", "M\u00e9dio", "Alto", "Ultra" };
    private static final String[] PRESET_SUMMARY = { "tela cheia \u00b7 3D 35% \u00b7 tudo Baixo \u00b7 30 FPS",
            "tela cheia \u00b7 3D 50% \u00b7 anti-serrilhado e texturas M\u00e9dio \u00b7 30 FPS",
            "tela cheia \u00b7 3D 75% \u00b7 tudo Alto \u00b7 30 FPS",
            "tela cheia \u00b7 3D 100% \u00b7 tudo Ultra \u00b7 texturas cheias \u00b7 60 FPS" };
    private static final String[] PRESET_FOR = { "celulares de 4 GB (o do Galaxy Tab A9)",
            "intermedi\u00e1rios fortes (o do POCO X7 Pro)", "celulares fortes (12 GB+)",
            "os mais fortes: como no PC" };
    // colunas na ordem de PRESET_KEYS; -1 = escolhido pela RAM do aparelho
    private static final int[][] PRESETS = { { 3, 2, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 5, 3, 1, 1, 0, 0, 0, 0, -1, 0 },
            { 5, 5, 2, 2, 2, 2, 2, 0, -1, 0 },
            { 5, 5, 3, 3, 3, 3, 3, 1, 1, 0 } };
    /**
     * Percent written to KEY_SCALE_PERCENT by applyPreset for each preset. Through
     * recommendedPreset it is also the default in scalePercent: 35 on low-RAM phones, 50
     * otherwise.
     */
    private static final int[] PRESET_SCALE = { 35, 50, 75, 100 };

    private static final String[] WINDOW_NAMES = { "720p", "900p", "1080p", "2K" };
    private static final String[] WINDOW_HINTS = { "leve", "", "PC", "1440p" };
    private static final String[] WINDOW_TEXT = {
            "Janela 720p: menus e HUD em 1280x720. O 3D segue a Escala 3D.",
            "Janela 900p: 1600x900.",
            "Janela 1080p: 1920x1080, como no PC.",
            "Janela 2K: 2560x1440. S\u00f3 para celulares muito fortes.", };
    private static final int[] SCALE_MARKS = { 25, 50, 100, 150, 200 };
    // lista antiga de escala, usada só na migração
    private static final int[] SCALE_VALUES = { 50, 60, 67, 75, 85, 100 };
    private static final String[] QUALITY_NAMES = { "Baixo", "M\u00e9dio", "Alto", "Ultra" };
    /**
     * Order of the five graphics qualities, which is also PRESETS columns 2..6 (quality i sits at
     * column i + 2). The balls use their own order: ball 2 is quality 0, ball 3 is quality 2
     * (post), ball 4 is quality 1 (textures), ball 5 is 3 and ball 6 is 4.
     */
    private static final String[] QUALITY_KEYS = { "menu_dbfz_aa", "menu_dbfz_texturas", "menu_dbfz_pos",
            "menu_dbfz_sombras", "menu_dbfz_efeitos" };
    private static final String[] QUALITY_TITLES = {
            "Anti-serrilhado", "Texturas do jogo", "P\u00f3s-processamento",
            "Sombras", "Efeitos" };
    private static final String[] QUALITY_TEXT = {
            "Anti-serrilhado (Anti-Aliasing do jogo): bordas mais lisas; Alto e Ultra pesam na GPU.",
            "Texturas do jogo (Textures): Baixo carrega as texturas grandes em 1/4 da resolu\u00e7\u00e3o e M\u00e9dio na metade (menos RAM e menos travadas ao aparecer personagem novo); Alto e Ultra como no PC.",
            "P\u00f3s-processamento (Post-Processing): brilho, cores e desfoques da imagem.",
            "Sombras (Shadows): o tamanho e a nitidez das sombras.",
            "Efeitos (Effects): a qualidade dos golpes, part\u00edculas e explos\u00f5es." };

    private static final String[] EFFECT_NAMES = { "M\u00ednimo", "Leve", "Completos" };
    private static final String[] EFFECT_HINTS = { "sem brilho", "sem FXAA", "PC" };
    private static final String[] EFFECT_VALUES = {
            "d2f10d860a2f,f04f61d75c55,27c8723e63e7,a6fd475bd105",
            "d2f10d860a2f,f04f61d75c55",
            "" };
    private static final String[] EFFECT_TEXT = {
            "Efeitos m\u00ednimos: sem anti-serrilhado, desfoque de movimento, brilho e profundidade de campo. Uns 15% mais FPS.",
            "Efeitos leves: sem anti-serrilhado (FXAA) e sem desfoque de movimento. O brilho fica. Uns 10% mais FPS.",
            "Efeitos completos: anti-serrilhado, desfoque de movimento, brilho e profundidade de campo, como no PC." };

    private static final String[] PARTICLE_NAMES = { "Desligado", "M\u00e9dio", "Alto", "Ultra" };
    private static final String[] PARTICLE_VALUES = { "desligadas", "poucas", "poucas", "ligadas" };
    private static final String[] PARTICLE_SCALES = { "1", "0.125", "0.3333", "1" };
    private static final String[] PARTICLE_HINTS = { "+FPS", "1/8", "1/3", "PC" };
    private static final String[] PARTICLE_TEXT = {
            "Part\u00edculas desligadas (como o mod N-4 FIX LAG do PC): golpes e jutsus sem fa\u00edscas, fogo e poeira. O mais leve.",
            "Part\u00edculas m\u00e9dias: cada efeito com um oitavo das fa\u00edscas, fogo e poeira. Bem leve, os efeitos grandes continuam.",
            "Part\u00edculas altas: cada efeito com um ter\u00e7o das fa\u00edscas, fogo e poeira. Mais leve que o Ultra.",
            "Part\u00edculas ultra: fogo, fa\u00edscas e poeira dos golpes como no PC. Pesa no processador nos jutsus." };

    private static final String[] ASPECT_NAMES = { "16:9", "Widescreen" };
    private static final String[] ASPECT_HINTS = { "faixas", "tela cheia" };
    private static final String[] ASPECT_TEXT = {
            "Tela 16:9: a imagem do jogo na propor\u00e7\u00e3o original, com faixas pretas dos lados. Nada esticado.",
            "Tela widescreen: o jogo desenha na largura do celular, sem faixas e sem esticar." };

    static final String[] RESOLUTION_NAMES = { "360p", "480p", "540p", "720p", "900p", "1080p", "2K", "4K" };
    private static final int[][] RESOLUTION_SIZES = { { 640, 360 }, { 854, 480 }, { 960, 540 },
            { 1280, 720 }, { 1600, 900 }, { 1920, 1080 }, { 2560, 1440 }, { 3840, 2160 } };
    private static final String[] RESOLUTION_HINTS = { "m\u00e1x", "+FPS", "+FPS", "leve", "meta", "PC",
            "1440p", "2160p" };
    private static final String[] RESOLUTION_TEXT = {
            "360p \u00b7 o m\u00e1ximo de FPS: 640x360, borrado na tela grande (fuma\u00e7a).",
            "480p \u00b7 muito leve: 854x480 (folhas ao vento).",
            "540p \u00b7 +FPS: 960x540, o mais leve antes do borrado (folhas ao vento).",
            "720p \u00b7 leve: 1280x720 (shurikens voando).",
            "900p \u00b7 a meta: 1600x900, n\u00edtido na tela do celular (Rasengan).",
            "1080p \u00b7 como no PC: 1920x1080 (Sharingan).",
            "2K \u00b7 2560x1440: quase o dobro de pixels do 1080p. S\u00f3 para celulares muito fortes.",
            "4K \u00b7 3840x2160: quatro vezes o 1080p, pesad\u00edssimo e usa muita RAM. Para prints e testes." };

    static final String[] SHADOW_NAMES = { "Desligada", "M\u00e9dia", "Alta", "Ultra" };
    private static final String[] SHADOW_VALUES = { "desligada", "muito_baixa", "baixa", "cheia" };
    private static final String[] SHADOW_HINTS = { "+FPS", "padr\u00e3o", "n\u00edtida", "PC" };
    private static final String[] SHADOW_TEXT = {
            "Sombra desligada: o jogo pula a sombra inteira, como num cen\u00e1rio sem sombra. O mais leve.",
            "Sombra m\u00e9dia: mapa de sombra em 1/4 da resolu\u00e7\u00e3o, bordas bem suaves (o padr\u00e3o do port).",
            "Sombra alta: mapa de sombra em meia resolu\u00e7\u00e3o.",
            "Sombra ultra: mapa de sombra cheio, como no PC. Mais pesado para a GPU." };

    /**
     * Labels for the seven balls, indexed 0..6 by openBall and syncBalls.
     */
    private static final String[] BALL_NAMES = { "ESCALA 3D", "FPS", "BORDAS", "P\u00d3S", "TEXTURAS", "SOMBRAS",
            "EFEITOS" };
    private static final String[] BALL_TITLES = { "ESCALA 3D", "FPS DO JOGO", "ANTI-SERRILHADO",
            "P\u00d3S-PROCESSAMENTO", "TEXTURAS", "SOMBRAS", "EFEITOS" };

    private static final String[] WISH_NAMES = { "QUERO LEVEZA", "QUERO EQUIL\u00cdBRIO", "QUERO BELEZA",
            "QUERO O PODER M\u00c1XIMO" };

    /**
     * Column order of every PRESETS row; applyPreset walks this array, so its length has to match
     * each row.
     */
    private static final String[] PRESET_KEYS = { KEY_RESOLUTION, KEY_SCALE, QUALITY_KEYS[0], QUALITY_KEYS[1],
            QUALITY_KEYS[2], QUALITY_KEYS[3], QUALITY_KEYS[4], KEY_GAME_FPS, KEY_TEXTURES, KEY_FSR };

    private FzArena arena;
    private FzPanel panel;
    private FzWidgets.Play play;
    private TextView driverLine, folderLine, nickLine;
    private FzWidgets.Stage stage;
    private View wishButton, capsuleButton;
    private FzScenes.Wish wish;
    private FzScenes.Roster roster;
    private View guide;
    /**
     * Kept so closeTouchEditor can rebuild the guide with the same done button and action.
     */
    private Runnable guideDone;
    private String guideDoneLabel = "Voltar";
    private View touchEditor;
    private FrameLayout overlay;
    private SharedPreferences preferences;
    /**
     * volatile because the report thread reads them. reportBusy is set in sendLogs and cleared on
     * the UI thread when the report finishes, which blocks a second report while one is being
     * written; reportOnly, when set, makes the finished report skip the share step.
     */
    private volatile boolean reportBusy, reportOnly;
    private boolean videoEnabled = true;
    /**
     * True once onCreate has built the views; onResume and onStop check it before touching arena.
     */
    private boolean created;
    /**
     * Which panel is open: -1 none, -2 the capsule, -3 the radar (controls), 0..6 a ball. Tapping
     * the same target again closes the panel.
     */
    private int openBall = -1;
    private UpdateChecker updates;

    /**
     * Copies one log file into the report under a header with its name, modification time and size
     * in KB. A file that is not there adds nothing. Read errors are written into the report as
     * text, so only a failed write to out throws.
     */
    private static void appendFile(OutputStream out, File file, int head, int tail) throws IOException {
        if (!file.isFile())
            return;
        SimpleDateFormat date = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US);
        write(out, "\n==================== " + file.getName() + " (" + date.format(new Date(file.lastModified()))
                + ", " + (file.length() / 1024) + " KB) ====================\n");
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long length = input.length();
            // Small files are copied whole. Otherwise head bytes from the start, a notice giving
            // the skipped KB, and tail bytes from the end are copied: with 64 KB + 64 KB on a 200
            // KB file, the notice reports 72 KB cut.
            if (length <= (long) head + tail) {
                copy(input, out, length);
            } else {
                copy(input, out, head);
                write(out, "\n\n[... " + ((length - head - tail) / 1024) + " KB do meio cortados ...]\n\n");
                input.seek(length - tail);
                copy(input, out, tail);
            }
        } catch (IOException failure) {
            write(out, "(nao deu para ler: " + failure.getMessage() + ")\n");
        }
    }

    /**
     * Runs logcat -d, which dumps the last 1500 buffered lines and exits, and pipes its output
     * into the report. A failure to start or read it is written as text, and the process is
     * destroyed in any case.
     */
    private static void appendLogcat(OutputStream out) throws IOException {
        write(out, "\n==================== logcat do app ====================\n");
        Process process = null;
        try {
            process = Runtime.getRuntime()
                    .exec(new String[] { "logcat", "-d", "-t", "1500", "-v", "time" });
            InputStream input = process.getInputStream();
            byte[] buffer = new byte[32768];
            int total = 0, read;
            // The 400 KB limit is checked before each write, so the copy can pass it by up to one
            // 32 KB buffer; a read of 0 also ends the loop.
            while ((read = input.read(buffer)) > 0 && total < 400 * 1024) {
                out.write(buffer, 0, read);
                total += read;
            }
        } catch (Exception failure) {
            write(out, "(logcat: " + failure + ")\n");
        } finally {
            if (process != null)
                process.destroy();
        }
    }

    /**
     * Writes every preset column in one editor and applies it once, then refreshes the balls.
     * presetValue turns the -1 (by RAM) entries into 0 or 1 first, and negative results are
     * skipped.
     */
    private void applyPreset(int choice) {
        SharedPreferences.Editor edit = preferences.edit();
        for (int i = 0; i < PRESET_KEYS.length; i++) {
            int value = presetValue(choice, i);
            if (value < 0)
                continue;
            edit.putInt(PRESET_KEYS[i], value);
            // The scale percent follows the preset as well, because scalePercent reads
            // KEY_SCALE_PERCENT before any old key.
            if (PRESET_KEYS[i].equals(KEY_SCALE))
                edit.putInt(KEY_SCALE_PERCENT, PRESET_SCALE[choice]);
        }
        edit.apply();
        syncBalls();
    }

    private int aspectChoice() {
        return Math.max(0, Math.min(ASPECT_NAMES.length - 1, preferences.getInt(KEY_ASPECT, 0)));
    }

    // O valor comum das duas qualidades, ou "Misto".
    private static String both(int a, int b) {
        return a == b ? QUALITY_NAMES[a] : "Misto";
    }

    /**
     * Returns true, and onResume stops there, when a process whose name ends in ":game" is running
     * and Selo.allowed passes; NarutoActivity is then reordered to the front with no transition
     * instead of showing the menu.
     */
    private boolean bringRunningGameToFront() {
        if (!Selo.allowed(this))
            return false;
        ActivityManager manager = getSystemService(ActivityManager.class);
        if (manager == null || manager.getRunningAppProcesses() == null)
            return false;
        boolean running = false;
        // Any one match is enough; the loop only ORs the results.
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses())
            running |= info.processName.endsWith(":game");
        if (!running)
            return false;
        Log.i("dbfz", "launcher: o jogo ainda roda, ele volta para a frente");
        Intent game = new Intent(this, NarutoActivity.class);
        game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(game);
        overridePendingTransition(0, 0);
        return true;
    }

    /**
     * Builds the whole screen once: the arena and its listener, the panel, the play and side
     * buttons, and the wish scene inside the overlay, all passed to one Stage that becomes the
     * content view. It then restores the saved fighter (default code "gks"), sets the ball labels
     * and runs the intro animation when the intent asks for it.
     */
    private void buildContent() {
        arena = new FzArena(this);
        arena.setListener(new FzArena.Listener() {
            @Override
            public void onBall(int index) {
                // A tap on the ball that is already open closes the panel; a tap on any other ball
                // switches the panel to it.
                if (openBall == index)
                    closePanel();
                else
                    openBall(index);
            }

            @Override
            public void onFighter() {
                openRoster();
            }

            @Override
            public void onRadar() {
                if (openBall == -3)
                    closePanel();
                else
                    openRadar();
            }
        });
        // The video is looked up by resource name, so getIdentifier gives 0 when no raw resource
        // "fz_abertura" is packaged.
        panel = new FzPanel(this, getResources().getIdentifier("fz_abertura", "raw", getPackageName()),
                videoEnabled);
        panel.setOnClose(this::closePanel);
        play = new FzWidgets.Play(this);
        play.setOnClickListener(view -> onPlay());
        wishButton = stackedButton("FAZER UM DESEJO", "Shenron escolhe a configura\u00e7\u00e3o", 0xEE0A2A18,
                0xFF78FF96, 0xFFC8FFD2);
        wishButton.setOnClickListener(view -> openWish());
        capsuleButton = stackedButton("C\u00c1PSULA", "sistema", 0xEE121216, 0xFFB9B4AA, 0xFFF5F0E6);
        capsuleButton.setOnClickListener(view -> {
            if (openBall == -2) {
                closePanel();
            } else {
                openCapsule();
            }
        });
        overlay = new FrameLayout(this);
        wish = new FzScenes.Wish(this, WISH_NAMES, PRESET_NAMES, PRESET_SUMMARY, PRESET_FOR, recommendedPreset(),
                this::grantWish, this::closeWish);
        overlay.addView(wish, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        stage = new FzWidgets.Stage(this, arena, panel, play, wishButton, capsuleButton, overlay);
        setContentView(stage);
        hideSystemBars();
        String savedCode = preferences.getString(KEY_FIGHTER, "gks");
        showFighter(savedCode, false);
        syncBalls();
        // enquanto o tutorial não foi visto, o radar pisca
        arena.setRadar(false, !preferences.getBoolean(KEY_TUTORIAL_SEEN, false));
        // The intro runs unless the intent sets "intro" to false or sets "play" to true. The
        // buttons start transparent, the panel and play button 50 dp to the right, and they slide
        // in 1350 ms after the arena's intro callback fires.
        if (getIntent().getBooleanExtra("intro", true) && !getIntent().getBooleanExtra("play", false)) {
            View[] buttons = { panel, play, wishButton, capsuleButton };
            for (View button : buttons) {
                button.setAlpha(0f);
                button.setTranslationX(button == panel || button == play ? dp(50) : 0f);
            }
            arena.intro(() -> {
                for (View button : buttons)
                    button.animate().alpha(1f).translationX(0f).setStartDelay(1350).setDuration(380)
                            .start();
            }, null);
        }
    }

    /**
     * Checks for a "gpu_driver_testing" marker in the external files folder. The marker is deleted
     * before asking, so the prompt shows once per marker, and only when a driver other than the
     * system one is selected.
     */
    private void checkDriverTrial() {
        File dir = getExternalFilesDir(null);
        File trial = dir == null ? null : new File(dir, "gpu_driver_testing");
        if (trial == null || !trial.isFile())
            return;
        // Deleted first so that if the dialog is dismissed, the question is not asked again on the
        // next resume.
        trial.delete();
        GpuDrivers.Driver driver = selectedDriver();
        if (driver == null)
            return;
        dialog().setTitle("O jogo fechou com o driver " + driver.label())
                .setMessage("Ele pode n\u00e3o ser compat\u00edvel com este celular. Voltar para o driver do sistema?")
                .setPositiveButton("Voltar para o sistema", (dialog, which) -> selectDriver(""))
                .setNegativeButton("Manter", null).show();
    }

    /**
     * Picks a driver when none is stored. If the key holds the empty system choice and the
     * "driver_turnip_1411" flag is not yet set, the key is cleared once so the pick below runs;
     * the flag is then always set, so a later choice of the system driver is kept.
     */
    private void chooseDefaultDriver() {
        if (preferences.contains(KEY_GPU_DRIVER) && preferences.getString(KEY_GPU_DRIVER, "").isEmpty()
                && !preferences.getBoolean("driver_turnip_1411", false)) {
            preferences.edit().remove(KEY_GPU_DRIVER).putBoolean("driver_turnip_1411", true).apply();
        }
        preferences.edit().putBoolean("driver_turnip_1411", true).apply();
        if (preferences.contains(KEY_GPU_DRIVER))
            return;
        GpuDrivers.Driver choice = null;
        // Ends with the last installed driver whose name contains "Gen8", or with the first driver
        // when no name matches; an empty list leaves the key unset.
        for (GpuDrivers.Driver driver : GpuDrivers.installed(this))
            if (choice == null || driver.name.contains("Gen8"))
                choice = driver;
        if (choice != null)
            preferences.edit().putString(KEY_GPU_DRIVER, choice.folder).apply();
    }

    /**
     * Builds the list dynamically: item 0 is the system driver, items 1..n are the installed
     * drivers, n + 1 is import and n + 2 is remove, which appears only when n > 0. With two
     * drivers, taps 1 and 2 select them, 3 imports and 4 removes.
     */
    private void chooseDriver() {
        List<GpuDrivers.Driver> drivers = GpuDrivers.installed(this);
        List<String> names = new ArrayList<>();
        names.add("Sistema (padr\u00e3o do celular)");
        for (GpuDrivers.Driver driver : drivers)
            names.add(driver.label());
        names.add("+ Importar driver (.zip do AdrenoTools)");
        if (!drivers.isEmpty())
            names.add("Remover um driver");
        // The checks run in order, so which == 0 is handled before which <= drivers.size(); with
        // no drivers, item 1 is import.
        dialog().setTitle("Driver da GPU").setItems(names.toArray(new String[0]), (dialog, which) -> {
            if (which == 0) {
                selectDriver("");
            } else if (which <= drivers.size()) {
                selectDriver(drivers.get(which - 1).folder);
            } else if (which == drivers.size() + 1) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                        "application/zip", "application/x-zip-compressed", "application/octet-stream" });
                startActivityForResult(intent, REQUEST_DRIVER);
            } else {
                removeDriver(drivers);
            }
        }).show();
    }

    /**
     * Without file access it only asks for the permission, and the user then taps again. With
     * access it offers download (REQUEST_GAME), zip import (REQUEST_GAME_ZIP) or a folder pick
     * (REQUEST_FOLDER), all finished in onActivityResult.
     */
    private void chooseFolder() {
        if (!hasFileAccess()) {
            dialog().setTitle("Acesso aos arquivos")
                    .setMessage("O port l\u00ea o jogo de PC direto da pasta dele. Permita o acesso aos arquivos e toque de novo em INSTALAR para baixar o jogo, importar o zip ou escolher a pasta.")
                    .setPositiveButton("Permitir", (dialog, which) -> Compat.requestFileAccess(this))
                    .setNegativeButton("Agora n\u00e3o", null).show();
            return;
        }
        String[] actions = { String.format(GameDownload.BR, "Baixar o jogo (autom\u00e1tico, %.1f GB)", 6.061822501),
                "Importar zip do jogo", "Escolher pasta (a que tem RED e Engine)" };
        dialog().setTitle("Instalar o DRAGON BALL FighterZ de PC").setItems(actions, (dialog, which) -> {
            if (which == 0) {
                startActivityForResult(new Intent(this, GameDownloadActivity.class), REQUEST_GAME);
            } else if (which == 1) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                        "application/zip", "application/x-zip-compressed", "application/octet-stream" });
                startActivityForResult(intent, REQUEST_GAME_ZIP);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
            }
        }).setNegativeButton("Cancelar", null).show();
    }

    /**
     * Edits the online nick in a dialog. The shown text and the saved text both go through
     * cleanNick, so a stored nick with bad characters is cleaned on display and on save; an empty
     * nick shows as "PortDev" elsewhere.
     */
    private void chooseNick() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(cleanNick(preferences.getString(KEY_ONLINE_NICK, "")));
        input.setHint("PortDev");
        input.setFilters(new InputFilter[] {
                (source, start, end, target, targetStart, targetEnd) -> {
                    String kept = cleanNick(source.subSequence(start, end).toString());
                    return kept.length() == end - start ? null : kept;
                }, new InputFilter.LengthFilter(NICK_MAX) });
        int side = dp(20);
        FrameLayout box = new FrameLayout(this);
        box.setPadding(side, dp(8), side, 0);
        box.addView(input);
        dialog().setTitle("Nick do online")
                .setMessage("Letras sem acento, n\u00fameros e _ (at\u00e9 " + NICK_MAX + "). Vazio = PortDev.")
                .setView(box)
                .setPositiveButton("Salvar", (dialog, which) -> {
                    preferences.edit().putString(KEY_ONLINE_NICK, cleanNick(input.getText().toString())).apply();
                    if (nickLine != null)
                        nickLine.setText(nickLabel());
                })
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Only builds the library line for the report. The order matters: with no v80 library packaged
     * the answer is libdbfz.so whatever the rest; otherwise forcar_v80.txt in data wins, and then
     * GpuDrivers.cpuHasV82 decides.
     */
    private String chosenLibrary(File data) {
        boolean packaged = new File(getApplicationInfo().nativeLibraryDir, "libdbfz_v80.so").isFile();
        boolean forced = data != null && new File(data, "forcar_v80.txt").isFile();
        if (!packaged)
            return "libdbfz.so (APK sem a ARMv8.0)";
        if (forced)
            return "libdbfz_v80.so (forcar_v80.txt)";
        return GpuDrivers.cpuHasV82() ? "libdbfz.so" : "libdbfz_v80.so (ARMv8.0)";
    }

    /**
     * Keeps only ASCII letters, digits and '_' and stops after NICK_MAX kept characters; null
     * gives "". Example: "Goku-Ssj 3!" becomes "GokuSsj3", and "ABCDEFGHIJKL" becomes
     * "ABCDEFGHIJ".
     */
    private static String cleanNick(String value) {
        StringBuilder cleaned = new StringBuilder();
        for (int i = 0; value != null && i < value.length() && cleaned.length() < NICK_MAX; i++) {
            char c = value.charAt(i);
            boolean ok = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_';
            if (ok)
                cleaned.append(c);
        }
        return cleaned.toString();
    }

    /**
     * Clears the field before the 130 ms fade, so a second back press in that time returns early
     * instead of animating the same view again; the view leaves the overlay when the fade ends.
     */
    private void closeGuide() {
        View view = guide;
        if (view == null)
            return;
        guide = null;
        panel.resume();
        view.animate().alpha(0f).setDuration(130).withEndAction(() -> overlay.removeView(view)).start();
    }

    /**
     * The three row references are nulled so refresh and updateDriverText stop writing into rows
     * of a closed panel. The radar keeps blinking while the tutorial is unseen.
     */
    private void closePanel() {
        openBall = -1;
        driverLine = folderLine = nickLine = null;
        arena.setSelected(-1);
        arena.setRadar(false, !preferences.getBoolean(KEY_TUTORIAL_SEEN, false));
        panel.home();
    }

    private void closeRoster() {
        View view = roster;
        if (view == null)
            return;
        roster = null;
        view.animate().alpha(0f).setDuration(130).withEndAction(() -> overlay.removeView(view)).start();
    }

    /**
     * The editor's removal is posted to run after the current event. An open guide is rebuilt at
     * step 0 with the saved done label and action, at its old child index, so its stacking order
     * in the overlay stays the same; Math.max guards an index of -1.
     */
    private void closeTouchEditor() {
        View editor = touchEditor;
        if (editor == null)
            return;
        touchEditor = null;
        overlay.post(() -> overlay.removeView(editor));
        if (guide != null) {
            // o guia aberto é recriado no mesmo lugar
            View old = guide;
            int slot = overlay.indexOfChild(old);
            overlay.removeView(old);
            guide = new FzToque.Guia(this, 0, true,
                    this::openTouchEditor, guideDoneLabel, guideDone);
            overlay.addView(guide, Math.max(0, slot), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private void closeWish() {
        wish.hide();
        arena.dismiss();
        showControls(true);
        panel.resume();
    }

    /**
     * Copies up to count bytes, at most 64 KB per read, so the int cast is always in range; it
     * stops early at end of file, which can leave fewer bytes than requested.
     */
    private static void copy(RandomAccessFile input, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[65536];
        while (count > 0) {
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read <= 0)
                break;
            out.write(buffer, 0, read);
            count -= read;
        }
    }

    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this, R.style.FzDialog);
    }

    private int dp(float value) {
        return FzUi.dp(this, value);
    }

    private String driverLabel() {
        GpuDrivers.Driver driver = selectedDriver();
        return driver == null ? "Sistema (padr\u00e3o do celular)" : driver.label();
    }

    private int effectChoice() {
        return Math.max(0, Math.min(EFFECT_NAMES.length - 1, preferences.getInt(KEY_EFFECTS, EFFECT_NAMES.length - 1)));
    }

    /**
     * File access is checked before the stored path, so a missing permission shows its own message
     * even when a path is saved.
     */
    private String folderLabel() {
        String directory = gameDirectory();
        if (!hasFileAccess())
            return "Permita o acesso aos arquivos para escolher a pasta.";
        if (directory == null)
            return "Toque em INSTALAR: baixar o jogo, importar o zip ou escolher a pasta (a que tem RED e Engine).";
        if (!isGameDirectory(directory))
            return "Sem RED/Binaries/Win64/DRAGON_BALL_FighterZ.exe em " + directory;
        return directory;
    }

    private int framegenChoice() {
        return Math.max(0, Math.min(FRAMEGEN_NAMES.length - 1, preferences.getInt(KEY_FRAMEGEN, 0)));
    }

    private int framegenModeChoice() {
        return Math.max(0, Math.min(FRAMEGEN_MODE_NAMES.length - 1, preferences.getInt(KEY_FRAMEGEN_MODE, 0)));
    }

    private int fsrChoice() {
        return Math.max(0, Math.min(FSR_NAMES.length - 1, preferences.getInt(KEY_FSR, 0)));
    }

    private String gameDirectory() {
        return preferences.getString(KEY_GAME_DIRECTORY, null);
    }

    /**
     * The default comes from the recommended preset's FPS column, which is 0 (30 FPS) in both the
     * first and second rows.
     */
    private int gameFpsChoice() {
        return Math.max(0, Math.min(GAME_FPS_NAMES.length - 1, preferences.getInt(KEY_GAME_FPS,
                PRESETS[recommendedPreset()][PRESET_FPS_COLUMN])));
    }

    /**
     * The arena gets two callbacks: the first applies the preset, the second hides the wish scene
     * and brings the controls and panel back.
     */
    private void grantWish(int preset) {
        wish.granted("SEU DESEJO FOI REALIZADO");
        arena.grant(() -> applyPreset(preset),
                () -> {
                    wish.hide();
                    showControls(true);
                    panel.resume();
                });
    }

    private boolean hasFileAccess() {
        return Compat.hasFileAccess(this);
    }

    private void hideSystemBars() {
        Compat.hideBars(getWindow(), true, false, true);
    }

    // Snapdragon 865 (SM8250 / kona)
    private boolean hotPhone() {
        String model = Build.VERSION.SDK_INT >= 31 && Build.SOC_MODEL != null ? Build.SOC_MODEL : "";
        String board = Build.BOARD != null ? Build.BOARD : "";
        return model.toUpperCase(Locale.ROOT).startsWith("SM8250") || board.equalsIgnoreCase("kona");
    }

    /**
     * The install runs on a new thread. status and installed are copied into final locals for the
     * UI lambda. On success the new driver is selected; in both outcomes a dialog reports the
     * result.
     */
    private void importDriver(Uri data) {
        new Thread(() -> {
            GpuDrivers.Driver installed = null;
            String status;
            try {
                installed = GpuDrivers.install(this, data);
                status = "Driver instalado: " + installed.label() + (installed.description.isEmpty() ? "" : "\n\n" + installed.description);
            } catch (Exception failure) {
                status = "N\u00e3o deu para instalar o driver: " + failure.getMessage();
            }
            GpuDrivers.Driver choice = installed;
            String message = status;
            runOnUiThread(() -> {
                if (choice != null)
                    selectDriver(choice.folder);
                dialog().setMessage(message).setPositiveButton("OK", null).show();
            });
        }).start();
    }

    /**
     * Walks four levels, RED, Binaries, Win64 and then the Windows executable, matching each name
     * case-insensitively among the real children, so "red/binaries/WIN64" passes. A level that
     * cannot be listed or has no match fails, and the last entry must be a file, not a folder.
     */
    static boolean isGameDirectory(String path) {
        if (path == null)
            return false;
        File current = new File(path);
        for (String name : new String[] { "RED", "Binaries", "Win64", "DRAGON_BALL_FighterZ.exe" }) {
            File[] children = current.listFiles();
            current = null;
            if (children != null)
                for (File child : children)
                    if (child.getName().equalsIgnoreCase(name)) {
                        current = child;
                        break;
                    }
            if (current == null)
                return false;
        }
        return current.isFile();
    }

    private int languageChoice() {
        return Math.max(0, Math.min(LANGUAGE_NAMES.length - 1, preferences.getInt(KEY_LANGUAGE, 0)));
    }

    /**
     * The limit is 4608 MiB, 4,831,838,208 bytes. When totalMem stays 0 because no memory info was
     * read, the phone is not treated as low-RAM.
     */
    private boolean lowRamPhone() {
        android.app.ActivityManager manager = (android.app.ActivityManager)
                getSystemService(android.content.Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        if (manager != null) manager.getMemoryInfo(memory);
        // até 4,5 GB
        return memory.totalMem > 0 && memory.totalMem <= 4_608L * 1024 * 1024;
    }

    /**
     * Rewrites an INI file in place. Keys found are replaced where they stand, and keys still
     * missing are added at the end of the target section. With section null every key in the file
     * is searched and the file uses "key = value" with LF line ends; with a section only that
     * section counts and it uses "key=value" with CRLF. An unreadable file is left as it is; a
     * missing one is created.
     */
    private static void mergeIni(File file, String section, Map<String, String> values) {
        List<String> lines = new ArrayList<>();
        if (file.isFile())
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                for (String line; (line = reader.readLine()) != null; )
                    lines.add(line);
            } catch (IOException failure) {
                return;
            }
        Map<String, String> missing = new LinkedHashMap<>(values);
        // -1 means "no section, append at the end"; -2 means the section has not been found yet. A
        // found section stores the index of the line where it ends.
        int sectionEnd = section == null ? -1 : -2;
        String current = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // When a new header appears right after the target section, that header's index is
            // where the section ends, so missing keys go in before it. Example: with
            // "[screenSetting]", "width=800" and "[other]", a missing height is inserted before
            // "[other]".
            if (line.startsWith("[") && line.endsWith("]")) {
                if (section != null && section.equalsIgnoreCase(current))
                    sectionEnd = i;
                current = line.substring(1, line.length() - 1);
            } else if (section == null || section.equalsIgnoreCase(current)) {
                int equals = line.indexOf('=');
                String key = equals > 0 ? line.substring(0, equals).trim() : null;
                if (key != null && missing.containsKey(key))
                    lines.set(i, key + (section == null ? " = " : "=") + missing.remove(key));
            }
        }
        // A target section that is the last one in the file ends at the last line.
        if (section != null && section.equalsIgnoreCase(current))
            sectionEnd = lines.size();
        List<String> additions = new ArrayList<>();
        // If the section was never found, a new header and its keys are appended at the end of the
        // file. Only the first copy of a duplicate key is replaced, because it leaves the map on
        // its first match; key names compare case-sensitively while section names do not.
        if (section != null && sectionEnd == -2 && !missing.isEmpty())
            additions.add("[" + section + "]");
        for (Map.Entry<String, String> extra : missing.entrySet())
            additions.add(extra.getKey() + (section == null ? " = " : "=") + extra.getValue());
        if (sectionEnd >= 0)
            lines.addAll(sectionEnd, additions);
        else
            lines.addAll(additions);
        try (FileWriter writer = new FileWriter(file)) {
            for (String line : lines) {
                writer.write(line);
                writer.write(section == null ? "\n" : "\r\n");
            }
        } catch (IOException failure) {
            Log.w("naruto", "ini " + file + ": " + failure);
        }
    }

    /**
     * Returns the screen size in landscape order, long side first: API 30+ uses the maximum window
     * metrics, older systems use Compat.windowBounds. A size of 0 falls back to 1920x1080.
     */
    private int[] nativeSize() {
        Rect bounds = Build.VERSION.SDK_INT >= 30
                ? getWindowManager().getMaximumWindowMetrics().getBounds()
                : Compat.windowBounds(getWindowManager());
        int width = Math.max(bounds.width(), bounds.height());
        int height = Math.min(bounds.width(), bounds.height());
        if (width <= 0 || height <= 0) {
            width = 1920;
            height = 1080;
        }
        // Rounds each side down to an even number: bounds of 1080x2401 give {2400, 1080}.
        return new int[] { width & ~1, height & ~1 };
    }

    private String nickLabel() {
        return "No online voc\u00ea aparece como " + onlineNick() + "-" + nickSuffix()
                + ". Os 4 \u00faltimos caracteres s\u00e3o desta instala\u00e7\u00e3o (n\u00e3o deixam dois nomes iguais se cruzarem).";
    }

    // Os 4 últimos caracteres do id desta instalação; cria o id se faltar.
    private String nickSuffix() {
        String directory = gameDirectory();
        if (directory == null || !isGameDirectory(directory))
            return "????";
        File file = new File(directory, "savedata/online_id.txt");
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String id = reader.readLine();
            // Only a trimmed line of exactly 16 characters counts. Any other content, or a missing
            // file, falls through and a new id replaces it.
            if (id != null && id.trim().length() == 16)
                return id.trim().substring(12).toUpperCase(Locale.ROOT);
        } catch (IOException ignored) {
            // sem id ainda: cria um novo abaixo
        }
        try {
            file.getParentFile().mkdirs();
            // %016X turns the random long into 16 uppercase hex digits with leading zeros, so
            // substring(12) is always the last four.
            String id = String.format(Locale.ROOT, "%016X", new SecureRandom().nextLong());
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(id + "\n");
            }
            return id.substring(12);
        } catch (IOException failure) {
            return "????";
        }
    }

    /**
     * Runs in order: ignore while the arena animates; without a ready game open the install
     * choices; on the first play show the tutorial; otherwise write the settings, then animate and
     * start the game. The tutorial's "Jogar" action calls onPlay again, which now passes because
     * the seen flag was just saved.
     */
    private void onPlay() {
        if (arena.busy())
            return;
        if (!ready()) {
            chooseFolder();
            return;
        }
        // The flag is saved before the guide opens, so the guide shows once even if the app closes
        // during it.
        if (!preferences.getBoolean(KEY_TUTORIAL_SEEN, false)) {
            preferences.edit().putBoolean(KEY_TUTORIAL_SEEN, true).apply();
            closePanel();
            openGuide(0, "Jogar", () -> {
                closeGuide();
                onPlay();
            });
            return;
        }
        // Runs before the play animation so naruto.ini, config.ini and the options save are
        // written before startGame launches the game.
        writeSettings();
        closePanel();
        panel.pause();
        showControls(false);
        arena.play(this::startGame);
    }

    private String onlineNick() {
        String saved = cleanNick(preferences.getString(KEY_ONLINE_NICK, ""));
        return saved.isEmpty() ? "PortDev" : saved;
    }

    /**
     * Opens the panel for one ball. The scale ball shows a slider, FPS shows chips, and the others
     * show one quality row through qualityRow; the textures ball adds a memory row. Each change
     * goes through put, which also refreshes the balls.
     */
    private void openBall(int index) {
        if (arena.busy())
            return;
        openBall = index;
        arena.setSelected(index);
        panel.open(BALL_TITLES[index], FzArena.drawBall(index + 1, dp(44), false), 0xFFFFD60A);
        // Ball index and quality index differ: ball 3 shows quality 2 (post) and ball 4 shows
        // quality 1 (textures), which matches the order syncBalls uses.
        switch (index) {
            case 0:
                panel.bar("Quanto do 3D \u00e9 desenhado", SCALE_MIN, SCALE_MAX, SCALE_STEP, scalePercent(), SCALE_MARKS, this::scaleText,
                        value -> put(KEY_SCALE_PERCENT, value));
                break;
            case 1:
                panel.choice("Quadros por segundo", GAME_FPS_CHIPS, gameFpsChoice(),
                        value -> GAME_FPS_TEXT[value], value -> put(KEY_GAME_FPS, value));
                break;
            case 2:
                qualityRow(0);
                break;
            case 3:
                qualityRow(2);
                break;
            case 4:
                qualityRow(1);
                panel.choice("Mem\u00f3ria das texturas", TEXTURE_NAMES, textureChoice(),
                        value -> TEXTURE_TEXT[value], value -> put(KEY_TEXTURES, value));
                break;
            case 5:
                qualityRow(3);
                break;
            default:
                qualityRow(4);
                break;
        }
    }

    /**
     * Builds the system panel. The row views returned for nick, driver and folder are kept so
     * refresh and the dialogs can update their text while the panel is open; the driver row is
     * added only when GpuDrivers.supported() is true.
     */
    private void openCapsule() {
        if (arena.busy())
            return;
        openBall = -2;
        arena.setSelected(-1);
        panel.open("C\u00c1PSULA", null, 0xFFF5F0E6);
        panel.choice("Painel de FPS", new String[] { "Desligado", "Ligado" },
                preferences.getBoolean(KEY_STATS, false) ? 1 : 0,
                value -> value == 1 ? "FPS, CPU, GPU e RAM na tela durante o jogo." : "Nada na tela durante o jogo.",
                value -> preferences.edit().putBoolean(KEY_STATS, value == 1).apply());
        panel.choice("Idioma do jogo", LANGUAGE_NAMES, languageChoice(),
                value -> LANGUAGE_TEXT[value], value -> preferences.edit().putInt(KEY_LANGUAGE, value).apply());
        nickLine = panel.action("Nick do online", this::nickLabel, "TROCAR", this::chooseNick);
        if (GpuDrivers.supported())
            driverLine = panel.action("Driver da GPU", this::driverLabel, "TROCAR", this::chooseDriver);
        folderLine = panel.action("Pasta do jogo", this::folderLabel, "TROCAR", this::chooseFolder);
        panel.action("Enviar log", () -> "O registro da \u00faltima partida.", "ENVIAR", this::sendLogs);
        panel.action("Licen\u00e7as", () -> "Os componentes de c\u00f3digo aberto usados.", "VER", this::showLicenses);
        panel.action("PortDev Ports", () -> "Novidades e ajuda no grupo do Telegram.", "ABRIR", () -> openUrl(SHADOW_GROUP));
        panel.action("Canal", () -> "PortDev no YouTube.", "ABRIR", () -> openUrl("https://video.example/@portdev"));
        String version = "ALPHA 0.2.48";
        // The "v" prefix is added only when the version starts with a digit, so "ALPHA 0.2.48"
        // shows as is.
        panel.note((version.matches("^[0-9].*") ? "v" : "") + version
                + "  \u00b7  DRAGON BALL FighterZ recompilado do PC  \u00b7  por PortDev");
    }

    private void openGuide(int step) {
        openGuide(step, "Voltar", this::closeGuide);
    }

    /**
     * Does nothing while a guide is open or the arena is busy. Opening the guide marks the
     * tutorial as seen, stops the radar blinking (keeping it selected when the radar panel is
     * open), and stores the done label and action for closeTouchEditor to rebuild with.
     */
    private void openGuide(int step, String done, Runnable action) {
        if (guide != null || arena.busy())
            return;
        panel.pause();
        preferences.edit().putBoolean(KEY_TUTORIAL_SEEN, true).apply();
        arena.setRadar(openBall == -3, false);
        guideDoneLabel = done;
        guideDone = action;
        guide = new FzToque.Guia(this, step, true,
                this::openTouchEditor, done, action);
        overlay.addView(guide, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        guide.setAlpha(0f);
        guide.animate().alpha(1f).setDuration(160).start();
    }

    /**
     * TouchControlsView.loadOptions runs before the panel reads TouchControlsView.mode for the
     * chip, so the chip shows the saved mode. A new choice sets the static field and saves it at
     * once.
     */
    private void openRadar() {
        if (arena.busy())
            return;
        openBall = -3;
        arena.setSelected(-1);
        arena.setRadar(true, false);
        TouchControlsView.loadOptions(this);
        panel.open("CONTROLES", FzArena.drawRadar(dp(44)), 0xFF78FF96);
        panel.action("Como jogar", () -> "O tutorial dos bot\u00f5es da tela, golpe por golpe.",
                "VER", () -> openGuide(0));
        panel.action("Editar bot\u00f5es", () -> "Lugar, tamanho e transpar\u00eancia dos bot\u00f5es.",
                "EDITAR", this::openTouchEditor);
        // Mode 0 is "two fingers", mode 1 is "classic".
        panel.choice("Modo de toque", new String[] { "Dois dedos", "Cl\u00e1ssico" },
                TouchControlsView.mode, value -> value == 0
                        ? "Segurar faz o combo, deslizar faz o golpe especial e o super. Feito para jogar com dois dedos."
                        : "Os oito bot\u00f5es do controle, sem atalho.",
                value -> {
                    TouchControlsView.mode = value;
                    TouchControlsView.saveOptions(this);
                });
        panel.action("Controle f\u00edsico", () -> "Xbox ou PlayStation: o bot\u00e3o de cada a\u00e7\u00e3o.",
                "MAPEAR", () -> startActivity(new Intent(this, ControllerMapActivity.class)));
    }

    private void openRoster() {
        if (roster != null || arena.busy())
            return;
        roster = new FzScenes.Roster(this, preferences.getString(KEY_FIGHTER, "gks"),
                fighter -> {
                    preferences.edit().putString(KEY_FIGHTER, fighter.code).apply();
                    closeRoster();
                    showFighter(fighter.code, true);
                }, this::closeRoster);
        overlay.addView(roster, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        roster.setAlpha(0f);
        roster.animate().alpha(1f).setDuration(160).start();
    }

    private void openTouchEditor() {
        if (touchEditor != null)
            return;
        touchEditor = new FzToque.Editor(this, this::closeTouchEditor);
        overlay.addView(touchEditor, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * A missing app for the link raises a RuntimeException such as ActivityNotFoundException,
     * which becomes a short toast.
     */
    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException failure) {
            Toast.makeText(this, "N\u00e3o consegui abrir o link", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Blocked while the arena animates or the fighter roster is open. The panel is closed and
     * paused and the controls hidden before the wish scene is placed 10 dp left of the panel's
     * left edge.
     */
    private void openWish() {
        if (arena.busy() || roster != null)
            return;
        closePanel();
        panel.pause();
        showControls(false);
        wish.place(panel.getLeft() - dp(10), dp(12));
        wish.show();
        arena.summon();
    }

    private int particleChoice() {
        return Math.max(0, Math.min(PARTICLE_NAMES.length - 1, preferences.getInt(KEY_PARTICLES, PARTICLE_DEFAULT)));
    }

    /**
     * Resolves a preset cell. -1 becomes 0 when total RAM is at most 6144 MiB (6,442,450,944
     * bytes) and 1 above; an unread total of 0 also gives 1.
     */
    private int presetValue(int choice, int item) {
        int value = PRESETS[choice][item];
        if (value == -1) {
            android.app.ActivityManager manager = (android.app.ActivityManager)
                    getSystemService(android.content.Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
            if (manager != null) manager.getMemoryInfo(memory);
            // até 6 GB fica no primeiro valor; acima, no segundo
            value = memory.totalMem > 0 && memory.totalMem <= 6_144L * 1024 * 1024 ? 0 : 1;
        }
        return value;
    }

    private void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
        syncBalls();
    }

    /**
     * The default is the recommended preset's column ball + 2. On a low-RAM phone all five are 0
     * (Baixo); otherwise anti-aliasing and game textures are 1 and the rest 0.
     */
    private int qualityChoice(int ball) {
        return Math.max(0, Math.min(QUALITY_NAMES.length - 1,
                preferences.getInt(QUALITY_KEYS[ball], PRESETS[recommendedPreset()][ball + 2])));
    }

    private void qualityRow(int ball) {
        panel.choice(QUALITY_TITLES[ball], QUALITY_NAMES, qualityChoice(ball),
                value -> QUALITY_TEXT[ball], value -> put(QUALITY_KEYS[ball], value));
    }

    static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) > 0)
            out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private boolean ready() {
        return hasFileAccess() && isGameDirectory(gameDirectory());
    }

    /**
     * Only ever returns the first or second preset: 0 on low-RAM phones, 1 otherwise.
     */
    private int recommendedPreset() {
        return !lowRamPhone() ? 1 : 0;
    }

    /**
     * Skipped below API 30. On a worker thread it asks for up to eight recent exit records of this
     * package, writes one line each to exit_reasons.txt (replaced on every resume), and copies the
     * trace of the first native crash in the list to tombstone.pb. Each failure is only logged.
     */
    private void recordGameExitReasons() {
        if (Build.VERSION.SDK_INT < 30)
            return; // getHistoricalProcessExitReasons existe a partir do Android 11
        new Thread(() -> {
            try {
                ActivityManager manager = getSystemService(ActivityManager.class);
                File directory = getExternalFilesDir(null);
                if (manager == null || directory == null)
                    return;
                List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(getPackageName(), 0, 8);
                StringBuilder text = new StringBuilder(
                        "app ").append("ALPHA 0.2.48").append('\n');
                SimpleDateFormat date = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US);
                boolean tombstoneSaved = false;
                for (ApplicationExitInfo exit : exits) {
                    text.append(date.format(new Date(exit.getTimestamp())))
                            .append("  ").append(exit.getProcessName())
                            .append("  reason=").append(exit.getReason())
                            .append("  status=").append(exit.getStatus())
                            .append("  pss=").append(exit.getPss() / 1024).append("MB")
                            .append("  ").append(exit.getDescription()).append('\n');
                    // tombstoneSaved stops later native crashes in the same list from overwriting
                    // the first trace copied.
                    if (!tombstoneSaved && exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                        try (InputStream trace = exit.getTraceInputStream()) {
                            if (trace != null) {
                                Files.copy(trace, new File(directory, "tombstone.pb").toPath(),
                                        StandardCopyOption.REPLACE_EXISTING);
                                tombstoneSaved = true;
                            }
                        } catch (Exception failure) {
                            Log.w("naruto", "tombstone: " + failure);
                        }
                    }
                }
                Files.write(new File(directory, "exit_reasons.txt").toPath(),
                        text.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception failure) {
                Log.w("naruto", "exit reasons: " + failure);
            }
        }).start();
    }

    /**
     * Gives the arena the game folder (only with file access) and the private external folder,
     * plus 512 on low-RAM phones or 1024 otherwise. It then sets the play label, INSTALAR until
     * ready() holds, and updates the folder row if the capsule is open.
     */
    private void refresh() {
        boolean ready = ready();
        if (arena != null) {
            List<File> games = new ArrayList<>();
            if (gameDirectory() != null && hasFileAccess())
                games.add(new File(gameDirectory()));
            File privateDir = getExternalFilesDir(null);
            if (privateDir != null)
                games.add(privateDir);
            arena.setGame(games.toArray(new File[0]), lowRamPhone() ? 512 : 1024);
        }
        play.setLabel(ready ? "JOGAR" : "INSTALAR", ready ? "READY?" : "PRIMEIRO PASSO");
        if (folderLine != null)
            folderLine.setText(folderLabel());
    }

    /**
     * Lists the drivers to delete. Removing the driver that is selected switches the choice back
     * to the system driver, so the stored key never names a deleted folder.
     */
    private void removeDriver(List<GpuDrivers.Driver> drivers) {
        String[] names = new String[drivers.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = drivers.get(i).label();
        dialog().setTitle("Remover driver")
                .setItems(names, (dialog, which) -> {
                    String folder = drivers.get(which).folder;
                    GpuDrivers.remove(this, folder);
                    if (folder.equals(preferences.getString(KEY_GPU_DRIVER, "")))
                        selectDriver("");
                    updateDriverText();
                })
                .show();
    }

    private int resolutionDefault() {
        return lowRamPhone() ? RESOLUTION_720P : RESOLUTION_DEFAULT;
    }

    /**
     * Precedence: KEY_SCALE_PERCENT when stored; otherwise the old shown percent through
     * shownToReal; otherwise the old index through SCALE_VALUES; otherwise 35 on a hot phone or
     * the recommended preset's percent. A migrated value is computed on every call and not saved,
     * and the result is clamped to 25..200.
     */
    private int scalePercent() {
        int percent = hotPhone() ? 35 : PRESET_SCALE[recommendedPreset()];
        if (!preferences.contains(KEY_SCALE_PERCENT)) {
            if (preferences.contains(KEY_SCALE_SHOWN))
                percent = shownToReal(preferences.getInt(KEY_SCALE_SHOWN, 100));
            else if (preferences.contains(KEY_SCALE))
                percent = SCALE_VALUES[Math.max(0, Math.min(SCALE_VALUES.length - 1, preferences.getInt(KEY_SCALE, 0)))];
        }
        return Math.max(SCALE_MIN, Math.min(SCALE_MAX, preferences.getInt(KEY_SCALE_PERCENT, percent)));
    }

    /**
     * Integer math on the native size: at 50% of 2400x1080 the text says 1200x540. The descriptive
     * phrase depends on the band: up to 50, below 100, exactly 100, or above.
     */
    private String scaleText(int percent) {
        int[] size = nativeSize();
        int width = size[0], height = size[1];
        String feel = percent <= 50 ? "Leve: mais FPS e menos calor, imagem mais suave."
                : percent < 100 ? "Equil\u00edbrio entre nitidez e desempenho."
                : percent == 100 ? "A resolu\u00e7\u00e3o do aparelho: n\u00edtido, pesa na GPU."
                : "Mais que a tela do aparelho: muito pesado e usa muita mem\u00f3ria, s\u00f3 para aparelho muito forte.";
        return "Lutadores e cen\u00e1rio em " + (width * percent / 100) + "x" + (height * percent / 100)
                + " (" + percent + "% da tela, " + width + "x" + height + "). " + feel
                + " Menus e HUD ficam sempre na resolu\u00e7\u00e3o do aparelho.";
    }

    private float screenAspect() {
        Rect bounds = Compat.windowBounds(getWindowManager());
        int w = Math.max(bounds.width(), bounds.height()), h = Math.min(bounds.width(), bounds.height());
        return h > 0 ? (float) w / h : 16f / 9f;
    }

    private void selectDriver(String folder) {
        preferences.edit().putString(KEY_GPU_DRIVER, folder).apply();
        updateDriverText();
    }

    /**
     * null when GpuDrivers.supported() is false; otherwise it is what GpuDrivers.find returns for
     * the stored folder, which driverLabel and writeSettings treat null as the system driver.
     */
    private GpuDrivers.Driver selectedDriver() {
        return GpuDrivers.supported() ? GpuDrivers.find(this, preferences.getString(KEY_GPU_DRIVER, "")) : null;
    }

    /**
     * Builds a report of device and settings lines followed by the log files, then shares it. The
     * device text is built on the UI thread because it reads preferences and the window; the file
     * writing runs on a named thread.
     */
    private void sendLogs() {
        File directory = getExternalFilesDir(null);
        if (directory == null) {
            dialog().setMessage("N\u00e3o deu para preparar o log. Tente de novo.").setPositiveButton("OK", null).show();
            return;
        }
        // A second tap while a report is being written is ignored; the flag is cleared only in the
        // UI callback.
        if (reportBusy)
            return;
        reportBusy = true;
        String device = "Aparelho: " + Build.MANUFACTURER + " " + Build.MODEL + " ("
                + (Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE)
                + ", Android " + Build.VERSION.RELEASE
                + ", CPU " + (GpuDrivers.cpuHasV82() ? "ARMv8.2" : "ARMv8.0") + ")\n"
                + "Biblioteca: " + chosenLibrary(directory)
                + "\nTela: " + nativeSize()[0] + "x" + nativeSize()[1]
                + ", escala 3D: " + scalePercent() + "%, gr\u00e1ficos (AA/texturas/p\u00f3s/sombras/efeitos): "
                + QUALITY_NAMES[qualityChoice(0)] + "/" + QUALITY_NAMES[qualityChoice(1)]
                + "/" + QUALITY_NAMES[qualityChoice(2)] + "/" + QUALITY_NAMES[qualityChoice(3)]
                + "/" + QUALITY_NAMES[qualityChoice(4)]
                + ", " + GAME_FPS_NAMES[gameFpsChoice()]
                + "\nVers\u00e3o: ALPHA 0.2.48";
        new Thread(() -> {
            File file = new File(directory, "relatorio.txt");
            boolean ok;
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                write(out, "Relat\u00f3rio - DRAGON BALL FighterZ (PC nativo)\n" + device + "\n");
                if (!new File(directory, "dbfz.log").isFile())
                    write(out, "\n(sem dbfz.log: o jogo n\u00e3o chegou a come\u00e7ar, ou ainda n\u00e3o foi aberto)\n");
                if (Build.VERSION.SDK_INT < 30)
                    write(out, "(Android 10: o sistema n\u00e3o guarda o motivo da sa\u00edda do jogo; veja o logcat no fim)\n");
                appendFile(out, new File(directory, "exit_reasons.txt"), 64 * 1024, 64 * 1024);
                appendFile(out, new File(directory, "app_process64_dxgi.log"), 64 * 1024, 64 * 1024);
                appendFile(out, new File(directory, "app_process64_d3d11.log"), 64 * 1024, 64 * 1024);
                appendFile(out, new File(directory, "dbfz.log"), REPORT_HEAD, REPORT_TAIL);
                appendLogcat(out);
                ok = true;
            } catch (Exception failure) {
                android.util.Log.w("dbfz", "relatorio: " + failure);
                ok = false;
            }
            android.util.Log.i("dbfz", "relatorio: " + (ok ? file.length() + " bytes" : "falhou"));
            boolean result = ok;
            runOnUiThread(() -> {
                reportBusy = false;
                // Skips any dialog or share when the activity is finishing or destroyed, so no
                // window is shown on a dead activity; a failed write shows a retry message instead
                // of sharing.
                if (reportOnly || isFinishing() || isDestroyed())
                    return;
                if (!result) {
                    dialog().setMessage("N\u00e3o deu para preparar o log. Tente de novo.").setPositiveButton("OK", null).show();
                    return;
                }
                android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(android.content.Intent.EXTRA_STREAM,
                        LogProvider.uriFor(this, "relatorio.txt"));
                send.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "Log - DRAGON BALL FighterZ (PC nativo) ALPHA 0.2.48");
                send.putExtra(android.content.Intent.EXTRA_TEXT, device + "\nGrupo: " + SHADOW_GROUP);
                send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(android.content.Intent.createChooser(send, "Enviar log"));
            });
        }, "dbfz-relatorio").start();
    }

    /**
     * Pending animations are cancelled first, so a hide's end action cannot set a view INVISIBLE
     * after a show has started. The translation is reset too, which also ends a half-finished
     * intro slide.
     */
    private void showControls(boolean visible) {
        View[] controls = { panel, play, wishButton, capsuleButton };
        for (View button : controls) {
            // Without this cancel, a show called within 200 ms of a hide would end with the
            // buttons invisible.
            button.animate().cancel();
            button.setTranslationX(0);
            if (visible) {
                button.setVisibility(View.VISIBLE);
                button.animate().alpha(1f).setStartDelay(0).setDuration(260).start();
            } else {
                button.animate().alpha(0f).setStartDelay(0).setDuration(200)
                        .withEndAction(() -> button.setVisibility(View.INVISIBLE)).start();
            }
        }
    }

    /**
     * An unknown code is ignored and the arena keeps its current fighter; the art is looked up by
     * the name "fz_f_" plus the fighter's code.
     */
    private void showFighter(String code, boolean changed) {
        FzElenco.Lutador fighter = FzElenco.find(this, code);
        if (fighter == null)
            return;
        arena.setFighter(FzElenco.art(this, "fz_f_" + fighter.code), fighter.name, fighter.aura, changed);
    }

    private void showLicenses() {
        String text = "";
        try (InputStream file = getAssets().open("licenses.txt")) {
            text = new String(readAll(file), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            text = "";
        }
        TextView body = new TextView(this);
        body.setText(text);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        body.setTextColor(0xFFF5F0E6);
        body.setTypeface(Typeface.MONOSPACE);
        body.setPadding(dp(16), dp(8), dp(16), dp(8));
        ScrollView scroller = new ScrollView(this);
        scroller.addView(body);
        dialog().setTitle("Licen\u00e7as de c\u00f3digo aberto")
                .setView(scroller)
                .setPositiveButton("Fechar", null)
                .show();
    }

    // Converte o % exibido da escala antiga no % real, em passos de SCALE_STEP.
    private static int shownToReal(int shown) {
        float real = shown <= 100
                ? shown * 0.65f
                : 65f + (shown - 100) * 0.35f;
        return Math.round(real / SCALE_STEP) * SCALE_STEP;
    }

    // Botão com título e legenda na mesma placa.
    private View stackedButton(String title, String hint, int fill, int edge, int text) {
        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setBackground(new FzUi.Slab(this, fill, edge, 9, 1.6f, 3));

        FzWidgets.Label label = new FzWidgets.Label(this, title, 13.5f, text, FzUi.HEAVY, 0.02f);
        button.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView note = new TextView(this);
        note.setText(hint);
        note.setTextSize(TypedValue.COMPLEX_UNIT_PX, FzUi.unit(this) * 8.5f);
        note.setTextColor(FzUi.alpha(text, 0.8f));
        note.setTypeface(FzUi.TEXT);
        note.setIncludeFontPadding(false);
        note.setMaxLines(1);
        button.addView(note, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setPadding(dp(12), 0, dp(12), dp(3));
        FzUi.pressable(button);
        return button;
    }

    /**
     * Returns early when Selo.guard fails. Any leftover process ending in ":game" is killed before
     * the new launch, so the game never starts over an old instance; killProcess only reaches
     * processes of this app's own user id.
     */
    private void startGame() {
        if (!Selo.guard(this))
            return;
        ActivityManager manager = getSystemService(ActivityManager.class);
        // The running-process list is read twice, and either read may return null; the null check
        // only guards the first.
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses())
                if (process.processName.endsWith(":game"))
                    android.os.Process.killProcess(process.pid);
        }
        Intent intent = new Intent(this, NarutoActivity.class);
        intent.putExtra(KEY_GAME_DIRECTORY, gameDirectory());
        intent.putExtra(KEY_MODULE, MODULE);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Sets the seven ball labels and then a power estimate. Example with a 2400x1080 screen: 50%
     * scale, all qualities 0, 30 FPS and half textures give a rendered height of 540, raw 1200 and
     * power 0. At 100%, 60 FPS, all Ultra and full textures: 1200 × 2^1.6 × 2 × 2.8 × 1.05 is
     * about 21390, so power is about 0.74.
     */
    private void syncBalls() {
        arena.setBall(0, BALL_NAMES[0], scalePercent() + "%");
        arena.setBall(1, BALL_NAMES[1], GAME_FPS_VALUES[gameFpsChoice()]);
        arena.setBall(2, BALL_NAMES[2], QUALITY_NAMES[qualityChoice(0)]);
        arena.setBall(3, BALL_NAMES[3], QUALITY_NAMES[qualityChoice(2)]);
        arena.setBall(4, BALL_NAMES[4], QUALITY_NAMES[qualityChoice(1)]);
        arena.setBall(5, BALL_NAMES[5], QUALITY_NAMES[qualityChoice(3)]);
        arena.setBall(6, BALL_NAMES[6], QUALITY_NAMES[qualityChoice(4)]);
        // poder estimado: altura renderizada, FPS, qualidade média e texturas
        int[] size = windowSize();
        float renderedHeight = size[1] * scalePercent() / 100f;   // lado vertical renderizado
        float sum = 0f;
        for (int i = 0; i < QUALITY_KEYS.length; i++) sum += qualityChoice(i);
        double qualityFactor = sum / QUALITY_KEYS.length * 0.6 + 1.0;
        double fpsFactor = Integer.parseInt(GAME_FPS_VALUES[gameFpsChoice()]) / 30.0;
        double texFactor = textureChoice() == 1 ? 1.05 : 1.0;
        double raw = Math.pow(renderedHeight / 540.0, 1.6) * 1200.0 * fpsFactor * qualityFactor * texFactor;
        // The log base 50 makes raw 1200 give 0 and raw 60000 give 1, and the value is not
        // clamped.
        float power = (float) (Math.log(raw / 1200.0) / Math.log(50.0));
        arena.setPower((int) Math.round(raw), power);
    }

    /**
     * The default follows RAM: at most 6144 MiB starts at Metade (0), larger or unknown totals at
     * Cheia (1); a stored value is clamped to 0..1.
     */
    private int textureChoice() {
        android.app.ActivityManager manager = (android.app.ActivityManager)
                getSystemService(android.content.Context.ACTIVITY_SERVICE);
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        if (manager != null) manager.getMemoryInfo(memory);
        // até 6 GB começa em Metade
        int defaultChoice = memory.totalMem > 0 && memory.totalMem <= 6_144L * 1024 * 1024 ? 0 : 1;
        return Math.max(0, Math.min(TEXTURE_NAMES.length - 1, preferences.getInt(KEY_TEXTURES, defaultChoice)));
    }

    /**
     * Converts a tree document id "volume:relative" into a file path. "primary" maps to the
     * external storage directory and any other volume to /storage/<volume>; an id without a colon
     * gives null, which onActivityResult reports as a wrong folder.
     */
    private static String treeUriToPath(Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = documentId.indexOf(':');
        if (colon < 0)
            return null;
        String volume = documentId.substring(0, colon);
        String relative = documentId.substring(colon + 1);
        // An empty relative part means the volume root itself was picked.
        String root = volume.equalsIgnoreCase("primary")
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + volume;
        return relative.isEmpty() ? root : root + "/" + relative;
    }

    private void updateDriverText() {
        if (driverLine != null)
            driverLine.setText(driverLabel());
    }

    private int windowChoice() {
        return Math.max(0, Math.min(WINDOW_NAMES.length - 1,
                preferences.getInt(KEY_RESOLUTION, resolutionDefault()) - WINDOW_FIRST));
    }

    private int[] windowSize() {
        return nativeSize();
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Turns the preferences into the files the game reads. naruto.ini gets the general env and pad
     * entries, then a second pass adds the window size; config.ini in the game folder gets
     * [screenSetting]. A default options save is copied once. onPlay calls this only after
     * ready(), so gameDirectory() is set here.
     */
    private void writeSettings() {
        Map<String, String> general = new LinkedHashMap<>();
        general.put("show_stats", preferences.getBoolean(KEY_STATS, false) ? "1" : "0");
        general.put("env.STORM4_SOMBRA", "cheia");
        general.put("env.STORM4_PARTICULAS", "");
        general.put("env.STORM4_PARTICULAS_ESCALA", "");
        general.put("env.DBFZ_ONLINE", "1");
        general.put("env.DBFZ_XBL", "1");
        general.put("env.DBFZ_PARTY_RELAY", "1");
        general.put("env.DBFZ_TLAPI", "203.0.113.10:8092");
        general.put("env.DBFZ_IDIOMA", LANGUAGE_VALUES[languageChoice()]);
        general.put("env.DBFZ_NOME", onlineNick());
        // escala 3D seguida das cinco qualidades gráficas
        StringBuilder perf = new StringBuilder(Integer.toString(scalePercent()));
        for (int i = 0; i < QUALITY_KEYS.length; i++) perf.append(',').append(qualityChoice(i));
        general.put("env.DBFZ_QUALIDADE", perf.toString());

        general.put("env.STORM4_TEXTURA", TEXTURE_VALUES[textureChoice()]);
        boolean lowRam = lowRamPhone();
        general.put("env.DBFZ_POUCA_RAM", lowRam ? "1" : "");
        general.put("env.STORM4_MEM_BLOCO_MB", "16");
        // A second put on an existing LinkedHashMap key keeps its original place and replaces the
        // value, so on low-RAM phones Metade is written as "oitavo".
        if (lowRam && textureChoice() == 0) general.put("env.STORM4_TEXTURA", "oitavo");
        general.put("env.STORM4_PULAR_PS", "da42a7989d56:8");
        general.put("env.STORM4_POS_METADE", scalePercent() <= 67 ? "1920x1080" : "");
        general.put("env.STORM4_PASSE_MORTA", "1");

        general.put("env.STORM4_ACORDA_DIRETO", GpuDrivers.adreno() ? "1" : "");
        int pace = GAME_FPS_PACE[gameFpsChoice()];
        general.put("env.DBFZ_30", pace == 30 ? "1" : "");
        // a tela só recebe menos quadros quando o FPS escolhido fica abaixo do ritmo do jogo
        int shown = Integer.parseInt(GAME_FPS_VALUES[gameFpsChoice()]);
        // Examples: 24 FPS has pace 30, so DBFZ_30 is "1" and FPS_TELA is "24"; 40 FPS has pace
        // 60, giving "" and "40"; 60 FPS gives "" for both.
        general.put("env.STORM4_FPS_TELA", shown < pace ? GAME_FPS_VALUES[gameFpsChoice()] : "");
        general.put("env.STORM4_FG", "off");
        general.put("env.STORM4_FG_INTERP", framegenModeChoice() == 0 ? "leve" : "normal");
        general.put("env.STORM4_FG_FLUXO", framegenModeChoice() == 0 ? "4" : "2");
        general.put("env.STORM4_FG_NIVEIS", framegenModeChoice() == 0 ? "4" : "7");
        general.put("env.STORM4_FPS", String.valueOf(pace));
        general.put("env.STORM4_FSR", "0");
        // The FSR output height is the native height from windowSize, for example 1080 on a
        // 2400x1080 screen.
        general.put("env.STORM4_FSR_SAIDA", String.valueOf(windowSize()[1]));
        preferences.edit().putInt(KEY_FRAMEGEN_PLAYING, 2).apply();
        general.put("env.STORM4_TELA_HZ", String.valueOf(Math.min(120, 60)));
        general.put("env.STORM4_SEM_VSYNC", "");
        general.put("env.STORM4_TELA", "16:9");
        general.put("env.STORM4_FP16", "");
        // Empty when GpuDrivers.adreno() is true or when, on API 31+, Build.SOC_MANUFACTURER
        // matches the string compared; every other phone gets "1".
        general.put("env.STORM4_PROF24",
                GpuDrivers.adreno()
                || "Samsung".equalsIgnoreCase(Build.VERSION.SDK_INT >= 31 ? Build.SOC_MANUFACTURER : "")
                ? "" : "1");
        GpuDrivers.Driver driver = selectedDriver();
        general.put("env.STORM4_GPU_DRIVER_DIR", driver == null ? "" : new File(GpuDrivers.root(this), driver.folder).getAbsolutePath() + "/");
        general.put("env.STORM4_GPU_DRIVER_LIBRARY", driver == null ? "" : driver.library);
        general.put("env.STORM4_NATIVE_LIBRARY_DIR", getApplicationInfo().nativeLibraryDir);
        general.put("player1", "all");
        general.put("player2", "pad2");
        // Writes two entries per controller action, one for each player, each taken from
        // preferences or from ControllerMapActivity.standardSource, so both players default to the
        // same source.
        for (String action : ControllerMapActivity.actionNames()) {
            general.put("pad_" + action, preferences.getString("pad_" + action,
                    ControllerMapActivity.standardSource(action)));
            general.put("pad2_" + action, preferences.getString("pad2_" + action,
                    ControllerMapActivity.standardSource(action)));
        }

        // With no external files folder naruto.ini is skipped, but config.ini and the options save
        // are still written.
        File settings = getExternalFilesDir(null);
        if (settings != null)
            mergeIni(new File(settings, "naruto.ini"), null, general);

        int resolutionIndex = Math.max(0, Math.min(RESOLUTION_NAMES.length - 1,
                preferences.getInt(KEY_RESOLUTION, resolutionDefault())));
        Map<String, String> screen = new LinkedHashMap<>();
        int[] size = windowSize();
        int windowWidth = size[0], windowHeight = size[1];
        // Stores the width/height ratio of the window written below, 2400/1080 ≈ 2.22 on that
        // screen.
        preferences.edit().putFloat(KEY_RENDER_ASPECT, windowWidth / (float) windowHeight).apply();

        screen.put("width", String.valueOf(windowWidth));
        screen.put("height", String.valueOf(windowHeight));
        screen.put("msaa", "0");
        screen.put("fps", String.valueOf(pace));
        screen.put("windowed", "1");
        // Only the keys of [screenSetting] are merged into config.ini; other sections and keys
        // stay as they are.
        mergeIni(new File(gameDirectory(), "config.ini"), "screenSetting", screen);

        // sem save de opções, o jogo começa com o padrão do aparelho
        File config = new File(gameDirectory(), "savedata/gamesave/Config/Data");
        // Copied only when no save exists, so changes made in the game's own menu are never
        // overwritten; the asset is chosen by lowRamPhone and the parent folders are created
        // first.
        if (!config.exists()) {
            config.getParentFile().mkdirs();
            try (InputStream in = getAssets().open(lowRamPhone() ? "dbfz_config_baixo.bin" : "dbfz_config_padrao.bin");
                 OutputStream out = new FileOutputStream(config)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            } catch (IOException configFailure) {
                android.util.Log.w("dbfz", "save de opcoes padrao: " + configFailure);
            }
        }

        if (settings != null) {
            Map<String, String> windowEnv = new LinkedHashMap<>();
            windowEnv.put("env.DBFZ_JANELA", windowWidth + "x" + windowHeight);
            mergeIni(new File(settings, "naruto.ini"), null, windowEnv);
        }
    }

    // Trabalho em segundo plano do onCreate: instala os drivers embutidos.
    private void installBundledDrivers() {
        GpuDrivers.installBundled(this);
        runOnUiThread(() -> {
            chooseDefaultDriver();
            updateDriverText();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DRIVER) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null)
                importDriver(data.getData());
            return;
        }
        if (requestCode == REQUEST_GAME) {
            refresh();
            return;
        }
        if (requestCode == REQUEST_GAME_ZIP) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null)
                startActivityForResult(new Intent(this, GameDownloadActivity.class)
                                .putExtra("zip", data.getData())
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
                        REQUEST_GAME);
            return;
        }
        if (requestCode != REQUEST_FOLDER || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        String path = treeUriToPath(data.getData());
        if (path != null && isGameDirectory(path)) {
            preferences.edit().putString(KEY_GAME_DIRECTORY, path).apply();
        } else {
            dialog().setMessage("Essa pasta n\u00e3o tem o DRAGON BALL FighterZ. Escolha a pasta do jogo de PC (a que tem RED e Engine; o exe fica em RED/Binaries/Win64).")
                    .setPositiveButton("OK", null)
                    .show();
        }
        refresh();
    }

    @Override
    public void onBackPressed() {
        if (touchEditor != null)
            closeTouchEditor();
        else if (guide != null)
            closeGuide();
        else if (roster != null)
            closeRoster();
        else if (arena.wishing())
            closeWish();
        else if (arena.busy())
            return;
        else if (openBall != -1)
            closePanel();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        buildContent();
        created = true;
        // created is true before this thread starts, so onResume and onStop can use arena from the
        // first resume on.
        new Thread(this::installBundledDrivers, "dbfz-drivers").start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        arena.pause();
        panel.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bringRunningGameToFront())
            return;
        if (!Selo.on()) {
            if (updates == null) updates = new UpdateChecker(this, REPO);
            updates.onResume();
        }
        checkDriverTrial();
        if (created) {
            // On coming back from a game that the arena's play animation started, the arena is
            // reset and the hidden controls are shown again.
            if (arena.playing()) {
                arena.reset();
                showControls(true);
            }
            arena.resume();
            if (!arena.wishing()) panel.resume();
        }
        refresh();
        recordGameExitReasons();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (created) arena.releaseDragon();
    }
}
