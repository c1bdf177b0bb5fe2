/*
 * Supplies the rows of the summary widget's list. The system creates a Factory per widget, calls
 * onDataSetChanged to take data from the cached Store model, then asks for getCount rows and a
 * view for each position. Row 0 holds the global totals and rows 1 to n the visible accounts. Each
 * row is coloured, sized to the widget's width and density, and given a fill-in intent with its
 * account id, which completes the template set by SummaryWidget.
 */
package fr.ixtedor.budget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lignes du widget résumé : la vue globale, puis les comptes visibles.
 */
public class SummaryWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing extra gives INVALID_APPWIDGET_ID, which is passed on to the style and size
        // lookups.
        return new Factory(getApplicationContext(), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    private static final class Factory implements RemoteViewsFactory {

        private final Context context;
        private final int widgetId;
        /**
         * Filled in onDataSetChanged; getViewAt reads only these fields, never Store directly.
         */
        private List<Model.Account> items = new ArrayList<>();
        private Model.Global global;

        Factory(Context context, int widgetId) {
            this.context = context;
            this.widgetId = widgetId;
        }

        // ------------------------------------------------------------------ données

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // Lit seulement le cache, jamais le réseau.
            Store.I.loadCache(context);
            Prefs prefs = new Prefs(context);
            // Without a token or any loaded data, both are cleared, so getCount() returns 0 and
            // the widget shows its empty view.
            if (!prefs.hasToken() || !Store.I.loaded) {
                items = new ArrayList<>();
                global = null;
                return;
            }
            items = Store.I.visible(prefs);
            // Locked because refresh() may replace cur concurrently.
            synchronized (Store.I) {
                global = Store.I.cur.global;
            }
        }

        @Override
        public void onDestroy() {
        }

        /**
         * Otherwise one extra row is added for the global view at position 0, so 3 visible
         * accounts give 4 rows.
         */
        @Override
        public int getCount() {
            // 0 quand la liste est vide : sinon la vue vide n'apparaît pas
            return items.isEmpty() ? 0 : items.size() + 1;
        }

        // ------------------------------------------------------------------ lignes

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_summary_item);

            String name;
            double pointe, reel, rav;
            long accountId;
            Model.Balances source;
            if (position == 0) {
                // A blank row is returned when no global totals were taken.
                if (global == null)
                    return row;
                source = global;
                name = S.t(R.string.s_vue_globale);
                // A null ravCible shows as 0.
                rav = global.ravCible != null ? global.ravCible : 0;
                pointe = global.pointe;
                reel = global.reel;
                accountId = 0;
            } else {
                // Positions past the list return a blank row instead of throwing.
                if (position - 1 >= items.size())
                    return row;
                Model.Account c = items.get(position - 1);
                source = c;
                name = (c.favorite ? "★ " : "") + c.name;
                rav = c.rav();
                pointe = c.pointe;
                reel = c.reel;
                accountId = c.id;
            }

            WStyle st = WStyle.of(context, widgetId);
            int density = WStyle.density(context, widgetId);
            // Taille du widget en dp.
            int[] dp = WStyle.sizeDp(context, widgetId);
            boolean big = density == 3;

            row.setTextViewText(R.id.r_name, name);
            st.texts(row, R.id.r_name);
            st.muteds(row, R.id.r_sub);
            row.setTextViewText(R.id.r_pointe, Ui.moneyShort(pointe));
            // Negative amounts use the warning colour.
            row.setTextColor(R.id.r_pointe, pointe < 0 ? st.warn : st.text);
            row.setTextViewText(R.id.r_reel, Ui.moneyShort(reel));
            row.setTextColor(R.id.r_reel, reel < 0 ? st.warn : st.text);
            // Positive remainders get a '+' prefix; zero and negative values appear as
            // Ui.moneyShort renders them.
            row.setTextViewText(R.id.r_rav, (rav > 0 ? "+" : "") + Ui.moneyShort(rav));
            // The level colour is shared by the remainder and the dot.
            int level = st.levelColor(source.level);
            row.setTextColor(R.id.r_rav, level);
            row.setTextColor(R.id.r_dot, level);

            // Les colonnes disparaissent d'abord quand le widget se rétrécit.
            boolean col2 = dp[0] >= 260, col3 = dp[0] >= 190;
            WStyle.show(row, R.id.r_pointe, col2);
            WStyle.show(row, R.id.r_reel, col3);
            // The type and shared label appear only at the roomy density and never on the global
            // row, which has no account.
            WStyle.show(row, R.id.r_sub, big && position > 0);
            if (big && position > 0)
                row.setTextViewText(R.id.r_sub, items.get(position - 1).typeLabel()
                        + (items.get(position - 1).mine ? "" : S.t(R.string.s_partage)));

            // Largeur d'une unité de colonne : seules les colonnes visibles comptent.
            float unit = (dp[0] - 32) / ((col2 ? 1f : 0) + 1.5f + (col3 ? 1f : 0) + 1.1f);

            // Chaque montant est dimensionné pour tenir dans sa cellule ; celle du RAV est 10 % plus large.
            float base = big ? 17f : 14f;
            // unit splits the width minus 32 dp by weights of 1 for pointe and 1 for reel when
            // visible, a fixed 1.5, and 1.1 for RAV. At 300 dp all cells show, so unit = 268 / 4.6
            // ≈ 58.3 and the RAV cell ≈ 64.1. At 200 dp pointe hides, so unit = 168 / 3.6 ≈ 46.7.
            // The base text size is 17 when roomy, else 14.
            String sPointe = Ui.moneyShort(pointe), sReel = Ui.moneyShort(reel),
                    sRav = (rav > 0 ? "+" : "") + Ui.moneyShort(rav);
            WStyle.sizeDp(row, R.id.r_name, big ? 15 : 13);
            // Each amount's size comes from WStyle.fit with its text, its cell width, 30f and the
            // base size.
            WStyle.sizeDp(row, R.id.r_pointe, WStyle.fit(sPointe, unit, 30f, base));
            WStyle.sizeDp(row, R.id.r_reel, WStyle.fit(sReel, unit, 30f, base));
            WStyle.sizeDp(row, R.id.r_rav, WStyle.fit(sRav, unit * 1.1f, 30f, base));

            row.setContentDescription(R.id.r_root,
                    name + S.t(R.string.s_pointe_4) + Ui.money(pointe) + S.t(R.string.s_reel) + Ui.money(reel)
                            + S.t(R.string.s_reste_a_vivre_2) + Ui.signed(rav));
            // Row 0 sends account 0 for the global view; on tap this fill-in merges into the
            // template's MainActivity intent.
            row.setOnClickFillInIntent(R.id.r_root, new Intent().putExtra("account", accountId));
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // null lets the default loading view be used.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Vue globale : -1 ; sinon l'id du compte.
            if (position == 0)
                return -1;
            // The global row's id is -1 and accounts use their own id, which hasStableIds relies
            // on; a position past the list falls back to the position number.
            return position - 1 < items.size() ? items.get(position - 1).id : position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
