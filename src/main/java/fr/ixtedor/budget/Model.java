/*
 * Holds plain data classes filled from the API's JSON objects, each through a static parse that
 * reads fields with opt calls, so missing keys fall back to defaults instead of throwing. Account
 * and Global share the balance fields and parsing of Balances, then read their own keys from the
 * same object. Optional amounts and ids are boxed Double or Long, set to null when the key is
 * missing or JSON null through the optDouble and optLong helpers, while required ones are
 * primitives that default to 0. A Tx may carry a nested Transfer, and its title takes account
 * names from Store.I.
 */
package fr.ixtedor.budget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Objets lus depuis l'API. */
final class Model {
    /**
     * Only a holder for the nested types; it is never instantiated.
     */
    private Model() {}

    /** Montants et positions d'un compte ou du global. */
    static class Balances {
        /** Niveau d'alerte. */
        String level = "green";
        double pointe;        // solde pointé
        double reel;          // solde réel
        double target;        // solde prévu
        Double objective;     // solde cible
        Double lowLimit;      // seuil bas
        Double ravCible;      // reste à vivre cible
        Double ravLimite;     // reste à vivre limite
        double gauge;

        /** Remplit les soldes depuis l'objet JSON. */
        void parseBalances(JSONObject o) {
            pointe = o.optDouble("solde_pointe", 0);
            reel = o.optDouble("solde_reel", 0);
            target = o.optDouble("solde_target", 0);
            objective = optDouble(o, "objective");
            lowLimit = optDouble(o, "low_limit");
            ravCible = optDouble(o, "rav_cible");
            ravLimite = optDouble(o, "rav_limite");
            level = o.optString("level", "green");
            gauge = o.optDouble("gauge", 0);
        }

        /** Reste à vivre retenu : cible sinon limite sinon solde prévu. */
        double rav() { return ravCible != null ? ravCible : ravLimite != null ? ravLimite : target; }

        /**
         * Uses the same precedence as rav(), so the label always matches the value shown.
         */
        String ravLabel() {
            return S.t(ravCible != null ? R.string.s_reste_a_vivre_cible
                    : ravLimite != null ? R.string.s_reste_a_vivre_limite : R.string.s_solde_prevu);
        }
    }

    /**
     * Returns null for a null object, a missing key or a JSON null; otherwise the result of
     * JSONObject.optDouble, which gives NaN for a non-numeric value.
     */
    static Double optDouble(JSONObject o, String key) {
        return o == null || o.isNull(key) || !o.has(key) ? null : o.optDouble(key);
    }

    /**
     * Same null rules as optDouble; a non-numeric value comes back as 0 from JSONObject.optLong.
     */
    static Long optLong(JSONObject o, String key) {
        return o == null || o.isNull(key) || !o.has(key) ? null : o.optLong(key);
    }

    static final class Account extends Balances {
        /**
         * Balance fields come from Balances; the fields here are only the account's own.
         */
        long id;
        String name, type, bank, status, ownerName, visibility;
        boolean favorite, inGlobal, mine;
        double initial;
        double pending;
        double planned;
        int pendingCount;
        Double highLimit;

        /**
         * Defaults are "courant" for type, "private" for visibility and "normal" for status.
         * optString never returns null, so the switches in icon and typeLabel always get a string.
         */
        static Account parse(JSONObject o) {
            Account a = new Account();
            a.id = o.optLong("id");
            a.name = o.optString("name");
            a.type = o.optString("type", "courant");
            a.bank = o.optString("bank");
            a.visibility = o.optString("visibility", "private");
            a.ownerName = o.optString("owner_name");
            a.status = o.optString("status", "normal");
            a.favorite = o.optBoolean("favorite");
            a.inGlobal = o.optBoolean("in_global");
            a.mine = o.optBoolean("mine");
            a.initial = o.optDouble("initial", 0);
            a.pending = o.optDouble("pending", 0);
            a.planned = o.optDouble("planned", 0);
            a.pendingCount = o.optInt("pending_count");
            a.highLimit = optDouble(o, "high_limit");
            a.parseBalances(o);
            return a;
        }

        /**
         * Every type not listed, including "courant" and unknown values, gets the bank icon.
         */
        String icon() {
            switch (type) {
                case "joint": return "👥";
                case "epargne": return "🐷";
                case "liquide": return "💵";
                case "credit": return "💳";
                default: return "🏦";
            }
        }

        /**
         * Falls back to the current-account label under the same rule as icon.
         */
        String typeLabel() {
            switch (type) {
                case "joint": return S.t(R.string.s_compte_joint);
                case "epargne": return S.t(R.string.s_epargne);
                case "liquide": return S.t(R.string.s_especes);
                case "credit": return S.t(R.string.s_credit);
                default: return S.t(R.string.s_compte_courant);
            }
        }
    }

    /** Position globale calculée par l'API. */
    static final class Global extends Balances {
        int count;
        String basis = "favorites";

        /**
         * A null object yields an empty Global: level green, zero balances, count 0 and basis
         * "favorites".
         */
        static Global parse(JSONObject o) {
            Global g = new Global();
            if (o == null) return g;
            g.parseBalances(o);
            g.count = o.optInt("accounts_in_global");
            g.basis = o.optString("basis", "favorites");
            return g;
        }
    }

    static final class Category {
        long id;
        String name, type, color, family;
        boolean mine;

        /**
         * A missing type defaults to "depense" and a missing colour to the grey used as the
         * default throughout this file.
         */
        static Category parse(JSONObject o) {
            Category c = new Category();
            c.id = o.optLong("id");
            c.name = o.optString("name");
            c.type = o.optString("type", "depense");
            c.color = o.optString("color", "#64748b");
            c.family = o.optString("family");
            c.mine = o.optBoolean("mine");
            return c;
        }
    }

    /** Référence simple : identifiant, nom, visibilité. */
    static final class Ref {
        long id;
        String name, visibility;

        static Ref parse(JSONObject o) {
            Ref r = new Ref();
            r.id = o.optLong("id");
            r.name = o.optString("name");
            r.visibility = o.optString("visibility", "private");
            return r;
        }

        /**
         * A null array gives an empty list rather than null.
         */
        static List<Ref> list(JSONArray a) {
            List<Ref> out = new ArrayList<>();
            if (a == null) return out;
            for (int i = 0; i < a.length(); i++) out.add(parse(a.optJSONObject(i)));
            return out;
        }
    }

    /** Enveloppe d'une répartition : montant et part, réels et cibles. */
    static final class Envelope {
        String key, label, level;
        double amount;
        double targetAmount;
        double share;
        double targetShare;
        double ratio;

        /**
         * Every number defaults to 0 and the level to "green" when its key is missing.
         */
        static Envelope parse(JSONObject o) {
            Envelope e = new Envelope();
            e.key = o.optString("key");
            e.label = o.optString("label");
            e.level = o.optString("level", "green");
            e.amount = o.optDouble("amount", 0);
            e.targetAmount = o.optDouble("target_amount", 0);
            e.share = o.optDouble("share", 0);
            e.targetShare = o.optDouble("target_share", 0);
            e.ratio = o.optDouble("ratio", 0);
            return e;
        }
    }

    /** Suivi d'un budget par catégorie : dépensé face à une référence. */
    static final class Tracking {
        long categoryId;
        String name, color, level;
        double spent, reference;
        Double ratio;

        /**
         * ratio stays null when missing, unlike spent and reference, which default to 0.
         */
        static Tracking parse(JSONObject o) {
            Tracking t = new Tracking();
            t.categoryId = o.optLong("category_id");
            t.name = o.optString("name");
            t.color = o.optString("color", "#64748b");
            t.level = o.optString("level", "green");
            t.spent = o.optDouble("spent", 0);
            t.reference = o.optDouble("reference", 0);
            t.ratio = optDouble(o, "ratio");
            return t;
        }
    }

    static final class Tx {
        long id;
        long accountId;
        /**
         * Null when the key is missing or JSON null, so "no category" is kept apart from id 0.
         */
        Long categoryId, payeeId, paymentMethodId;
        String date, type, status, notes;
        String accountName, categoryName, categoryColor;
        String payeeName, paymentMethodName, visibility, ownerName;
        double amount, signed;
        boolean mine, canPoint, transferBroken;
        Transfer transfer;

        static Tx parse(JSONObject o) {
            Tx t = new Tx();
            t.id = o.optLong("id");
            t.accountId = o.optLong("account_id");
            t.categoryId = optLong(o, "category_id");
            t.payeeId = optLong(o, "payee_id");
            t.paymentMethodId = optLong(o, "payment_method_id");
            t.date = o.optString("date");
            t.type = o.optString("type", "depense");
            t.status = o.optString("status", "pointe");
            t.notes = o.optString("notes");
            t.accountName = o.optString("account_name");
            // A JSON null name (no category, no payee) reads as "null" through optString, so it
            // is taken as empty.
            t.categoryName = o.isNull("category_name") ? "" : o.optString("category_name");
            t.categoryColor = o.optString("category_color", "#64748b");
            t.payeeName = o.isNull("payee_name") ? "" : o.optString("payee_name");
            t.paymentMethodName = o.optString("payment_method_name");
            t.visibility = o.optString("visibility", "private");
            t.ownerName = o.optString("owner_name");
            t.amount = o.optDouble("amount", 0);
            t.signed = o.optDouble("signed", 0);
            t.mine = o.optBoolean("mine");
            t.canPoint = o.optBoolean("can_point");
            t.transferBroken = o.optBoolean("transfer_broken");
            // Null when there is no "transfer" object, and title() uses that to tell transfers
            // apart.
            t.transfer = Transfer.parse(o.optJSONObject("transfer"));
            return t;
        }

        /** Libellé d'affichage : virement, destinataire, puis première ligne des notes, puis catégorie. */
        String title() {
            // On the debit side the other account is the destination, with a "to" label; otherwise
            // it is the source, with "from". With side "debit" and destination 5, the title is the
            // transfer label, "to" and accountName(5).
            if (transfer != null) {
                long other = "debit".equals(transfer.side) ? transfer.destination : transfer.source;
                return S.t(R.string.s_virement)
                        + S.t("debit".equals(transfer.side) ? R.string.s_vers : R.string.s_depuis)
                        + Store.I.accountName(other);
            }
            // The text fields are never null after parse, so emptiness is the test for absence.
            if (!payeeName.isEmpty()) return payeeName;
            // A limit of 2 splits only at the first newline, so only the first line of the notes
            // is used.
            if (!notes.isEmpty()) return notes.split("\n", 2)[0];
            if (!categoryName.isEmpty()) return categoryName;
            // Last resort: a label derived from the type, where anything other than "recette" or
            // "virement" reads as an expense.
            return S.t("recette".equals(type) ? R.string.s_recette
                    : "virement".equals(type) ? R.string.s_virement_2 : R.string.s_depense);
        }

        String statusLabel() {
            // Any status other than "pointe" or "previsionnel", including unknown values, is shown
            // as pending.
            switch (status) {
                case "pointe": return S.t(R.string.s_pointe);
                case "previsionnel": return S.t(R.string.s_previsionnel_2);
                default: return S.t(R.string.s_en_attente);
            }
        }
    }

    static final class Transfer {
        long debitId, creditId, source, destination;
        String debitStatus, creditStatus, revision;
        String side;
        double amount;

        static Transfer parse(JSONObject o) {
            // A missing object gives null rather than an empty Transfer. Both statuses default to
            // "attente" and the side to "debit".
            if (o == null) return null;
            Transfer t = new Transfer();
            t.debitId = o.optLong("debit_id");
            t.creditId = o.optLong("credit_id");
            t.source = o.optLong("source");
            t.destination = o.optLong("destination");
            t.debitStatus = o.optString("debit_status", "attente");
            t.creditStatus = o.optString("credit_status", "attente");
            t.revision = o.optString("revision");
            t.side = o.optString("side", "debit");
            t.amount = o.optDouble("amount", 0);
            return t;
        }
    }
}
