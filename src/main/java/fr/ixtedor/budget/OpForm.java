/*
 * Builds a form for creating or editing an operation as one vertical LinearLayout (root) that the
 * caller places on screen. The constructor fills the editable state (kind, accounts, statuses,
 * date, references) from defaults and preferences or from the edited Tx. Then build() creates
 * every widget once and wires each chip and selector to change one field and call refresh(), which
 * redraws selection and labels from that state. submit() validates the state, packs it into JSON
 * and posts it on a background thread. It then returns to the main thread through h to restore the
 * button and either show the error or call Done; busy blocks a second save while one is running.
 */
package fr.ixtedor.budget;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * The in-app transaction form. One component drives every case: quick add, edit,
 * and the compact fast path (no payee, no payment method, one-line notes).
 *
 * The built view is refreshed in place rather than recreated on every change, so the
 * amount field keeps focus while the chips refresh around it.
 */
final class OpForm {

    /** Called once the operation is saved; receives the API's confirmation message. */
    interface Done {
        /**
         * Runs on the main thread, only after a successful save. The message is the response's
         * "message" field, or the default saved text when that field is absent.
         */
        void done(String message);
    }

    /** Receives the id picked in a reference list, or null for none. */
    private interface IdSetter {
        /**
         * Gets null when the picker's first row, the "none" entry, is chosen.
         */
        void set(Long id);
    }

    private final Activity a;
    private final Prefs prefs;
    /**
     * Bound to the main looper so the save thread can hand its result back to the UI, and so the
     * delayed keyboard request runs on the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    private final Model.Tx tx;          // null = new operation, otherwise the one being edited
    private final boolean compact;      // fast path: no payee, no method, inline notes field
    private final Done done;
    /**
     * Such a form keeps kind "virement", but refresh() and submit() treat it as a single-line
     * operation: the category row stays visible, there is no destination row, and no destination
     * fields are sent.
     */
    private final boolean legacyTransfer; // a transfer stored as a single line, without a linked pair
    /**
     * Package-visible so the caller can add it to its own layout; every widget of the form lives
     * inside it.
     */
    final LinearLayout root;

    /**
     * One of "depense", "recette" or "virement". It selects the category list and, for "virement",
     * the transfer layout.
     */
    private String kind;
    /**
     * 0 means no account is chosen, and submit() refuses to save in that case.
     */
    private long account;
    private long destination;           // transfers only
    private String status;
    private String destStatus;          // the credit leg's status for a transfer
    /**
     * A yyyy-MM-dd day string. refresh() compares it by plain string equality with the tags of the
     * today and yesterday chips.
     */
    private String date;
    /**
     * A null category, payee or method means none is chosen. Ids that no longer resolve are kept
     * and still sent on save.
     */
    private Long category;
    private Long payee;
    private Long method;

    // True once a status chip was tapped: an edited transfer then applies that status
    // to both legs instead of keeping the credit leg's own one.
    private boolean statusTouched;

    private EditText amount, notes;
    private Button save;
    private TextView error, accountChip, destChip, categoryChip, methodChip, payeeChip, dateOther;
    private LinearLayout categoryRow, destRow, payeeRow;
    private final List<TextView> kindChips = new ArrayList<>();
    private final List<TextView> statusChips = new ArrayList<>();
    private final List<TextView> dateChips = new ArrayList<>();
    /**
     * Stays null in compact mode; submit() then falls back to the operation's visibility or the
     * preferred one.
     */
    private Form.Share share;
    private boolean busy;
    /** Stable for this opening: a retry of the same save reuses the value. */
    private final String requestKey = Ui.requestKey();

    /**
     * @param preferredAccount an account id to preselect when there is a choice (0 = default)
     * @param preferredKind    optional kind to preselect (depense/recette/virement)
     * @param compact          true for the fast path
     */
    OpForm(Activity activity, Model.Tx editing, long preferredAccount, String preferredKind,
           boolean compact, Done done) {
        this.a = activity;
        this.prefs = new Prefs(activity);
        this.tx = editing;
        this.compact = compact;
        this.done = done;
        // Computed once, so a form opened on a legacy line never becomes a two-leg transfer.
        this.legacyTransfer = editing != null && editing.transfer == null
                && "virement".equals(editing.type);

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        // The same list decides the preselected accounts, whether transfers are allowed, and
        // whether the form is disabled.
        List<Model.Account> accounts = Store.I.writable();

        if (editing == null) {
            // A new operation starts on the preferred (or default) account, today's date
            // and the default status; the destination is the first other account.
            this.kind = ("recette".equals(preferredKind) || "virement".equals(preferredKind))
                    ? preferredKind : "depense";
            this.date = Ui.isoDay(System.currentTimeMillis());
            this.status = prefs.newStatus();
            this.destStatus = status;
            // The account is chosen in this order: the preferred id if it is among the writable
            // accounts, then the first writable account, otherwise it stays 0. For example, with
            // preferredAccount 0 and a default account that is no longer writable, the first
            // listed account is used.
            long preferred = preferredAccount > 0 ? preferredAccount : prefs.defaultAccount();
            this.account = 0;
            for (Model.Account acc : accounts) if (acc.id == preferred) this.account = acc.id;
            if (this.account == 0 && !accounts.isEmpty()) this.account = accounts.get(0).id;
            // With a single writable account the destination stays 0, so a transfer would be
            // refused on save until another account exists.
            for (Model.Account acc : accounts) {
                if (acc.id != this.account) { this.destination = acc.id; break; }
            }
        } else {
            // For a linked transfer the form shows the debit leg: status comes from debitStatus,
            // destStatus from creditStatus, and the account is the source. A plain operation uses
            // its own status for both fields.
            this.kind = editing.transfer != null ? "virement" : editing.type;
            this.date = editing.date;
            this.status = editing.transfer != null ? editing.transfer.debitStatus : editing.status;
            this.destStatus = editing.transfer != null ? editing.transfer.creditStatus : editing.status;
            this.account = editing.transfer != null ? editing.transfer.source : editing.accountId;
            this.destination = editing.transfer != null ? editing.transfer.destination : 0;
            this.category = editing.categoryId;
            this.payee = editing.payeeId;
            this.method = editing.paymentMethodId;
        }

        // Runs last because build() ends with refresh(), which reads every state field set above.
        build(accounts);
    }

    private boolean readOnly() {
        // Only existing operations can be read-only; a new one never is.
        return tx != null && !tx.mine;
    }

    private TextView label(String s) { return Form.label(a, s); }

    // ------------------------------------------------------------ construction

    private void build(List<Model.Account> accounts) {
        if (readOnly()) {
            // When ownerName is empty, the owner part of the notice is left out.
            TextView info = Ui.text(a, S.t(R.string.s_operation_partagee)
                    + (tx.ownerName.isEmpty() ? "" : S.t(R.string.s_par) + tx.ownerName)
                    + S.t(R.string.s_lecture_seule_seul_son_auteur), 13, 0xFFE37400, true);
            info.setPadding(0, Ui.dp(a, 4), 0, Ui.dp(a, 4));
            root.addView(info);
        } else if (accounts.isEmpty()) {
            // Without an account of one's own, nothing can be saved from this form.
            TextView none = Ui.text(a, S.t(R.string.s_aucun_compte_a_votre_nom), 13, 0xFFE37400, true);
            root.addView(none);
        }

        // An existing operation may only switch within its family (transfer or not);
        // creating a transfer needs transfers enabled and at least two own accounts.
        LinearLayout kindRow = new LinearLayout(a);
        String[][] kinds = {{"depense", S.t(R.string.s_depense_2)}, {"recette", S.t(R.string.s_recette_2)}, {"virement", S.t(R.string.s_virement_3)}};
        // Creating a transfer needs both the flag and at least two writable accounts.
        boolean transfersAllowed = Store.I.cur.transfersEnabled && accounts.size() >= 2;
        for (String[] kindChoice : kinds) {
            TextView chip = Form.chip(a, kindChoice[1]);
            final String k = kindChoice[0];
            // When editing, a chip is allowed only within the same family. Editing a depense
            // allows recette but dims virement; editing a transfer allows only virement. kind here
            // is still the initial value, and switches stay within the family, so the test remains
            // valid.
            final boolean allowed = tx != null
                    ? ("virement".equals(kind) == "virement".equals(k))
                    : ("virement".equals(k) ? transfersAllowed : true);
            chip.setAlpha(allowed ? 1f : 0.4f);
            // Dimmed chips stay clickable so they can show why they are refused.
            chip.setOnClickListener(v -> {
                if (!allowed) {
                    Ui.toast(a, S.t(tx != null
                            ? ("virement".equals(kind) ? R.string.s_un_virement_lie_reste_un : R.string.s_une_operation_ne_devient_pas)
                            : R.string.s_les_virements_demandent_deux_comptes));
                    return;
                }
                kind = k;
                // A category of the other kind no longer fits.
                if (category != null) {
                    Model.Category cat = Store.I.category(category);
                    // Switching from depense to recette drops a depense category. A category the
                    // store no longer knows is dropped here too, whereas refresh() would keep it
                    // with a placeholder label.
                    if (cat == null || !cat.type.equals(k)) category = null;
                }
                refresh();
            });
            // The tag carries the kind so refresh() can match the selected chip. The same tag id
            // also holds status values and day strings on the other chip rows.
            chip.setTag(R.id.status_key, k);
            kindChips.add(chip);
            kindRow.addView(chip);
        }
        root.addView(kindRow);

        // AMOUNT — big and first, so the numeric keypad opens on the one field that
        // matters.
        root.addView(label(S.t(R.string.s_montant)));
        // A new operation starts blank. An edited transfer shows the transfer amount, not the
        // line's own amount.
        amount = Ui.field(a, "0,00 €", tx != null ? Ui.input(tx.transfer != null ? tx.transfer.amount : tx.amount) : null);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Both comma and dot are accepted as the decimal separator; Ui.parse turns the text into a
        // number in submit().
        amount.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
        amount.setTextSize(28);
        amount.setGravity(Gravity.CENTER);
        amount.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(amount, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Each selector is a one-line summary that opens a list dialog.
        root.addView(label(S.t(R.string.s_compte)));
        accountChip = wide("");
        accountChip.setOnClickListener(v -> pickAccount(false));
        root.addView(accountChip);

        // The credit account, shown only for a two-leg transfer.
        destRow = new LinearLayout(a);
        destRow.setOrientation(LinearLayout.VERTICAL);
        destRow.addView(label(S.t(R.string.s_compte_credite)));
        destChip = wide("");
        destChip.setOnClickListener(v -> pickAccount(true));
        destRow.addView(destChip);
        root.addView(destRow);

        categoryRow = new LinearLayout(a);
        categoryRow.setOrientation(LinearLayout.VERTICAL);
        categoryRow.addView(label(S.t(R.string.s_categorie)));
        categoryChip = wide("");
        categoryChip.setOnClickListener(v -> pickCategory());
        categoryRow.addView(categoryChip);
        root.addView(categoryRow);

        // DATE — today / yesterday chips; older dates open the system picker.
        root.addView(label(S.t(R.string.s_date)));
        LinearLayout dateRow = new LinearLayout(a);
        String today = Ui.isoDay(System.currentTimeMillis());
        // Now minus 86,400,000 ms. Both day strings are fixed when the form is built.
        String yesterday = Ui.isoDay(System.currentTimeMillis() - 24 * 3600 * 1000L);
        TextView dayToday = Form.chip(a, S.t(R.string.s_aujourd_hui));
        dayToday.setTag(R.id.status_key, today);
        dayToday.setOnClickListener(v -> { date = today; refresh(); });
        TextView dayYesterday = Form.chip(a, S.t(R.string.s_hier));
        dayYesterday.setTag(R.id.status_key, yesterday);
        dayYesterday.setOnClickListener(v -> { date = yesterday; refresh(); });
        // Not part of dateChips: refresh() labels and selects it on its own when the date is
        // neither today nor yesterday.
        dateOther = Form.chip(a, S.t(R.string.s_autre_date));
        dateOther.setOnClickListener(v -> pickDate());
        dateChips.add(dayToday); dateChips.add(dayYesterday);
        dateRow.addView(dayToday); dateRow.addView(dayYesterday); dateRow.addView(dateOther);
        root.addView(dateRow);

        root.addView(label(S.t(R.string.s_statut_bancaire)));
        String[][] statuses = {{"attente", S.t(R.string.s_en_attente_2)}, {"pointe", S.t(R.string.s_pointe_2)}, {"previsionnel", S.t(R.string.s_prevu_2)}};
        for (String[] s : statuses) {
            TextView chip = Form.chip(a, s[1]);
            final String value = s[0];
            chip.setTag(R.id.status_key, value);
            chip.setOnClickListener(v -> {
                status = value;
                // The chip drives a transfer too: both legs get the chosen status.
                destStatus = value;
                // Read in submit() to decide which status the credit leg of an edited transfer
                // receives.
                statusTouched = true;
                refresh();
            });
            statusChips.add(chip);
        }
        // The three status chips are laid out three per row.
        root.addView(Form.wrapRows(a, statusChips, 3));
        // Shown only when the two legs already differ when the form opens; it does not change as
        // chips are tapped.
        if (tx != null && tx.transfer != null && !tx.transfer.debitStatus.equals(tx.transfer.creditStatus)) {
            TextView divergent = Ui.text(a, S.t(R.string.s_debit) + statusText(tx.transfer.debitStatus)
                    + S.t(R.string.s_credit_2) + statusText(tx.transfer.creditStatus)
                    + S.t(R.string.s_choisir_un_statut_l_applique), 12,
                    0xFF5F6368, false);
            root.addView(divergent);
        }

        // In compact mode payeeChip, payeeRow and methodChip stay null; refresh() checks for that
        // before using them.
        if (!compact) {
            payeeRow = new LinearLayout(a);
            payeeRow.setOrientation(LinearLayout.VERTICAL);
            payeeRow.addView(label(S.t(R.string.s_tiers_facultatif)));
            payeeChip = wide("");
            payeeChip.setOnClickListener(v -> pickRef(Store.I.cur.payees, S.t(R.string.s_tiers),
                    S.t(R.string.s_aucun_tiers), id -> payee = id));
            payeeRow.addView(payeeChip);
            root.addView(payeeRow);

            root.addView(label(S.t(R.string.s_moyen_de_paiement_facultatif)));
            methodChip = wide("");
            methodChip.setOnClickListener(v -> pickRef(Store.I.cur.paymentMethods, S.t(R.string.s_moyen_de_paiement),
                    S.t(R.string.s_aucun), id -> method = id));
            root.addView(methodChip);
        }

        root.addView(label(S.t(R.string.s_notes_facultatif)));
        // Compact mode uses a one-line field; otherwise the notes field is multiline with 2 as its
        // last argument. Both are prefilled from the edited operation's notes.
        notes = compact
                ? Ui.field(a, S.t(R.string.s_ex_courses_loyer), tx != null ? tx.notes : null)
                : Form.multiline(a, S.t(R.string.s_ex_courses_loyer), tx != null ? tx.notes : null, 2);
        root.addView(notes);

        if (!compact) {
            root.addView(label(S.t(R.string.s_partage_2)));
            // An edited operation keeps its own sharing on offer, so saving it doesn't drop it.
            Set<String> offered = prefs.shareOptions();
            if (tx != null) offered.add(tx.visibility);
            share = new Form.Share(a, offered,
                    tx != null ? tx.visibility : prefs.share());
            root.addView(share.group);
            TextView hint = Ui.text(a, S.t(R.string.s_si_le_compte_la_categorie), 12, 0xFF5F6368, false);
            root.addView(hint);
        }

        error = Ui.text(a, "", 14, 0xFFC5221F, true);
        error.setPadding(0, Ui.dp(a, 10), 0, 0);
        error.setVisibility(View.GONE);
        root.addView(error);

        save = Ui.button(a, tx == null ? S.t(R.string.s_enregistrer_l_operation) : S.t(R.string.s_enregistrer_les_modifications), true);
        save.setOnClickListener(v -> submit());
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(a, 52));
        sl.topMargin = Ui.dp(a, 16);
        root.addView(save, sl);

        // With no own account, or on someone else's operation, the form can only be viewed. The
        // pickers check readOnly(), and pickAccount() also returns when there are no accounts.
        if (readOnly() || accounts.isEmpty()) {
            save.setVisibility(View.GONE);
            amount.setEnabled(false);
            notes.setEnabled(false);
            if (share != null) share.setEnabled(false);
        }

        // Draws the initial selection before the keyboard is requested.
        refresh();

        if (tx == null && !readOnly()) {
            amount.requestFocus();
            // The keyboard request is posted 250 ms later rather than made at once. The null check
            // covers a missing input service.
            h.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(amount, InputMethodManager.SHOW_IMPLICIT);
            }, 250);
        }
    }

    private static String statusText(String value) {
        // Any value other than pointe or previsionnel, including null, gets the attente text.
        return S.t("pointe".equals(value) ? R.string.s_pointe_3
                : "previsionnel".equals(value) ? R.string.s_previsionnel_3 : R.string.s_en_attente_3);
    }

    /**
     * An outlined selector slot — full width and tall enough to be the thing you touch.
     * Its own look, deliberately not a chip.
     */
    private TextView wide(String text) {
        // Its text is set later by refresh(); it starts empty.
        TextView t = Ui.text(a, text, 15, 0xFF202124, true);
        t.setBackground(Ui.round(0xFFF1F4F8, 0, 12, a));
        t.setPadding(Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12));
        t.setMinHeight(Ui.dp(a, 48));
        t.setGravity(Gravity.CENTER_VERTICAL);
        return t;
    }

    // ------------------------------------------------------------- state & pickers

    private void refresh() {
        // Reads only the state fields and redraws labels and visibility in place, so it can run
        // after any change.
        boolean isTransfer = "virement".equals(kind);
        // A linked transfer gets the two-leg form; a legacy single-line transfer is
        // shown like an ordinary operation.
        boolean twoWay = isTransfer && !legacyTransfer;
        for (TextView c : kindChips) Form.select(a, c, kind.equals(c.getTag(R.id.status_key)));
        for (TextView c : statusChips) Form.select(a, c, status.equals(c.getTag(R.id.status_key)));
        // True when the date is today or yesterday. Otherwise the "other date" chip shows the
        // chosen day and is drawn as selected.
        boolean canonical = false;
        for (TextView c : dateChips) {
            boolean on = date.equals(c.getTag(R.id.status_key));
            canonical = canonical || on;
            Form.select(a, c, on);
        }
        dateOther.setText(canonical ? S.t(R.string.s_autre_date) : "📅 " + Ui.day(date));
        Form.select(a, dateOther, !canonical);

        // A null lookup, as when no account is chosen, shows the "choose an account" prompt
        // instead.
        Model.Account src = Store.I.account(account);
        accountChip.setText((twoWay ? S.t(R.string.s_debite) : "")
                + (src == null ? S.t(R.string.s_choisir_un_compte) : src.icon() + "  " + src.name + "  ·  " + Ui.money(src.reel) + " ▾"));
        Model.Account dst = Store.I.account(destination);
        destChip.setText(dst == null ? S.t(R.string.s_choisir_le_compte_a_crediter) : dst.icon() + "  " + dst.name + "  ·  " + Ui.money(dst.reel) + " ▾");
        // The destination row and the category row never show together: a two-leg transfer has no
        // category.
        destRow.setVisibility(twoWay ? View.VISIBLE : View.GONE);
        categoryRow.setVisibility(twoWay ? View.GONE : View.VISIBLE);

        Model.Category cat = Store.I.category(category);
        // An id that is set but not found keeps a placeholder label instead of reading as "none",
        // and it is still sent.
        categoryChip.setText(cat == null ? (category != null ? S.t(R.string.s_categorie_d_un_proche_conservee) : S.t(R.string.s_aucune_categorie))
                : "🏷️  " + cat.name + " ▾");
        if (payeeChip != null) {
            payeeChip.setText(refName(Store.I.cur.payees, payee, S.t(R.string.s_aucun_tiers)) + " ▾");
            // The payee row is hidden for transfers. The payee value is kept, but submit() never
            // sends it for a transfer.
            payeeRow.setVisibility(twoWay ? View.GONE : View.VISIBLE);
        }
        if (methodChip != null) methodChip.setText(refName(Store.I.cur.paymentMethods, method, S.t(R.string.s_aucun)) + " ▾");
    }

    private static String refName(List<Model.Ref> list, Long id, String empty) {
        // A null id gives the "none" text; an id missing from the list gives the kept-item text,
        // so such references stay visible.
        if (id == null) return empty;
        for (Model.Ref r : list) if (r.id == id) return r.name;
        return S.t(R.string.s_element_d_un_proche_conserve);
    }

    /** Picks the debited account, or the credited one when {@code dest} is true. */
    private void pickAccount(boolean dest) {
        if (readOnly()) return;
        // Reloaded on each opening. The click handler indexes this same captured list, so which
        // always matches the row shown.
        List<Model.Account> accounts = Store.I.writable();
        if (accounts.isEmpty()) return;
        String[] items = new String[accounts.size()];
        for (int i = 0; i < accounts.size(); i++) {
            Model.Account acc = accounts.get(i);
            items[i] = acc.icon() + "  " + acc.name + "  (" + Ui.money(acc.reel) + ")";
        }
        new AlertDialog.Builder(a)
                .setTitle(S.t(dest ? R.string.s_compte_credite
                        : "virement".equals(kind) ? R.string.s_compte_debite : R.string.s_compte))
                .setItems(items, (di, which) -> {
                    // No check against the other leg here: a destination equal to the account is
                    // refused in submit().
                    if (dest) destination = accounts.get(which).id;
                    else account = accounts.get(which).id;
                    refresh();
                }).show();
    }

    private void pickCategory() {
        if (readOnly()) return;
        // Only categories of the current kind are offered.
        List<Model.Category> categories = Store.I.categories(kind);
        // First row clears the category.
        String[] items = new String[categories.size() + 1];
        items[0] = S.t(R.string.s_aucune_categorie_2);
        for (int i = 0; i < categories.size(); i++) items[i + 1] = categories.get(i).name;
        new AlertDialog.Builder(a)
                .setTitle(S.t("recette".equals(kind) ? R.string.s_categorie_de_recette : R.string.s_categorie_de_depense))
                .setItems(items, (di, which) -> {
                    // Row 0 is the clearing entry, so list index which - 1 is picked; for example,
                    // row 3 picks categories.get(2).
                    category = which == 0 ? null : categories.get(which - 1).id;
                    refresh();
                }).show();
    }

    private void pickRef(List<Model.Ref> list, String title, String none, IdSetter setter) {
        if (readOnly()) return;
        // First row clears the choice.
        String[] items = new String[list.size() + 1];
        items[0] = none;
        for (int i = 0; i < list.size(); i++) items[i + 1] = list.get(i).name;
        new AlertDialog.Builder(a).setTitle(title).setItems(items, (di, which) -> {
            // Same offset as pickCategory(): row 0 passes null, row n passes the id of list item n
            // - 1.
            setter.set(which == 0 ? null : list.get(which - 1).id);
            refresh();
        }).show();
    }

    private void pickDate() {
        if (readOnly()) return;
        Calendar c = Calendar.getInstance();
        long cur = Ui.parseDay(date);
        // When parseDay gives no positive value, the picker opens on the current day.
        if (cur > 0) c.setTimeInMillis(cur);
        DatePickerDialog dlg = new DatePickerDialog(a, (dp, y, m, d) -> {
            // The picker's month is 0-based, so 1 is added; for example, March comes in as 2 and
            // is stored as "03". Locale.US keeps the digits ASCII.
            date = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
            refresh();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dlg.show();
    }

    // ------------------------------------------------------------------- submit

    private void fail(String message) {
        // Only shows the message; submit() hides it again at the start of the next attempt.
        error.setText("✗ " + message);
        error.setVisibility(View.VISIBLE);
    }

    private void submit() {
        // busy stops double taps while a save is in flight; a read-only form never posts.
        if (busy || readOnly()) return;
        error.setVisibility(View.GONE);

        double amt = Ui.parse(amount.getText().toString());
        // NaN from unreadable text, zero and negative amounts are all refused, and focus returns
        // to the amount field.
        if (Double.isNaN(amt) || amt <= 0) {
            fail(S.t(R.string.s_saisissez_un_montant_positif_deux));
            amount.requestFocus();
            return;
        }
        if (account == 0) {
            fail(S.t(R.string.s_choisissez_un_compte));
            return;
        }
        // A legacy transfer skips the destination check and is saved as a single line.
        boolean isTransfer = "virement".equals(kind) && !legacyTransfer;
        if (isTransfer && (destination == 0 || destination == account)) {
            fail(S.t(R.string.s_choisissez_deux_comptes_differents_u));
            return;
        }

        JSONObject fields = new JSONObject();
        try {
            // The API models a transfer as its debit leg; edit by that leg's id.
            if (tx != null) fields.put("id", tx.transfer != null ? tx.transfer.debitId : tx.id);
            fields.put("kind", kind);
            fields.put("account_id", account);
            // The amount is always positive; kind tells the API the direction.
            fields.put("amount", Ui.api(amt));
            fields.put("date", date);
            fields.put("status", status);
            // Whitespace-only notes are sent as an empty string.
            fields.put("notes", notes.getText().toString().trim());
            // From the share selector when shown, otherwise the operation's or the default visibility.
            String vis = share != null ? share.value() : (tx != null ? tx.visibility : prefs.share());
            fields.put("visibility", vis);

            if (isTransfer) {
                fields.put("destination_account_id", destination);
                // Editing a transfer without choosing a status keeps the credit leg's own status.
                String sentStatus = (!statusTouched && tx != null) ? destStatus : status;
                // Example: editing a transfer with debit pointe and credit attente, without
                // tapping a chip, sends pointe and attente. Tapping previsionnel sends
                // previsionnel for both legs.
                fields.put("destination_status", sentStatus);
                if (tx == null) {
                    // Same key on a retry of this form, so one transfer is created.
                    fields.put("request_key", requestKey);
                } else {
                    // The revision read when the form opened goes with the edit.
                    fields.put("transfer_revision", tx.transfer.revision);
                }
            } else {
                // Category and payee go only on non-transfer operations; the payment method goes
                // on both.
                if (category != null) fields.put("category_id", category);
                if (payee != null) fields.put("payee_id", payee);
            }
            if (method != null) fields.put("payment_method_id", method);
        } catch (Exception ignored) {
        }

        // Set on the main thread before the worker starts. It is cleared only in the posted
        // callback, whatever the outcome.
        busy = true;
        save.setEnabled(false);
        save.setText(S.t(R.string.s_enregistrement));
        // The application context and the displayed month are read here on the UI thread, before
        // the worker starts.
        final Context ctx = a.getApplicationContext();
        final String month = Store.I.shown().month;
        new Thread(() -> {
            String msg = null;
            String okMessage = S.t(R.string.s_operation_enregistree);
            try {
                // Runs on the worker thread. The default okMessage stays if the response has no
                // "message".
                JSONObject r = new Api(prefs).post("save_operation", fields);
                okMessage = r.optString("message", okMessage);
            } catch (Api.ApiException e) {
                // An API error shows its own message. Any other failure shows the offline text,
                // and the store is not refreshed.
                msg = e.getMessage();
            } catch (Exception e) {
                msg = S.t(R.string.s_hors_connexion_l_operation_n);
            }
            if (msg == null) {
                // Only after success. If the user was viewing a month other than the refreshed
                // current one, that month is reloaded as well.
                Store.I.refresh(ctx);
                if (!month.isEmpty() && !month.equals(Store.I.cur.month)) Store.I.loadMonth(ctx, month);
            }
            final String finalMsg = msg;
            final String finalOk = okMessage;
            // Back on the main thread, the button is restored first so a failed save can be
            // retried with the same requestKey.
            h.post(() -> {
                busy = false;
                save.setEnabled(true);
                save.setText(tx == null ? S.t(R.string.s_enregistrer_l_operation) : S.t(R.string.s_enregistrer_les_modifications));
                if (finalMsg != null) {
                    fail(finalMsg);
                    return;
                }
                // Only a new non-transfer operation stores its status as the default for the next
                // new one.
                if (!"virement".equals(kind) && tx == null) prefs.setNewStatus(status);
                done.done(finalOk);
            });
        }).start();
    }
}
