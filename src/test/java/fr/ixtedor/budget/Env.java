/*
 * Test support: starts the budget server stand-in and points the app at it, signs the app in with
 * the stand-in's pairing code, waits for the app's own threads and runs what they post to the main
 * looper, finds shown views, and empties the Store singleton, which outlives a test inside one
 * Robolectric sandbox.
 */
package fr.ixtedor.budget;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import fr.ixtedor.budget.stubs.BudgetServer;
import fr.ixtedor.budget.stubs.KeyStoreStub;

final class Env {

    /** Threads that outlived a wait once; they aren't the app's short jobs, so they aren't awaited again. */
    private static final Set<Thread> stuck = new HashSet<>();

    private Env() {}

    /** A fresh server stand-in, with the app pointed at it. */
    static BudgetServer server() throws Exception {
        KeyStoreStub.install();
        BudgetServer s = BudgetServer.start();
        System.setProperty("budget.server", s.url());
        return s;
    }

    /** Pairs with the stand-in and keeps the token, as the settings screen does. */
    static void signIn(BudgetServer s) throws Exception {
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        JSONObject r = new Api(p).post("pair", new JSONObject().put("code", s.pairingCode()));
        p.setToken(r.getString("token"));
        p.setAccountName(r.optString("name"));
    }

    /** Waits for the app's threads, then runs the main looper, until neither has work left. */
    static void settle() throws InterruptedException {
        for (int round = 0; round < 50; round++) {
            boolean waited = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                String n = t.getName();
                if (t == Thread.currentThread() || stuck.contains(t) || !t.isAlive()
                        || !(n.startsWith("Thread-") || n.startsWith("ixtedor"))) continue;
                t.join(15_000);
                if (t.isAlive()) stuck.add(t);
                waited = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!waited) return;
        }
    }

    /** The first visible view under v that p accepts, depth first; null when none. */
    static View find(View v, Predicate<View> p) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    /** Forgets the figures kept in memory and on disk by an earlier test. */
    static void reset() {
        Store.I.clear(RuntimeEnvironment.getApplication());
        Store.I.offline = false;
        Store.I.savedAt = 0;
    }
}
