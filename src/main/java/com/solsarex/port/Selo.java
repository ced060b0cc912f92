/*
 * Gates the app behind a seal check from the ShadowSeal library and exchanges a valid seal for an
 * online ticket. A single lazily built Config, holding the public key, game id, API base and hub
 * download link, is shared by every check. allowed() and guard() answer whether the app may run,
 * and guard() hands refusal to ShadowSeal.enforce. onlineTicket() reads the seal, posts it with
 * the device id to the server and parses the reply. It leaves any denial message in a volatile
 * field that lastDenial() reads afterwards.
 */
package com.solsarex.port;

import android.app.Activity;
import android.util.Log;

import com.shadow.selo.ShadowSeal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Selo {
    private static final String HUB = "https://seal-server.example/media/app/hub-0.1.19-21.apk"; private static final String SERVER        = "https://seal-server.example"; private static final String SPKI          = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEReLwPiN0LbBoE6tsjgDmGZFnJvVQSBssxrZN0kUQprUiNAM3uwz/gNxHHyT8d8yhNCWpGRo6hBjZE/5ArmURYg==";
    /**
     * ONLINE_GAME is sent as the game in the ticket request and also serves as the log tag.
     */
    private static final String GAME          = "dbfzpc"; static final String ONLINE_GAME   = "dbfz";
    private static ShadowSeal.Config config;
    /**
     * Holds the reason for the last refused ticket; onlineTicket clears it at the start of each
     * call so an old message never outlives a new attempt.
     */
    private static volatile String lastDenial;

    private Selo() {
    }

    public static boolean allowed(Activity activity) {
        if (!on()) return true;
        // Any failure in the check, including an unchecked error, counts as a refusal rather than
        // letting the app through.
        try {
            return ShadowSeal.check(activity, config(activity)).permitido();
        } catch (Throwable t) {
            Log.w(ONLINE_GAME, "selo: " + t);
            return false;
        }
    }

    /**
     * Synchronized so that concurrent first calls build one Config, which is then reused for every
     * check and enforce.
     */
    private static synchronized ShadowSeal.Config config(Activity activity) {
        if (config == null) {
            config = new ShadowSeal.Config(SPKI, GAME) .apiBase(SERVER).hubUrl(HUB);
        }
        return config;
    }

    public static void enforce(Activity activity) {
        if (!on()) return;
        ShadowSeal.enforce(activity, config(activity));
    }

    /**
     * Returns true when the check passes; otherwise enforce runs and the caller gets false.
     */
    public static boolean guard(Activity activity) {
        if (allowed(activity)) return true;
        enforce(activity);
        return false;
    }

    /**
     * Escapes quotes and backslashes and drops every character below 0x20, so a"b becomes "a\"b"
     * and an embedded tab vanishes.
     */
    private static String jsonString(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c >= 0x20) out.append(c);
        }
        return out.append('"').toString();
    }

    static String lastDenial() {
        return lastDenial;
    }

    public static boolean on() {
        return true;
    }

    /**
     * The result has three meanings: a ticket string on success, an empty string on a refusal
     * (with lastDenial set), and null when the check or request failed outright.
     */
    static String onlineTicket(Activity activity) {
        lastDenial = null;
        if (!on()) return "";
        try {
            String seal = ShadowSeal.check(activity, config(activity)).seal;
            if (seal == null || seal.isEmpty()) {
                lastDenial = "O online só funciona na cópia baixada pelo Shadow Hub.";
                return "";
            }
            return requestTicket(seal, ShadowSeal.deviceId(activity));
        } catch (Throwable t) {
            Log.w(ONLINE_GAME, "ticket online: " + t);
            return null;
        }
    }

    /**
     * Reads until read returns nothing more, stopping once over 64 KiB have been collected; a null
     * stream gives an empty string.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
            if (out.size() > 64 * 1024) break;
        }
        return out.toString("UTF-8");
    }

    private static String requestTicket(String seal, String deviceId) throws Exception {
        // Posts JSON with the seal, game, a fixed vc of 83 and the device id (empty when null),
        // with 8-second connect and read timeouts.
        HttpURLConnection http = (HttpURLConnection) new URL(SERVER + "/v1/online/ticket").openConnection();
        try {
            http.setConnectTimeout(8000);
            http.setReadTimeout(8000);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String body = "{\"seal\":" + jsonString(seal)
                    + ",\"game\":" + jsonString(ONLINE_GAME)
                    + ",\"vc\":83"
                    + ",\"device\":" + jsonString(deviceId == null ? "" : deviceId)
                    + "}";
            http.getOutputStream().write(body.getBytes("UTF-8"));
            int code = http.getResponseCode();
            // Status 400 and above is read from the error stream, since the normal input stream
            // throws for those codes.
            String json = readAll(code >= 400 ? http.getErrorStream() : http.getInputStream());
            if (code == 200) {
                // A 200 reply without a ticket field yields an empty string, which the caller
                // treats like a refusal with no message.
                Matcher m = Pattern.compile("\"ticket\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
                return m.find() ? m.group(1) : "";
            }
            // For 403 or 426 the server's error.message is used when present; unparsable JSON or a
            // missing message falls back to the fixed text, and any other status returns null.
            if (code == 403 || code == 426) {
                String msg = "";
                try {
                    JSONObject err = new JSONObject(json).optJSONObject("error");
                    if (err != null) msg = err.optString("message", "");
                } catch (Throwable ignored) {
                }
                lastDenial = msg.isEmpty() ? "O online só funciona na cópia baixada pelo Shadow Hub." : msg;
                return "";
            }
            return null;
        } finally {
            http.disconnect();
        }
    }

    /**
     * Returns the raw seal, or null if the check throws.
     */
    static String sealText(Activity activity) {
        try {
            return ShadowSeal.check(activity, config(activity)).seal;
        } catch (Throwable t) {
            Log.w(ONLINE_GAME, "selo: " + t);
            return null;
        }
    }
}
