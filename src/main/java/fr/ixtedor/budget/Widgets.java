/*
 * Shared helpers that redraw every placed Budget widget and refresh account data off the main
 * thread. updateAll rebuilds summary widgets and notifies their lists, then updates account
 * widgets; both refresh methods run Store.I.refresh on a named background thread before calling
 * it.
 */
package fr.ixtedor.budget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;

/** Outils communs aux widgets Budget. */
final class Widgets {

    private Widgets() {}

    /** Redessine tous les widgets Budget à partir du cache courant. */
    static void updateAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // Without a widget manager there is nothing to redraw.
        if (mgr == null) return;
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, SummaryWidget.class));
        for (int id : ids) {
            Trial.push(ctx, mgr, id, SummaryWidget.build(ctx, id));
        }
        // One notification covers all summary lists and is skipped when none are placed.
        if (ids.length > 0) mgr.notifyAppWidgetViewDataChanged(ids, R.id.s_list);
        int[] accountIds = mgr.getAppWidgetIds(
                new ComponentName(ctx, AccountWidget.class));
        for (int id : accountIds) AccountWidget.update(ctx, mgr, id);
    }

    /**
     * Actualisation en arrière-plan : tire les comptes puis redessine.
     * Ne fait rien sans session.
     */
    static void refreshInBackground(Context ctx) {
        // The application context is kept so the thread holds no reference to the caller's
        // context.
        Context app = ctx.getApplicationContext();
        // Without a session no thread is started at all.
        if (!new Prefs(app).hasToken()) return;
        new Thread(() -> {
            Store.I.refresh(app);
            updateAll(app);
        }, "ixtedor-budget-widget").start();
    }

    /**
     * Synchro manuelle : tire les comptes AVANT de redessiner, signale le
     * résultat par un toast, et garde le PendingResult vivant le temps du réseau.
     */
    static void refreshNow(Context ctx, BroadcastReceiver.PendingResult result) {
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                // Without a token error stays null, so the toast reflects only the offline flag
                // and widgets are still redrawn from the cache.
                String error = null;
                if (new Prefs(app).hasToken()) {
                    error = Store.I.refresh(app);
                }
                if (error != null) {
                    Ui.toastLater(app, "✗ " + error);
                } else if (Store.I.offline) {
                    Ui.toastLater(app, S.t(R.string.s_hors_connexion_derniers_soldes_connu));
                } else {
                    Ui.toastLater(app, S.t(R.string.s_soldes_a_jour));
                }
                updateAll(app);
            } finally {
                // Finishing in finally releases the broadcast's PendingResult even if refresh or
                // redraw throws.
                result.finish();
            }
        }, "ixtedor-budget-widget").start();
    }
}
