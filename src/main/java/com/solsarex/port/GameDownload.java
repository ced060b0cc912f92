package com.solsarex.port;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Baixa o zip do MediaFire e já instala, tudo ao mesmo tempo: o zip nunca é
 * salvo — os bytes passam da rede direto para os arquivos do jogo no
 * armazenamento.
 *
 * <p>O link é pedido na hora, os redirecionamentos são seguidos à mão e, se a
 * conexão cair, o download continua do byte em que parou.
 */
final class GameDownload {
    /**
     * Zip record signatures, compared with the first 4 bytes read little-endian.
     */
    private static final int LOCAL = 0x04034b50;
    private static final int CENTRAL = 0x02014b50;
    private static final int END64 = 0x06064b50;
    private static final int END = 0x06054b50;

    /** Tamanho do zip. */
    static final long GAME_SIZE = 6_061_822_501L;

    /** Página do MediaFire que tem o link de download. */
    static final String GAME_PAGE = "";
    /** Link de download direto do MediaFire. */
    static final String GAME_DIRECT = "";
    /** Página informada pelo servidor; quando existe, é ela que vale. */
    static volatile String serverPage;

    static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) DBFZ-Android";

    /**
     * The pt-BR locale makes the space message use a decimal comma.
     */
    static final Locale BR = new Locale("pt", "BR");

    interface Progress {
        void update(String what, long done, long total);
    }

    interface Cancel {
        boolean cancelled();
    }

    /** Download do jogo para a pasta dada. */
    static GameDownload game(File installDir) {
        // A page sent by the server takes the place of GAME_PAGE.
        return new GameDownload(serverPage != null ? serverPage : GAME_PAGE, GAME_DIRECT,
                GAME_SIZE, new File(installDir, "DBFZ"),
                new File(installDir, ".DBFZ_baixando"));
    }

    final String PAGE;
    final String DIRECT;
    final long SIZE;
    final File target;
    final File work;
    final File stateFile;

    /** Link, User-Agent, cookie e referer de uma sessão do navegador. */
    static final class Session {
        final String url;
        final String userAgent;
        final String cookie;
        final String referer;
        Session(String url, String userAgent, String cookie, String referer) {
            this.url = url;
            this.userAgent = userAgent;
            this.cookie = cookie;
            this.referer = referer;
        }
    }

    static final class BrowserRequired extends IOException {
        BrowserRequired() {
            super("O MediaFire pediu uma verificação neste aparelho.");
        }
    }

    Session session;

    private GameDownload(String page, String direct, long size, File target, File work) {
        this.PAGE = page;
        this.DIRECT = direct;
        this.SIZE = size;
        this.target = target;
        this.work = work;
        this.stateFile = new File(work, ".estado");
    }

    private HttpURLConnection tryLink(String url, long offset, boolean webview) {
        if (url == null || url.isEmpty()) return null;
        HttpURLConnection h = null;
        try {
            h = open(url, offset, webview);
            int code = h.getResponseCode();
            String ctype = h.getContentType();
            boolean aceito;
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                // A 206 only counts if Content-Range covers exactly the rest of this zip. With
                // offset 1000 that is "bytes 1000-6061822500/6061822501". Any other range would
                // put bytes at the wrong place in the stream.
                aceito = ("bytes " + offset + "-" + (SIZE - 1) + "/" + SIZE)
                        .equals(h.getHeaderField("Content-Range"));
            } else if (code == HttpURLConnection.HTTP_OK && offset == 0L) {
                aceito = h.getContentLengthLong() == SIZE;
            } else {
                aceito = false;
            }
            // An HTML reply is a web page, not the zip, even when the status and length checks
            // pass.
            boolean html = ctype != null
                    && ctype.toLowerCase(Locale.ROOT).contains("text/html");
            if (aceito && !html) return h;
        } catch (IOException e) {
            Log.w("naruto", "download " + e);
        }
        if (h != null) h.disconnect();
        return null;
    }

    /** Da página do MediaFire, o link de download de agora. */
    private String linkFromPage() {
        if (PAGE.isEmpty()) return null;
        HttpURLConnection h = null;
        try {
            h = open(PAGE, 0L, false);
            if (h.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // Lê no máximo uns 2 MB da página.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            try (InputStream in = h.getInputStream()) {
                int n;
                while ((n = in.read(chunk)) != -1) {
                    bytes.write(chunk, 0, n);
                    // Reading stops after the first read that reaches 2 << 20 = 2,097,152 bytes,
                    // so up to 8191 more bytes can be kept.
                    if (bytes.size() >= 2 << 20) break;
                }
            }
            return parseMediafireLink(bytes.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (h != null) h.disconnect();
        }
    }

    /**
     * Tira do HTML da página do MediaFire o link do botão de download,
     * desfazendo as entidades &amp;amp; do endereço.
     */
    static String parseMediafireLink(String html) {
        Matcher botao = Pattern.compile(
                "(?is)<a\\b[^>]*\\bid\\s*=\\s*['\"]downloadButton['\"][^>]*>").matcher(html);
        if (!botao.find()) return null;
        Matcher m = Pattern.compile(
                "(?is)\\bhref\\s*=\\s*['\"]([^'\"]+)['\"]").matcher(botao.group());
        if (!m.find()) return null;
        // Only these two forms of the encoded & are decoded.
        return m.group(1).replace("&amp;", "&").replace("&#38;", "&");
    }

    private static final int MAXIMO_REDIRECIONAMENTOS = 8;

    /** Só hosts do MediaFire recebem o cookie e o referer da sessão. */
    private static boolean mediafire(URL u) {
        // The host must equal the domain or end with ".mediafire.com", so a host like
        // "xmediafire.com" does not match.
        return u.getHost().equals("mediafire.com") || u.getHost().endsWith(".mediafire.com");
    }

    /** Abre uma conexão HTTPS e segue os redirecionamentos à mão. */
    private HttpURLConnection open(String urlStr, long offset, boolean webview)
            throws IOException {
        URL url = new URL(urlStr);
        for (int i = 0; i < MAXIMO_REDIRECIONAMENTOS; i++) {
            // This is checked on every hop, so a redirect to http also fails.
            if (!url.getProtocol().equals("https")) {
                throw new IOException("o download precisa usar HTTPS");
            }
            HttpURLConnection h = (HttpURLConnection) url.openConnection();
            h.setInstanceFollowRedirects(false);
            h.setConnectTimeout(20000);
            h.setReadTimeout(30000);
            // Without content encoding, Range offsets count exactly the zip bytes being parsed.
            h.setRequestProperty("Accept-Encoding", "identity");
            h.setRequestProperty("User-Agent",
                    webview && session != null && session.userAgent != null
                    ? session.userAgent : USER_AGENT);
            // Cookie e referer da sessão só no link da sessão e só para o MediaFire.
            if (webview && session != null && mediafire(url)) {
                if (session.cookie != null && !session.cookie.isEmpty()) {
                    h.setRequestProperty("Cookie", session.cookie);
                }
                if (session.referer != null) {
                    h.setRequestProperty("Referer", session.referer);
                }
            }
            if (offset > 0) {
                h.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = h.getResponseCode();
            // Any status outside 3xx, errors included, goes back to the caller, which checks it.
            if (code < 300 || code > 399) return h;
            String destino = h.getHeaderField("Location");
            h.disconnect();
            if (destino == null) throw new IOException("redirecionamento inválido");
            // A relative Location is resolved against the current URL.
            url = new URL(url, destino);
        }
        // The loop stops after 8 redirects.
        throw new IOException("redirecionamentos demais");
    }

    private static long readU32(byte[] b, int o) {
        // Zip fields are little-endian. The mask keeps the value unsigned.
        return ((long) readU16(b, o) | (long) readU16(b, o + 2) << 16) & 0xFFFFFFFFL;
    }

    private static int readU16(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static long readU64(byte[] b, int o) {
        return readU32(b, o) | readU32(b, o + 4) << 32;
    }

    /** Arquivo do zip dentro de work, recusando caminhos que fogem dela. */
    private File output(String entry) throws IOException {
        // Backslashes are turned into slashes first, so "a\..\b" is also caught by the ".." check.
        String name = entry.replace('\\', '/');
        if (name.startsWith("/") || name.contains(":")) {
            throw new IOException("caminho inválido no zip: " + name);
        }
        for (String parte : name.split("/")) {
            if (parte.equals("..")) throw new IOException("caminho inválido no zip: " + name);
        }
        return new File(work, name);
    }

    /** Confere o CRC e o tamanho da entrada e marca onde começa a próxima. */
    private void finishFile(Properties estado, File file, CRC32 crc, long size)
            throws IOException {
        long esperado = parse(estado, "cur.crc");
        long inicio = parse(estado, "cur.data");
        if (crc.getValue() != esperado || file.length() != size) {
            // cur.* stays in the state, and the partial file is gone. The next run starts this
            // entry again at cur.data.
            file.delete();
            save(estado);
            throw new IOException("o arquivo " + file.getName()
                    + " chegou com erro; toque em Continuar para baixar de novo");
        }
        estado.remove("cur.name");
        estado.remove("cur.size");
        estado.remove("cur.crc");
        estado.remove("cur.data");
        // The data of stored entries is usize bytes long, so this is the offset of the next local
        // header.
        estado.setProperty("next", String.valueOf(inicio + size));
        save(estado);
    }

    private static long parse(Properties p, String key) {
        try {
            return Long.parseLong(p.getProperty(key, "0"));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Grava marcando o tamanho do zip: estado de outro zip não vale. */
    private void save(Properties p) throws IOException {
        p.setProperty("zip", String.valueOf(SIZE));
        // The state is written to a temporary file first and then renamed, so a crash leaves
        // either the old state or the new one.
        File tmp = new File(work, ".estado.tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            p.store(out, null);
        }
        if (!tmp.renameTo(stateFile)) {
            throw new IOException("não deu para gravar o progresso em " + work);
        }
    }

    private Properties state() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(stateFile)) {
            p.load(in);
        } catch (IOException ignored) {
        }
        // A missing or unreadable file, or state made for another zip size, gives empty state,
        // which means starting from byte 0.
        if (!String.valueOf(SIZE).equals(p.getProperty("zip"))) p.clear();
        return p;
    }

    /**
     * Até quantos bytes do zip o download já cobriu: o fim das entradas
     * terminadas mais quanto da entrada atual já foi para o disco.
     */
    long doneBytes() {
        Properties estado = state();
        String nome = estado.getProperty("cur.name");
        if (nome != null) {
            return parse(estado, "cur.data") + new File(work, nome).length();
        }
        return parse(estado, "next");
    }

    /** Baixa e instala; devolve a pasta do jogo. */
    File run(Progress progress, Cancel cancel) throws IOException {
        if (!work.isDirectory() && !work.mkdirs()) {
            throw new IOException("não deu para criar " + work);
        }
        // A margem é pelo que ainda falta, não pelo zip todo.
        long free = work.getUsableSpace();
        // With 1,000,000,000 bytes done this is 5,061,822,501 + 209,715,200 = 5,271,537,701, shown
        // as "5,3 GB".
        long need = SIZE - doneBytes() + 200L * 1024 * 1024;
        if (free < need) {
            throw new IOException(String.format(BR,
                    "Espaço insuficiente: faltam %.1f GB para o jogo e o celular "
                            + "tem %.1f GB livres.", need / 1e9, free / 1e9));
        }
        int tentativa = 0;
        while (true) {
            try {
                stream(progress, cancel);
                break;
            } catch (BrowserRequired e) {
                // O MediaFire quis uma verificação neste aparelho: não é queda
                // de rede, então não adianta tentar de novo.
                throw e;
            } catch (InterruptedIOException e) {
                // Pausa: o progresso já está salvo e a retomada segue por ele.
                throw e;
            } catch (IOException e) {
                // Both format errors contain "formato". Those, a cancel or the fifth failure stop
                // at once. Other failures wait 3, 6, ... up to 15 seconds and resume from the
                // saved state.
                if (cancel.cancelled() || tentativa >= 5
                        || (e.getMessage() != null && e.getMessage().contains("formato"))) {
                    throw e;
                }
                tentativa++;
                progress.update("Conexão caiu, tentando de novo ("
                        + tentativa + "/5)", doneBytes(), SIZE);
                try {
                    Thread.sleep(3000L * tentativa);
                } catch (InterruptedException fim) {
                    // Parou enquanto esperava: é pausa, o progresso está salvo.
                    throw new InterruptedIOException("Download pausado.");
                }
            }
        }
        progress.update("Terminando", SIZE, SIZE);
        File jogo = GameZipInstaller.findGame(work, 3);
        if (jogo == null) {
            throw new IOException("o zip baixado não tem o DRAGON_BALL_FighterZ.exe");
        }
        // The state is deleted only after the game is in place, so a failed move is retried, not
        // downloaded again.
        File pasta = GameZipInstaller.moveIntoPlace(jogo, work, target);
        stateFile.delete();
        return pasta;
    }

    /**
     * Percorre o stream do zip escrevendo cada entrada no disco, retomando de
     * onde o estado salvo parou.
     */
    private void stream(Progress progress, Cancel cancel) throws IOException {
        Properties estado = state();
        if ("1".equals(estado.getProperty("fim"))) return;
        String meio = estado.getProperty("cur.name");
        long offset;
        if (meio != null) {
            File parcial = output(meio);
            long has = parcial.isFile() ? parcial.length() : 0L;
            // Um arquivo maior que a entrada não veio deste zip: recomeça a entrada.
            if (has > parse(estado, "cur.size")) {
                parcial.delete();
                has = 0L;
            }
            offset = parse(estado, "cur.data") + has;
        } else {
            offset = parse(estado, "next");
        }

        HttpURLConnection h = connect(offset);
        byte[] buf = new byte[1 << 20];
        long[] feito = {offset};
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(h.getInputStream(), 1 << 20))) {
            if (meio != null) {
                File file = output(meio);
                CRC32 crc = new CRC32();
                long has = file.isFile() ? file.length() : 0L;
                long faltam = parse(estado, "cur.size") - has;
                // Relê o que já está no disco para recompor o CRC da entrada.
                if (has > 0) {
                    try (InputStream so = new BufferedInputStream(
                            new FileInputStream(file), 1 << 20)) {
                        int n;
                        while ((n = so.read(buf)) > 0) crc.update(buf, 0, n);
                    }
                }
                try (OutputStream out = new FileOutputStream(file, true)) {
                    copy(in, out, faltam, crc, buf, feito, progress, cancel, meio);
                }
                finishFile(estado, file, crc, parse(estado, "cur.size"));
            }

            byte[] cab = new byte[30];
            while (true) {
                in.readFully(cab, 0, 4);
                long sig = readU32(cab, 0);
                // The stored entries are followed by the central directory. Reading stops there,
                // so the rest of the zip is never downloaded, and "fim" makes a later run skip
                // straight to installing.
                if (sig == CENTRAL || sig == END || sig == END64) {
                    // O pacote acabou: o resto do zip é o diretório central.
                    estado.setProperty("fim", "1");
                    save(estado);
                    return;
                }
                if (sig != LOCAL) {
                    throw new IOException("o zip baixado não está no formato esperado"
                            + " (posição " + feito[0] + ")");
                }
                in.readFully(cab, 4, 26);
                int flags = readU16(cab, 6);
                int metodo = readU16(cab, 8);
                int nName = readU16(cab, 26);
                int nExtra = readU16(cab, 28);
                long crcEsperado = readU32(cab, 14);
                long csize = readU32(cab, 18);
                long usize = readU32(cab, 22);
                byte[] nomeBytes = new byte[nName];
                in.readFully(nomeBytes);
                byte[] extra = new byte[nExtra];
                in.readFully(extra);
                // Tamanho de mais de 4 GB sai só no campo estendido do zip64.
                if (csize == 0xFFFFFFFFL || usize == 0xFFFFFFFFL) {
                    int i = 0;
                    while (i + 4 <= nExtra) {
                        int tipo = readU16(extra, i);
                        int tam = readU16(extra, i + 2);
                        if (tipo == 1 && tam >= 16 && i + 4 + 16 <= nExtra) {
                            usize = readU64(extra, i + 4);
                            csize = readU64(extra, i + 12);
                        }
                        // Each extra record is 4 header bytes plus its own length, so this steps
                        // to the next record even when the type is not 1.
                        i += 4 + tam;
                    }
                }
                // After the 30-byte header, the name and the extra field, feito points at the
                // first data byte of the entry.
                feito[0] += 30L + nName + nExtra;
                // Bit 3 of the flags means the sizes follow the data, method 0 is stored, and
                // csize == usize says there is no compression. Only then do the bytes of the
                // stream equal the file bytes.
                if ((flags & 0x08) != 0 || metodo != 0 || csize != usize) {
                    // Só entradas guardadas, sem compressão nem descritor de dados.
                    throw new IOException("o zip baixado não está no formato esperado"
                            + " (compactado)");
                }
                String name = new String(nomeBytes, StandardCharsets.UTF_8);
                File out = output(name);
                if (name.endsWith("/")) {
                    out.mkdirs();
                    // This is not saved here. It is saved with the next file's state or with
                    // "fim".
                    estado.setProperty("next", String.valueOf(feito[0]));
                    continue;
                }
                File pai = out.getParentFile();
                if (pai != null && !pai.isDirectory() && !pai.mkdirs()) {
                    throw new IOException("não deu para criar " + pai);
                }
                // The entry is recorded before any byte is written, so a drop mid-file can resume
                // from cur.data plus the file length.
                estado.setProperty("cur.name", name);
                estado.setProperty("cur.size", String.valueOf(usize));
                estado.setProperty("cur.crc", String.valueOf(crcEsperado));
                estado.setProperty("cur.data", String.valueOf(feito[0]));
                save(estado);
                CRC32 crc = new CRC32();
                try (OutputStream saida = new FileOutputStream(out)) {
                    copy(in, saida, usize, crc, buf, feito, progress, cancel, name);
                }
                finishFile(estado, out, crc, usize);
            }
        } finally {
            h.disconnect();
        }
    }

    private void copy(InputStream in, OutputStream out, long restantes, CRC32 crc,
            byte[] buf, long[] feito, Progress progress, Cancel cancel, String what)
            throws IOException {
        long lastUi = 0;
        while (restantes > 0) {
            if (cancel.cancelled()) {
                throw new InterruptedIOException(
                        "Download pausado. Toque em Continuar para seguir de onde parou.");
            }
            // The cast to int cannot overflow, because the value is at most buf.length.
            int n = in.read(buf, 0, (int) Math.min(buf.length, restantes));
            // This becomes an ordinary IOException, so run retries it.
            if (n < 0) throw new EOFException("a conexão fechou no meio de " + what);
            out.write(buf, 0, n);
            crc.update(buf, 0, n);
            restantes -= n;
            feito[0] += n;
            long agora = SystemClock.uptimeMillis();
            // Progress is reported at most once every 250 ms, not after every read.
            if (agora - lastUi > 250) {
                progress.update("Baixando e instalando", feito[0], SIZE);
                lastUi = agora;
            }
        }
    }

    /** Link vivo: o da sessão, o salvo, o direto, e por último o da página. */
    private HttpURLConnection connect(long offset) throws IOException {
        // Only the session link is opened with the browser's User-Agent, cookie and referer.
        HttpURLConnection h = session != null ? tryLink(session.url, offset, true) : null;
        if (h == null) h = tryLink(lastGood, offset, false);
        // DIRECT is skipped when it equals lastGood, because it was just tried.
        if (h == null && !DIRECT.isEmpty() && !DIRECT.equals(lastGood)) {
            h = tryLink(DIRECT, offset, false);
            if (h != null) lastGood = DIRECT;
        }
        if (h == null) {
            String novo = linkFromPage();
            h = tryLink(novo, offset, false);
            if (h != null) lastGood = novo;
        }
        // If every link failed, it is assumed that a browser check is needed. run does not retry
        // this.
        if (h == null) throw new BrowserRequired();
        return h;
    }

    /** Último link que funcionou. */
    String lastGood;
}
