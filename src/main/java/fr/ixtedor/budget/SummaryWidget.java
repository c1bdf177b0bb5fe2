/*
 * Draws the home-screen summary widget. build() assembles the header, subtitle and click targets
 * from the cached Store model and from each widget's style, size and click preferences, while the
 * account rows come from SummaryWidgetService through a remote adapter. onUpdate pushes the views
 * through Trial.push, makes the list reload its data, then starts a background refresh. The
 * refresh button sends ACTION_REFRESH back to this receiver, which runs Widgets.refreshNow under
 * goAsync().
 */
package fr.ixtedor.budget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Widget d'accueil : la liste des comptes, fournie par SummaryWidgetService depuis le
 * cache du modèle. Le bouton « actualiser » déclenche un rechargement réseau.
 */
public class SummaryWidget extends AppWidgetProvider {

    static final String ACTION_REFRESH = "fr.ixtedor.budget.widget.REFRESH_SUMMARY";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids)
            Trial.push(context, manager, id, build(context, id));
        // notifyAppWidgetViewDataChanged makes the service factory rerun onDataSetChanged;
        // redrawing the shell alone would leave the old rows.
        manager.notifyAppWidgetViewDataChanged(ids, R.id.s_list);
        // The shell is drawn from cache first so the widget shows figures at once; the network
        // refresh then updates it again.
        Widgets.refreshInBackground(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle opts) {
        // A resize changes density and width, which decide the visible columns and text sizes both
        // here and in each row, so both are rebuilt.
        Trial.push(context, manager, id, build(context, id));
        manager.notifyAppWidgetViewDataChanged(id, R.id.s_list);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        Prefs p = new Prefs(context);
        for (int id : ids)
            p.forgetWidget(id);
    }

    static RemoteViews build(Context context, int appWidgetId) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_summary);
        Prefs prefs = new Prefs(context);
        // Reads the disk cache only if nothing is loaded yet; build() itself never uses the
        // network.
        Store.I.loadCache(context);
        WStyle st = WStyle.of(context, appWidgetId);
        int density = WStyle.density(context, appWidgetId);

        // Date cible du reste à vivre, telle que renvoyée par le serveur.
        String target;
        // Read under the Store lock because refresh() may swap cur from another thread.
        synchronized (Store.I) {
            target = Store.I.cur.targetDate;
        }

        v.setTextViewText(R.id.s_title, S.t(R.string.s_mes_comptes));
        String sub;
        // Three states: no token asks the user to connect, loaded data shows the remainder label
        // with the target day and an offline tag, otherwise the user is asked to open the app.
        if (!prefs.hasToken())
            sub = S.t(R.string.s_connectez_l_application);
        else if (Store.I.loaded)
            sub = S.t(R.string.s_reste_a_vivre) + (target.isEmpty() ? "" : S.t(R.string.s_au) + Ui.dayShort(target))
                    + (Store.I.offline ? S.t(R.string.s_hors_connexion) : "");
        else
            sub = S.t(R.string.s_ouvrez_l_application);
        v.setTextViewText(R.id.s_sub, sub);

        Intent svc = new Intent(context, SummaryWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so the widget id is also encoded in the data URI;
        // without it every widget would be bound to the same service factory.
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        v.setRemoteAdapter(R.id.s_list, svc);
        // The empty view appears whenever the factory's getCount() returns 0.
        v.setEmptyView(R.id.s_list, R.id.s_empty);
        v.setTextViewText(R.id.s_empty, S.t(prefs.hasToken()
                ? R.string.s_aucun_compte_a_afficher
                : R.string.s_ouvrez_l_application_pour_la));

        st.background(v, R.id.s_bg);
        st.texts(v, R.id.s_title);
        st.muteds(v, R.id.s_sub, R.id.s_c1, R.id.s_c2, R.id.s_c3, R.id.s_c4, R.id.s_empty, R.id.s_gear);
        st.accents(v, R.id.s_refresh);
        st.button(v, R.id.s_add);

        // Densité : compact = en-tête seul, serré = sans sous-titre, en-têtes de colonnes à partir
        // de 2, grand = texte un cran plus grand.
        boolean compact = density == 0, tight = density == 1, roomy = density == 3;
        // Density 0 is compact, 1 tight, 3 roomy, and 2 the middle setting.
        WStyle.show(v, R.id.s_sub, !compact && !tight); // « RAV au … » bavard : caché en serré
        WStyle.show(v, R.id.s_cols, density >= 2);
        // Each row in SummaryWidgetService uses the same width thresholds, so column headers and
        // cells hide together: a 200 dp widget keeps c3 but hides c2, and one under 190 dp hides
        // both.
        int[] dp = WStyle.sizeDp(context, appWidgetId);
        // La largeur masque les colonnes.
        WStyle.show(v, R.id.s_c2, dp[0] >= 260);
        WStyle.show(v, R.id.s_c3, dp[0] >= 190);
        int pad = Ui.dp(context, compact ? 4 : 10);
        v.setViewPadding(R.id.s_content, pad, pad, pad, pad);
        // En compact, seul l'engrenage reste : liste, actualiser et + sont masqués.
        v.setOnClickPendingIntent(R.id.s_gear, WidgetConfigure.pending(context, appWidgetId));
        WStyle.show(v, R.id.s_listwrap, !compact);
        WStyle.show(v, R.id.s_refresh, !compact);
        WStyle.show(v, R.id.s_add, !compact);
        WStyle.show(v, R.id.s_sub, !compact && !tight);
        // Densité grande : texte un cran plus grand.
        WStyle.size(v, R.id.s_title, roomy ? 17 : 15);
        WStyle.size(v, R.id.s_sub, roomy ? 13 : 11);
        for (int tid : new int[] {R.id.s_c1, R.id.s_c2, R.id.s_c3, R.id.s_c4})
            WStyle.size(v, tid, roomy ? 12 : 10);

        // Les boutons le long de l'en-tête sont individuellement cliquables ; le reste de
        // l'en-tête (le titre) porte la destination choisie pour ce widget.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code and intent identify each PendingIntent; the header options below reuse
        // codes 1 and 2 with identical intents, so they resolve to these same PendingIntents.
        v.setOnClickPendingIntent(R.id.s_refresh, PendingIntent.getBroadcast(context, 1,
                new Intent(context, SummaryWidget.class).setAction(ACTION_REFRESH), flags));
        v.setOnClickPendingIntent(R.id.s_add, PendingIntent.getActivity(context, 2,
                new Intent(context, QuickOpActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), flags));
        v.setOnClickPendingIntent(R.id.s_gear, WidgetConfigure.pending(context, appWidgetId));
        // Le reste de l'en-tête suit l'option de clic réglée pour ce widget.
        PendingIntent headTap;
        // CLICK_OPS opens the operations tab, CLICK_ADD the quick-entry screen and CLICK_REFRESH a
        // refresh; any other value, CLICK_APP included, opens the main screen.
        switch (prefs.widgetClick(appWidgetId)) {
            case Prefs.CLICK_OPS: headTap = PendingIntent.getActivity(context, 8, new Intent(context, MainActivity.class)
                    .putExtra("tab", "ops")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), flags); break;
            case Prefs.CLICK_ADD: headTap = PendingIntent.getActivity(context, 2, new Intent(context, QuickOpActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), flags); break;
            case Prefs.CLICK_REFRESH: headTap = PendingIntent.getBroadcast(context, 1, new Intent(context, SummaryWidget.class)
                    .setAction(ACTION_REFRESH), flags); break;
            default: headTap = PendingIntent.getActivity(context, 3, new Intent(context, MainActivity.class), flags);
        }
        v.setOnClickPendingIntent(R.id.s_head, headTap);
        // Un tap sur une ligne ouvre les opérations du compte.
        int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE : 0;
        // This template is the only mutable PendingIntent, so each row's fill-in can add its
        // account extra. Its request code appWidgetId * 10 + 4 differs per widget (14 for widget
        // 1), and FLAG_MUTABLE is only set from Android 12 (S).
        v.setPendingIntentTemplate(R.id.s_list, PendingIntent.getActivity(context, appWidgetId * 10 + 4,
                new Intent(context, MainActivity.class).putExtra("tab", "ops")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | mutable));
        return v;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive routes the standard widget broadcasts to onUpdate and onDeleted;
        // goAsync() hands refreshNow a PendingResult so the broadcast can outlive this method's
        // return.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction()))
            Widgets.refreshNow(context, goAsync());
    }
}
