/*
 * The budget server stand-in: a small HTTP server run in-process on 127.0.0.1 (JDK HttpServer,
 * org.json) that answers the app's API at /budget/api_mobile_budget.php?action=... It loads its
 * data from stubs/seed.json, whose dates are relative to today, keeps it in memory and computes
 * every answer from it: pair, get_budget, toggle_pointage, save_operation and app_version, plus the
 * latest package at /budget/app/<file>. Written from what the app sends and reads.
 */
package fr.ixtedor.budget.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Serveur budget de substitution, lancé dans le processus des tests et du démarrage. */
public final class BudgetServer {

    /** A refusal: HTTP status and the French message sent as {"error"}. */
    private static final class Fail extends Exception {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private final HttpServer http;
    private final JSONObject seed;
    private final Map<Long, JSONObject> users, accounts, categories, payees, methods, lines, transfers;
    private final Map<String, Long> tokens = new HashMap<>();
    /** request_key of a created operation -> its id, so a retried create counts once. */
    private final Map<String, Long> requests = new HashMap<>();
    private long nextId;
    private File appPackage = new File("target/budget.ap_");

    private BudgetServer() throws Exception {
        seed = new JSONObject(Files.readString(new File("stubs/seed.json").toPath(), UTF_8));
        users = index("users");
        accounts = index("accounts");
        categories = index("categories");
        payees = index("payees");
        methods = index("payment_methods");
        lines = index("lines");
        transfers = index("transfers");
        LocalDate today = LocalDate.now();
        for (JSONObject l : lines.values()) {
            // "day" is an offset from today; else "month" (offset) and "day_of_month", clamped.
            LocalDate m = today.withDayOfMonth(1).plusMonths(l.optInt("month"));
            l.put("date", (l.has("day") ? today.plusDays(l.getInt("day"))
                    : m.withDayOfMonth(Math.min(l.getInt("day_of_month"), m.lengthOfMonth()))).toString());
            if (!l.has("owner")) l.put("owner", accounts.get(l.getLong("account_id")).getLong("owner"));
            nextId = Math.max(nextId, l.getLong("id") + 1);
        }
        for (JSONObject t : transfers.values()) {
            lines.get(t.getLong("debit")).put("transfer", t.getLong("id"));
            lines.get(t.getLong("credit")).put("transfer", t.getLong("id"));
            nextId = Math.max(nextId, t.getLong("id") + 1);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    /** Charge stubs/seed.json et écoute sur un port libre de 127.0.0.1. */
    public static BudgetServer start() throws Exception {
        BudgetServer s = new BudgetServer();
        s.http.start();
        return s;
    }

    /** Adresse de base, la valeur de budget.server. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** Code d'appairage du titulaire (premier utilisateur du jeu de données). */
    public String pairingCode() { return users.values().iterator().next().optString("code"); }

    public void stop() { http.stop(0); }

    /** Fichier servi comme paquet de la dernière version. */
    public void setAppPackage(File f) { appPackage = f; }

    private Map<Long, JSONObject> index(String key) {
        Map<Long, JSONObject> m = new LinkedHashMap<>();
        JSONArray a = seed.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) m.put(a.optJSONObject(i).optLong("id"), a.optJSONObject(i));
        return m;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange x) throws IOException {
        int code = 200;
        JSONObject out;
        try {
            String path = x.getRequestURI().getPath(), raw = x.getRequestURI().getRawQuery();
            JSONObject app = seed.getJSONObject("app");
            if (path.startsWith("/budget/app/")) {
                if (!path.equals("/budget/app/" + app.getString("file")) || !appPackage.isFile())
                    throw new Fail(404, "Fichier introuvable.");
                send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(appPackage.toPath()));
                return;
            }
            if (!path.equals("/budget/api_mobile_budget.php")) throw new Fail(404, "Adresse inconnue.");
            Map<String, String> q = new HashMap<>();
            if (raw != null) for (String p : raw.split("&")) {
                String[] kv = p.split("=", 2);
                q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", UTF_8));
            }
            byte[] body = x.getRequestBody().readAllBytes();
            JSONObject in = new JSONObject(body.length == 0 ? "{}" : new String(body, UTF_8));
            String action = q.getOrDefault("action", "");
            if (action.equals("pair")) out = pair(in);
            else if (action.equals("app_version")) out = new JSONObject().put("version", app.getString("version"))
                    .put("url", url() + "/budget/app/" + app.getString("file"));
            else {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                Long uid = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
                if (uid == null) throw new Fail(401, "Jeton absent ou invalide : reconnectez l'application.");
                switch (action) {
                    case "get_budget": out = budget(uid, q.get("month")); break;
                    case "toggle_pointage": out = toggle(uid, in); break;
                    case "save_operation": out = save(uid, in); break;
                    default: throw new Fail(400, "Action inconnue : " + action);
                }
            }
        } catch (Exception e) {
            // A refusal keeps its status, unreadable JSON is the client's fault, anything else a bug here.
            code = e instanceof Fail ? ((Fail) e).code : e instanceof JSONException ? 400 : 500;
            if (code == 500) e.printStackTrace();
            out = new JSONObject(Map.of("error", e instanceof Fail ? e.getMessage()
                    : code == 400 ? "Requête invalide." : "Erreur interne du serveur."));
        }
        send(x, code, "application/json; charset=utf-8", out.toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    // ---- actions ----

    private JSONObject pair(JSONObject in) throws Exception {
        String code = in.optString("code").trim();
        for (JSONObject u : users.values()) {
            if (code.isEmpty() || !code.equalsIgnoreCase(u.optString("code"))) continue;
            String token = "pbg_" + UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, u.getLong("id"));
            return new JSONObject().put("token", token).put("name", u.getString("name"));
        }
        throw new Fail(403, "Code d'appairage inconnu ou expiré.");
    }

    private JSONObject budget(long uid, String month) throws Exception {
        YearMonth ym;
        try { ym = month == null ? YearMonth.now() : YearMonth.parse(month); }
        catch (Exception e) { throw new Fail(400, "Mois invalide (AAAA-MM attendu)."); }
        String target = ym.atEndOfMonth().toString();
        JSONObject o = new JSONObject().put("month", ym.toString()).put("today", LocalDate.now().toString())
                .put("target", new JSONObject().put("date", target));
        // Accounts, and the household sums over those in the global view.
        JSONArray accs = new JSONArray();
        double sp = 0, sr = 0, st = 0;
        Double obj = null, low = null;
        int n = 0;
        for (JSONObject a : accounts.values()) {
            if (!visible(a, uid)) continue;
            JSONObject b = account(a, uid, target);
            accs.put(b);
            if (!a.optBoolean("in_global")) continue;
            n++;
            sp += b.getDouble("solde_pointe");
            sr += b.getDouble("solde_reel");
            st += b.getDouble("solde_target");
            if (a.has("objective")) obj = (obj == null ? 0 : obj) + a.getDouble("objective");
            if (a.has("low_limit")) low = (low == null ? 0 : low) + a.getDouble("low_limit");
        }
        o.put("accounts", accs).put("global", levels(new JSONObject().put("accounts_in_global", n)
                .put("basis", seed.optString("global_basis", "favorites")), sp, sr, st, obj, low, null));
        // The month's visible lines, newest first.
        List<JSONObject> lst = new ArrayList<>();
        for (JSONObject l : lines.values())
            if (visible(l, uid) && l.getString("date").startsWith(ym + "-")) lst.add(l);
        lst.sort((p, q) -> p.optString("date").equals(q.optString("date"))
                ? Long.compare(q.optLong("id"), p.optLong("id")) : q.optString("date").compareTo(p.optString("date")));
        // Month summary without planned lines; a transfer counts only as savings, when it lands on a
        // savings account.
        double rec = 0, dep = 0;
        Map<String, Double> fam = new HashMap<>();
        Map<Long, Double> spent = new HashMap<>();
        for (JSONObject l : lst) {
            if (l.getString("status").equals("previsionnel")) continue;
            double amt = l.getDouble("amount");
            JSONObject t = transfers.get(l.optLong("transfer", -1)), c = categories.get(l.optLong("category_id", -1));
            if (t != null) {
                if (signed(l) > 0 && "epargne".equals(accounts.get(l.getLong("account_id")).optString("type")))
                    fam.merge("epargne", amt, Double::sum);
            } else if (l.getString("type").equals("recette")) rec += amt;
            else {
                dep += amt;
                if (c != null) { fam.merge(c.optString("family"), amt, Double::sum); spent.merge(c.getLong("id"), amt, Double::sum); }
            }
        }
        // Envelopes at 50 / 30 / 20 % of the income: needs and wants alert when over, savings when under.
        JSONArray env = new JSONArray();
        String[][] keys = {{"besoins", "Besoins", "0.5"}, {"envies", "Envies", "0.3"}, {"epargne", "Épargne", "0.2"}};
        for (String[] k : keys) {
            double amt = fam.getOrDefault(k[0], 0.0), share = Double.parseDouble(k[2]), goal = rec * share;
            double ratio = goal > 0 ? amt / goal : 0;
            String level = k[0].equals("epargne") ? (ratio >= 1 ? "green" : ratio >= 0.5 ? "orange" : "red")
                    : (ratio > 1 ? "red" : ratio > 0.9 ? "orange" : "green");
            env.put(new JSONObject().put("key", k[0]).put("label", k[1]).put("amount", r(amt)).put("target_amount", r(goal))
                    .put("share", rec > 0 ? amt / rec : 0).put("target_share", share).put("ratio", ratio).put("level", level));
        }
        o.put("month_summary", new JSONObject().put("recettes", r(rec)).put("depenses", r(dep))
                .put("reste_a_vivre", r(rec - dep)).put("envelopes", env));
        // Categories, and the month's spending per category against its monthly budget, largest first.
        JSONArray cats = new JSONArray();
        List<JSONObject> track = new ArrayList<>();
        for (JSONObject c : categories.values()) {
            cats.put(new JSONObject(c, new String[] {"id", "name", "type", "color", "family"}).put("mine", c.getLong("owner") == uid));
            double s = spent.getOrDefault(c.getLong("id"), 0.0), budget = c.optDouble("budget", 0);
            if (s <= 0 && budget <= 0) continue;
            Double ratio = budget > 0 ? s / budget : null;
            track.add(new JSONObject(c, new String[] {"name", "color"}).put("category_id", c.getLong("id"))
                    .put("spent", r(s)).put("reference", budget).putOpt("ratio", ratio)
                    .put("level", ratio == null || ratio <= 0.8 ? "green" : ratio <= 1 ? "orange" : "red"));
        }
        track.sort((p, q) -> Double.compare(q.optDouble("spent"), p.optDouble("spent")));
        o.put("categories", cats).put("category_tracking", new JSONArray(track));
        int page = seed.optInt("page_size", 200);
        JSONArray txs = new JSONArray();
        for (int i = 0; i < Math.min(page, lst.size()); i++) txs.put(tx(lst.get(i), uid));
        return o.put("transactions", txs).put("transactions_total", lst.size()).put("transactions_truncated", lst.size() > page)
                .put("payees", seed.optJSONArray("payees")).put("payment_methods", seed.optJSONArray("payment_methods"))
                .put("transfers_enabled", seed.optBoolean("transfers_enabled"));
    }

    private JSONObject toggle(long uid, JSONObject in) throws Exception {
        JSONObject l = lines.get(in.optLong("id"));
        if (l == null || !visible(l, uid)) throw new Fail(404, "Opération introuvable : actualisez la liste.");
        String status = l.getString("status");
        if (l.getLong("owner") != uid) throw new Fail(403, "Opération partagée : seul son auteur peut la pointer.");
        if (status.equals("previsionnel")) throw new Fail(403, "Une opération prévisionnelle ne se pointe pas.");
        if (!status.equals(in.optString("expected_status")))
            throw new Fail(409, "L'opération a changé entre-temps : actualisez avant de la pointer.");
        l.put("status", status.equals("pointe") ? "attente" : "pointe");
        bump(transfers.get(l.optLong("transfer", -1)));
        JSONObject a = accounts.get(l.getLong("account_id"));
        return new JSONObject().put("status", l.getString("status")).put("account_balance", new JSONObject()
                .put("id", a.getLong("id")).put("solde_pointe", account(a, uid, "").getDouble("solde_pointe")));
    }

    private JSONObject save(long uid, JSONObject in) throws Exception {
        String kind = in.optString("kind"), status = in.optString("status"), key = in.optString("request_key");
        if (!List.of("depense", "recette", "virement").contains(kind) || !List.of("attente", "pointe", "previsionnel").contains(status))
            throw new Fail(400, "Type ou statut d'opération inconnu.");
        if (!(in.optDouble("amount") > 0)) throw new Fail(400, "Le montant doit être positif.");
        try { LocalDate.parse(in.optString("date")); } catch (Exception e) { throw new Fail(400, "Date invalide."); }
        long account = own(in.optLong("account_id"), uid);
        JSONObject old = lines.get(in.optLong("id", -1));
        if (in.has("id") && (old == null || old.getLong("owner") != uid))
            throw new Fail(403, "Opération introuvable ou d'un autre utilisateur.");
        if (old == null && requests.containsKey(key))
            return new JSONObject().put("message", "Opération déjà enregistrée.").put("id", requests.get(key));
        boolean transfer = kind.equals("virement") && in.has("destination_account_id");
        JSONObject t = old == null ? null : transfers.get(old.optLong("transfer", -1));
        if (old != null && (t != null) != transfer) throw new Fail(400, "Un virement reste un virement.");
        // The line is rewritten whole from the form's fields, so a cleared field goes away.
        JSONObject l = new JSONObject(in, new String[] {"account_id", "amount", "date", "status", "notes", "visibility",
                "category_id", "payee_id", "payment_method_id"}).put("owner", uid).put("type", kind);
        long id = t != null ? t.getLong("debit") : old != null ? old.getLong("id") : nextId++;
        if (transfer) {
            long dest = own(in.getLong("destination_account_id"), uid);
            if (dest == account) throw new Fail(400, "Choisissez deux comptes différents pour un virement.");
            if (t == null) {
                t = new JSONObject().put("id", nextId++).put("revision", 0).put("debit", id).put("credit", nextId++);
                transfers.put(t.getLong("id"), t);
            }
            else if (!String.valueOf(t.getInt("revision")).equals(in.optString("transfer_revision")))
                throw new Fail(409, "Ce virement a été modifié entre-temps : rouvrez-le.");
            bump(t);
            JSONObject credit = new JSONObject(l.put("transfer", t.getLong("id")).toString()).put("id", t.getLong("credit"))
                    .put("account_id", dest).put("status", in.optString("destination_status", status));
            credit.remove("payment_method_id");
            lines.put(t.getLong("credit"), credit);
        }
        lines.put(id, l.put("id", id));
        if (old == null && !key.isEmpty()) requests.put(key, id);
        return new JSONObject().put("message", old == null ? "Opération enregistrée." : "Opération modifiée.").put("id", id);
    }

    // ---- helpers ----

    /** A transfer's revision changes on each save, so an edit made from an older copy is refused. */
    private static void bump(JSONObject t) throws JSONException {
        if (t != null) t.put("revision", t.getInt("revision") + 1);
    }

    private long own(long account, long uid) throws Exception {
        JSONObject a = accounts.get(account);
        if (a == null || a.getLong("owner") != uid) throw new Fail(403, "Ce compte n'est pas à votre nom.");
        return account;
    }

    /** Own rows, and rows shared with the household (visibility couple or foyer). */
    private static boolean visible(JSONObject o, long uid) {
        return o.optLong("owner") == uid || !"private".equals(o.optString("visibility", "private"));
    }

    private static double r(double v) { return Math.round(v * 100) / 100.0; }

    private static Double num(JSONObject o, String key) throws JSONException {
        return o.has(key) ? o.getDouble(key) : null;
    }

    /** Signed amount: income and the credit leg of a transfer add, the rest subtracts. */
    private double signed(JSONObject l) throws JSONException {
        JSONObject t = transfers.get(l.optLong("transfer", -1));
        boolean plus = t != null ? t.getLong("credit") == l.getLong("id") : l.getString("type").equals("recette");
        return plus ? l.getDouble("amount") : -l.getDouble("amount");
    }

    /** An account and its balances: pointed lines up to today, pending lines, planned ones up to target. */
    private JSONObject account(JSONObject a, long uid, String target) throws Exception {
        String today = LocalDate.now().toString();
        double pointe = a.optDouble("initial", 0), pending = 0, planned = 0;
        int count = 0;
        for (JSONObject l : lines.values()) {
            if (l.getLong("account_id") != a.getLong("id")) continue;
            String status = l.getString("status"), date = l.getString("date");
            if (status.equals("pointe")) { if (date.compareTo(today) <= 0) pointe += signed(l); }
            else if (status.equals("attente")) { pending += signed(l); count++; }
            else if (date.compareTo(target) <= 0) planned += signed(l);
        }
        boolean mine = a.getLong("owner") == uid;
        JSONObject o = new JSONObject(a, new String[] {"id", "name", "type", "bank", "visibility", "in_global", "initial", "high_limit"})
                .put("owner_name", users.get(a.getLong("owner")).getString("name")).put("mine", mine)
                .put("favorite", mine && a.optBoolean("favorite")).put("pending", r(pending)).put("pending_count", count)
                .put("planned", r(planned));
        return levels(o, pointe, pointe + pending, pointe + pending + planned,
                num(a, "objective"), num(a, "low_limit"), num(a, "high_limit"));
    }

    /** Balances, remainders, level, gauge (0 at the low limit, 1 at the objective) and status. */
    private static JSONObject levels(JSONObject o, double pointe, double reel, double target,
                                     Double objective, Double low, Double high) throws JSONException {
        o.put("solde_pointe", r(pointe)).put("solde_reel", r(reel)).put("solde_target", r(target));
        if (objective != null) o.put("objective", objective).put("rav_cible", r(target - objective));
        if (low != null) o.put("low_limit", low).put("rav_limite", r(target - low));
        o.put("level", low != null && target < low ? "red" : objective != null && target < objective ? "orange" : "green");
        double lo = low != null ? low : 0, hi = objective != null ? objective : lo;
        o.put("gauge", hi > lo ? Math.max(0, Math.min(1, (target - lo) / (hi - lo))) : target >= lo ? 1 : 0);
        return o.put("status", low != null && target < low ? "alerte_basse" : high != null && target > high ? "plafond" : "normal");
    }

    /** A line as the app reads it: names resolved, signed, ownership and its transfer object. */
    private JSONObject tx(JSONObject l, long uid) throws Exception {
        boolean mine = l.getLong("owner") == uid;
        JSONObject o = new JSONObject(l, new String[] {"id", "account_id", "date", "type", "status", "notes", "visibility", "amount"})
                .put("account_name", accounts.get(l.getLong("account_id")).getString("name"))
                .put("owner_name", users.get(l.getLong("owner")).getString("name")).put("signed", signed(l)).put("mine", mine)
                .put("can_point", mine && !l.getString("status").equals("previsionnel"));
        JSONObject c = categories.get(l.optLong("category_id", -1)), p = payees.get(l.optLong("payee_id", -1)),
                m = methods.get(l.optLong("payment_method_id", -1)), t = transfers.get(l.optLong("transfer", -1));
        // As the API does, a line without a category, payee or method sends those keys as JSON null.
        for (String k : new String[] {"category_id", "category_name", "payee_id", "payee_name", "payment_method_id", "payment_method_name"})
            o.put(k, JSONObject.NULL);
        if (c != null) o.put("category_id", c.getLong("id")).put("category_name", c.getString("name"))
                .put("category_color", c.optString("color", "#64748b"));
        if (p != null) o.put("payee_id", p.getLong("id")).put("payee_name", p.getString("name"));
        if (m != null) o.put("payment_method_id", m.getLong("id")).put("payment_method_name", m.getString("name"));
        if (t != null) {
            JSONObject d = lines.get(t.getLong("debit")), cr = lines.get(t.getLong("credit"));
            o.put("transfer", new JSONObject().put("debit_id", d.getLong("id")).put("credit_id", cr.getLong("id"))
                    .put("source", d.getLong("account_id")).put("destination", cr.getLong("account_id"))
                    .put("debit_status", d.getString("status")).put("credit_status", cr.getString("status"))
                    .put("revision", String.valueOf(t.getInt("revision"))).put("side", d == l ? "debit" : "credit")
                    .put("amount", d.getDouble("amount")));
        }
        return o;
    }
}
