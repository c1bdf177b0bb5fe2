/*
 * Finds out whether a newer version of the app exists. checkIfDue asks the server's app_version
 * action at most once a day and keeps the version and download address that it answers in the
 * app's preferences file, under keys of its own. newerVersion compares the kept version with the
 * installed versionName, dotted number by dotted number, so the banner shows only a real update.
 */
package fr.ixtedor.budget;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Recherche d'une nouvelle version de l'application. */
final class Updates {

    private static final long DAY = 24L * 3600 * 1000;

    private Updates() {}

    /** Interroge le serveur au plus une fois par jour ; vrai si une version plus récente existe. */
    static boolean checkIfDue(Context c) {
        SharedPreferences sp = prefs(c);
        long now = System.currentTimeMillis();
        if (now - sp.getLong("upd_checked", 0) < DAY) return false;
        JSONObject j;
        try {
            j = new Api(new Prefs(c)).get("app_version");
        } catch (Exception e) {
            // Unreachable or refusing server: nothing is kept, so the next resume asks again.
            return false;
        }
        sp.edit().putLong("upd_checked", now).putString("upd_version", j.optString("version"))
                .putString("upd_url", j.optString("url")).apply();
        return newerVersion(c) != null;
    }

    /** Version connue si elle est plus récente que celle installée, sinon null. */
    static String newerVersion(Context c) {
        String v = prefs(c).getString("upd_version", "");
        try {
            String mine = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            return compare(v, mine) > 0 ? v : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Adresse de téléchargement de la version connue. */
    static String downloadUrl(Context c) {
        return prefs(c).getString("upd_url", null);
    }

    /** Fichier de préférences de l'application, qui garde aussi le choix des mises à jour automatiques. */
    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("ixtedor_budget", Context.MODE_PRIVATE);
    }

    /** Compares dotted versions numerically ("1.10" > "1.9"); missing parts count as 0. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    /** Leading digits of one part ("2-beta" gives 2); none gives 0. */
    private static int part(String[] p, int i) {
        String digits = i < p.length ? p[i].trim().replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
