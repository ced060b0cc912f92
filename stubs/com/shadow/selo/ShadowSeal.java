// Stand-in for the maker's seal (licence) client. It always refuses: there is no seal, permitido()
// is false, and enforce only tells the user so. Nothing lets a start pass it.
package com.shadow.selo;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.widget.Toast;

public final class ShadowSeal {
    private ShadowSeal() {
    }

    public static final class Config {
        final String spki, game;
        String apiBase, hubUrl;

        public Config(String spki, String game) {
            this.spki = spki;
            this.game = game;
        }

        public Config apiBase(String url) {
            apiBase = url;
            return this;
        }

        public Config hubUrl(String url) {
            hubUrl = url;
            return this;
        }
    }

    public static final class Result {
        public final String seal = null;

        public boolean permitido() {
            return false;
        }
    }

    public static Result check(Activity activity, Config config) {
        return new Result();
    }

    public static void enforce(Activity activity, Config config) {
        Toast.makeText(activity, "Sem o selo do Shadow Hub: o jogo n\u00e3o abre.", Toast.LENGTH_LONG).show();
    }

    public static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
