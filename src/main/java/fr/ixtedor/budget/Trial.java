/*
 * Keeps the 30-day trial in force. The first start's time is written once into the app's own
 * preferences and never moved; the trial runs while less than 30 days have passed since, and a first
 * start after now (a clock set back) counts as over. wrap puts a banner with the days left above the
 * main screen, or, once the trial is over, a notice in place of the screen, which is then hidden.
 * refreshBanner brings the last wrapped screen up to date on resume. push hands a widget's views to
 * the AppWidgetManager while the trial runs, and the pbw_trial layout, whose tap opens the app, once
 * it is over.
 */
package fr.ixtedor.budget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** Période d'essai : bandeau, écran bloqué et widgets une fois l'essai terminé. */
final class Trial {

    static final int DAYS = 30;
    private static final long DAY_MS = 24 * 3600 * 1000L;

    /**
     * The last wrapped page, for refreshBanner; its tag holds its banner, notice and screen, so they
     * live as long as the page.
     */
    private static WeakReference<View> last = new WeakReference<>(null);

    private Trial() {}

    /** Days left in the trial, 0 once it is over; the first call ever records the first start. */
    static long daysLeft(Context ctx) {
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences("ixtedor_budget", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (!sp.contains("first_start")) sp.edit().putLong("first_start", now).commit();
        long first = sp.getLong("first_start", now);
        // A first start after now means the clock was set back: the trial counts as over.
        if (first > now) return 0;
        return Math.max(0, DAYS - (now - first) / DAY_MS);
    }

    /** L'écran avec le bandeau d'essai au-dessus, ou l'avis de fin d'essai à sa place. */
    static View wrap(Activity a, View content) {
        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView banner = Ui.text(a, "", 13, 0xFF15803D, true);
        banner.setBackgroundColor(0xFFDCFCE7);
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        page.addView(banner, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout notice = new LinearLayout(a);
        notice.setOrientation(LinearLayout.VERTICAL);
        notice.setGravity(Gravity.CENTER);
        notice.setBackgroundColor(0xFFFFFFFF);
        notice.setPadding(Ui.dp(a, 24), 0, Ui.dp(a, 24), 0);
        TextView title = Ui.text(a, S.t(R.string.trial_expired), 20, 0xFF202124, true);
        title.setGravity(Gravity.CENTER);
        notice.addView(title);
        TextView sub = Ui.text(a, S.t(R.string.trial_needs), 15, 0xFF5F6368, false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, Ui.dp(a, 10), 0, 0);
        notice.addView(sub);
        page.addView(notice, new LinearLayout.LayoutParams(-1, 0, 1));
        page.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        page.setTag(new View[] {banner, notice, content});
        last = new WeakReference<>(page);
        refreshBanner();
        return page;
    }

    /** Met le bandeau (jours restants) ou l'avis de fin d'essai à jour. */
    static void refreshBanner() {
        View page = last.get();
        if (page == null) return;
        View[] v = (View[]) page.getTag();
        long left = daysLeft(v[0].getContext());
        ((TextView) v[0]).setText(String.format(Ui.loc(), S.t(R.string.trial_open), left));
        v[0].setVisibility(left > 0 ? View.VISIBLE : View.GONE);
        v[1].setVisibility(left > 0 ? View.GONE : View.VISIBLE);
        v[2].setVisibility(left > 0 ? View.VISIBLE : View.GONE);
    }

    /** Affiche le widget pendant l'essai, sinon l'avis de fin d'essai qui ouvre l'application. */
    static void push(Context ctx, AppWidgetManager mgr, int widgetId, RemoteViews views) {
        if (daysLeft(ctx) > 0) {
            mgr.updateAppWidget(widgetId, views);
            return;
        }
        RemoteViews over = new RemoteViews(ctx.getPackageName(), R.layout.pbw_trial);
        over.setTextViewText(R.id.pbt_title, S.t(R.string.trial_expired));
        over.setTextViewText(R.id.pbt_sub, S.t(R.string.trial_needs));
        over.setOnClickPendingIntent(R.id.pbt_root, PendingIntent.getActivity(ctx, widgetId + 8000,
                new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        mgr.updateAppWidget(widgetId, over);
    }
}
