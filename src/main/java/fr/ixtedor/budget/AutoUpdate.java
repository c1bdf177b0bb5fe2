/*
 * Installs a newer version by itself when the user chose automatic updates. The first time a newer
 * version is known and no choice was made, it asks once and keeps the answer ("au_on" in the app's
 * preferences file); when on, it starts Installer once per version ("au_done" keeps the last one).
 */
package fr.ixtedor.budget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

/** Mises à jour automatiques de l'application. */
final class AutoUpdate {

    /** The screen showing the question, so that another resume of it doesn't ask twice. */
    private static WeakReference<Activity> asking = new WeakReference<>(null);

    private AutoUpdate() {}

    /** Installe une version plus récente si l'utilisateur l'a choisi ; sinon le lui demande une fois. */
    static void onResume(Activity a) {
        String version = Updates.newerVersion(a);
        if (version == null) return;
        SharedPreferences sp = Updates.prefs(a);
        if (!sp.contains("au_on")) {
            if (asking.get() == a) return;
            asking = new WeakReference<>(a);
            new AlertDialog.Builder(a).setTitle(S.t(R.string.au_title)).setMessage(S.t(R.string.au_msg))
                    .setCancelable(false)
                    .setPositiveButton(S.t(R.string.au_enable), (d, w) -> {
                        sp.edit().putBoolean("au_on", true).apply();
                        onResume(a);
                    })
                    .setNegativeButton(S.t(R.string.au_later), (d, w) -> sp.edit().putBoolean("au_on", false).apply())
                    .show();
            return;
        }
        if (!sp.getBoolean("au_on", false) || version.equals(sp.getString("au_done", null))) return;
        // Kept before starting, so a failed download isn't retried by itself; the banner still offers it.
        sp.edit().putString("au_done", version).apply();
        Installer.start(a, version, Updates.downloadUrl(a), null);
    }
}
