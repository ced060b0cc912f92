package com.solsarex.port;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Drivers custom do Adreno (pacotes .zip do AdrenoTools), instalados na pasta de dados do app.
 */
public final class GpuDrivers {

    static final String TRIAL_MARKER = "gpu_driver_testing";

    private GpuDrivers() {}

    /** Um driver instalado, já lido do meta.json e checado. */
    public static final class Driver {
//        Pasta do driver dentro de gpu_drivers
        public final String folder;
//        Nome bonito, para mostrar no app
        public final String name;
//        Descrição do meta.json
        public final String description;
//        A versão exibida (opcional, é o driverVersion do JSON)
        public final String version;
//        O .so dentro da pasta (libraryName do JSON)
        public final String library;

        Driver(String folder, String name, String description, String version, String library) {
            this.folder = folder;
            this.name = name;
            this.description = description;
            this.version = version;
            this.library = library;
        }

        /** Nome + versão pra aparecer no seletor. */
        public String label() {
            return version.isEmpty() ? name : name + " (" + version + ")";
        }
    }

    /** Se o SoC é Qualcomm (GPU Adreno). */
    public static boolean adreno() {
//        SOC_MANUFACTURER só existe a partir do SDK 31
        String soc = Build.VERSION.SDK_INT >= 31 ? Build.SOC_MANUFACTURER : "";
        String hardware = Build.HARDWARE != null ? Build.HARDWARE.toLowerCase() : "";
        return "QTI".equalsIgnoreCase(soc)
                || "Qualcomm".equalsIgnoreCase(soc)
                || hardware.contains("qcom");
    }

    /**
     * Custom drivers are offered only on Adreno devices.
     */
    public static boolean supported() {
        return adreno();
    }

    /**
     * Guarded by the synchronized cpuHasV82.
     */
    private static Boolean cachedCpuHasV82;

    /**
     * Se a CPU tem {@code atomics} e {@code lrcpc} em todas as linhas "Features" do /proc/cpuinfo.
     * O resultado fica em cache.
     */
    public static synchronized boolean cpuHasV82() {
        // A CPU counts as supported only if every "Features" line (one per core) lists both. No
        // Features line at all gives false. The first answer, including false from a read error,
        // is kept for the process lifetime.
        if (cachedCpuHasV82 == null) {
            boolean seen = false;
            boolean v82 = true;
            try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (!line.startsWith("Features")) continue;
                    seen = true;
                    List<String> features = Arrays.asList(
                            line.substring(line.indexOf(':') + 1).trim().split("\\s+"));
                    v82 &= features.contains("atomics") && features.contains("lrcpc");
                }
            } catch (IOException e) {
//                Sem como ler o cpuinfo: fica como não suportado
                v82 = false;
            }
            cachedCpuHasV82 = seen && v82;
        }
        return cachedCpuHasV82;
    }

//    Os drivers instalados, em ordem de pasta
    public static List<Driver> installed(Context context) {
        List<Driver> out = new ArrayList<>();
        // A missing root gives an empty list. Sorting by path keeps the order stable. Entries that
        // are not drivers, like the .bundled- marker files, drop out because read returns null.
        File[] dirs = root(context).listFiles();
        if (dirs == null) return out;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            Driver d = read(dir);
            if (d != null) out.add(d);
        }
        return out;
    }

    /** O driver instalado na pasta dada. Nulo se não existe mais. */
    public static Driver find(Context context, String folder) {
        if (folder == null || folder.isEmpty()) return null;
        return read(new File(root(context), folder));
    }

    public static void remove(Context context, String folder) {
        if (folder == null || folder.isEmpty()) return;
        deleteRecursively(new File(root(context), folder));
    }

    static File root(Context context) {
        return new File(context.getFilesDir(), "gpu_drivers");
    }

    /**
     * Lê o {@code meta.json} da pasta e checa se o .so indicado em libraryName existe.
     * Null se a pasta não for um driver.
     */
    private static Driver read(File dir) {
        // Any failure (no meta.json, bad JSON, unreadable file) gives null. libraryName must be
        // non-empty and name an existing file in the folder.
        try {
            JSONObject meta = new JSONObject(readText(new File(dir, "meta.json")));
            String library = meta.optString("libraryName", "");
            if (!library.isEmpty() && new File(dir, library).isFile()) {
                return new Driver(dir.getName(),
                        meta.optString("name", dir.getName()),
                        meta.optString("description", ""),
                        meta.optString("driverVersion", ""),
                        library);
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Instala um .zip do AdrenoTools com o <b>meta.json</b> dele dentro.
     * A pasta leva o nome (+ versão) do driver; um driver com o mesmo nome é sobrescrito.
     *
     * @throws IOException com a mensagem para o usuário
     */
    public static Driver install(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return install(context, in);
        }
    }

    static Driver install(Context context, InputStream source) throws IOException {
        File staging = new File(root(context), ".import");
        // Staging always has the same name, so leftovers from a failed import are wiped first and
        // mkdirs can succeed.
        deleteRecursively(staging);
        if (!staging.mkdirs()) throw new IOException("não foi possível criar a pasta do driver");
        try (ZipInputStream zip = new ZipInputStream(source)) {
            byte[] buf = new byte[64 << 10];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
//                Achata as pastas do zip: fica só o nome do arquivo
                String name = new File(entry.getName()).getName();
//                Ignora nomes vazios e arquivos ocultos
                if (name.isEmpty() || name.startsWith(".")) continue;
                try (OutputStream out = new FileOutputStream(new File(staging, name))) {
                    int n;
                    while ((n = zip.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
        }

        Driver driver = read(staging);
        if (driver == null) {
            deleteRecursively(staging);
            throw new IOException("o .zip não é um driver do AdrenoTools (falta o meta.json ou o .so)");
        }

//        O nome (+ versão) vira o nome da pasta
        String folder = (driver.name + (driver.version.isEmpty() ? "" : "-" + driver.version))
                .replaceAll("[^A-Za-z0-9._-]+", "_");
        // Names that end up empty or starting with "." (e.g. "...") fall back to a timestamp. This
        // keeps them apart from .import and the marker files.
        if (folder.isEmpty() || folder.startsWith(".")) folder = "driver_" + System.currentTimeMillis();
        File target = new File(root(context), folder);
//        Sobrescreve um driver já instalado com o mesmo nome
        deleteRecursively(target);
        if (!staging.renameTo(target)) {
            deleteRecursively(staging);
            throw new IOException("não foi possível instalar o driver");
        }
        // Read again from the final location so folder holds the real folder name.
        return read(target);
    }

    /**
     * Instala os drivers .zip que vêm em assets/drivers.
     *
     * <p>Um marcador por arquivo evita instalar o mesmo de novo.
     */
    public static void installBundled(Context context) {
        if (!supported()) return;
        try {
            String[] drivers = context.getAssets().list("drivers");
            if (drivers == null) return;
            for (String driver : drivers) {
                if (!driver.endsWith(".zip")) continue;
                File marker = new File(root(context), ".bundled-" + driver);
                // One marker per asset file name. It is created only after a successful install,
                // so a failed one is retried on the next call, and deleting the marker forces a
                // reinstall.
                if (marker.exists()) continue;
                try (InputStream in = context.getAssets().open("drivers/" + driver)) {
                    install(context, in);
                    // Makes sure the folder exists before the marker file is created.
                    root(context).mkdirs();
                    marker.createNewFile();
                } catch (Exception ignored) {
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8 << 10];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // meta.json is decoded as UTF-8.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * A missing file is fine: listFiles gives null and delete does nothing.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }
}
