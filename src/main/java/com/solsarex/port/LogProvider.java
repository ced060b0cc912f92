package com.solsarex.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Expõe, só para leitura, os logs do app (lista LOGS) e o update.apk baixado em updates/,
 * todos da pasta externa de arquivos do app.
 */
public class LogProvider extends ContentProvider {

    static final String AUTHORITY_SUFFIX = ".logs";

    static final String[] LOGS = {"dbfz.log", "NSUNS4_d3d11.log", "NSUNS4_dxgi.log", "app_process64_d3d11.log", "app_process64_dxgi.log",
        "exit_reasons.txt", "tombstone.pb", "relatorio.txt"};

    static Uri uriFor(Context context, String file) {
        return Uri.parse("content://" + context.getPackageName() + AUTHORITY_SUFFIX + "/" + file);
    }

    /**
     * Only the last path segment counts. Only update.apk (when the file exists) and the names in
     * LOGS resolve; anything else throws FileNotFoundException.
     */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
//        O apk de atualização baixado em updates/
        if ("update.apk".equals(name) ) {
            File dir = getContext().getExternalFilesDir(null);
            File update = new File(new File(dir, "updates"), name);
            if (update.isFile() ) return update;
        }
//        Só os logs da lista
        for (String log : LOGS) {
            if (log.equals(name) ) {
                File dir = getContext().getExternalFilesDir(null);
                File f = new File(dir, log);
                if (f.isFile() ) return f;
            }
        }
        throw new FileNotFoundException(uri.toString() );
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Always opened read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY );
    }

    @Override
    public String getType(Uri uri) {
//        APK pro instalador, o resto é texto
        String name = uri.getLastPathSegment();
        // A URI with no last segment is reported as text.
        return name != null && name.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/plain";
    }

    /** Nome e tamanho do arquivo; cursor vazio se não existir. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Column names match OpenableColumns. The requested projection is ignored.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size" });
        try {
            File file = fileFor(uri);
            cursor.addRow(new Object[] {file.getName(), file.length() });
        } catch (FileNotFoundException ignored) {
        }
        return cursor;
    }

//    Não estamos trabalhando com deleção de arquivo.
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

//    Não atualiza nada.
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
}
