package com.solsarex.port;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Instala o jogo direto do .zip, extraindo entrada por entrada numa pasta de trabalho
 * e depois movendo a pasta do jogo para o lugar final.
 *
 * <p>Quem chama garante que está fora da main thread.
 */
final class GameZipInstaller {

    /** Recebe o andamento da extração. */
    interface Progress {
        /** @param doneBytes bytes consumidos do .zip */
        void update(long doneBytes, long totalBytes, String status);
    }

    /** Setado por quem chamou para interromper a instalação. */
    volatile boolean cancel;

    final File target;
    final File work;

    private final ContentResolver resolver;
    private final Uri uri;

    GameZipInstaller(ContentResolver resolver, Uri uri, File gamesRoot) {
        this.resolver = resolver;
        this.uri = uri;
        this.target = new File(gamesRoot, "DBFZ");
        this.work = new File(gamesRoot, ".DBFZ_instalando");
    }

    /**
     * Extrai o zip e põe a pasta do jogo no devido lugar (usando o work)
     *
     * @return a pasta instalada
     * @throws Cancelled       se alguém deu cancel
     * @throws IOException     qualquer outra coisa, com a mensagem para o usuário
     */
    File install(Progress progress) throws IOException {
        // The size is read before any extraction and passed as the progress total unchanged, so it
        // is -1 whenever the provider does not report one.
        long zipSize = zipSize();
        // Wipes any working folder left by an interrupted run, so no stale files mix in. This also
        // lets mkdirs succeed, since it returns false for a folder that already exists.
        deleteTree(work);
        if (!work.mkdirs()) {
            throw new IOException("não deu para criar " + work);
        }
//        Entradas que tentam sair da pasta de trabalho (../) são ignoradas
        String rootPrefix = work.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[1 << 20];
        int entries = 0;
        try (InputStream raw = resolver.openInputStream(uri)) {
            if (raw == null) throw new IOException("não deu para abrir o zip");
            // Counting sits under ZipInputStream, so count is compressed bytes pulled from the zip
            // (including buffer read-ahead). That is the same unit as zipSize.
            Counting counted = new Counting(new BufferedInputStream(raw, 1 << 20));
            long lastReport = 0L;
            try (ZipInputStream zip = new ZipInputStream(counted)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (cancel) throw new Cancelled();
                    // Backslash separators become "/", so entries from Windows-made zips still
                    // create subfolders.
                    String name = entry.getName().replace('\\', '/');
                    File out = new File(work, name);
                    // Skips any entry whose canonical path leaves the working folder, such as
                    // "../x" or an absolute name. The trailing separator in rootPrefix stops a
                    // sibling like ".DBFZ_instalando2" from matching.
                    if (!out.getCanonicalPath().startsWith(rootPrefix)) continue;
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    File parent = out.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("não deu para criar " + parent);
                    }
                    try (FileOutputStream dst = new FileOutputStream(out)) {
                        int n;
                        while ((n = zip.read(buffer)) > 0) {
                            dst.write(buffer, 0, n);
                            // Checked after every chunk too, so a single large entry still stops
                            // partway through.
                            if (cancel) throw new Cancelled();
                            long now = SystemClock.uptimeMillis();
                            // Reports at most once per 200 ms. lastReport starts at 0, so the
                            // first chunk reports at once.
                            if (now - lastReport > 200) {
                                progress.update(counted.count, zipSize, name);
                                lastReport = now;
                            }
                        }
                    }
                    entries++;
                }
            }
        } catch (Cancelled e) {
            deleteTree(work);
            throw e;
        } catch (IOException e) {
            deleteTree(work);
            String msg = String.valueOf(e.getMessage());
            // Running out of space is recognised only from the exception text: "ENOSPC", or "no
            // space" in any case.
            if (msg.contains("ENOSPC") || msg.toLowerCase(Locale.ROOT).contains("no space")) {
                throw new IOException("o celular ficou sem espaço no meio da instalação");
            }
            throw new IOException("o zip não abriu até o fim (" + msg + "). "
                    + "Ele pode estar incompleto: baixe de novo.");
        }
        // The game folder may sit up to 3 levels below the working root, e.g. work/anything/DBFZ.
        // It may also be the working root itself.
        File gameDir = findGame(work, 3);
        // entries counts only files written, so a zip holding only folders or escaping names fails
        // here.
        if (entries == 0 || gameDir == null) {
            deleteTree(work);
            throw new IOException("esse zip não tem o DRAGON BALL FighterZ de PC (falta RED/Binaries/Win64/DRAGON_BALL_FighterZ.exe).");
        }
        progress.update(zipSize, zipSize, "Terminando...");
        return moveIntoPlace(gameDir, work, target);
    }

    /** Tamanho do zip segundo o provider (pra barra: os bytes lidos do zip contra isso). -1 se não informar. */
    long zipSize() {
        try (Cursor c = resolver.query(uri, new String[] {"_size"}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (RuntimeException ignored) {
        }
        return -1L;
    }

    /** Procura a pasta do jogo (isGameDirectory(caminho)): a própria pasta e no máximo depth níveis abaixo.
     *
     * @param dir   onde procurar
     * @param depth quantos níveis descer
     * @return a pasta do jogo ou null, se não tiver
     */
    static File findGame(File dir, int depth) {
        if (LauncherActivity.isGameDirectory(dir.getPath())) return dir;
        File[] subs = depth > 0 ? dir.listFiles() : null;
        if (subs == null) return null;
        for (File sub : subs) {
            if (sub.isDirectory()) {
                File found = findGame(sub, depth - 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * An existing savedata folder (any letter case) moves into the new folder only if the new one
     * has none. The old target is then deleted, since renameTo onto an existing folder does not
     * replace it. When dir is work itself, the rename leaves nothing at work and the final delete
     * does nothing.
     */
    static File moveIntoPlace(File dir, File work, File target) throws IOException {
        if (target.isDirectory()) {
            File oldSaves = childIgnoringCase(target, "savedata");
            if (oldSaves != null && childIgnoringCase(dir, "savedata") == null) {
                oldSaves.renameTo(new File(dir, oldSaves.getName()));
            }
            deleteTree(target);
        }
        if (!dir.renameTo(target)) {
            throw new IOException("não deu para mover a pasta para " + target);
        }
        deleteTree(work);
        return target;
    }

    private static File childIgnoringCase(File dir, String name) {
        File[] kids = dir.listFiles();
        if (kids == null) return null;
        for (File kid : kids) {
            if (kid.getName().equalsIgnoreCase(name)) return kid;
        }
        return null;
    }

    /** Apaga a pasta inteira (ou o arquivo). */
    static void deleteTree(File f) {
        // A missing path is fine: listFiles gives null and delete just returns false.
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** Conta os bytes lidos do zip pra barra. */
    private static final class Counting extends FilterInputStream {
        long count;

        Counting(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) count++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) count += n;
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            // Guards against a negative skip result lowering the count.
            count += Math.max(0, skipped);
            return skipped;
        }
    }

    /**
     * As an IOException it fits install's throws clause; callers tell a cancel apart by type.
     */
    static final class Cancelled extends IOException {
        Cancelled() {
            super("cancelado");
        }
    }
}
