/*
 * The jobs of the EditActivity issue, run through the app against the budget server stand-in: new
 * operations from the main screen's +, the form's refusals, edits from the operations tab, and
 * quick entry. Saved data is read back through the store that the form refreshes after a save.
 */
package fr.ixtedor.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.ixtedor.budget.stubs.BudgetServer;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BudgetServer server;
    private MainActivity main;

    @Before public void start() throws Exception {
        Env.reset();
        server = Env.server();
        Env.signIn(server);
    }

    @After public void stop() { server.stop(); }

    @Test public void newExpenseIncomeAndTransferReachServerListAndBalances() throws Exception {
        open();
        double courant = reel(1), livret = reel(2);
        String save = S.t(R.string.s_enregistrer_l_operation);
        save(plus(), "12,50", save);
        save(plus(), "1000", S.t(R.string.s_recette_2), save);
        save(plus(), "77", S.t(R.string.s_virement_3), save);
        assertEquals(courant - 12.5 + 1000 - 77, reel(1), 1e-6);
        assertEquals(livret + 77, reel(2), 1e-6);
        tap(main, "✅\n" + S.t(R.string.s_operations_pointage));
        for (double v : new double[] {-12.5, 1000, -77, 77}) assertNotNull(text(main, Ui.signed(v)));
    }

    @Test public void theFormRefusesWhatItCannotSave() throws Exception {
        // Nothing loaded yet: no account of one's own, so no save button.
        EditActivity e = build(new Intent(app, EditActivity.class));
        assertNotNull(text(e, S.t(R.string.s_aucun_compte_a_votre_nom)));
        assertNull(find(e, v -> v instanceof Button));
        open();
        int count = Store.I.cur.transactions.size();
        e = plus();
        String save = S.t(R.string.s_enregistrer_l_operation), amount = "✗ " + S.t(R.string.s_saisissez_un_montant_positif_deux);
        fill(e, "0", save);
        assertNotNull(text(e, amount));
        fill(e, "1,2,3", save);
        assertNotNull(text(e, amount));
        fill(e, "12,345", save);
        assertNotNull(text(e, amount));
        // A transfer whose credited account is the debited one.
        fill(e, "5", S.t(R.string.s_virement_3));
        find(e, v -> v instanceof TextView && ((TextView) v).getText().toString().contains("Livret")).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        tap(e, save);
        assertNotNull(text(e, "✗ " + S.t(R.string.s_choisissez_deux_comptes_differents_u)));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
        Store.I.refresh(app);
        assertEquals(count, Store.I.cur.transactions.size());
    }

    @Test public void editsFromTheOperationsTab() throws Exception {
        open();
        tap(main, "✅\n" + S.t(R.string.s_operations_pointage));
        String save = S.t(R.string.s_enregistrer_les_modifications);
        EditActivity e = row(-86.4);
        assertNotNull(text(e, S.t(R.string.s_modifier_l_operation)));
        save(e, "90", S.t(R.string.s_pointe_2), save);
        assertEquals(90, tx(12).amount, 0);
        assertEquals("pointe", tx(12).status);
        // Its sharing with the partner stays, though the settings offer only private.
        assertEquals(Prefs.SHARE_COUPLE, tx(12).visibility);
        // A linked transfer: both legs take the new amount.
        save(row(-300), "350", save);
        assertEquals(350, tx(16).amount, 0);
        assertEquals(350, tx(17).amount, 0);
        // The partner's line is shown, not editable.
        e = row(-64.9);
        assertNotNull(text(e, S.t(R.string.s_detail_de_l_operation)));
        assertNull(find(e, v -> v instanceof Button));
        // A line that is no longer there.
        e = build(new Intent(app, EditActivity.class).putExtra("tx", 999L));
        assertNotNull(text(e, S.t(R.string.s_operation_introuvable_actualisez_le_)));
        assertNull(find(e, v -> v instanceof Button));
    }

    @Test public void quickEntrySavesAndLeadsToTheFullForm() throws Exception {
        Store.I.refresh(app);
        double courant = reel(1), livret = reel(2);
        String save = S.t(R.string.s_enregistrer_l_operation);
        QuickOpActivity q = quick(2);
        assertNull(text(q, S.t(R.string.s_tiers_facultatif)));
        fill(q, "5", save);
        assertTrue(q.isFinishing());
        fill(quick(0), "3", save);
        assertEquals(livret - 5, reel(2), 1e-6);
        assertEquals(courant - 3, reel(1), 1e-6);
        // "More options" opens the full form on the same account.
        q = quick(2);
        tap(q, S.t(R.string.s_plus_d_options_tiers_paiement));
        EditActivity e = build(shadowOf(q).getNextStartedActivity());
        assertNotNull(text(e, S.t(R.string.s_tiers_facultatif)));
        assertNotNull(find(e, v -> v instanceof TextView && ((TextView) v).getText().toString().contains("Livret")));
        // Signed out: only the way to the app.
        new Prefs(app).forgetToken();
        q = quick(0);
        assertNull(find(q, v -> v instanceof Button));
        tap(q, S.t(R.string.s_ouvrir_ixtedor_budget));
        assertEquals(MainActivity.class.getName(), shadowOf(q).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the path through the app ----

    private void open() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Env.settle();
    }

    /** The screen that main's + opens. */
    private EditActivity plus() throws InterruptedException {
        tap(main, "+");
        return build(shadowOf(main).getNextStartedActivityForResult().intent);
    }

    /** The screen that a tap on the ops tab's row of this amount opens. */
    private EditActivity row(double signed) {
        ((View) text(main, Ui.signed(signed)).getParent()).performClick();
        return build(shadowOf(main).getNextStartedActivityForResult().intent);
    }

    private static EditActivity build(Intent i) {
        return Robolectric.buildActivity(EditActivity.class, i).setup().get();
    }

    private QuickOpActivity quick(long account) {
        Intent i = new Intent(app, QuickOpActivity.class);
        if (account > 0) i.putExtra(QuickOpActivity.EXTRA_ACCOUNT, account);
        return Robolectric.buildActivity(QuickOpActivity.class, i).setup().get();
    }

    /** Saves from e, then hands its result back to main as Android would. */
    private void save(EditActivity e, String amount, String... taps) throws InterruptedException {
        fill(e, amount, taps);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertTrue(e.isFinishing());
        shadowOf(main).receiveResult(e.getIntent(), Activity.RESULT_OK, null);
    }

    /** Types the amount, then taps each text in turn. */
    private static void fill(Activity a, String amount, String... taps) throws InterruptedException {
        ((EditText) find(a, v -> v instanceof EditText)).setText(amount);
        for (String t : taps) tap(a, t);
    }

    private static void tap(Activity a, String text) throws InterruptedException {
        text(a, text).performClick();
        Env.settle();
    }

    private static double reel(long account) { return Store.I.account(account).reel; }

    private static Model.Tx tx(long id) {
        for (Model.Tx t : Store.I.shown().transactions) if (t.id == id) return t;
        return null;
    }

    private static TextView text(Activity a, String s) {
        return (TextView) find(a, v -> v instanceof TextView && s.equals(((TextView) v).getText().toString()));
    }

    /** The first shown view that p accepts, or null. */
    private static View find(Activity a, Predicate<View> p) { return Env.find(a.getWindow().getDecorView(), p); }
}
