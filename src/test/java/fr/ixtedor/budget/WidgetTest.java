package fr.ixtedor.budget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fr.ixtedor.budget.stubs.BudgetServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        Env.reset();
        BudgetServer s = Env.server();
        Env.signIn(s);
        int id = shadowOf(mgr).createWidgets(SummaryWidget.class, R.layout.widget_summary, 1)[0];
        Env.settle();
        View w = shadowOf(mgr).getViewFor(id);
        System.out.println("TITLE " + ((TextView) w.findViewById(R.id.s_title)).getText() + " / " + ((TextView) w.findViewById(R.id.s_sub)).getText());
        ListView l = w.findViewById(R.id.s_list);
        System.out.println("LIST tag=" + l.getTag() + " adapter=" + l.getAdapter() + " count=" + (l.getAdapter() == null ? -1 : l.getAdapter().getCount()) + " empty vis=" + w.findViewById(R.id.s_empty).getVisibility());
        int key = android.content.res.Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android");
        System.out.println("KEY " + key + " tag=" + w.findViewById(R.id.s_head).getTag(key));
        w.findViewById(R.id.s_head).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("NEXT " + next);
        w.findViewById(R.id.s_refresh).performClick();
        Env.settle();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " broadcasts=" + shadowOf(app).getBroadcastIntents());
        s.stop();
    }
}
