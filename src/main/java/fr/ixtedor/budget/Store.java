/*
 * Holds the single in-memory budget model that the app screens and home-screen widgets read, and
 * mirrors the current month to a JSON file so a start without network can still show figures.
 * refresh() fetches get_budget and parses it into a Snapshot. It swaps that into cur, and into
 * shown unless another month is being browsed, writes the raw JSON with a _saved timestamp, then
 * redraws widgets. On failure it falls back to loadCache(), which reads the file only when nothing
 * is loaded yet. loadMonth() fills only shown, so cur stays the current month used by the account
 * and category lookups. Snapshot references are swapped under the Store monitor, and the lookup
 * methods lock the same monitor.
 */
package fr.ixtedor.budget;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Le modèle chargé de get_budget, partagé entre l'écran principal et les widgets, et conservé sur
 * disque pour les réveils sans réseau.
 */
final class Store {

    /**
     * Process-wide instance; the constructor is private, so every screen, widget factory and job
     * shares these fields.
     */
    static final Store I = new Store();

    /** Mois en cours ; rempli par n'importe quel thread via refresh(). */
    Snapshot cur = new Snapshot();
    /** Mois affiché ; nul = suit le mois courant. */
    Snapshot shown;
    /** Chargé depuis le réseau ou le disque. */
    boolean loaded;

    /** Le dernier chargement a échoué faute de réseau. */
    boolean offline;

    /** Quand l'instantané mis en cache a été enregistré ; 0 quand il n'y en a pas. */
    long savedAt;

    /**
     * One parsed get_budget response; every list starts empty, so readers can iterate a fresh
     * Snapshot before any load without null checks.
     */
    static final class Snapshot {
        String month = "", today = "";
        Model.Global global = new Model.Global();
        List<Model.Account> accounts = new ArrayList<>();
        List<Model.Category> categories = new ArrayList<>();
        List<Model.Tracking> tracking = new ArrayList<>();
        List<Model.Envelope> envelopes = new ArrayList<>();
        List<Model.Tx> transactions = new ArrayList<>();
        double recettes, depenses, resteMois;
        boolean truncated;
        List<Model.Ref> payees = new ArrayList<>(), paymentMethods = new ArrayList<>();
        int total;
        String targetDate = "";
        boolean transfersEnabled;

        /**
         * Builds a Snapshot using only opt* getters, so a missing key leaves a default instead of
         * throwing: an absent array leaves its list empty, absent counts are 0 and absent flags
         * false.
         */
        static Snapshot parse(JSONObject b) {
            Snapshot w = new Snapshot();
            w.month = b.optString("month", "");
            // Without a server-supplied day, today falls back to Ui.isoDay of the device clock.
            w.today = b.optString("today", Ui.isoDay(System.currentTimeMillis()));
            JSONObject target = b.optJSONObject("target");
            // targetDate comes from the nested target object and stays empty when that object is
            // missing; the summary widget then leaves the date out of its subtitle.
            w.targetDate = target != null ? target.optString("date", "") : "";
            w.global = Model.Global.parse(b.optJSONObject("global"));
            JSONArray comptes = b.optJSONArray("accounts");
            if (comptes != null) for (int i = 0; i < comptes.length(); i++)
                w.accounts.add(Model.Account.parse(comptes.optJSONObject(i)));
            JSONArray cats = b.optJSONArray("categories");
            if (cats != null) for (int i = 0; i < cats.length(); i++)
                w.categories.add(Model.Category.parse(cats.optJSONObject(i)));
            JSONArray suivi = b.optJSONArray("category_tracking");
            if (suivi != null) for (int i = 0; i < suivi.length(); i++)
                w.tracking.add(Model.Tracking.parse(suivi.optJSONObject(i)));
            JSONArray txs = b.optJSONArray("transactions");
            if (txs != null) for (int i = 0; i < txs.length(); i++)
                w.transactions.add(Model.Tx.parse(txs.optJSONObject(i)));
            // Income, spending, the month remainder and the envelopes all live under
            // month_summary; without it the three amounts stay 0 and envelopes stays empty.
            JSONObject resume = b.optJSONObject("month_summary");
            if (resume != null) {
                w.recettes = resume.optDouble("recettes", 0);
                w.depenses = resume.optDouble("depenses", 0);
                w.resteMois = resume.optDouble("reste_a_vivre", 0);
                JSONArray enveloppes = resume.optJSONArray("envelopes");
                if (enveloppes != null) for (int i = 0; i < enveloppes.length(); i++)
                    w.envelopes.add(Model.Envelope.parse(enveloppes.optJSONObject(i)));
            }
            w.payees = Model.Ref.list(b.optJSONArray("payees"));
            w.paymentMethods = Model.Ref.list(b.optJSONArray("payment_methods"));
            w.total = b.optInt("transactions_total");
            w.truncated = b.optBoolean("transactions_truncated");
            w.transfersEnabled = b.optBoolean("transfers_enabled");
            return w;
        }
    }

    private Store() {
    }

    /** Cache disque : le repli d'affichage hors ligne. */
    private static java.io.File file(Context context) {
        return new java.io.File(context.getFilesDir(), "budget.json");
    }

    /** Écrit dans un fichier temporaire puis le renomme. */
    private static void save(Context context, JSONObject json) {
        try {
            // The JSON goes to budget.tmp first and is then renamed over budget.json, so an
            // interrupted write does not leave a half-written budget.json in place.
            java.io.File temporaire = new java.io.File(context.getFilesDir(), "budget.tmp");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(temporaire)) {
                out.write(json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            temporaire.renameTo(file(context));
        } catch (Exception ignored) {
        }
    }

    private static JSONObject read(Context context) {
        java.io.File f = file(context);
        if (!f.isFile()) return null;
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            // The buffer is sized from the file length. The loop keeps reading until the buffer is
            // full or read() returns -1, since one call may return fewer bytes, and only the lu
            // bytes actually read are decoded.
            byte[] b = new byte[(int) f.length()];
            int n, lu = 0;
            while (lu < b.length && (n = in.read(b, lu, b.length - lu)) >= 0)
                lu += n;
            return new JSONObject(new String(b, 0, lu, java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** Recharge le mois courant depuis le réseau. Pas de thread UI. Renvoie le message d'erreur de l'API, sinon null. */
    String refresh(Context context) {
        // Without a token nothing is fetched and null is returned, so callers see no error and the
        // model stays as it was.
        Prefs prefs = new Prefs(context);
        if (!prefs.hasToken())
            return null;
        try {
            JSONObject json = new Api(prefs).get("get_budget");
            Snapshot w = Snapshot.parse(json);
            // cur and shown are swapped together under the lock, so shown() never sees one updated
            // without the other. shown follows the new data only if nothing is shown yet or it
            // holds the same month, so a user browsing another month keeps it.
            synchronized (this) {
                cur = w;
                if (shown == null || shown.month.equals(w.month))
                    shown = w;
                loaded = true;
            }
            // The timestamp is stored inside the cached JSON under _saved so loadCache() can
            // restore savedAt after a restart.
            json.put("_saved", System.currentTimeMillis());
            save(context, json);
            savedAt = System.currentTimeMillis();
            offline = false;
            prefs.setLastSync(System.currentTimeMillis());
            prefs.setLastSyncError("");
            Widgets.updateAll(context);
            return null;
        } catch (Api.ApiException e) {
            loadLocal(context);
            // The server answered, so the network works: the cache fallback alone, not offline.
            offline = false;
            prefs.setLastSyncError(e.getMessage());
            if (e.code == 401)
                Widgets.updateAll(context);
            return e.getMessage();
        } catch (Exception e) {
            loadLocal(context);
            prefs.setLastSyncError(S.t(R.string.s_hors_connexion_3));
            return null;
        }
    }

    /** Charge un autre mois dans « shown » ; month nul/vide → revient au mois courant. */
    String loadMonth(Context context, String month) {
        // With no month, the current month, or nothing loaded yet, a full refresh() runs instead
        // and shown is reset to cur. For example, loadMonth(ctx, null) after browsing another
        // month returns to the current one, even when the refresh fails and cur keeps its old
        // data.
        if (month == null || month.isEmpty() || month.equals(cur.month) || !loaded) {
            String erreur = refresh(context);
            synchronized (this) {
                shown = cur;
                return erreur;
            }
        }
        try {
            JSONObject json = new Api(new Prefs(context))
                    .query("get_budget", "month=" + Api.enc(month));
            Snapshot w = Snapshot.parse(json);
            // Only shown is replaced; cur, loaded and the disk cache keep the current month, so
            // account lookups and widgets are unaffected by browsing.
            synchronized (this) {
                shown = w;
            }
            offline = false;
            return null;
        } catch (Api.ApiException e) {
            return e.getMessage();
        } catch (Exception e) {
            // Other failures keep shown as it was and return the offline message.
            offline = true;
            return S.t(R.string.s_hors_connexion_seul_le_mois);
        }
    }

    /** Hors ligne : garde ce qui est affiché ou relit le mois courant mis en cache. */
    private void loadLocal(Context context) {
        // offline is set unconditionally, and an already loaded model is kept, so what is
        // displayed is not replaced by the cached copy.
        offline = true;
        if (!loaded)
            loadCache(context);
    }

    /** Charge le mois courant mis en cache ; sans effet si quelque chose est déjà chargé. */
    void loadCache(Context context) {
        // loaded guards the file read, so widget rebuilds that call this on every update skip the
        // disk once data is in memory.
        if (loaded)
            return;
        JSONObject json = read(context);
        if (json == null)
            return;
        // A file without _saved gives savedAt 0, the no-cache value.
        savedAt = json.optLong("_saved", 0);
        Snapshot w = Snapshot.parse(json);
        synchronized (this) {
            cur = w;
            // shown is set only when empty, keeping a month the user already chose.
            if (shown == null)
                shown = w;
            loaded = true;
        }
    }

    /** Déconnexion / changement d'identifiants : on oublie les chiffres et leur cache. */
    void clear(Context context) {
        // Resetting loaded lets the next loadCache() or refresh() load again, and the file is
        // deleted so the old figures cannot come back from disk, nor their date.
        synchronized (this) {
            cur = new Snapshot();
            shown = null;
            loaded = false;
        }
        savedAt = 0;
        file(context).delete();
    }

    /**
     * Returns the browsed month, or cur when none is set, as right after clear().
     */
    synchronized Snapshot shown() {
        return shown != null ? shown : cur;
    }

    /**
     * Searches only cur, so ids resolve against the current month even while another month is
     * shown; returns null for an unknown id.
     */
    synchronized Model.Account account(long id) {
        for (Model.Account compte : cur.accounts)
            if (compte.id == id)
                return compte;
        return null;
    }

    synchronized String accountName(long id) {
        Model.Account compte = account(id);
        return compte != null ? compte.name : S.t(R.string.s_un_autre_compte);
    }

    /**
     * Own accounts always, shared ones only when the showShared preference is on; a new list is
     * built on each call, so callers can keep it while the model is swapped.
     */
    synchronized List<Model.Account> visible(Prefs prefs) {
        List<Model.Account> l = new ArrayList<>();
        for (Model.Account compte : cur.accounts)
            if (compte.mine || prefs.showShared())
                l.add(compte);
        return l;
    }

    synchronized List<Model.Account> writable() {
        List<Model.Account> l = new ArrayList<>();
        for (Model.Account compte : cur.accounts)
            if (compte.mine)
                l.add(compte);
        return l;
    }

    /** Catégories propres d'un type donné. */
    synchronized List<Model.Category> categories(String type) {
        List<Model.Category> l = new ArrayList<>();
        for (Model.Category c : cur.categories)
            if (c.mine && c.type.equals(type))
                l.add(c);
        return l;
    }

    synchronized Model.Category category(Long id) {
        // A null id means no category and returns null before any search.
        if (id == null)
            return null;
        for (Model.Category c : cur.categories)
            if (c.id == id)
                return c;
        return null;
    }

    /**
     * Après un pointage réussi : met la transaction et le solde pointé à jour dans les deux copies
     * (shown ET cur), sans recharger, y compris une transaction d'un autre mois (shown ≠ cur).
     * pointe nul = inchangé.
     */
    synchronized void applyPointage(long txId, String status, Long accountId, Double pointe) {
        // cur and shown may be the same object; updating it twice sets the same values, and a null
        // shown is skipped. Every transaction with txId gets the status, and an account's pointe
        // is replaced only when both accountId and pointe are given.
        Snapshot[] copies = {cur, shown};
        for (Snapshot w : copies) {
            if (w == null)
                continue;
            for (Model.Tx t : w.transactions)
                if (t.id == txId)
                    t.status = status;
            if (accountId != null && pointe != null)
                for (Model.Account a : w.accounts)
                    if (a.id == accountId)
                        a.pointe = pointe;
        }
    }
}
