/*
 * The start: the Android host stand-in. It runs the app as Android would, under Robolectric, against
 * the budget server stand-in of stubs/ on a free local port: it launches MainActivity, and for each
 * screen that opens prints the texts it shows and saves a PNG under target/. Given the stand-in's
 * pairing code (-Dcode=…), it types it into the settings screen that opens at first start, taps its
 * connect button, goes back, and prints and saves the main screen on both tabs. Codes or tokens
 * separated by commas are typed and tapped in turn.
 * Run it with: mvn -q test -Dtest=Start [-Dcode=ABCD-2345[,pbg_…]]
 */
package fr.ixtedor.budget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fr.ixtedor.budget.stubs.BudgetServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class Start {

    @Test public void start() throws Exception {
        BudgetServer server = Env.server();
        System.out.println("Budget server stand-in: " + server.url() + " (pairing code " + server.pairingCode() + ")");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Env.settle();
        show("1-main", main.get());
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        if (next == null) return;
        main.pause().stop();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, next).setup();
        Env.settle();
        show("2-settings", settings.get());
        String code = System.getProperty("code", "");
        if (code.isEmpty()) return;
        View root = settings.get().getWindow().getDecorView();
        for (String typed : code.split(",")) {
            find(root, EditText.class, null).setText(typed);
            find(root, Button.class, null).performClick();
            Env.settle();
            show("3-settings-" + typed, settings.get());
        }
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        main.restart().start().resume();
        Env.settle();
        show("4-main-accounts", main.get());
        find(main.get().getWindow().getDecorView(), TextView.class,
                "✅\n" + main.get().getString(R.string.s_operations_pointage)).performClick();
        Env.settle();
        show("5-main-operations", main.get());
        server.stop();
    }

    /** Prints the screen's visible texts and saves it as target/start-NAME.png. */
    private static void show(String name, Activity a) throws Exception {
        View decor = a.getWindow().getDecorView();
        System.out.println("\n==== " + name + " (" + a.getClass().getSimpleName() + ")");
        print(decor);
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString();
            if (s.isEmpty() && t.getHint() != null) s = "[" + t.getHint() + "]";
            if (!s.isEmpty()) System.out.println("  " + s.replace("\n", " / "));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }

    /** The first visible view of that type, with that text when one is given. */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        return type.cast(Env.find(v, x -> type.isInstance(x)
                && (text == null || text.equals(((TextView) x).getText().toString()))));
    }
}
