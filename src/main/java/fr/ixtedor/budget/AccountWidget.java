/*
 * Draws a home-screen widget with one account's balances, or the whole household's, from the
 * locally cached Store. update reads the widget's settings from Prefs and picks one of three
 * screens: a sign-in or open-the-app prompt, an account-not-found screen, or the balances. It then
 * themes the views with applyStyle, sizes the amounts with fitBody and hands the views to
 * Trial.push. The refresh button sends ACTION_REFRESH back to this provider, and onReceive passes
 * it to Widgets.refreshNow. Request codes are offset by the widget id (4000 to 7000), so each
 * widget and each tap target gets its own PendingIntent.
 */
package fr.ixtedor.budget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/** Widget « compte » : thème, ajustement texte/cibles, taps configurables. */
public class AccountWidget extends AppWidgetProvider {

    /**
     * refresh() builds its broadcast with this action and onReceive matches on it, so both must
     * use the same string.
     */
    static final String ACTION_REFRESH = "fr.ixtedor.budget.widget.REFRESH_ACCOUNT";

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code, so a changed account id reaches the next tap.
     */
    private static final int PI_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Each widget is drawn from the current cache before a background refresh is requested, so
        // it shows data without waiting for the network.
        for (int id : ids) update(ctx, mgr, id);
        Widgets.refreshInBackground(ctx);
    }

    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) {
        // Resizing changes the density and cell size that applyStyle and fitBody read, so the
        // widget is rebuilt at once.
        update(c, m, id);                                           // reflow immédiat
    }

    @Override public void onDeleted(Context c, int[] ids) {
        Prefs p = new Prefs(c);
        // Drops the per-widget settings, such as account and tap mode, of widgets the user
        // removed.
        for (int id : ids) p.forgetWidget(id);
    }

    static void update(Context ctx, AppWidgetManager mgr, int wid) {
        Prefs p = new Prefs(ctx);
        // Must run before Store.I.loaded and the account lookup below are read.
        Store.I.loadCache(ctx);                                     // le cache local
        WStyle ws = WStyle.of(ctx, wid);
        int density = WStyle.density(ctx, wid);
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_account);

        // GLOBAL means the global household view; another id missing from the cache leads to the
        // not-found screen.
        long accId = p.widgetAccount(wid);
        Model.Account acc = accId == Prefs.GLOBAL ? null : Store.I.account(accId);

        applyStyle(ctx, v, ws, density, wid);
        // Gear and refresh taps are set before the early returns, so they work on all three
        // screens.
        v.setOnClickPendingIntent(R.id.a_gear, WidgetConfigure.pending(ctx, wid));
        v.setOnClickPendingIntent(R.id.a_gear_micro, WidgetConfigure.pending(ctx, wid));
        v.setOnClickPendingIntent(R.id.a_refresh, refresh(ctx, wid));

        // Pas de session ou cache non chargé : invite, un seul tap vers l'app
        if (!p.hasToken() || !Store.I.loaded) {
            v.setTextViewText(R.id.a_icon, "💶");
            v.setTextViewText(R.id.a_name, "Ixtedor Budget");
            v.setTextViewText(R.id.a_sub, S.t(p.hasToken() ? R.string.s_ouvrez_l_application : R.string.s_connectez_l_application));
            for (int t : new int[]{R.id.a_pointe, R.id.a_reel, R.id.a_rav})
                v.setTextViewText(t, "—");
            v.setTextViewText(R.id.a_status, "");
            gauge(v, ws, "green", 0);
            // Uses the same request code as pAcc and also targets MainActivity, so both share one
            // PendingIntent slot, and FLAG_UPDATE_CURRENT keeps whichever extras the latest render
            // supplied.
            PendingIntent open = PendingIntent.getActivity(ctx, wid + 5000, new Intent(ctx, MainActivity.class), PI_FLAGS);
            v.setOnClickPendingIntent(R.id.a_root, open);
            v.setOnClickPendingIntent(R.id.a_add, open);
            fitBody(ctx, v, wid, density, "Ixtedor Budget", "—", "—", "—");
            Trial.push(ctx, mgr, wid, v);
            return;
        }
        // Compte introuvable (supprimé, ou plus partagé)
        if (accId != Prefs.GLOBAL && acc == null) {
            v.setTextViewText(R.id.a_icon, "🏦");
            v.setTextViewText(R.id.a_name, S.t(R.string.s_compte_introuvable));
            v.setTextViewText(R.id.a_sub, S.t(R.string.s_supprime_ou_plus_partage_reconfigure));
            for (int t : new int[]{R.id.a_pointe, R.id.a_reel, R.id.a_rav})
                v.setTextViewText(t, "—");
            v.setTextViewText(R.id.a_status, "");
            gauge(v, ws, "green", 0);
            v.setOnClickPendingIntent(R.id.a_root, WidgetConfigure.pending(ctx, wid));
            // Shares request code wid + 6000 with pQuick, so it is the same PendingIntent slot.
            v.setOnClickPendingIntent(R.id.a_add, PendingIntent.getActivity(ctx, wid + 6000,
                    new Intent(ctx, QuickOpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), PI_FLAGS));
            fitBody(ctx, v, wid, density, S.t(R.string.s_compte_introuvable), "—", "—", "—");
            Trial.push(ctx, mgr, wid, v);
            return;
        }

        String target;
        // targetDate is read while holding the Store.I monitor.
        synchronized (Store.I) {
            target = Store.I.cur.targetDate;
        }
        // An empty target date leaves out the "au <day>" suffix in the footer and the
        // accessibility text.
        String targetPart = target.isEmpty() ? "" : (S.t(R.string.s_au) + Ui.dayShort(target));
        final Model.Balances balances;
        final String nameLine, subLine;
        // acc can only be null here when accId is GLOBAL, because the not-found case has already
        // returned.
        if (acc == null) {                                          // vue globale du foyer
            balances = Store.I.cur.global;
            nameLine = S.t(R.string.s_vue_globale_foyer);
            subLine = Store.I.cur.accounts.size() + S.t(R.string.s_compte_s);
            v.setTextViewText(R.id.a_icon, "🏠");
        } else {
            // The account is itself used as the Balances source.
            balances = acc;
            nameLine = (acc.favorite ? "★ " : "") + acc.name;
            subLine = acc.typeLabel() + (acc.mine ? "" : S.t(R.string.s_partage));
            v.setTextViewText(R.id.a_icon, acc.icon());
        }
        v.setTextViewText(R.id.a_name, nameLine);
        v.setTextViewText(R.id.a_sub, subLine + (Store.I.offline ? S.t(R.string.s_hors_connexion) : ""));
        v.setTextViewText(R.id.a_pointe, Ui.moneyShort(balances.pointe));
        // A negative amount is drawn in the theme's warning colour.
        v.setTextColor(R.id.a_pointe, balances.pointe < 0 ? ws.warn : ws.text);
        v.setTextViewText(R.id.a_reel, Ui.moneyShort(balances.reel));
        v.setTextColor(R.id.a_reel, balances.reel < 0 ? ws.warn : ws.text);

        // An account without ravCible falls back to a limit or a projected balance, and the footer
        // wording follows from that.
        boolean limited = acc != null && balances.ravCible == null;
        // The global view shows ravCible, or 0 when it is absent; an account shows acc.rav().
        double rav = acc == null ? (balances.ravCible == null ? 0 : balances.ravCible) : balances.rav();
        // Label order: the global view or a set ravCible gives "reste à vivre", then a limit gives
        // "RAV limite", otherwise "solde prévu".
        String ravLabel = S.t(acc == null ? R.string.s_reste_a_vivre
                : (balances.ravCible == null ? (balances.ravLimite != null ? R.string.s_rav_limite : R.string.s_solde_prevu) : R.string.s_reste_a_vivre));
        v.setTextViewText(R.id.a_rav_label, ravLabel);
        // Only target or limit values get an explicit plus: 120 gives "+" plus moneyShort(120),
        // while a plain projected balance of 120 has no sign. Zero never gets a plus.
        String ravValue = (acc == null || balances.ravCible != null || balances.ravLimite != null)
                ? ((rav > 0 ? "+" : "") + Ui.moneyShort(rav)) : Ui.moneyShort(rav);
        v.setTextViewText(R.id.a_rav, ravValue);
        v.setTextColor(R.id.a_rav, ws.levelColor(balances.level));
        gauge(v, ws, balances.level, balances.gauge);

        // Pied d'information.
        StringBuilder status = new StringBuilder();
        // The footer starts with "cible nette" unless limited; if limited it says "limite" or
        // "prévu", then adds the target date.
        status.append(S.t(!limited ? R.string.s_cible_nette
                : (balances.ravLimite != null ? R.string.s_limite : R.string.s_prevu))).append(targetPart);
        // The limit is added only next to a real target, since a limited account already shows it
        // as its main value.
        if (balances.ravLimite != null && !limited) status.append(S.t(R.string.s_limite_2)).append(Ui.signed(balances.ravLimite));
        // Pending operations go on a second footer line.
        if (acc != null && acc.pendingCount > 0) status.append("\n⏳ ").append(acc.pendingCount).append(S.t(R.string.s_a_pointer));
        v.setTextViewText(R.id.a_status, status.toString());
        // The accessibility text uses full Ui.money amounts instead of the short forms shown on
        // screen.
        v.setContentDescription(R.id.a_body, nameLine + S.t(R.string.s_solde_pointe) + Ui.money(balances.pointe)
                + S.t(R.string.s_solde_reel) + Ui.money(balances.reel)
                + S.t(R.string.s_reste_a_vivre_2) + Ui.signed(rav) + targetPart);

        // Cibles : onglet compte / nouvelle op / app / actualisation, selon la préférence
        Intent mainAcc = new Intent(ctx, MainActivity.class).putExtra("tab", "ops")
                .putExtra("account", acc == null ? 0L : acc.id)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only the user's own account is preselected; shared accounts and the global view pass 0.
        Intent quick = new Intent(ctx, QuickOpActivity.class)
                .putExtra("account", acc == null || !acc.mine ? 0L : acc.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pAcc = PendingIntent.getActivity(ctx, wid + 5000, mainAcc, PI_FLAGS);
        PendingIntent pQuick = PendingIntent.getActivity(ctx, wid + 6000, quick, PI_FLAGS);
        // Tap modes: CLICK_ADD adds an operation, CLICK_APP opens the app, CLICK_REFRESH
        // refreshes, any other value opens the account's operations tab.
        int click = p.widgetClick(wid);
        PendingIntent pMain = click == Prefs.CLICK_ADD ? pQuick
                : click == Prefs.CLICK_APP ? PendingIntent.getActivity(ctx, wid + 7000, new Intent(ctx, MainActivity.class), PI_FLAGS)
                : click == Prefs.CLICK_REFRESH ? refresh(ctx, wid) : pAcc;
        v.setOnClickPendingIntent(R.id.a_root, pMain);
        // The add button always opens quick entry, whatever the tap mode.
        v.setOnClickPendingIntent(R.id.a_add, pQuick);

        // Passes the exact strings shown on screen, so font sizes are computed for the real text.
        fitBody(ctx, v, wid, density, nameLine, Ui.moneyShort(balances.pointe), Ui.moneyShort(balances.reel), ravValue);
        Trial.push(ctx, mgr, wid, v);
    }

    // ---- style, densité, ajustement ----

    private static void applyStyle(Context ctx, RemoteViews v, WStyle ws, int density, int wid) {
        ws.background(v, R.id.a_bg);
        ws.texts(v, R.id.a_name, R.id.a_pointe, R.id.a_reel);
        ws.muteds(v, R.id.a_gear_micro, R.id.a_sub, R.id.a_l_pointe, R.id.a_l_reel,
                R.id.a_rav_label, R.id.a_status, R.id.a_gear);
        ws.accents(v, R.id.a_refresh);
        ws.chip(v, R.id.a_icon); ws.button(v, R.id.a_add);
        // Density runs from 0 (micro) to 3 (large); fitBody reads the same scale.
        boolean micro = density == 0;
        boolean large = density == 3;
        WStyle.show(v, R.id.a_header, !micro);
        int pad = Ui.dp(ctx, micro ? 4 : 10);
        v.setViewPadding(R.id.a_content, pad, pad, pad, pad);
        WStyle.show(v, R.id.a_gear_micro, micro);
        WStyle.show(v, R.id.a_icon, !micro);
        WStyle.show(v, R.id.a_sub, !micro);
        WStyle.show(v, R.id.a_refresh, !micro);
        WStyle.show(v, R.id.a_foot, density >= 2);                  // pied visible à partir de la densité 2
        WStyle.size(v, R.id.a_name, large ? 17 : (micro ? 12 : 14));
        WStyle.size(v, R.id.a_sub, large ? 13 : 11);
        WStyle.size(v, R.id.a_status, large ? 13 : 11);
    }

    /** Ajuste les montants à leur cellule. */
    private static void fitBody(Context ctx, RemoteViews v, int wid, int density,
                                String name, String pointe, String reel, String rav) {
        // cell[0] is treated as width and cell[1] as height, both in dp.
        int[] cell = WStyle.sizeDp(ctx, wid);
        boolean micro = density == 0, tall = density == 3;
        // Narrow cells drop columns: under 150 only the RAV stays, and from 150 to 209 réel joins
        // it.
        boolean showCols = !micro && cell[0] >= 210;
        boolean showReel = !micro && cell[0] >= 150;
        int pad = micro ? 8 : 20;
        // For a width of 250: three columns give cols 3.2 and colW = 230 / 3.2 ≈ 71.9, so the RAV
        // gets about 86.3.
        float cols = (showCols ? 1 : 0) + (showReel ? 1 : 0) + 1.2f; // le RAV pèse 1.2×
        float colW = (cell[0] - pad) / cols;
        // Subtracts padding, the 36 header unless micro, a 6 gap and the 42 footer from density 2.
        // Height 180 at density 2 leaves 76, so labels show and valH is 62.
        float availH = cell[1] - pad - (micro ? 0 : 36) - 6 - (density >= 2 ? 42 : 0);
        boolean labels = availH >= 36;
        float valH = availH - (labels ? 14 : 0);
        float cap = tall ? 28 : 20;

        WStyle.show(v, R.id.a_col_pointe, showCols);
        WStyle.show(v, R.id.a_col_reel, showReel);
        WStyle.show(v, R.id.a_l_pointe, labels);
        WStyle.show(v, R.id.a_l_reel, labels);
        WStyle.show(v, R.id.a_rav_label, labels || micro);
        // In micro the header is hidden, so the RAV label shows the account name instead.
        if (micro) v.setTextViewText(R.id.a_rav_label, name);
        WStyle.sizeDp(v, R.id.a_l_pointe, tall ? 13 : 11);
        WStyle.sizeDp(v, R.id.a_l_reel, tall ? 13 : 11);
        WStyle.sizeDp(v, R.id.a_rav_label, tall ? 13 : 11);
        WStyle.sizeDp(v, R.id.a_pointe, WStyle.fit(pointe, colW, valH, cap));
        WStyle.sizeDp(v, R.id.a_reel, WStyle.fit(reel, colW, valH, cap));
        // The RAV gets its wider 1.2× share and a cap 2 larger than the other amounts.
        WStyle.sizeDp(v, R.id.a_rav, WStyle.fit(rav, colW * 1.2f, valH, cap + 2));
    }

    private static void gauge(RemoteViews v, WStyle ws, String level, double ratio) {
        int[] ids = {R.id.a_gauge_green, R.id.a_gauge_orange, R.id.a_gauge_red};
        // Exactly one bar is visible; any level other than red or orange shows green.
        int active = "red".equals(level) ? 2 : "orange".equals(level) ? 1 : 0;
        for (int i = 0; i < ids.length; i++) {
            v.setViewVisibility(ids[i], i == active ? View.VISIBLE : View.GONE);
            // The ratio is clamped to 0..1 and scaled to 1000, so 0.4567 gives 457 and 1.3 gives
            // 1000. All three bars get the value, so switching level keeps the progress.
            v.setProgressBar(ids[i], 1000, (int) Math.round(Math.max(0, Math.min(1, ratio)) * 1000), false);
        }
    }

    private static PendingIntent refresh(Context ctx, int wid) {
        Intent r = new Intent(ctx, AccountWidget.class).setAction(ACTION_REFRESH);
        // The intent is explicit to this class; wid + 4000 keeps each widget's refresh
        // PendingIntent separate.
        return PendingIntent.getBroadcast(ctx, wid + 4000, r, PI_FLAGS);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        // The superclass still dispatches the standard widget broadcasts such as update and
        // delete.
        super.onReceive(ctx, intent);
        // goAsync's PendingResult is handed over so the refresh can outlive onReceive.
        if (ACTION_REFRESH.equals(intent.getAction())) Widgets.refreshNow(ctx, goAsync());
    }
}
