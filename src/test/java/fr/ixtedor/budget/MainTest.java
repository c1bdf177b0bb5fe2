/*
 * The app's first start: with no token, the main screen shows its connect state and opens the
 * settings screen on its connection part.
 */
package fr.ixtedor.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test public void firstStartAsksToConnect() {
        Env.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        assertTrue(shown(root, main.getString(R.string.s_connectez_l_application_a_votre)));
        assertTrue(shown(root, main.getString(R.string.s_connectez_l_application_a_votre_2)));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("open", -1));
    }

    /** True when a visible TextView under v shows exactly this text. */
    static boolean shown(View v, String text) {
        return Env.find(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString())) != null;
    }
}
