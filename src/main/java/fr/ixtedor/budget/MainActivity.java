/*
 * Builds the main screen entirely in code. A single column holds a top bar, three hidden banners,
 * the accounts view and the operations view, and a bottom tab bar, with a floating add button laid
 * over it. selectTab chooses which content view is visible and rebuilds it, and opsTab records
 * that choice for the back key, the add button and onResume. Refreshes call Store.I.refresh on a
 * background thread, then post the rebuild and the banner update back through the main-looper
 * handler. An incoming "account" extra, or a "tab" extra equal to "ops", opens the operations tab
 * directly.
 */
package fr.ixtedor.budget;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Écran principal : comptes et opérations, navigation bas, bandeaux d'état. */
public class MainActivity extends Activity {

    /**
     * Tags the EditActivity request; onActivityResult never checks the code, so every result is
     * handled the same way.
     */
    static final int REQ_NEW = 42;

    /**
     * Bound to the main looper so background threads can post view updates, because views may only
     * be touched on the main thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private Prefs prefs;
    private AccountsView accounts;
    private OpsView ops;
    private TextView tabAccounts, tabOps, fab, offlineBar, connectBar, updateBar;
    private boolean opsTab;
    /**
     * Wall-clock milliseconds when the last refresh started, used to drop automatic refreshes that
     * come within 30 s of it.
     */
    private long lastRefresh;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        // Runs before buildUi and before the first rebuild that selectTab triggers below.
        Store.I.loadCache(this);
        setContentView(Trial.wrap(this, buildUi()));
        // -1 means no account was asked for; any id of 0 or more is a target. For example,
        // account=7 filters the operations on 7 and opens that tab even without tab=ops.
        long toAccount = getIntent().getLongExtra("account", -1);
        // The filter is set before selectTab because selectTab rebuilds the operations view.
        if (toAccount >= 0) ops.showAccount(toAccount);
        selectTab("ops".equals(getIntent().getStringExtra("tab")) || toAccount >= 0);
        Sync.apply(this);
        // Without a token, settings opens with "open"=0 on top of this screen, which stays
        // underneath.
        if (!prefs.hasToken()) startActivity(new Intent(this, SettingsActivity.class).putExtra("open", 0));
    }

    /**
     * Only the "account" extra is handled here; a "tab" extra is ignored and the current tab stays
     * when no account is given.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        long toAccount = intent.getLongExtra("account", -1);
        if (toAccount >= 0) {
            ops.showAccount(toAccount);
            selectTab(true);
        }
    }

    private View buildUi() {
        // A FrameLayout root lets the add button float over the column.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setFitsSystemWindows(true);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Barre haute
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPaddingRelative(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 6));
        TextView title = Ui.text(this, "Budget", 22, 0xFF202124, true);
        // Zero width with weight 1 lets the title take the spare width and pushes refresh and the
        // gear to the end.
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView refresh = Ui.text(this, "⟳", 22, 0xFF15803D, true);
        refresh.setGravity(Gravity.CENTER);
        refresh.setContentDescription(S.t(R.string.s_actualiser));
        refresh.setOnClickListener(v -> refresh(true));
        top.addView(refresh, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        ImageButton gear = new ImageButton(this);
        gear.setImageResource(R.drawable.ic_settings);
        gear.setBackground(Ui.round(0x00FFFFFF, 0, 24, this));
        gear.setContentDescription(S.t(R.string.s_reglages));
        gear.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        top.addView(gear, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        page.addView(top);

        // Bandeaux : mise à jour, non lié, hors ligne (cachés par défaut)
        updateBar = bar(v -> openUpdate());
        page.addView(updateBar, barParams());
        connectBar = bar(v -> startActivity(
                new Intent(this, SettingsActivity.class).putExtra("open", 0)));
        connectBar.setText(S.t(R.string.s_connectez_l_application_a_votre_2));
        page.addView(connectBar, barParams());
        offlineBar = bar(v -> refresh(true));
        page.addView(offlineBar, barParams());

        // Contenu : les deux vues, l'une sous l'autre, seule la visible reçoit la taille
        accounts = new AccountsView(this, id -> {
            ops.showAccount(id);
            selectTab(true);
        });
        // Both content views get height 0 and weight 1; the hidden one is GONE and takes no space,
        // so the visible one fills the column.
        page.addView(accounts, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        ops = new OpsView(this);
        page.addView(ops, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Navigation bas
        View divider = new View(this);
        divider.setBackgroundColor(0xFFE0E3E7);
        page.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 1)));
        LinearLayout nav = new LinearLayout(this);
        nav.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        tabAccounts = navTab("💶", S.t(R.string.s_comptes_budgets));
        tabOps = navTab("✅", S.t(R.string.s_operations_pointage));
        tabAccounts.setOnClickListener(v -> selectTab(false));
        tabOps.setOnClickListener(v -> selectTab(true));
        nav.addView(tabAccounts, new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1));
        nav.addView(tabOps, new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1));
        page.addView(nav);

        // Bouton +
        fab = Ui.text(this, "+", 30, 0xFFFFFFFF, true);
        fab.setGravity(Gravity.CENTER);
        fab.setBackground(Ui.dot(0xFF15803D, this, 60));
        fab.setElevation(Ui.dp(this, 6));
        fab.setContentDescription(S.t(R.string.s_nouvelle_operation_depense_recette_o));
        fab.setOnClickListener(v -> newOperation());
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                Ui.dp(this, 60), Ui.dp(this, 60), Gravity.BOTTOM | Gravity.END);
        // The 82 dp bottom margin lifts the button clear of the bottom bar: 56 dp tabs, 6 + 6 dp
        // padding and a 1 dp divider make 69 dp.
        fp.setMargins(0, 0, Ui.dp(this, 18), Ui.dp(this, 82));
        root.addView(fab, fp);
        return root;
    }

    private void newOperation() {
        // Creating an operation needs a token, so the user is sent to settings instead.
        if (!prefs.hasToken()) {
            startActivity(new Intent(this, SettingsActivity.class).putExtra("open", 0));
            return;
        }
        // An account is prefilled only on the operations tab with a positive filter, and 0 means
        // none. With the filter on 12, EditActivity gets 12; on the accounts tab it gets 0.
        long account = opsTab && ops.accountFilter() > 0 ? ops.accountFilter() : 0;
        startActivityForResult(
                new Intent(this, EditActivity.class).putExtra("account", account), REQ_NEW);
    }

    /** Ouvre les opérations filtrées sur une catégorie. */
    void openCategory(long category) {
        // The category filter is set before selectTab so its rebuild uses it.
        ops.showCategory(category);
        selectTab(true);
    }

    /**
     * The only difference between banners is the tap action; callers set text and visibility
     * later.
     */
    private TextView bar(View.OnClickListener tap) {
        TextView v = Ui.text(this, "", 13, 0xFF15803D, true);
        v.setBackground(Ui.round(0xFFDCFCE7, 0, 12, this));
        v.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        v.setMinHeight(Ui.dp(this, 44));
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setVisibility(View.GONE);
        v.setOnClickListener(tap);
        return v;
    }

    private LinearLayout.LayoutParams barParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 8));
        return p;
    }

    private TextView navTab(String icon, String label) {
        TextView t = Ui.text(this, icon + "\n" + label, 12, 0xFF5F6368, true);
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(0, 1.05f);
        return t;
    }

    /** Bascule entre comptes et opérations (et reconstruit la liste visible). */
    private void selectTab(boolean operations) {
        // The only place opsTab changes. Only the newly visible view is rebuilt, and the hidden
        // one waits until it is shown again. A "selected" suffix on the active tab's content
        // description tells screen readers which tab is active.
        this.opsTab = operations;
        accounts.setVisibility(operations ? View.GONE : View.VISIBLE);
        ops.setVisibility(operations ? View.VISIBLE : View.GONE);
        tabAccounts.setTextColor(operations ? 0xFF5F6368 : 0xFF15803D);
        tabOps.setTextColor(operations ? 0xFF15803D : 0xFF5F6368);
        tabAccounts.setBackground(operations ? null : Ui.round(0xFFDCFCE7, 0, 18, this));
        tabOps.setBackground(operations ? Ui.round(0xFFDCFCE7, 0, 18, this) : null);
        tabAccounts.setContentDescription(S.t(R.string.s_onglet_comptes_et_budgets)
                + (operations ? "" : S.t(R.string.s_selectionne)));
        tabOps.setContentDescription(S.t(R.string.s_onglet_operations_et_pointage)
                + (operations ? S.t(R.string.s_selectionne) : ""));
        if (operations) ops.rebuild(); else accounts.rebuild();
    }

    private void refresh(boolean manual) {
        // Without a token, both views are only redrawn from the store, with no network call and no
        // throttle.
        if (!prefs.hasToken()) { accounts.rebuild(); ops.rebuild(); return; }
        long now = System.currentTimeMillis();
        // Automatic calls within 30 s of the last start are dropped, while manual ones always run.
        // With a refresh at 0 s, a resume at 20 s is skipped and one at 35 s runs.
        if (!manual && now - lastRefresh < 30_000) return;
        // The timestamp is set before the thread starts, so further automatic calls are throttled
        // even while this refresh is still running.
        lastRefresh = now;
        // The thread holds the application context rather than the activity.
        Context app = getApplicationContext();
        if (manual) Ui.toast(this, S.t(R.string.s_synchronisation));
        // Read on the main thread before the thread starts. If the refresh succeeds and this month
        // is non-empty and differs from cur.month, loadMonth reloads it, and its error, if any,
        // replaces the null.
        String shownMonth = Store.I.shown().month;
        new Thread(() -> {
            String error = Store.I.refresh(app);
            if (error == null && !shownMonth.isEmpty()
                    && !shownMonth.equals(Store.I.cur.month)) {
                error = Store.I.loadMonth(app, shownMonth);
            }
            final String result = error;
            // Rebuilding and the banner update go back to the main thread through h.
            h.post(() -> {
                accounts.rebuild();
                ops.rebuild();
                showOffline(result);
            });
        }).start();
    }

    private void showOffline(String error) {
        // Precedence: an explicit error text, then the store's offline flag, and otherwise the
        // banner is hidden.
        if (error != null) {
            offlineBar.setText("⚠  " + error);
            offlineBar.setVisibility(View.VISIBLE);
        } else if (Store.I.offline) {
            // savedAt is used when nonzero, otherwise the last sync time from prefs while figures
            // are loaded; the copy date is shown only when the result is positive.
            long ts = Store.I.savedAt != 0 ? Store.I.savedAt : Store.I.loaded ? prefs.lastSync() : 0;
            offlineBar.setText(S.t(R.string.s_hors_connexion_2) + (ts > 0 ? S.t(R.string.s_copie_du) + Ui.dateTime(ts) : "")
                    + S.t(R.string.s_lecture_seule_toucher_pour_reessayer));
            offlineBar.setVisibility(View.VISIBLE);
        } else {
            offlineBar.setVisibility(View.GONE);
        }
    }

    @Override public void onBackPressed() {
        // Back on the operations tab returns to accounts instead of leaving the screen.
        if (opsTab) selectTab(false);
        else super.onBackPressed();
    }

    @Override protected void onActivityResult(int code, int res, Intent data) {
        // On RESULT_OK the throttle is reset, so the automatic refresh in the onResume that
        // follows is skipped for 30 s. Any result, including a cancel, rebuilds both views.
        if (res == RESULT_OK) lastRefresh = System.currentTimeMillis();
        accounts.rebuild();
        ops.rebuild();
        // Error text is passed as null, so the banner reflects only the store's offline flag.
        if (res == RESULT_OK) showOffline(null);
    }

    @Override protected void onPause() {
        super.onPause();
        Widgets.updateAll(this);
    }

    @Override protected void onResume() {
        super.onResume();
        Installer.onResume(this);
        AutoUpdate.onResume(this);
        Trial.refreshBanner();
        // Rechecked on every resume because settings may have added or removed the token; the add
        // button shows only with a token.
        connectBar.setVisibility(prefs.hasToken() ? View.GONE : View.VISIBLE);
        fab.setVisibility(prefs.hasToken() ? View.VISIBLE : View.GONE);
        if (opsTab) ops.rebuild(); else accounts.rebuild();
        updateUpdateBar();
        // Automatic, so it is throttled; a manual tap on refresh bypasses this.
        refresh(false);
        // Vérification discrète des mises à jour de l'application
        Context app = getApplicationContext();
        new Thread(() -> {
            // The banner is refreshed on the main thread only when checkIfDue returns true.
            if (Updates.checkIfDue(app)) h.post(this::updateUpdateBar);
        }).start();
    }

    /** Affiche le bandeau si une mise à jour a été détectée. */
    private void updateUpdateBar() {
        String version = Updates.newerVersion(this);
        // A null version hides the banner.
        updateBar.setVisibility(version == null ? View.GONE : View.VISIBLE);
        if (version != null) updateBar.setText(
                S.t(R.string.s_nouvelle_version_disponible) + version + S.t(R.string.s_mettre_a_jour));
    }

    private void openUpdate() {
        // The version and URL are read again when the banner is tapped.
        Installer.start(this, Updates.newerVersion(this), Updates.downloadUrl(this), null);
    }
}
