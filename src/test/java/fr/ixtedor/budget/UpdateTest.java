/*
 * Issue 9: the main screen learns of the stand-in's newer version, downloads it on a tap and hands it
 * to the system installer; a file that isn't a package is refused; without the install permission
 * the setting opens and the install goes on or is refused on return; AutoUpdate asks once and, when
 * on, installs by itself.
 */
package fr.ixtedor.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.ixtedor.budget.stubs.BudgetServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String APK = "application/vnd.android.package-archive";
    private BudgetServer server;
    private ActivityController<MainActivity> ctl;
    private MainActivity main;

    @Before public void setUp() throws Exception {
        Env.reset();
        server = Env.server();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        Env.settle();
        // A system installer for the package's content URI.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.packageinstaller";
        ri.activityInfo.name = "InstallStart";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(UpdateFileProvider.URI, APK), ri);
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    @After public void tearDown() {
        server.stop();
    }

    @Test public void bannerTapDownloadsAndInstalls() throws Exception {
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog d = tapBanner();
        assertTrue(message(d).contains(S.t(R.string.upd_ready)));
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(APK, i.getType());
        assertEquals("content", i.getData().getScheme());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI serves the very package the stand-in sent. Not closed: Robolectric's
        // ParcelFileDescriptor.close needs java.io opened to it (--add-opens) on Java 17.
        InputStream in = main.getContentResolver().openInputStream(i.getData());
        assertEquals(new File("target/budget.ap_").length(), in.readAllBytes().length);
    }

    @Test public void notAPackageIsRefused() throws Exception {
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        File text = File.createTempFile("update", ".apk");
        Files.writeString(text.toPath(), "pas un paquet Android");
        server.setAppPackage(text);
        AlertDialog d = tapBanner();
        assertTrue(message(d).contains(S.t(R.string.upd_invalid)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test public void permissionSettingThenInstallOrRefusal() throws Exception {
        AlertDialog d = tapBanner();
        assertTrue(message(d).contains(S.t(R.string.upd_perm_needed)));
        Intent setting = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals("package:fr.ixtedor.budget", setting.getDataString());
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        ctl.pause().resume();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);
        d = tapBanner();
        shadowOf(main).getNextStartedActivity();
        ctl.pause().resume();
        assertTrue(message(d).contains(S.t(R.string.upd_perm_refused)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test public void autoUpdateAsksOnceThenInstallsByItself() throws Exception {
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        ctl.pause().resume();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(S.t(R.string.au_title), shadowOf(ask).getTitle());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Env.settle();
        assertEquals(S.t(R.string.upd_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        // Answer kept and version done: neither a new question nor a second install.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        ctl.pause().resume();
        Env.settle();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Taps the update banner, which must show the stand-in's 1.1, and waits for the download. */
    private AlertDialog tapBanner() throws Exception {
        find(main.getWindow().getDecorView(), S.t(R.string.s_nouvelle_version_disponible) + "1.1").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Env.settle();
        return d;
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** The visible view under v whose text starts with prefix. */
    private static View find(View v, String prefix) {
        return Env.find(v, x -> x instanceof TextView && ((TextView) x).getText().toString().startsWith(prefix));
    }
}
