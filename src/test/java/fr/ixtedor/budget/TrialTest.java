/*
 * The trial: a first start shows the banner with 30 days left above the full screen; past the
 * period, the main screen shows only the notice and both kinds of widget show pbw_trial; an open
 * screen that outlives the period and a clock set back before the first start show the notice too.
 */
package fr.ixtedor.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * These tests drive the trial through the long stored under "first_start" in the "ixtedor_budget"
 * preferences, which they move relative to the real clock. The remaining days and the expired
 * notice then show up on the main screen and on both widget kinds. Env.reset runs before each
 * test, and the test that writes no start leaves the app to begin its own trial.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {

    /**
     * A long, so products such as 31 * DAY (2,678,400,000 ms) are computed in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        Env.reset();
    }

    /**
     * No first_start is written, so this start begins the trial, with all 30 days left.
     */
    @Test public void firstStartShowsDaysLeftAndTheScreen() {
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        assertTrue(MainTest.shown(root, "Version d'essai : 30 jour(s) restant(s)"));
        assertTrue(MainTest.shown(root, ctx.getString(R.string.s_connectez_l_application_a_votre)));
        assertFalse(MainTest.shown(root, ctx.getString(R.string.trial_expired)));
    }

    @Test public void pastThePeriodOnlyTheNoticeRemains() {
        // A start 31 days back is past the 30-day period.
        firstStart(System.currentTimeMillis() - 31 * DAY);
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        assertTrue(MainTest.shown(root, ctx.getString(R.string.trial_expired)));
        assertTrue(MainTest.shown(root, ctx.getString(R.string.trial_needs)));
        assertFalse(MainTest.shown(root, ctx.getString(R.string.s_connectez_l_application_a_votre)));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // One widget of each kind is created, and updateAll redraws both; each title must then
        // read the expired text.
        int summary = widgets.createWidgets(SummaryWidget.class, R.layout.widget_summary, 1)[0];
        int account = widgets.createWidgets(AccountWidget.class, R.layout.widget_account, 1)[0];
        Widgets.updateAll(ctx);
        for (int id : new int[] {summary, account}) {
            TextView title = widgets.getViewFor(id).findViewById(R.id.pbt_title);
            assertEquals(ctx.getString(R.string.trial_expired), title.getText().toString());
        }
    }

    @Test public void anOpenScreenCannotOutlastThePeriod() {
        long now = System.currentTimeMillis();
        // A start 29.5 days back leaves half a day, which the banner shows as 1 day, so a part day
        // counts as a whole one.
        firstStart(now - 29 * DAY - DAY / 2);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View root = main.get().getWindow().getDecorView();
        assertTrue(MainTest.shown(root, "Version d'essai : 1 jour(s) restant(s)"));
        main.pause().stop();
        // A collection while in the background, then the resume one day later.
        WeakReference<Object> probe = new WeakReference<>(new Object());
        // The loop stops once a collection has cleared the probe, after at most 20 tries.
        for (int i = 0; i < 20 && probe.get() != null; i++) System.gc();
        firstStart(now - 30 * DAY - DAY / 2);
        // The same root is checked after the resume, so the screen that was already open must
        // switch to the notice.
        main.restart().resume();
        assertTrue(MainTest.shown(root, ctx.getString(R.string.trial_expired)));
        assertFalse(MainTest.shown(root, ctx.getString(R.string.s_connectez_l_application_a_votre)));
    }

    @Test public void aClockSetBackBeforeTheFirstStartEndsTheTrial() {
        // A start two days in the future means the clock reads earlier than the first start.
        firstStart(System.currentTimeMillis() + 2 * DAY);
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        assertTrue(MainTest.shown(root, ctx.getString(R.string.trial_expired)));
        assertFalse(MainTest.shown(root, ctx.getString(R.string.s_connectez_l_application_a_votre)));
    }

    private void firstStart(long at) {
        // commit writes the value at once, so it is already there when the next activity reads it.
        ctx.getSharedPreferences("ixtedor_budget", Context.MODE_PRIVATE).edit().putLong("first_start", at).commit();
    }
}
