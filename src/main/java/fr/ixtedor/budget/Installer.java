/*
 * Downloads a new version of the app and hands it to the system's package installer. start opens a
 * dialog that shows the version and the download's progress while a thread copies the file into the
 * app's cache; the file must be a zip holding AndroidManifest.xml, else it is refused and deleted.
 * The installer gets it through UpdateFileProvider's content URI, as Android requires. When the app
 * may not install packages yet, the system setting for that opens and the install waits until
 * onResume finds the permission given (it goes on) or not (it is refused).
 */
package fr.ixtedor.budget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipFile;

/** Téléchargement et installation d'une nouvelle version. */
final class Installer {

    private static final Handler H = new Handler(Looper.getMainLooper());
    private static AlertDialog dialog;
    private static String version;
    /** True while the downloaded package waits for the user to allow installs from this app. */
    private static boolean pending;

    private Installer() {}

    /** Télécharge puis installe la version donnée. */
    static void start(Activity a, String version, String url, Object unused) {
        // The fourth argument is unused: MainActivity passes null, and AutoUpdate, the only other
        // caller, records its version before calling, so neither needs anything more from here.
        if (version == null || url == null) return;
        Installer.version = version;
        pending = false;
        File f = UpdateFileProvider.file(a);
        AlertDialog d = new AlertDialog.Builder(a).setTitle(S.t(R.string.upd_title))
                .setMessage(line(a, a.getString(R.string.upd_downloading, 0)))
                .setPositiveButton(S.t(R.string.upd_btn_install), null).show();
        dialog = d;
        // Set after show so that a tap installs without closing the dialog; enabled once downloaded.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> install(a));
        d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        new Thread(() -> {
            int result;
            try {
                download(url, f, kb -> H.post(() -> say(d, a.getString(R.string.upd_downloading, kb))));
                result = isPackage(f) ? R.string.upd_ready : R.string.upd_invalid;
            } catch (Exception e) {
                // Also a url that isn't http(s), whose connection isn't an HttpURLConnection.
                result = R.string.upd_failed;
            }
            final int text = result;
            H.post(() -> {
                // A closed or replaced dialog means the user gave up or started again: nothing more.
                if (d != dialog || !d.isShowing()) return;
                say(d, S.t(text));
                if (text != R.string.upd_ready) { f.delete(); return; }
                d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                install(a);
            });
        }).start();
    }

    /** Reprend l'installation en attente au retour du réglage d'autorisation. */
    static void onResume(Activity a) {
        if (!pending) return;
        pending = false;
        if (mayInstall(a)) install(a);
        else say(dialog, S.t(R.string.upd_perm_refused));
    }

    /** Hands the downloaded file to the system installer, or asks for the permission first. */
    private static void install(Activity a) {
        if (!mayInstall(a)) {
            pending = true;
            say(dialog, S.t(R.string.upd_perm_needed));
            try {
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (ActivityNotFoundException e) {
                // Some devices lack this setting, and then the permission can't be given.
                pending = false;
                say(dialog, S.t(R.string.upd_perm_refused));
            }
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(UpdateFileProvider.URI, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (i.resolveActivity(a.getPackageManager()) == null) say(dialog, S.t(R.string.upd_no_installer));
        else a.startActivity(i);
    }

    /** Before Android 8 the global "unknown sources" setting rules, and the installer says so. */
    private static boolean mayInstall(Activity a) {
        return Build.VERSION.SDK_INT < 26 || a.getPackageManager().canRequestPackageInstalls();
    }

    /** Shows the version and a status line in the current dialog, if it is still open. */
    private static void say(AlertDialog d, String status) {
        if (d != null && d == dialog && d.isShowing()) d.setMessage(line(d.getContext(), status));
    }

    private static String line(Context c, String status) {
        return c.getString(R.string.upd_version, version) + "\n\n" + status;
    }

    /** Copies url into f, reporting the kilobytes read every 64 KB; any HTTP error throws. */
    private static void download(String url, File f, java.util.function.IntConsumer kb) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10_000);
            c.setReadTimeout(30_000);
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(f)) {
                byte[] b = new byte[65536];
                long n = 0;
                for (int r; (r = in.read(b)) >= 0; n += r) {
                    out.write(b, 0, r);
                    if ((n + r) >> 16 != n >> 16) kb.accept((int) ((n + r) >> 10));
                }
            }
        } finally {
            c.disconnect();
        }
    }

    /** An Android package is a zip whose entries include AndroidManifest.xml. */
    private static boolean isPackage(File f) {
        try (ZipFile z = new ZipFile(f)) {
            return z.getEntry("AndroidManifest.xml") != null;
        } catch (IOException e) {
            return false;
        }
    }
}
