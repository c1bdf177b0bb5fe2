/*
 * The jobs of the Api issue, run from MainActivity against the budget server stand-in: refresh and
 * the disk cache, offline, month browsing, reconciling; then Api's mapping of failed replies.
 */
package fr.ixtedor.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fr.ixtedor.budget.stubs.BudgetServer;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private BudgetServer server;
    private Prefs prefs;

    @Before public void start() throws Exception {
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        Env.reset();
        server = Env.server();
        Env.signIn(server);
    }

    @After public void stop() { server.stop(); }

    @Test public void refreshFillsBothTabsAndTheCacheBringsThemBack() throws Exception {
        Activity main = open();
        assertNotNull(find(main, "★ Compte courant"));
        // A line added on the server comes in with the ⟳ button.
        new Api(prefs).post("save_operation", new JSONObject().put("kind", "depense").put("account_id", 1)
                .put("amount", 4.2).put("date", Ui.isoDay(System.currentTimeMillis())).put("status", "attente")
                .put("notes", "Boulangerie"));
        click(main, "⟳");
        tab(main, true);
        // It has no payee nor category, which the server sends as JSON null: no "null" is shown.
        assertNotNull(find(main, "Boulangerie"));
        assertNotNull(find(main, "Compte courant · En attente"));
        // Restart without the server: the memory is gone, budget.json remains.
        server.stop();
        Store.I.cur = new Store.Snapshot();
        Store.I.shown = null;
        Store.I.loaded = false;
        main = open();
        assertNotNull(find(main, "★ Compte courant"));
        tab(main, true);
        assertNotNull(find(main, "Boulangerie"));
    }

    @Test public void offlineShowsTheBannerWithTheCopyDate() throws Exception {
        Activity main = open();
        server.stop();
        click(main, "⟳");
        assertNotNull(find(main, S.t(R.string.s_hors_connexion_2) + S.t(R.string.s_copie_du)
                + Ui.dateTime(Store.I.savedAt) + S.t(R.string.s_lecture_seule_toucher_pour_reessayer)));
        assertNotNull(find(main, "★ Compte courant"));
    }

    @Test public void monthArrowsLoadOtherMonthsAndTheLabelReturns() throws Exception {
        Activity main = open();
        tab(main, true);
        String month = Store.I.cur.month;
        click(main, S.t(R.string.s_mois_precedent));
        TextView label = find(main, Ui.monthName(Ui.shiftMonth(month, -1)));
        assertNotNull(label);
        assertNotNull(find(main, "Concert"));
        label.performClick();
        Env.settle();
        assertNotNull(find(main, Ui.monthName(month)));
        assertNull(find(main, "Concert"));
        // A month that can't be loaded says so.
        server.stop();
        click(main, S.t(R.string.s_mois_suivant));
        assertEquals(S.t(R.string.s_hors_connexion_seul_le_mois), ShadowToast.getTextOfLatestToast());
    }

    @Test public void tappingABoxReconcilesOnTheServer() throws Exception {
        Activity main = open();
        tab(main, true);
        double before = Store.I.account(1).pointe;
        box(main, "Supermarché").performClick();
        Env.settle();
        assertEquals("✓", box(main, "Supermarché").getText().toString());
        assertEquals(before - 86.4, Store.I.account(1).pointe, 0.001);
        // Changed elsewhere meanwhile: the server refuses, the box comes back, its message shows.
        JSONObject stale = new JSONObject().put("id", 12).put("expected_status", "pointe");
        new Api(prefs).post("toggle_pointage", stale);
        String message = refused(() -> new Api(prefs).post("toggle_pointage", stale)).getMessage();
        TextView box = box(main, "Supermarché");
        box.performClick();
        Env.settle();
        assertEquals("✓", box.getText().toString());
        assertEquals("✗ " + message, ShadowToast.getTextOfLatestToast());
    }

    @Test public void apiMapsFailedReplies() throws Exception {
        prefs.setToken("pbg_unknown");
        assertEquals(401, refused(() -> new Api(prefs).get("get_budget")).code);
        // A server that answers a page instead of JSON.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", x -> {
            byte[] b = "<html>panne</html>".getBytes();
            x.sendResponseHeaders(x.getRequestURI().getQuery().contains("boom") ? 502 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        page.start();
        System.setProperty("budget.server", "http://127.0.0.1:" + page.getAddress().getPort());
        try {
            assertEquals(S.t(R.string.s_erreur_http) + 502, refused(() -> new Api(prefs).get("boom")).getMessage());
            assertEquals(S.t(R.string.s_reponse_inattendue_du_serveur_http) + "200)",
                    refused(() -> new Api(prefs).get("get_budget")).getMessage());
        } finally {
            page.stop(0);
        }
        try {
            new Api(prefs).get("get_budget");
            fail();
        } catch (Exception e) {
            assertFalse(e instanceof Api.ApiException);
        }
    }

    private interface Call { void run() throws Exception; }

    /** The ApiException that the call ends in. */
    private static Api.ApiException refused(Call call) throws Exception {
        try {
            call.run();
        } catch (Api.ApiException e) {
            return e;
        }
        throw new AssertionError("no ApiException");
    }

    private static Activity open() throws InterruptedException {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Env.settle();
        return a;
    }

    private static void tab(Activity a, boolean ops) throws InterruptedException {
        click(a, (ops ? "✅\n" + S.t(R.string.s_operations_pointage) : "💶\n" + S.t(R.string.s_comptes_budgets)));
    }

    private static void click(Activity a, String text) throws InterruptedException {
        find(a, text).performClick();
        Env.settle();
    }

    /** The reconciliation box of the row titled so. */
    private static TextView box(Activity a, String title) {
        return (TextView) ((ViewGroup) find(a, title).getParent().getParent()).getChildAt(0);
    }

    private static TextView find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    /** A shown TextView whose text or description is this one. */
    private static TextView find(View v, String text) {
        return (TextView) Env.find(v, x -> x instanceof TextView && (text.equals(((TextView) x).getText().toString())
                || text.equals(String.valueOf(x.getContentDescription()))));
    }
}
