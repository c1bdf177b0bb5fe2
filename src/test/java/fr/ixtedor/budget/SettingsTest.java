/*
 * The settings screen's jobs against the server stand-in: connecting at first start (and the
 * refusals of an empty field and a wrong code), disconnecting, what each preference drives, and
 * the background sync job.
 */
package fr.ixtedor.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.ixtedor.budget.stubs.BudgetServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private BudgetServer server;
    private Prefs prefs;
    private JobScheduler jobs;

    @Before public void start() throws Exception {
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        server = Env.server();
        // Reset runs after the server starts, so every test begins with an empty, unloaded store
        // both in memory and on disk.
        Env.reset();
    }

    @After public void stop() { server.stop(); }

    @Test public void firstStartConnectsWithThePairingCode() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        // Pausing main here lets the resume at the end refresh it, which is what brings up the
        // savings account's name.
        main.pause();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        // The screen opens on its connection part, so the pairing field already holds the focus,
        // which is how it is found.
        EditText field = (EditText) s.getWindow().getDecorView().findFocus();
        // An empty field is refused on the spot, with no request sent, so no settle is needed
        // before the check.
        find(s, S.t(R.string.s_connexion_ixtedor), Button.class).performClick();
        assertNotNull(find(s, S.t(R.string.s_saisissez_le_code_d_appairage), TextView.class));
        field.setText("NOPE-0000");
        find(s, S.t(R.string.s_connexion_ixtedor), Button.class).performClick();
        Env.settle();
        // This refusal is matched as literal text, not as a resource string.
        assertNotNull(find(s, "Code d'appairage inconnu", TextView.class));
        assertFalse(prefs.hasToken());
        field.setText(server.pairingCode());
        find(s, S.t(R.string.s_connexion_ixtedor), Button.class).performClick();
        Env.settle();
        assertTrue(prefs.hasToken());
        assertNotNull(find(s, S.t(R.string.s_connecte_au_compte_de) + "Camille", TextView.class));
        // Back must finish the settings screen before main is resumed.
        s.onBackPressed();
        assertTrue(s.isFinishing());
        main.resume();
        Env.settle();
        assertNotNull(find(main.get(), "Livret d'épargne", TextView.class));
    }

    @Test public void aTypedTokenIsKeptOnlyOnceTheServerAcceptsIt() throws Exception {
        Env.signIn(server);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // An empty part matches any text, so this finds the first visible EditText, the token
        // field.
        EditText field = (EditText) find(s, "", EditText.class);
        field.setText("pbg_mistyped0000");
        find(s, S.t(R.string.s_connexion_ixtedor), Button.class).performClick();
        Env.settle();
        assertNotNull(find(s, "Jeton absent ou invalide", TextView.class));
        assertNotNull(find(s, S.t(R.string.s_aucun_compte_connecte), TextView.class));
        // The refused token is not kept, and the disconnect button stays hidden.
        assertFalse(prefs.hasToken());
        assertNull(find(s, S.t(R.string.s_deconnecter_ce_telephone), Button.class));
        field = (EditText) find(s, "", EditText.class);
        // The second user's token, paired elsewhere.
        field.setText(new Api(prefs).post("pair", new JSONObject().put("code", "WXYZ-6789")).getString("token"));
        find(s, S.t(R.string.s_connexion_ixtedor), Button.class).performClick();
        Env.settle();
        assertTrue(prefs.hasToken());
        assertNotNull(find(s, S.t(R.string.s_deconnecter_ce_telephone), Button.class));
    }

    @Test public void disconnectForgetsEverything() throws Exception {
        Env.signIn(server);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Env.settle();
        // The first refresh writes this file, and a job is pending at that point; both must be
        // gone after the disconnect.
        File cache = new File(main.get().getFilesDir(), "budget.json");
        assertTrue(cache.exists());
        assertNotNull(jobs.getPendingJob(Sync.JOB_SYNC));
        find(main.get(), S.t(R.string.s_reglages), ImageButton.class).performClick();
        Intent gear = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, gear).setup().get();
        find(s, S.t(R.string.s_deconnecter_ce_telephone), Button.class).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the main looper runs here, to carry out what the confirmation posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.hasToken());
        assertFalse(Store.I.loaded);
        assertTrue(Store.I.cur.accounts.isEmpty());
        // Disconnecting empties the store, deletes the file and cancels the job, all behind the
        // one confirmation.
        assertFalse(cache.exists());
        assertNull(jobs.getPendingJob(Sync.JOB_SYNC));
        s.finish();
        main.resume();
        assertTrue(MainTest.shown(main.get().getWindow().getDecorView(),
                S.t(R.string.s_connectez_l_application_a_votre_2)));
    }

    @Test public void preferencesDriveTheScreensAndTheJob() throws Exception {
        Env.signIn(server);
        Store.I.refresh(RuntimeEnvironment.getApplication());
        // The job is scheduled first, so the effect of the last checkbox can be seen as its
        // removal.
        Sync.apply(RuntimeEnvironment.getApplication());
        assertNotNull(jobs.getPendingJob(Sync.JOB_SYNC));
        assertEquals(4, Store.I.visible(prefs).size());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        find(s, "Espèces", RadioButton.class).performClick();
        // A freshly built OpsView reads the chosen radio back as filter 3.
        assertEquals(3, new OpsView(s).accountFilter());

        find(s, S.t(R.string.s_afficher_les_comptes_partages), CheckBox.class).performClick();
        // Hiding shared accounts brings the visible count from 4 down to 3.
        assertEquals(3, Store.I.visible(prefs).size());

        find(s, S.t(R.string.s_mon_conjoint_et_moi), RadioButton.class).performClick();
        find(s, S.t(R.string.s_mon_conjoint_et_moi), CheckBox.class).performClick();
        // Both controls labelled for the couple are clicked; a form built afterwards selects the
        // couple choice and offers no foyer choice.
        OpForm form = new OpForm(s, null, 0, null, false, m -> {});
        assertTrue(form.root.findViewWithTag(Prefs.SHARE_COUPLE).isSelected());
        assertNull(form.root.findViewWithTag(Prefs.SHARE_FOYER));

        find(s, S.t(R.string.s_synchronisation_automatique), CheckBox.class).performClick();
        // The job was pending before, so this click turns the automatic sync off and cancels it.
        assertNull(jobs.getPendingJob(Sync.JOB_SYNC));
    }

    @Test public void backgroundJobRefreshesTheStore() throws Exception {
        Env.signIn(server);
        SyncJobService job = Robolectric.buildService(SyncJobService.class).create().get();
        // Robolectric's JobService records jobFinished, so the job runs without parameters.
        assertTrue(job.onStartJob(null));
        // The job's work runs on an app thread, so the store is checked only after settling.
        Env.settle();
        assertTrue(Store.I.loaded);
        assertEquals(4, Store.I.cur.accounts.size());
        // A successful run records a sync time and reports the job as finished.
        assertTrue(prefs.lastSync() > 0);
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    /** The first visible view of this type under the activity whose text or description holds text. */
    static View find(Activity a, String text, Class<?> type) {
        // A view with no text, such as the settings ImageButton, is matched on its content
        // description instead.
        return find(a.getWindow().getDecorView(), text, type);
    }

    private static View find(View v, String text, Class<?> type) {
        return Env.find(v, x -> {
            CharSequence t = x instanceof TextView ? ((TextView) x).getText() : x.getContentDescription();
            // Both the type and a non-null text must hold, and the text need only contain the
            // wanted part.
            return type.isInstance(x) && t != null && t.toString().contains(text);
        });
    }
}
