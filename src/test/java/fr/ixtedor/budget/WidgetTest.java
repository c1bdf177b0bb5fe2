/*
 * The home-screen widgets (issue 7), placed as a launcher places them and filled from the server
 * stand-in: the summary widget and its rows, the account widget from micro to large, the settings
 * screen from the gear, the refresh button and a widget's removal, then WStyle's rules.
 */
package fr.ixtedor.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import fr.ixtedor.budget.stubs.BudgetServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * JUnit builds a new instance for each test, so both fields come from that test's Robolectric
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager mgr = AppWidgetManager.getInstance(app);
    private BudgetServer server;

    @Before public void start() throws Exception { Env.reset(); server = Env.server(); }

    /**
     * refreshButtonAndRemoval stops the server and assigns a new one to this field, so this stops
     * whichever instance is current.
     */
    @After public void stop() { server.stop(); }

    /**
     * Before anyone signs in, the summary widget shows only its empty-state text and the service
     * gives it no rows.
     */
    @Test public void summaryWidgetAndItsRows() throws Exception {
        int id = place(SummaryWidget.class, R.layout.widget_summary);
        assertEquals(str(R.string.s_ouvrez_l_application_pour_la), text(view(id), R.id.s_empty));
        assertEquals(0, rows(id).size());

        Env.signIn(server);
        Store.I.refresh(app);                                   // as after pairing: redraws the widgets
        mgr.updateAppWidgetOptions(id, size(200, 180));
        View w = view(id);
        assertEquals(str(R.string.s_mes_comptes), text(w, R.id.s_title));
        assertTrue(text(w, R.id.s_sub).startsWith(str(R.string.s_reste_a_vivre)));
        assertTrue(!shown(w, R.id.s_c2) && shown(w, R.id.s_c3));   // 200 dp: pointé drops, réel stays
        // Tapping the header starts an intent whose "tab" extra is "ops". The add button and the
        // gear instead name QuickOpActivity and WidgetConfigure as their component.
        assertEquals("ops", tap(w, R.id.s_head).getStringExtra("tab"));
        assertEquals(".QuickOpActivity", to(w, R.id.s_add));
        assertEquals(".WidgetConfigure", to(w, R.id.s_gear));

        // The launcher lays the service's rows out in the list; a row's tap fills its template in.
        List<RemoteViews> rows = rows(id);
        List<Model.Account> visible = Store.I.visible(new Prefs(app));
        // One row for each visible account, plus a leading row that holds the global view, as the
        // check on row 0 below confirms.
        assertEquals(visible.size() + 1, rows.size());
        ListView list = w.findViewById(R.id.s_list);
        // The adapter applies each RemoteViews into a real view under the list, as a host does, so
        // the list can measure, lay out and click them.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int p) { return rows.get(p); }
            public long getItemId(int p) { return p; }
            public View getView(int p, View c, ViewGroup parent) { return rows.get(p).apply(app, parent); }
        });
        list.measure(1 << 30 | 400, 1 << 30 | 800);            // MeasureSpec EXACTLY
        // ListView creates its children only during layout, so getChildAt below would return null
        // without this measure and layout.
        list.layout(0, 0, 400, 800);
        assertEquals(str(R.string.s_vue_globale), text(list.getChildAt(0), R.id.r_name));
        assertTrue(text(list.getChildAt(1), R.id.r_name).endsWith(visible.get(0).name));
        assertFalse(shown(list.getChildAt(1), R.id.r_pointe));
        // Clicking row 1 fills the row's intent into the list's template and starts it on the
        // application, which is why shadowOf(app) returns it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("ops", open.getStringExtra("tab"));

        // MainActivity receives that intent through onNewIntent. The operations view must then be
        // shown and filtered on the first visible account.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().newIntent(open);
        OpsView ops = find(main.get().getWindow().getDecorView(), OpsView.class).get(0);
        assertTrue(ops.isShown() && ops.accountFilter() == visible.get(0).id);
    }

    @Test public void accountWidgetFromMicroToLarge() throws Exception {
        Env.signIn(server);
        int id = place(AccountWidget.class, R.layout.widget_account);
        Env.settle();
        // With no account chosen yet, the widget shows the household global view.
        assertEquals(str(R.string.s_vue_globale_foyer), text(view(id), R.id.a_name));

        Model.Account acc = Store.I.cur.accounts.get(0);
        new Prefs(app).setWidgetAccount(id, acc.id);
        // Index d runs over micro, small, medium and large. The header is shown from d 1, the
        // micro gear only at d 0, and the footer from d 2. The name's text size is expected at 12,
        // 14, 14 and 17.
        int[][] sizes = {{80, 80}, {200, 120}, {250, 180}, {320, 300}};
        for (int d = 0; d < 4; d++) {
            mgr.updateAppWidgetOptions(id, size(sizes[d][0], sizes[d][1]));
            View w = view(id);
            assertTrue(shown(w, R.id.a_header) == d > 0 && shown(w, R.id.a_gear_micro) == (d == 0));
            assertEquals(d >= 2, shown(w, R.id.a_foot));
            // At micro size the account name ends the remainder label instead of a_name.
            assertTrue(text(w, d == 0 ? R.id.a_rav_label : R.id.a_name).endsWith(acc.name));
            assertEquals(d == 3 ? 17 : d == 0 ? 12 : 14, ((TextView) w.findViewById(R.id.a_name)).getTextSize(), 0.01);
        }
        // Only the gauge for the account's level is checked. Its progress is the gauge clamped to
        // 0..1, times 1000: a gauge of 0.4567 gives round(456.7) = 457.
        ProgressBar gauge = view(id).findViewById("red".equals(acc.level) ? R.id.a_gauge_red
                : "orange".equals(acc.level) ? R.id.a_gauge_orange : R.id.a_gauge_green);
        assertTrue(gauge.getVisibility() == View.VISIBLE && gauge.getProgress() == Math.round(Math.max(0, Math.min(1, acc.gauge)) * 1000));

        String[] to = {".MainActivity", ".QuickOpActivity", ".MainActivity", ".AccountWidget"};
        // Account extras expected for click modes 0 to 2. Mode 1 carries the account only when it
        // is the user's own, else 0. Mode 2 expects -1, the default passed to getLongExtra.
        long[] account = {acc.id, acc.mine ? acc.id : 0, -1};      // the four tap actions
        for (int click = 0; click < 4; click++) {
            // The three numbers are the click mode, the theme and the transparency, the same
            // values read back by widgetClick, widgetTheme and widgetTransparency.
            new Prefs(app).setWidgetStyle(id, click, 0, 0);
            AccountWidget.update(app, mgr, id);
            Intent i = tap(view(id), R.id.a_root);
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Mode 3 sends a broadcast to AccountWidget instead of starting an activity, so the
            // last broadcast is checked in place of the tap's result.
            if (click == 3) i = sent.get(sent.size() - 1);
            assertEquals(to[click], i.getComponent().getShortClassName());
            if (click < 3) assertEquals(account[click], i.getLongExtra("account", -1));
        }

        // With an account id that is not in the data, the widget shows the not-found text and its
        // tap opens the settings screen.
        new Prefs(app).setWidgetAccount(id, 999);
        AccountWidget.update(app, mgr, id);
        assertEquals(str(R.string.s_compte_introuvable), text(view(id), R.id.a_name));
        assertEquals(".WidgetConfigure", to(view(id), R.id.a_root));
    }

    @Test public void configureFromTheGear() throws Exception {
        Env.signIn(server);
        int id = place(AccountWidget.class, R.layout.widget_account);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, AccountWidget.class);
        // Gives the manager provider info for this id, as a launcher holds it for a placed widget.
        shadowOf(mgr).putWidgetInfo(id, info);
        Env.settle();
        Intent gear = tap(view(id), R.id.a_gear);

        WidgetConfigure left = Robolectric.buildActivity(WidgetConfigure.class, gear).setup().get();
        // Radio buttons are checked by their ids, 1001 and 1002. Group 2 is the theme group, as
        // the second screen's comments show.
        find(left.getWindow().getDecorView(), RadioGroup.class).get(2).check(1002);
        left.finish();                                          // leaving without saving
        // Finishing without saving must leave RESULT_CANCELED and the widget unconfigured.
        assertTrue(shadowOf(left).getResultCode() == Activity.RESULT_CANCELED && !new Prefs(app).widgetConfigured(id));

        WidgetConfigure conf = Robolectric.buildActivity(WidgetConfigure.class, gear).setup().get();
        View root = conf.getWindow().getDecorView();
        List<RadioGroup> groups = find(root, RadioGroup.class);
        groups.get(0).check(1002);                              // the second account
        groups.get(1).check(1001);                              // a tap adds an operation
        groups.get(2).check(1002);                              // dark
        find(root, SeekBar.class).get(0).setProgress(50);
        // Built with the same theme and transparency as the screen, so its colours are the
        // expected preview ones. The asserted alphas are 255 at transparency 0, 128 at 50, and 26
        // at 90 or 100.
        WStyle dark = new WStyle(conf, 2, 50);
        List<TextView> texts = find(root, TextView.class);       // ends with the preview and the save button
        TextView preview = texts.get(texts.size() - 2);
        assertEquals(dark.text, preview.getCurrentTextColor());
        // The expected fill packs the alpha above the 24-bit background: 128 << 24 | bg.
        assertEquals(dark.alpha << 24 | dark.bg, ((GradientDrawable) preview.getBackground()).getColor().getDefaultColor());
        texts.get(texts.size() - 1).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        View w = view(id);
        assertTrue(text(w, R.id.a_name).endsWith(Store.I.cur.accounts.get(1).name));
        assertEquals(dark.text, ((TextView) w.findViewById(R.id.a_name)).getCurrentTextColor());
        // A transparency of 50 reaches the widget as an image alpha of 128 on the background view.
        assertEquals(128, ((ImageView) w.findViewById(R.id.a_bg)).getImageAlpha());
        assertEquals(".QuickOpActivity", to(w, R.id.a_root));
    }

    @Test public void refreshButtonAndRemoval() throws Exception {
        Env.signIn(server);
        int id = place(SummaryWidget.class, R.layout.widget_summary);
        Env.settle();
        // Three cases follow: with the server up the toast reports fresh balances; once it is
        // stopped, the toast and the subtitle report offline; and an unknown token gives a toast
        // starting with "✗ ".
        assertEquals(str(R.string.s_soldes_a_jour), refresh(id));
        server.stop();
        assertEquals(str(R.string.s_hors_connexion_derniers_soldes_connu), refresh(id));
        assertTrue(text(view(id), R.id.s_sub).endsWith(str(R.string.s_hors_connexion)));
        server = Env.server();
        new Prefs(app).setToken("pbg_unknown");
        assertTrue(refresh(id).startsWith("✗ "));

        Prefs p = new Prefs(app);
        p.setWidgetStyle(id, 3, 2, 40);
        p.setWidgetAccount(id, 1);
        // The deletion broadcast goes straight to SummaryWidget, as the system sends it when a
        // widget is removed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, SummaryWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The broadcast is delivered only when the main looper runs, so the prefs would still be
        // set without this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(p.widgetConfigured(id));
        // The three values set above, 3, 2 and 40, must all read back as a sum of 0 after the
        // removal.
        assertEquals(0, p.widgetClick(id) + p.widgetTheme(id) + p.widgetTransparency(id));
    }

    @Test public void styleRules() {
        int id = place(AccountWidget.class, R.layout.widget_account);
        assertEquals(2, WStyle.density(app, id));               // no size from the launcher yet
        // Each entry is width, height, expected density: 300×90 and 90×300 give 0, 200×149 gives
        // 1, 249×400 gives 2 and 250×240 gives 3.
        for (int[] k : new int[][] {{300, 90, 0}, {90, 300, 0}, {200, 149, 1}, {249, 400, 2}, {250, 240, 3}}) {
            mgr.updateAppWidgetOptions(id, size(k[0], k[1]));
            assertEquals(k[2], WStyle.density(app, id));
        }

        // The arguments are text, width, height and cap, as the comments name them. With room to
        // spare, the result is the cap, 20.
        assertEquals(20, WStyle.fit("1 234 €", 100, 40, 20), 0);   // the cap
        assertEquals(10, WStyle.fit("1 234 €", 43, 40, 20), 0);    // the width
        assertEquals(10, WStyle.fit("€", 500, 13, 20), 0);         // the height
        // A thirteen-character text in a width of 10 is still asserted at 8.
        assertEquals(8, WStyle.fit("123 456 789 €", 10, 40, 20), 0);

        // Theme 1 is opaque white at transparency 0. Themes 2 and 3 differ from it and from each
        // other, and theme 0 follows the system's night mode.
        WStyle light = new WStyle(app, 1, 0), dark = new WStyle(app, 2, 90);
        assertTrue(light.bg == 0xFFFFFF && light.alpha == 255 && dark.alpha == 26);
        assertEquals(26, new WStyle(app, 3, 100).alpha);        // 90 % at most
        assertTrue(dark.bg != light.bg && dark.text != light.text && new WStyle(app, 3, 0).bg != dark.bg);
        assertEquals(light.bg, new WStyle(app, 0, 0).bg);
        // Night mode stays on for the rest of this test, so theme 0 now gives the dark background.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(dark.bg, new WStyle(app, 0, 0).bg);
        assertEquals(light.warn, light.levelColor("red"));
        assertTrue(light.levelColor("orange") != light.levelColor("green"));
    }

    private int place(Class<? extends android.appwidget.AppWidgetProvider> c, int layout) {
        // Creates one widget of that provider and layout and returns its id.
        return shadowOf(mgr).createWidgets(c, layout, 1)[0];
    }

    /**
     * Builds views from the widget's current RemoteViews, so each call reflects the latest update.
     */
    private View view(int id) { return shadowOf(mgr).getViewFor(id); }

    private String str(int id) { return app.getString(id); }

    /** The rows that SummaryWidgetService gives this widget, as the list asks for them. */
    private List<RemoteViews> rows(int id) {
        // The widget id goes in the service intent as a host would put it. onDataSetChanged must
        // run before getCount, as a host calls it first.
        RemoteViewsFactory f = Robolectric.setupService(SummaryWidgetService.class).onGetViewFactory(
                new Intent(app, SummaryWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        f.onDataSetChanged();
        List<RemoteViews> out = new ArrayList<>();
        for (int p = 0; p < f.getCount(); p++) {
            out.add(f.getViewAt(p));
            out.get(p).addFlags(2);                             // the host's FLAG_WIDGET_IS_COLLECTION_CHILD
        }
        return out;
    }

    /** Taps the refresh button and returns the toast once the refresh is over. */
    private String refresh(int id) throws Exception {
        view(id).findViewById(R.id.s_refresh).performClick();
        // Work posted to the main looper by the click runs here, before Env.settle and before the
        // latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        Env.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    private Intent tap(View w, int id) {
        w.findViewById(id).performClick();
        // Returns null when the click only sends a broadcast, which is why
        // accountWidgetFromMicroToLarge reads the broadcasts instead for mode 3.
        return shadowOf(app).getNextStartedActivity();
    }

    private String to(View w, int id) { return tap(w, id).getComponent().getShortClassName(); }

    /**
     * Only the minimum width and the maximum height are set, so every size in these tests is given
     * as that pair.
     */
    private static Bundle size(int w, int h) {
        Bundle b = new Bundle();
        b.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w);
        b.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h);
        return b;
    }

    private static String text(View w, int id) { return ((TextView) w.findViewById(id)).getText().toString(); }

    private static boolean shown(View w, int id) { return w.findViewById(id).getVisibility() == View.VISIBLE; }

    /**
     * Pre-order depth-first search, parent before children. The list follows the view tree's
     * order, which the index lookups such as groups.get(2) and texts.size() - 2 depend on.
     */
    private static <T> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return out;
    }
}
