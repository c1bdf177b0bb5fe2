/*
 * Builds the home screen of the budget app as one scrolling column of cards, filled from the
 * shared `Store` state. `rebuild` copies the current snapshot and visible accounts under the store
 * lock. It then either shows a single empty state or stacks these in order: the favourite account,
 * the household total, the other accounts, the month summary, optional category tracking, and a
 * footer. Each card is assembled from the same helpers: `card` for the frame, `figure` for
 * label/value pairs, `gauge` and `bar` for progress. Taps on account cards go back through
 * `OnAccount` with the account id, or 0 for the household card. Taps on category rows go to
 * `MainActivity` when the host is one.
 */
package fr.ixtedor.budget;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vue d'accueil : carte du compte favori, vue globale du foyer, cartes des
 * comptes visibles, bilan du mois (avec enveloppes 50/30/20) et suivi des
 * catégories du mois. Touchez une carte pour le détail.
 */
final class AccountsView extends ScrollView {

    /**
     * Callback the host supplies to open the detail of a tapped card; it receives the account id,
     * or 0 when the household card is tapped.
     */
    interface OnAccount {
        void open(long accountId);
    }

    /**
     * Host activity, used as the context for every view created here and, in `trackingCard`,
     * checked for being a `MainActivity` before opening a category.
     */
    private final Activity activity;
    private final Prefs prefs;
    private final OnAccount onAccount;
    /**
     * Single vertical container inside the scroll view; `rebuild` empties and refills it, so it
     * holds all visible content.
     */
    private final LinearLayout box;

    AccountsView(Activity activity, OnAccount onAccount) {
        super(activity);
        this.activity = activity;
        // A fresh `Prefs` is created per view; it is read on each `rebuild` for the token, the
        // favourite account and the visibility filter.
        this.prefs = new Prefs(activity);
        this.onAccount = onAccount;
        // Lets the content stretch to the viewport height, so the short empty-state layouts still
        // fill the screen.
        setFillViewport(true);
        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding (96 dp) is far larger than the others, leaving room to scroll the
        // last card clear of whatever overlays the bottom of the screen.
        box.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 4), Ui.dp(activity, 12),
                Ui.dp(activity, 96));
        addView(box);
    }

    /**
     * Rebuilds the whole screen from scratch: every child is dropped first, so calling it again
     * after store changes never duplicates cards.
     */
    void rebuild() {
        box.removeAllViews();
        Store.Snapshot s;
        List<Model.Account> visible;
        // Snapshot and visible list are read together under the store lock so they match. The list
        // is copied because the favourite is later removed from it, which must not alter the
        // store's own list.
        synchronized (Store.I) {
            s = Store.I.cur;
            visible = new ArrayList<>(Store.I.visible(prefs));
        }
        // Empty states are checked in priority order: no token, then data not yet loaded, then no
        // visible account. Each shows a single message and returns before any card is built.
        if (!prefs.hasToken()) {
            empty("🔑", S.t(R.string.s_connectez_l_application_a_votre),
                    S.t(R.string.s_roue_dentee_connexion_ixtedor_puis));
            return;
        }
        if (!Store.I.loaded) {
            empty("⏳", S.t(R.string.s_chargement_de_vos_comptes),
                    S.t(R.string.s_touchez_si_rien_ne_s));
            return;
        }
        if (visible.isEmpty()) {
            empty("🏦", S.t(R.string.s_aucun_compte_bancaire),
                    S.t(R.string.s_creez_vos_banques_et_vos));
            return;
        }
        // Suffix appended to every "expected balance" label; it stays empty when the snapshot has
        // no target date, so labels then carry no date.
        String at = s.targetDate.isEmpty() ? "" : S.t(R.string.s_au) + Ui.dayShort(s.targetDate);

        // Compte favori : sa carte est mise en avant, isolée en tête,
        // avant le bilan du foyer.
        Model.Account fav = null;
        long favId = prefs.defaultAccount();
        if (favId != Prefs.GLOBAL) {
            // The loop does not stop at the first hit, so if two visible accounts shared the id,
            // the last one would become the favourite.
            for (Model.Account a : visible) if (a.id == favId) fav = a;
        }
        // The favourite is taken out of the list before the loop below, so its card appears once,
        // at the top with the highlighted border, rather than twice.
        if (fav != null) {
            visible.remove(fav);
            box.addView(accountCard(fav, at, true));
        }

        box.addView(globalCard(s, at));
        for (Model.Account a : visible) {
            box.addView(accountCard(a, at, false));
        }
        box.addView(monthCard(s));
        // The tracking card is skipped entirely when there is nothing to track; the month card is
        // always shown.
        if (!s.tracking.isEmpty()) {
            box.addView(trackingCard(s));
        }

        TextView foot = Ui.text(activity,
                S.t(R.string.s_reste_a_vivre_solde_prevu) + at + S.t(R.string.s_solde_reel_echeances_periodiques_jus),
                11, 0xFF5F6368, false);
        foot.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 10), Ui.dp(activity, 4), 0);
        box.addView(foot);
    }

    /**
     * Fills the container with a centered large icon, a bold title and a grey explanatory text,
     * each as wide as the parent.
     */
    private void empty(String icon, String title, String body) {
        TextView i = Ui.text(activity, icon, 44, 0xFF202124, false);
        i.setGravity(Gravity.CENTER);
        i.setPadding(0, Ui.dp(activity, 48), 0, Ui.dp(activity, 8));
        box.addView(i, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView t = Ui.text(activity, title, 17, 0xFF202124, true);
        t.setGravity(Gravity.CENTER);
        box.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView b = Ui.text(activity, body, 14, 0xFF5F6368, false);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 6), Ui.dp(activity, 16), 0);
        box.addView(b, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Common card frame: vertical, padded, rounded white background with the given border color,
     * full width and a 10 dp gap below. Callers may replace the background, as `globalCard` does.
     */
    private LinearLayout card(int stroke) {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12), Ui.dp(activity, 14), Ui.dp(activity, 12));
        c.setBackground(Ui.round(0xFFFFFFFF, stroke, 18, activity));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.bottomMargin = Ui.dp(activity, 10);
        c.setLayoutParams(p);
        return c;
    }

    /** Les trois chiffres clés côte à côte : pointé, réel, reste à vivre. */
    private LinearLayout figures(Model.Balances b) {
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 8));
        // Each of the three figures gets weight 1 and zero width, so they split the row into equal
        // thirds whatever their text length; pointed and real balances change color when negative.
        row.addView(figure(S.t(R.string.s_solde_pointe_2), Ui.money(b.pointe),
                b.pointe < 0 ? 0xFFDC2626 : 0xFF202124),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(figure(S.t(R.string.s_solde_reel_2), Ui.money(b.reel),
                b.reel < 0 ? 0xFFDC2626 : 0xFF202124),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The label from `ravLabel()` has its "remaining / " separator turned into a line break,
        // so the two-part label wraps inside its narrow column; labels without that separator pass
        // unchanged.
        row.addView(figure(b.ravLabel().replace(S.t(R.string.s_reste_a_vivre) + " / ", S.t(R.string.s_reste_a_vivre) + "\n"), Ui.signed(b.rav()),
                Ui.level(b.level)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return row;
    }

    private LinearLayout figure(String label, String value, int color) {
        LinearLayout fig = new LinearLayout(activity);
        fig.setOrientation(LinearLayout.VERTICAL);
        fig.addView(Ui.text(activity, label, 11, 0xFF5F6368, true));
        TextView v = Ui.text(activity, value, 16, color, true);
        v.setPadding(0, Ui.dp(activity, 2), 0, 0);
        fig.addView(v);
        return fig;
    }

    /** Jauge du reste à vivre, colorée selon le niveau. */
    private View gauge(Model.Balances b) {
        // `b.gauge` is passed as is; the color comes from the balance level through `Ui.level`,
        // the same mapping used for the remaining-to-live figure.
        Gauge g = new Gauge(activity, b.gauge, Ui.level(b.level));
        g.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(activity, 8)));
        return g;
    }

    private TextView detail(Model.Balances b, String at) {
        // The text always starts with the expected balance, then adds a target part and/or a limit
        // part only when those values are non-null. With neither, a fixed "no objective nor low
        // alert" notice is added instead.
        StringBuilder sb = new StringBuilder(S.t(R.string.s_solde_prevu) + at + " : " + Ui.money(b.target));
        if (b.ravCible != null) sb.append(S.t(R.string.s_cible_nette_2)).append(Ui.signed(b.ravCible))
                .append(S.t(R.string.s_objectif)).append(Ui.money(b.objective))
                .append(")");
        if (b.ravLimite != null) sb.append(S.t(R.string.s_limite_3)).append(Ui.signed(b.ravLimite))
                .append(S.t(R.string.s_alerte_basse)).append(Ui.money(b.lowLimit))
                .append(")");
        if (b.ravCible == null && b.ravLimite == null) sb.append(S.t(R.string.s_aucun_objectif_ni_alerte_basse));
        TextView t = Ui.text(activity, sb.toString(), 12, 0xFF5F6368, false);
        t.setPadding(0, Ui.dp(activity, 8), 0, 0);
        return t;
    }

    /** Carte « Vue globale du foyer » : soldes cumulés et reste à vivre
     * cible / limite de l'ensemble des comptes retenus.
     */
    private View globalCard(Store.Snapshot s, String at) {
        // Builds the household card from the snapshot's aggregate, reusing `figure` and `gauge`
        // but laying out two balance figures and two remaining-to-live figures in separate rows.
        Model.Global g = s.global;
        LinearLayout c = card(0xFF15803D);
        c.setBackground(Ui.round(0xFFF0FDF4, 0xFF15803D, 18, activity));
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(activity, "🏠", 22, 0xFF202124, false));
        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPaddingRelative(Ui.dp(activity, 10), 0, 0, 0);
        titles.addView(Ui.text(activity, S.t(R.string.s_vue_globale_foyer), 17, 0xFF202124, true));
        // Perimeter text: "no account" when the count is 0; otherwise the count followed by a
        // "current" or "favourite" suffix depending on whether `basis` equals "courant". For
        // example, 3 with basis "courant" gives "3" plus the current-accounts suffix.
        String perimeter = g.count == 0
                ? S.t(R.string.s_aucun_compte)
                : g.count + S.t("courant".equals(g.basis)
                    ? R.string.s_compte_s_courant_s : R.string.s_compte_s_favori_s);
        titles.addView(Ui.text(activity,
                S.t(R.string.s_soldes_tous_les_comptes_reste) + perimeter,
                12, 0xFF5F6368, false));
        head.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        c.addView(head);

        LinearLayout figs = new LinearLayout(activity);
        figs.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 8));
        figs.addView(figure(S.t(R.string.s_solde_pointe_2), Ui.money(g.pointe),
                g.pointe < 0 ? 0xFFDC2626 : 0xFF202124),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        figs.addView(figure(S.t(R.string.s_solde_reel_2), Ui.money(g.reel),
                g.reel < 0 ? 0xFFDC2626 : 0xFF202124),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        c.addView(figs);

        LinearLayout rav = new LinearLayout(activity);
        rav.setPadding(0, 0, 0, Ui.dp(activity, 8));
        // Null target or limit values are displayed as a signed 0 rather than hidden, so the row
        // layout never changes.
        rav.addView(figure(S.t(R.string.s_reste_a_vivre_cible) + at,
                Ui.signed(g.ravCible == null ? 0 : g.ravCible),
                Ui.level(g.level)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Only the limit figure switches color when negative; the target figure always takes its
        // color from the aggregate level.
        rav.addView(figure(S.t(R.string.s_reste_a_vivre_limite) + at,
                Ui.signed(g.ravLimite == null ? 0 : g.ravLimite),
                g.ravLimite != null && g.ravLimite < 0 ? 0xFFDC2626 : 0xFF202124),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        c.addView(rav);
        c.addView(gauge(g));

        StringBuilder foot = new StringBuilder(S.t(R.string.s_solde_prevu) + at + " : " + Ui.money(g.target));
        // Objective and alert totals are appended only when present.
        if (g.objective != null) foot.append(S.t(R.string.s_objectifs) + Ui.money(g.objective));
        if (g.lowLimit != null) foot.append(S.t(R.string.s_alertes) + Ui.money(g.lowLimit));
        TextView t = Ui.text(activity, foot.toString(), 12, 0xFF5F6368, false);
        t.setPadding(0, Ui.dp(activity, 8), 0, 0);
        c.addView(t);

        // L'id 0 désigne la vue globale, sans compte particulier.
        c.setOnClickListener(v -> onAccount.open(0));
        // The accessibility description repeats both balances and the target, again using 0 when
        // the target is null.
        c.setContentDescription(S.t(R.string.s_vue_globale_du_foyer_solde) + Ui.money(g.pointe)
                + S.t(R.string.s_solde_reel) + Ui.money(g.reel)
                + S.t(R.string.s_reste_a_vivre_cible_2)
                + Ui.signed(g.ravCible != null ? g.ravCible : 0));
        return c;
    }

    /**
     * Account card; `favorite` only changes the border color, while the star before the name
     * follows the account's own `favorite` flag.
     */
    private View accountCard(Model.Account a, String at, boolean favorite) {
        LinearLayout c = card(favorite ? 0xFF15803D : 0xFFE0E3E7);
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = Ui.text(activity, a.icon(), 20, 0xFF202124, false);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(Ui.round(0xFFF1F4F8, 0, 12, activity));
        head.addView(icon, new LinearLayout.LayoutParams(Ui.dp(activity, 40), Ui.dp(activity, 40)));
        LinearLayout hd = new LinearLayout(activity);
        hd.setOrientation(LinearLayout.VERTICAL);
        hd.setPaddingRelative(Ui.dp(activity, 10), 0, 0, 0);
        hd.addView(Ui.text(activity, (a.favorite ? "★ " : "") + a.name, 16, 0xFF202124, true));
        // Subtitle is type label, then the bank when non-empty, then, for accounts not owned by
        // the user, a shared/read-only note that names the owner when one is known.
        hd.addView(Ui.text(activity, a.typeLabel()
                + (a.bank.isEmpty() ? "" : " · " + a.bank)
                + (a.mine ? "" : S.t(R.string.s_partage) + (a.ownerName.isEmpty() ? "" : S.t(R.string.s_par) + a.ownerName) + S.t(R.string.s_lecture_seule)),
                12, 0xFF5F6368, false));
        head.addView(hd, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // A colored badge is added only for the two statuses "alerte_basse" and "plafond"; any
        // other status shows no badge.
        if ("alerte_basse".equals(a.status) || "plafond".equals(a.status)) {
            TextView badge = Ui.text(activity,
                    "alerte_basse".equals(a.status) ? S.t(R.string.s_alerte_basse_2) : S.t(R.string.s_plafond), 11, 0xFFFFFFFF, true);
            badge.setBackground(Ui.round("alerte_basse".equals(a.status) ? 0xFFDC2626 : 0xFFEA580C, 0, 10, activity));
            badge.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 3), Ui.dp(activity, 8), Ui.dp(activity, 3));
            head.addView(badge);
        }
        c.addView(head);
        c.addView(figures(a));
        c.addView(gauge(a));
        c.addView(detail(a, at));
        // The pending line appears only when operations are pending. Its planned part is added
        // only when |planned| exceeds `EPS`: 0.003 is treated as zero, while 0.005 is shown.
        if (a.pendingCount > 0) {
            TextView p = Ui.text(activity,
                    "⏳ " + a.pendingCount + S.t(R.string.s_operation_s_en_attente_de) + Ui.signed(a.pending) + ")"
                    + (Math.abs(a.planned) > EPS ? S.t(R.string.s_previsionnel) + Ui.signed(a.planned) : ""),
                    12, 0xFFE37400, true);
            p.setPadding(0, Ui.dp(activity, 6), 0, 0);
            c.addView(p);
        }
        c.setOnClickListener(v -> onAccount.open(a.id));
        c.setContentDescription(a.name + S.t(R.string.s_solde_pointe) + Ui.money(a.pointe)
                + S.t(R.string.s_solde_reel) + Ui.money(a.reel) + ", " + a.ravLabel() + " "
                + Ui.signed(a.rav()) + S.t(R.string.s_toucher_pour_voir_les_operations));
        return c;
    }

    /**
     * Tolerance below one cent for deciding whether a planned amount is non-zero, so rounding
     * leftovers on doubles are not displayed.
     */
    private static final double EPS = 0.004;

    private View monthCard(Store.Snapshot s) {
        LinearLayout c = card(0xFFE0E3E7);
        // Title is the month name lowercased with the app locale from `Ui.loc()`.
        c.addView(Ui.text(activity, S.t(R.string.s_bilan_de) + Ui.monthName(s.month).toLowerCase(Ui.loc()), 16, 0xFF202124, true));
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(0, Ui.dp(activity, 10), 0, Ui.dp(activity, 6));
        row.addView(figure(S.t(R.string.s_recettes), Ui.money(s.recettes), 0xFF188038),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(figure(S.t(R.string.s_depenses), Ui.money(s.depenses), 0xFFC5221F),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The monthly remainder switches color when negative; income and expense figures keep
        // fixed colors.
        row.addView(figure(S.t(R.string.s_reste_a_vivre), Ui.signed(s.resteMois),
                s.resteMois < 0 ? 0xFFDC2626 : 0xFF16A34A),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        c.addView(row);
        if (!s.envelopes.isEmpty()) {
            c.addView(sectionTitle(S.t(R.string.s_enveloppes_50_30_20_part)));
            for (Model.Envelope e : s.envelopes) {
                // Shares are fractions turned into whole percentages, e.g. share 0.3149 and target
                // 0.30 give 31 and 30.
                String txt = Ui.money(e.amount) + " / " + Ui.money(e.targetAmount) + " ("
                        + Math.round(e.share * 100) + S.t(R.string.s_pour) + Math.round(e.targetShare * 100) + " %)";
                // Only the envelope keyed "epargne" passes its raw ratio to the bar; every other
                // envelope is capped at 1.
                c.addView(bar(e.label, txt, "epargne".equals(e.key) ? e.ratio : Math.min(1, e.ratio),
                        Ui.level(e.level)));
            }
        }
        TextView foot = Ui.text(activity, S.t(R.string.s_hors_operations_previsionnelles_et_h), 11, 0xFF5F6368, false);
        foot.setPadding(0, Ui.dp(activity, 6), 0, 0);
        c.addView(foot);
        return c;
    }

    private View trackingCard(Store.Snapshot s) {
        LinearLayout c = card(0xFFE0E3E7);
        c.addView(Ui.text(activity, S.t(R.string.s_categories_du_mois), 16, 0xFF202124, true));
        TextView intro = Ui.text(activity, S.t(R.string.s_depense_ce_mois_ci_compare), 12, 0xFF5F6368, false);
        intro.setPadding(0, Ui.dp(activity, 2), 0, Ui.dp(activity, 4));
        c.addView(intro);
        int shown = 0;
        for (Model.Tracking t : s.tracking) {
            // At most 12 rows are shown: the 13th item sees `shown` equal to 12 and ends the loop,
            // and later items are dropped.
            if (shown++ >= 12) break;
            String txt = Ui.money(t.spent)
                    + (t.reference > 0 ? " / " + Ui.money(t.reference) : S.t(R.string.s_nouveau));
            // A null ratio fills the bar completely (1.0); others are capped at 1, so overspending
            // never exceeds a full bar.
            View row = bar(t.name, txt, t.ratio == null ? 1.0 : Math.min(1, t.ratio),
                    Ui.level(t.level));
            row.setOnClickListener(v -> {
                // The tap does nothing unless the host activity is a `MainActivity`.
                if (activity instanceof MainActivity)
                    ((MainActivity) activity).openCategory(t.categoryId);
            });
            c.addView(row);
        }
        return c;
    }

    private TextView sectionTitle(String text) {
        TextView t = Ui.text(activity, text, 13, 0xFF5F6368, true);
        t.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 2));
        return t;
    }

    /**
     * Labeled progress row: the label takes the remaining width, the value sits at the right end,
     * and a 6 dp `Gauge` with the given ratio and color sits below. Label and value are joined for
     * accessibility.
     */
    private View bar(String label, String value, double ratio, int color) {
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 4));
        LinearLayout lr = new LinearLayout(activity);
        lr.addView(Ui.text(activity, label, 13, 0xFF202124, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        lr.addView(Ui.text(activity, value, 12, 0xFF5F6368, false));
        wrap.addView(lr);
        Gauge g = new Gauge(activity, ratio, color);
        LinearLayout.LayoutParams gp =
                new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, 6));
        gp.topMargin = Ui.dp(activity, 4);
        wrap.addView(g, gp);
        wrap.setContentDescription(label + ", " + value);
        return wrap;
    }

}
