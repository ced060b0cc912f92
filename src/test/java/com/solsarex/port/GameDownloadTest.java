/*
 * Tests the game downloader end to end against a local HTTPS server, each test building a
 * GameDownload the way the download screen does. The server declares GAME_SIZE as its length but
 * sends only a small zip of a folder, an exe and a pak. It answers Range requests with 206 and
 * Content-Range, and the volatile mode and cut fields switch it to faults: ignoring Range, a wrong
 * total, an HTML content type, or cutting the first answer mid-file. Tests check the request log
 * in asked (each entry is "uri range"), the installed files, saved resume state and thrown
 * exceptions. setUp installs a self-signed certificate as the JVM-wide HTTPS default, and stop
 * restores the old defaults.
 */
package com.solsarex.port;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

/**
 * D2 behind the pass: GameDownload made as GameDownloadActivity makes it, fed from an HTTPS server on
 * 127.0.0.1 (self-signed, trusted by this test only) that claims the game's full length.
 */
@RunWith(RobolectricTestRunner.class)
public class GameDownloadTest {
    private static final String EXE = "DBFZ/RED/Binaries/Win64/DRAGON_BALL_FighterZ.exe";
    private static final String PAK = "DBFZ/RED/Content/Paks/pakchunk0.pak";
    /**
     * Filled from a fixed seed so runs repeat, and large enough that half the zip falls inside the
     * pak's data.
     */
    private final byte[] pak = new byte[200_000];
    /**
     * Synchronized because server handler threads from the pool append to it.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpsServer server;
    private SSLSocketFactory oldFactory;
    private HostnameVerifier oldVerifier;
    /**
     * Volatile because the test thread changes these between runs while server threads read them.
     */
    private volatile byte[] zip;
    private volatile String mode = "ok";
    /**
     * 0 means the first answer is not cut.
     */
    private volatile int cut;

    @Before
    public void serve() throws Exception {
        new Random(5).nextBytes(pak);
        zip = zip(false);
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509V1CertificateGenerator cert = new X509V1CertificateGenerator();
        X500Principal me = new X500Principal("CN=127.0.0.1");
        cert.setSerialNumber(BigInteger.ONE);
        cert.setIssuerDN(me);
        cert.setSubjectDN(me);
        cert.setNotBefore(new Date(System.currentTimeMillis() - 86_400_000L));
        cert.setNotAfter(new Date(System.currentTimeMillis() + 86_400_000L));
        cert.setPublicKey(key.getPublic());
        cert.setSignatureAlgorithm("SHA256withRSA");
        Certificate signed = cert.generate(key.getPrivate());
        char[] pw = "t".toCharArray();
        // One store serves as both key store and trust store, so the client trusts exactly the
        // server's own certificate.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("k", key.getPrivate(), pw, new Certificate[] {signed});
        store.setCertificateEntry("c", signed);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pw);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // These defaults are static and JVM-wide, so the old values are kept and restored in stop.
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));

        // Port 0 takes any free port; url() reads back the port actually bound.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(pool);
        server.createContext("/", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            asked.add(x.getRequestURI() + " " + range);
            try {
                // The page's href carries &amp;, so the client must decode it to reach the query
                // a=1&b=2 checked below.
                if (x.getRequestURI().getPath().equals("/pagina")) {
                    byte[] page = ("<html><a class=\"btn\" id=\"downloadButton\" href=\""
                            + url("/zip?a=1&amp;b=2") + "\">Download</a></html>").getBytes(UTF_8);
                    x.sendResponseHeaders(200, page.length);
                    x.getResponseBody().write(page);
                    x.close();
                    return;
                }
                // -1 sends a 404 with no body.
                if (!"a=1&b=2".equals(x.getRequestURI().getRawQuery())) {
                    x.sendResponseHeaders(404, -1);
                    x.close();
                    return;
                }
                long size = GameDownload.GAME_SIZE;
                // Stripping non-digits turns "bytes=1040-" into 1040; in mode "200" the Range is
                // ignored and the full answer starts at 0.
                int from = range == null || mode.equals("200") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                if (mode.equals("html")) x.getResponseHeaders().set("Content-Type", "text/html");
                if (from > 0) {
                    x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/"
                            + (mode.equals("badrange") ? size + 1 : size));
                    x.sendResponseHeaders(206, size - from);
                } else {
                    x.sendResponseHeaders(200, size);
                }
                OutputStream out = x.getResponseBody();
                // A first answer with a cut stops there and drops the connection mid-file.
                boolean drop = range == null && cut > 0;
                // Writes the zip from the requested offset to either the cut or the end; with the
                // cut at half the zip, the first answer stops there and the client then asks for
                // bytes=cut-.
                out.write(zip, from, (drop ? cut : zip.length) - from);
                out.flush();
                if (drop) x.close();
            } catch (IOException ignored) {
                // The client hangs up once it has what it needs; the declared length is never sent.
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // shutdownNow interrupts handler threads still writing.
        server.stop(0);
        pool.shutdownNow();
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
        // serverPage is static; clearing it keeps this server's URL out of other tests.
        GameDownload.serverPage = null;
    }

    private String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A zip of stored entries (or of one deflated entry): the game's exe and a large pak. */
    private byte[] zip(boolean deflated) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (String name : new String[] {"DBFZ/", EXE, PAK}) {
                byte[] data = name.equals(EXE) ? "MZ-jogo".getBytes(UTF_8) : name.equals(PAK) ? pak : new byte[0];
                ZipEntry e = new ZipEntry(name);
                // STORED entries need their size and CRC before putNextEntry; with deflated set,
                // only the exe keeps the default DEFLATED method.
                if (!deflated || !name.equals(EXE)) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    e.setCrc(crc.getValue());
                }
                z.putNextEntry(e);
                z.write(data);
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** As GameDownloadActivity.onCreate makes it: the install folder and the saved link. */
    private static GameDownload download() {
        // The saved link is null on a fresh run, so the download then starts from serverPage.
        GameDownload d = GameDownload.game(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        d.lastGood = RuntimeEnvironment.getApplication().getSharedPreferences("naruto", 0).getString("downloadLink", null);
        return d;
    }

    private static File run(GameDownload d) throws IOException {
        // Progress reports are ignored and the cancel check always answers false.
        return d.run((what, done, total) -> { }, () -> false);
    }

    @Test(timeout = 60_000)
    public void installsFromThePageLinkAndResumesADroppedConnection() throws Exception {
        // The page the key screen hands over (GameKeyActivity.load) names the server's MediaFire page.
        GameDownload.serverPage = url("/pagina");
        // Half the zip lands inside the pak, so the drop interrupts a file and not an entry
        // header.
        cut = zip.length / 2;
        GameDownload d = download();
        File game = run(d);

        assertEquals(d.target, game);
        // One page fetch, one full request cut short, then one resume from the cut.
        assertEquals(Arrays.asList("/pagina null", "/zip?a=1&b=2 null", "/zip?a=1&b=2 bytes=" + cut + "-"), asked);
        // The link kept for next time is the decoded href.
        assertEquals(url("/zip?a=1&b=2"), d.lastGood);
        assertTrue(LauncherActivity.isGameDirectory(game.getPath()));
        assertArrayEquals(pak, Files.readAllBytes(new File(d.target.getParentFile(), PAK).toPath()));
        // Once finished, the work folder is gone and no resumable bytes are counted.
        assertFalse(d.work.exists());
        assertEquals(0, d.doneBytes());
    }

    @Test(timeout = 30_000)
    public void refusedLinksAskForTheBrowserAndCompressedZipsStop() throws Exception {
        // Mid-file in the pak: 40 bytes on disk from byte 1000 of the zip.
        GameDownload d = download();
        // Resume state for an entry whose data starts at zip byte 1000 with 40 bytes on disk, so
        // each resume asks from 1000 + 40 = 1040.
        d.lastGood = url("/zip?a=1&b=2");
        d.work.mkdirs();
        new File(d.work, "DBFZ").mkdirs();
        try (OutputStream part = new FileOutputStream(new File(d.work, "DBFZ/parte.bin"))) {
            part.write(new byte[40]);
        }
        Properties state = new Properties();
        // The zip key matches GAME_SIZE, so this state counts toward the resume.
        state.setProperty("zip", String.valueOf(GameDownload.GAME_SIZE));
        state.setProperty("cur.name", "DBFZ/parte.bin");
        state.setProperty("cur.size", "100");
        state.setProperty("cur.crc", "0");
        state.setProperty("cur.data", "1000");
        try (OutputStream out = new FileOutputStream(d.stateFile)) {
            state.store(out, null);
        }
        // An answer that ignores the Range, a 206 of another length, and a page instead of the zip.
        for (String m : new String[] {"200", "badrange", "html"}) {
            mode = m;
            // Deleting the state first makes the html request go out without a Range, so only the
            // content type can cause the refusal.
            if (m.equals("html")) d.stateFile.delete();
            try {
                run(d);
                fail(m);
            } catch (GameDownload.BrowserRequired expected) {
                // GameDownloadActivity opens GameMediaFireActivity on this.
            }
        }
        // Each faulty mode costs exactly one request before BrowserRequired is thrown.
        assertEquals(Arrays.asList("/zip?a=1&b=2 bytes=1040-", "/zip?a=1&b=2 bytes=1040-", "/zip?a=1&b=2 null"), asked);

        mode = "ok";
        // Only the exe is deflated now; the downloader stops with a message containing
        // "compactado" after one more request.
        zip = zip(true);
        try {
            run(d);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("compactado"));
        }
        assertEquals(4, asked.size());
    }

    @Test
    public void savedStateCountsOnlyForThisZip() throws Exception {
        GameDownload d = download();
        d.work.mkdirs();
        Properties state = new Properties();
        // A state saved for another zip size counts nothing; the same state under GAME_SIZE counts
        // its "next" offset of 5000.
        state.setProperty("zip", "123");
        state.setProperty("next", "5000");
        try (OutputStream out = new FileOutputStream(d.stateFile)) {
            state.store(out, null);
        }
        assertEquals(0, d.doneBytes());
        state.setProperty("zip", String.valueOf(GameDownload.GAME_SIZE));
        try (OutputStream out = new FileOutputStream(d.stateFile)) {
            state.store(out, null);
        }
        assertEquals(5000, d.doneBytes());
    }

    @Test
    public void pageLinkIsTheDownloadButtonsHref() {
        // Tag case, quote style and attribute order do not matter, and both &#38; and &amp; decode
        // to &; without the right id or an href the result is null.
        assertEquals("https://d.example/f?a=1&b=2&c",
                GameDownload.parseMediafireLink("<A HREF='https://d.example/f?a=1&#38;b=2&amp;c' ID='downloadButton'>"));
        assertNull(GameDownload.parseMediafireLink("<a href=\"https://d.example/f\" id=\"otherButton\">"));
        assertNull(GameDownload.parseMediafireLink("<a id=\"downloadButton\" class=\"x\">"));
    }
}
