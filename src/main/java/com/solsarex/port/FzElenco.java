/*
 * Loads the fighter roster once from the raw resource fz_elenco and caches it in a static list for
 * every later call. Each line holds code;auraHex;name;bust. A fighter is kept only when a drawable
 * named fz_f_ plus its code exists, and bust is true only when the flag is 1 and fz_b_ plus the
 * code also exists. find looks fighters up by code, and art decodes a drawable by its full name.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Elenco: art completa + cor de aura por lutador. raw/fz_elenco: code;auraHex;nome;bust(1). */
final class FzElenco {
    private static List<Lutador> all;

    static final class Lutador {
        final String code, name; final int aura; final boolean bust;
        Lutador(String c, int a, String n, boolean b) { code = c; aura = a; name = n; bust = b; }
    }

    private FzElenco() {}

    static synchronized List<Lutador> all(Context ctx) {
        if (all != null) return all;
        List<Lutador> out = new ArrayList<>();
        int id = ctx.getResources().getIdentifier("fz_elenco", "raw", ctx.getPackageName());
        if (id != 0) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    ctx.getResources().openRawResource(id), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    String[] f = line.trim().split(";");
                    // Lines with fewer than three fields, such as blank lines, are skipped.
                    if (f.length < 3 || id(ctx, "fz_f_" + f[0]) == 0) continue;
                    boolean bust = f.length > 3 && "1".equals(f[3])
                            && id(ctx, "fz_b_" + f[0]) != 0;
                    out.add(new Lutador(f[0], Color.parseColor(f[1]), f[2], bust));
                }
            } catch (Exception e) { Log.w("dbfz", "elenco: " + e); }
        }
        // Cached even when empty or when the resource is absent, so the file is never read again.
        all = out;
        return out;
    }

    /**
     * Takes the complete drawable name and adds no prefix; returns null when no such drawable
     * exists.
     */
    static Bitmap art(Context ctx, String code) {
        int id = id(ctx, code);
        if (id == 0) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes at the file's pixel size, without density scaling.
        o.inScaled = false;
        return BitmapFactory.decodeResource(ctx.getResources(), id, o);
    }

    static Lutador find(Context ctx, String code) {
        List<Lutador> all = all(ctx);
        for (Lutador l : all) if (l.code.equals(code)) return l;
        // An unknown code falls back to the first fighter; null only when the roster is empty.
        return all.isEmpty() ? null : all.get(0);
    }

    static int id(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
    }
}
