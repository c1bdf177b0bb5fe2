/*
 * Shows one month of transactions from the store's shown snapshot, narrowed by account, category,
 * status, a free-text search and the shared-lines preference. The constructor builds the month
 * navigator, filter chips, search field, summary line and scrolling list once. Every filter
 * change, month load or reconciliation result ends in render(), which rebuilds the whole list from
 * Store.I.shown(). Month loads and reconciliation toggles call the store and the Api on background
 * threads, and all view updates from them are posted back through a main-looper handler. Tapping a
 * row opens EditActivity for a result with REQ_EDIT.
 */
package fr.ixtedor.budget;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Tab "Opérations" — month of transactions, filterable, with one-tap reconciliation checkboxes. */
final class OpsView extends LinearLayout {

    /**
     * Request code used when a row opens EditActivity, so the hosting activity can recognise the
     * result in onActivityResult.
     */
    static final int REQ_EDIT = 41;

    private final Activity activity;
    private final Prefs prefs;
    /**
     * Bound to the main looper so background threads can hand UI updates back to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a month load, or a tick and its reload, is in flight. changeMonth ignores further
     * taps until the posted callback clears it, so this view starts at most one loadMonth thread at
     * a time.
     */
    private boolean loading;

    private final TextView monthLabel, summary, accountChip, categoryChip;
    private final EditText search;
    private final LinearLayout list;
    private final List<TextView> statusChips = new ArrayList<>();

    /**
     * render only applies the filter when the value is > 0, so any value of 0 or below means all
     * accounts.
     */
    private long accountFilter = -1;   // -1 = all accounts
    private long categoryFilter = -1;  // -1 = all categories
    /**
     * Compared with tx.status. Its values are the keys of the statuses table built in the
     * constructor.
     */
    private String statusFilter = "";  // "" = all
    /**
     * Mirrors the month last rendered. It stays empty until the first render, and month() falls
     * back to the store until then.
     */
    private String month = "";

    OpsView(Activity ctx) {
        super(ctx);
        activity = ctx;
        prefs = new Prefs(ctx);
        setOrientation(VERTICAL);

        long preferred = prefs.defaultAccount();
        // A default account of GLOBAL means none is set, so the filter stays at -1.
        if (preferred != Prefs.GLOBAL) accountFilter = preferred;

        // Month navigator
        LinearLayout nav = new LinearLayout(ctx);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8), 0);
        TextView prev = navButton("‹", S.t(R.string.s_mois_precedent));
        prev.setOnClickListener(v -> changeMonth(-1));
        monthLabel = Ui.text(ctx, "", 17, 0xFF202124, true);
        monthLabel.setGravity(Gravity.CENTER);
        // Delta 0 makes changeMonth jump back to Store.I.cur.month instead of shifting.
        monthLabel.setOnClickListener(v -> changeMonth(0));
        TextView next = navButton("›", S.t(R.string.s_mois_suivant));
        next.setOnClickListener(v -> changeMonth(1));
        nav.addView(prev, new LayoutParams(Ui.dp(ctx, 48), Ui.dp(ctx, 48)));
        nav.addView(monthLabel, new LayoutParams(0, Ui.dp(ctx, 48), 1));
        nav.addView(next, new LayoutParams(Ui.dp(ctx, 48), Ui.dp(ctx, 48)));
        addView(nav);

        // Filter chips: account, category, status
        HorizontalScrollView chipScroll = new HorizontalScrollView(ctx);
        chipScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(ctx);
        chips.setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12), 0);
        accountChip = Form.chip(ctx, "");
        accountChip.setOnClickListener(v -> pickAccount());
        categoryChip = Form.chip(ctx, "");
        categoryChip.setOnClickListener(v -> pickCategory());
        chips.addView(accountChip);
        chips.addView(categoryChip);
        // Each entry is {status key, label}. The empty key is the "all" chip, which turns status
        // filtering off.
        String[][] statuses = {
                {"", S.t(R.string.s_tous)}, {"attente", S.t(R.string.s_a_pointer_2)},
                {"pointe", S.t(R.string.s_pointes)}, {"previsionnel", S.t(R.string.s_prevus)},
        };
        for (String[] s : statuses) {
            TextView chip = Form.chip(ctx, s[1]);
            // The lambda captures this entry's key. The tag stored below lets render highlight the
            // chip whose key equals statusFilter.
            chip.setOnClickListener(v -> { statusFilter = s[0]; render(); });
            chip.setTag(R.id.status_key, s[0]);
            statusChips.add(chip);
            chips.addView(chip);
        }
        chipScroll.addView(chips);
        addView(chipScroll);

        search = Ui.field(ctx, S.t(R.string.s_rechercher_tiers_notes_categorie), null);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Re-renders on every edit. render reads the field's text itself, so nothing is passed
            // along.
            public void afterTextChanged(Editable s) { render(); }
        });
        LayoutParams sp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.setMargins(Ui.dp(ctx, 12), Ui.dp(ctx, 2), Ui.dp(ctx, 12), Ui.dp(ctx, 4));
        addView(search, sp);

        summary = Ui.text(ctx, "", 12, 0xFF5F6368, true);
        summary.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 2), Ui.dp(ctx, 16), Ui.dp(ctx, 4));
        addView(summary);

        ScrollView scroll = new ScrollView(ctx);
        list = new LinearLayout(ctx);
        list.setOrientation(VERTICAL);
        list.setPadding(Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8), Ui.dp(ctx, 96));
        scroll.addView(list);
        // Zero height with weight 1 makes the scroll view take all the height left under the
        // header views.
        addView(scroll, new LayoutParams(MATCH_PARENT, 0, 1));
    }

    private TextView navButton(String glyph, String desc) {
        TextView b = Ui.text(activity, glyph, 26, 0xFF15803D, true);
        b.setGravity(Gravity.CENTER);
        b.setContentDescription(desc);
        return b;
    }

    void showAccount(long accountId) {
        // An account id of 0 is turned into -1, meaning all accounts.
        accountFilter = accountId == 0 ? -1 : accountId;
        render();
    }

    void showCategory(long categoryId) {
        // Stored as given. render treats any value of 0 or below as no category filter.
        categoryFilter = categoryId;
        render();
    }

    long accountFilter() { return accountFilter; }
    /**
     * Before the first render the field is empty, so the store's shown month is returned instead.
     */
    String month() { return month.isEmpty() ? Store.I.shown().month : month; }

    private void changeMonth(int delta) {
        Store.Snapshot cur = Store.I.shown();
        // If the snapshot has no month yet, the current system month is the starting point. Delta
        // -1 or 1 then shifts it through Ui.shiftMonth.
        String base = cur.month.isEmpty() ? Ui.isoMonth(System.currentTimeMillis()) : cur.month;
        String target = delta == 0 ? Store.I.cur.month : Ui.shiftMonth(base, delta);
        // An empty target or a load already running aborts the tap, leaving both the label and the
        // month unchanged.
        if (target.isEmpty() || loading) return;
        month = target;
        loading = true;
        // Temporary label. The posted render replaces it with the snapshot's actual month.
        monthLabel.setText(Ui.monthName(target) + " …");
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            // loadMonth runs off the UI thread and returns an error message, or null on success.
            String err = Store.I.loadMonth(app, target);
            handler.post(() -> {
                loading = false;
                if (err != null) Ui.toast(activity, err);
                // render runs even after an error, so the screen shows whatever snapshot the store
                // now holds.
                render();
            });
        }).start();
    }

    void rebuild() { render(); }

    private void render() {
        Store.Snapshot snap = Store.I.shown();
        // Overwritten from the snapshot, so the field always matches what is displayed, even after
        // a failed load.
        month = snap.month;
        monthLabel.setText(snap.month.isEmpty() ? S.t(R.string.s_operations) : Ui.monthName(snap.month));
        monthLabel.setContentDescription(S.t(R.string.s_mois_affiche) + Ui.monthName(snap.month)
                + S.t(R.string.s_toucher_pour_revenir_au_mois));

        // Account chip
        Model.Account acc = accountFilter > 0 ? Store.I.account(accountFilter) : null;
        // An id the store no longer knows is reset to -1, so the list isn't filtered by a missing
        // account.
        if (accountFilter > 0 && acc == null) accountFilter = -1;
        accountChip.setText(acc == null ? S.t(R.string.s_tous_les_comptes)
                : "🏦 " + acc.name + " ▾");
        Form.select(activity, accountChip, acc != null);
        // Category chip
        Model.Category cat = categoryFilter > 0 ? Store.I.category(categoryFilter) : null;
        if (categoryFilter > 0 && cat == null) categoryFilter = -1;
        categoryChip.setText(cat == null ? S.t(R.string.s_categories)
                : "🏷️ " + cat.name + " ▾");
        Form.select(activity, categoryChip, cat != null);
        // Each chip's tag is compared with statusFilter, so exactly the chip for the active key is
        // selected. "" selects the "all" chip.
        for (TextView c : statusChips)
            Form.select(activity, c, statusFilter.equals(c.getTag(R.id.status_key)));

        list.removeAllViews();
        // Without a token, only a prompt is shown and the summary is cleared. No filtering is
        // done.
        if (!prefs.hasToken()) { emptyLine(S.t(R.string.s_connectez_l_application_roue_dentee)); summary.setText(""); return; }

        // The term and the searched text below are both lowercased with the French locale, so
        // their case folding matches.
        String term = search.getText().toString().trim().toLowerCase(Locale.FRANCE);
        List<Model.Tx> shown = new ArrayList<>();
        for (Model.Tx tx : snap.transactions) {
            if (accountFilter > 0 && tx.accountId != accountFilter) continue;
            // categoryId can be null. Such lines are dropped whenever a category filter is active.
            if (categoryFilter > 0 && (tx.categoryId == null || tx.categoryId != categoryFilter)) continue;
            if (!statusFilter.isEmpty() && !statusFilter.equals(tx.status)) continue;
            // When shared lines are hidden, only lines with mine set survive.
            if (!prefs.showShared() && !tx.mine) continue;
            if (!term.isEmpty()) {
                // The term matches as a substring of title, notes, category, account and payee
                // joined by spaces. "loyer" matches whether it appears in the notes or the payee.
                String hay = (tx.title() + " " + tx.notes + " " + tx.categoryName + " "
                        + tx.accountName + " " + tx.payeeName).toLowerCase(Locale.FRANCE);
                if (!hay.contains(term)) continue;
            }
            shown.add(tx);
        }
        double net = 0; int pending = 0;
        // Totals cover only the filtered lines. Shown amounts -50, +1200 and -30 with one
        // "attente" line give a net of 1120 and pending 1.
        for (Model.Tx t : shown) { net += t.signed; if ("attente".equals(t.status)) pending++; }
        // The pending part appears only when pending > 0. The truncation part appears only when
        // the snapshot is truncated, reporting snap.total against the number actually loaded.
        summary.setText(shown.size() + S.t(R.string.s_operation_s) + Ui.signed(net)
                + (pending > 0 ? " · " + pending + S.t(R.string.s_a_pointer) : "")
                + (snap.truncated ? " · " + snap.total + S.t(R.string.s_au_total_les)
                + snap.transactions.size() + S.t(R.string.s_plus_recentes_chargees) : ""));

        if (shown.isEmpty()) {
            // Separates an empty month from filters that exclude every line.
            emptyLine(S.t(snap.transactions.isEmpty() ? R.string.s_aucune_operation_ce_mois_ci
                    : R.string.s_aucune_operation_ne_correspond_aux));
            return;
        }
        // A day header is inserted whenever a line's date differs from the previous one. Headers
        // therefore group correctly only because equal dates sit next to each other in the
        // snapshot order.
        String lastDate = null;
        for (Model.Tx tx : shown) {
            if (!tx.date.equals(lastDate)) {
                lastDate = tx.date;
                TextView head = Ui.text(activity, Ui.dayTitle(tx.date), 13, 0xFF5F6368, true);
                head.setPaddingRelative(Ui.dp(activity, 8), Ui.dp(activity, 12),
                        0, Ui.dp(activity, 4));
                list.addView(head);
            }
            list.addView(row(tx));
        }
    }

    private void emptyLine(String text) {
        TextView t = Ui.text(activity, text, 14, 0xFF5F6368, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 40), Ui.dp(activity, 20), 0);
        list.addView(t, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    // ---- row ----------------------------------------------------------------

    private View row(Model.Tx tx) {
        // Each row has a 52dp reconciliation box, a title and subtitle column taking the free
        // width, and the signed amount.
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Ui.dp(activity, 60));
        row.setPaddingRelative(Ui.dp(activity, 4), Ui.dp(activity, 4), Ui.dp(activity, 10), Ui.dp(activity, 4));
        row.setBackground(Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 14, activity));
        LayoutParams lp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(activity, 6);
        row.setLayoutParams(lp);

        // reconciliation checkbox
        TextView box = Ui.text(activity, "", 18, 0xFFFFFFFF, true);
        box.setGravity(Gravity.CENTER);
        paintBox(box, tx.status, tx.canPoint);
        // Only pointable lines toggle. Planned lines of one's own and other people's lines get an
        // explanatory toast. Any other line gets no box listener at all.
        if (tx.canPoint) {
            box.setOnClickListener(v -> toggle(tx, box));
        } else if ("previsionnel".equals(tx.status) && tx.mine) {
            // A planned movement can't be pointed: explain it instead of staying silent.
            box.setOnClickListener(v -> Ui.toast(activity, S.t(R.string.s_operation_previsionnelle_modifiez_la)));
        } else if (!tx.mine) {
            // A line owned by someone else can only be pointed by its author.
            box.setOnClickListener(v -> Ui.toast(activity, S.t(R.string.s_operation_partagee_2)
                    + (tx.ownerName.isEmpty() ? "" : S.t(R.string.s_par) + tx.ownerName)
                    + S.t(R.string.s_seul_son_auteur_peut_la)));
        }
        row.addView(box, new LayoutParams(Ui.dp(activity, 52), Ui.dp(activity, 52)));

        LinearLayout mid = new LinearLayout(activity);
        mid.setOrientation(VERTICAL);
        mid.setPaddingRelative(Ui.dp(activity, 4), 0, Ui.dp(activity, 8), 0);
        TextView title = Ui.text(activity, tx.title(), 15, 0xFF202124, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(title);
        StringBuilder sub = new StringBuilder();
        // Transfers never show a category. Other lines show it only when it is non-empty.
        if (tx.transfer == null && !tx.categoryName.isEmpty()) sub.append(tx.categoryName).append(" · ");
        sub.append(tx.accountName);
        // The status label is omitted for pointed lines, which are the common state.
        if (!"pointe".equals(tx.status)) sub.append(" · ").append(tx.statusLabel());
        // A sharing label is added only when visibility isn't "private".
        if (!"private".equals(tx.visibility)) sub.append(" · ").append(Ui.shareLabel(tx.visibility));
        if (!tx.mine) sub.append(" · ").append(tx.ownerName.isEmpty() ? S.t(R.string.s_partagee) : tx.ownerName);
        TextView s = Ui.text(activity, sub.toString(), 12, 0xFF5F6368, false);
        s.setSingleLine(true);
        s.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(s);
        row.addView(mid, new LayoutParams(0, WRAP_CONTENT, 1));

        // Transfers, and lines of type "virement", get their own colour. Otherwise the sign
        // chooses the colour, and zero counts as non-negative.
        int color = (tx.transfer != null || "virement".equals(tx.type))
                ? 0xFF1A73E8 : (tx.signed >= 0 ? 0xFF188038 : 0xFFC5221F);
        row.addView(Ui.text(activity, Ui.signed(tx.signed), 15, color, true));

        // The editor receives the transaction id under the "tx" extra.
        row.setOnClickListener(v ->
                activity.startActivityForResult(new Intent(activity, EditActivity.class)
                        .putExtra("tx", tx.id), REQ_EDIT));
        row.setContentDescription(tx.title() + ", " + Ui.signed(tx.signed) + ", "
                + tx.accountName + ", " + tx.statusLabel() + S.t(R.string.s_toucher_pour_modifier));
        // A pointable box announces what a tap will do. Any other box just reads the status label.
        box.setContentDescription(tx.canPoint
                ? S.t("pointe".equals(tx.status) ? R.string.s_pointee_toucher_pour_annuler_le
                : R.string.s_non_pointee_toucher_pour_pointer)
                : tx.statusLabel());
        return row;
    }

    /**
     * active picks the outline and the opacity. A pointed box is always fully opaque, while an
     * inactive box that isn't pointed is drawn at 0.6 alpha.
     */
    private void paintBox(TextView box, String status, boolean active) {
        boolean pointed = "pointe".equals(status);
        boolean planned = "previsionnel".equals(status);
        // ✓ = pointed, calendar = planned, blank = awaiting reconciliation
        box.setText(pointed ? "✓" : planned ? "🗓" : "");
        box.setTextColor(pointed ? 0xFFFFFFFF : 0xFF5F6368);
        int fill = pointed ? 0xFF15803D : 0xFFFFFFFF;
        int stroke = pointed ? 0 : active ? 0xFF15803D : 0xFFE0E3E7;
        GradientDrawable bg = Ui.round(fill, stroke, 10, activity);
        // The 10dp inset keeps the drawn square smaller than the 52dp touch area.
        box.setBackground(new InsetDrawable(bg, Ui.dp(activity, 10)));
        box.setAlpha(active || pointed ? 1f : 0.6f);
    }

    private void toggle(Model.Tx tx, TextView box) {
        String expected = tx.status;
        // A pointed line goes back to "attente". Any other status becomes "pointe".
        String next = "pointe".equals(expected) ? "attente" : "pointe";
        // The box is repainted before the server answers and disabled, so a second tap can't start
        // a concurrent toggle.
        paintBox(box, next, true); // optimistic
        box.setEnabled(false);
        // The reload after a success is a month load too, so month taps wait for it; a load
        // already running keeps the guard as its own.
        boolean guard = !loading;
        loading = true;
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            String error = null;
            try {
                JSONObject args = new JSONObject();
                args.put("id", tx.id);
                // The status the user saw is sent with the request, letting the server compare it
                // with the stored one.
                args.put("expected_status", expected);
                JSONObject result = new Api(prefs).post("toggle_pointage", args);
                JSONObject bal = result.optJSONObject("account_balance");
                // Without an account_balance object, both the account id and the balance stay
                // null. The server's status is preferred, with next as the fallback.
                Long accId = bal != null ? bal.optLong("id") : null;
                Double solde = bal != null ? bal.optDouble("solde_pointe") : null;
                Store.I.applyPointage(tx.id, result.optString("status", next), accId, solde);
            } catch (Api.ApiException e) {
                error = e.getMessage();
            } catch (Exception e) {
                error = S.t(R.string.s_hors_connexion_le_pointage_n);
            }
            final String fail = error;
            handler.post(() -> {
                box.setEnabled(true);
                if (fail != null) {
                    if (guard) loading = false;
                    // On failure the box is repainted in its original state.
                    paintBox(box, expected, true);
                    Ui.toast(activity, "✗ " + fail);
                } else {
                    render();
                }
            });
            // After a success the same thread reloads from the server. cur.month is read before
            // refresh so that a different shown month can be reloaded as well, followed by a
            // second posted render.
            if (fail == null) {
                // Reload from the server, including the shown month when it isn't the current one.
                String before = Store.I.cur.month;
                String shown = Store.I.shown().month;
                Store.I.refresh(app);
                if (!shown.equals(before)) Store.I.loadMonth(app, shown);
                handler.post(() -> {
                    if (guard) loading = false;
                    render();
                });
            }
        }).start();
    }

    private void pickAccount() {
        List<Model.Account> accounts = Store.I.visible(prefs);
        // Index 0 is "all accounts", so account i sits at label i + 1 and the choice maps back
        // through which - 1.
        String[] labels = new String[accounts.size() + 1];
        labels[0] = S.t(R.string.s_tous_les_comptes_2);
        for (int i = 0; i < accounts.size(); i++) labels[i + 1] = accounts.get(i).icon() + "  " + accounts.get(i).name;
        new AlertDialog.Builder(activity).setTitle(S.t(R.string.s_compte))
                .setItems(labels, (d, which) -> {
                    accountFilter = which == 0 ? -1 : accounts.get(which - 1).id;
                    render();
                }).show();
    }

    private void pickCategory() {
        List<Model.Category> cats;
        // The categories are copied while holding the Store.I lock, so the dialog works on its own
        // list.
        synchronized (Store.I) { cats = new ArrayList<>(Store.I.cur.categories); }
        String[] labels = new String[cats.size() + 1];
        labels[0] = S.t(R.string.s_toutes_les_categories);
        for (int i = 0; i < cats.size(); i++)
            labels[i + 1] = ("recette".equals(cats.get(i).type) ? "＋ " : "－ ") + cats.get(i).name;
        new AlertDialog.Builder(activity).setTitle(S.t(R.string.s_categorie))
                .setItems(labels, (d, which) -> {
                    categoryFilter = which == 0 ? -1 : cats.get(which - 1).id;
                    render();
                }).show();
    }
}
