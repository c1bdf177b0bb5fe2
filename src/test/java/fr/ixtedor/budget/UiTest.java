/*
 * The screens that Ui, Form and Gauge build, run from MainActivity with the store filled from the
 * server stand-in: the accounts tab, the operations tab, the operation form, and the French
 * formats they rest on.
 */
package fr.ixtedor.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fr.ixtedor.budget.stubs.BudgetServer;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

    private BudgetServer server;

    @After public void stop() {
        if (server != null) server.stop();
    }

    /** The main screen, signed in to a fresh stand-in, not yet created. */
    private ActivityController<MainActivity> start() throws Exception {
        server = Env.server();
        Env.signIn(server);
        Env.reset();
        return Robolectric.buildActivity(MainActivity.class);
    }

    /** The main screen once its own first refresh has filled the store. */
    private MainActivity loaded() throws Exception {
        MainActivity main = start().setup().get();
        Env.settle();
        return main;
    }

    @Test public void accountsTab() throws Exception {
        ActivityController<MainActivity> c = start();
        MainActivity main = c.create().get();
        View root = main.getWindow().getDecorView();
        // Before the first refresh (onResume starts it): the loading state.
        assertNotNull(text(root, S.t(R.string.s_chargement_de_vos_comptes)));
        c.start().resume().visible();
        Env.settle();
        assertNull(text(root, S.t(R.string.s_chargement_de_vos_comptes)));
        // The last visible account becomes the favourite: its card comes first, then the household.
        Model.Account fav = Store.I.visible(new Prefs(main)).get(Store.I.visible(new Prefs(main)).size() - 1);
        new Prefs(main).setDefaultAccount(fav.id);
        text(root, S.t(R.string.s_comptes_budgets)).performClick();
        ViewGroup box = (ViewGroup) ((ViewGroup) Env.find(root, v -> v instanceof AccountsView)).getChildAt(0);
        assertNotNull(text(box.getChildAt(0), fav.name));
        assertNotNull(text(box.getChildAt(1), S.t(R.string.s_vue_globale_foyer)));
        assertNotNull(Env.find(box.getChildAt(0), v -> v instanceof Gauge));
        assertNotNull(text(root, S.t(R.string.s_bilan_de) + Ui.monthName(Store.I.cur.month).toLowerCase(Ui.loc())));
        assertNotNull(text(root, S.t(R.string.s_categories_du_mois)));
        // Tapping the favourite's card opens the operations filtered on it.
        box.getChildAt(0).performClick();
        assertNull(Env.find(root, v -> v instanceof AccountsView));
        assertNotNull(text(root, "🏦 " + fav.name + " ▾"));
    }

    @Test public void opsTab() throws Exception {
        MainActivity main = loaded();
        View root = main.getWindow().getDecorView();
        text(root, S.t(R.string.s_operations_pointage)).performClick();
        Store.Snapshot s = Store.I.shown();
        Model.Tx first = s.transactions.get(0);
        assertNotNull(text(root, Ui.dayTitle(first.date)));
        assertNotNull(text(root, first.title()));
        assertNotNull(text(root, s.transactions.size() + S.t(R.string.s_operation_s)));
        // A term that matches nothing.
        EditText search = (EditText) Env.find(root, v -> v instanceof EditText);
        search.setText("zzz introuvable");
        assertNotNull(text(root, S.t(R.string.s_aucune_operation_ne_correspond_aux)));
        search.setText("");
        // Next month, then back.
        String month = s.month;
        text(root, "›").performClick();
        Env.settle();
        assertEquals(Ui.shiftMonth(month, 1), Store.I.shown().month);
        assertNotNull(text(root, Ui.monthName(Ui.shiftMonth(month, 1))));
        text(root, "‹").performClick();
        Env.settle();
        assertNotNull(text(root, Ui.monthName(month)));
        // Back returns to the accounts.
        main.onBackPressed();
        assertNotNull(Env.find(root, v -> v instanceof AccountsView));
        assertNull(Env.find(root, v -> v instanceof OpsView));
    }

    @Test public void opFormDraws() throws Exception {
        MainActivity main = loaded();
        new Prefs(main).setShareOptions(new HashSet<>(java.util.List.of(Prefs.SHARE_COUPLE)));
        View form = new OpForm(main, null, 0, null, false, m -> {}).root;
        for (int id : new int[] {R.string.s_depense_2, R.string.s_montant, R.string.s_categorie,
                R.string.s_aujourd_hui, R.string.s_statut_bancaire, R.string.s_enregistrer_l_operation})
            assertNotNull(text(form, S.t(id)));
        assertNotNull(text(form, Store.I.writable().get(0).name));
        // Private is selected; couple is offered, foyer isn't.
        assertTrue(text(form, S.t(R.string.s_prive)).isSelected());
        assertFalse(text(form, S.t(R.string.s_conjoint)).isSelected());
        assertNull(text(form, S.t(R.string.s_foyer)));

        Model.Tx tx = null;
        for (Model.Tx t : Store.I.cur.transactions) if (t.mine && t.transfer == null) tx = t;
        form = new OpForm(main, tx, 0, null, false, m -> {}).root;
        assertNotNull(text(form, Ui.input(tx.amount)));
        assertNotNull(text(form, S.t(R.string.s_enregistrer_les_modifications)));
    }

    @Test public void formats() {
        assertEquals("1\u00A0234,56\u00A0€", Ui.money(1234.56));
        assertEquals("−5,00\u00A0€", Ui.money(-5));
        assertEquals("12,3\u00A0k€", Ui.moneyShort(12345));
        assertEquals("+12,00\u00A0€", Ui.signed(12));
        assertEquals("−0,50\u00A0€", Ui.signed(-0.5));
        assertEquals(12.5, Ui.parse("12,5"), 0);
        assertEquals(12.5, Ui.parse("12.50"), 0);
        assertTrue(Double.isNaN(Ui.parse("abc")));
        assertTrue(Double.isNaN(Ui.parse("")));
        assertEquals("2025-12", Ui.shiftMonth("2026-01", -1));
        assertEquals("2027-01", Ui.shiftMonth("2026-12", 1));
        assertEquals("Mai 2026", Ui.monthName("2026-05"));
    }

    /** The first visible TextView under v whose text contains part, or null. */
    static TextView text(View v, String part) {
        return (TextView) Env.find(v, x -> x instanceof TextView && ((TextView) x).getText().toString().contains(part));
    }
}
