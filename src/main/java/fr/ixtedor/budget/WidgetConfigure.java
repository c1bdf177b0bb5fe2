/*
 * Builds, in code, a settings screen for one home-screen widget: which account to pin (account
 * widgets only), what a tap does, the theme and how transparent the background is, with a live
 * preview. onCreate reads the widget id from the launching intent and loads the stored values into
 * fields. It then builds radio groups whose listeners write straight back into those fields; each
 * radio id is 1000 plus the option index. Nothing is stored until save() writes Prefs, redraws the
 * widget and returns RESULT_OK with the id.
 */
package fr.ixtedor.budget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration d'un widget : compte affiché (widgets par compte), action au
 * toucher, *style* (thème clair/sombre/auto, transparence du fond), puis
 * aperçu en direct.
 */
public class WidgetConfigure extends Activity {

    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries no id, in which case onCreate finishes at
     * once.
     */
    private int wid = AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean accountWidget;
    private Prefs prefs;
    /**
     * GLOBAL stands for the global household view, matching the first radio entry of the account
     * list.
     */
    private long account = Prefs.GLOBAL;
    private int click, theme, transp;

    private TextView preview, transpLabel;

    /** Intent pour ouvrir cette config depuis un widget. */
    static PendingIntent pending(Context ctx, int wid) {
        return PendingIntent.getActivity(ctx, wid + 9000,
                new Intent(ctx, WidgetConfigure.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)
                        .setData(Uri.parse("ixtedor://widget/" + wid))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Canceled is set first so that leaving the screen any way other than save() reports the
        // configuration as not completed.
        setResult(RESULT_CANCELED);
        wid = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (wid == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(wid);
        // The widget kind is taken from the provider class name suffix; when the host returns no
        // info, the screen treats it as a summary widget.
        accountWidget = info != null && info.provider.getClassName().endsWith("AccountWidget");

        prefs = new Prefs(this);
        // The cache must be loaded before Store.I.cur is read below for account and global totals.
        Store.I.loadCache(this);
        account = prefs.widgetAccount(wid);
        click = prefs.widgetClick(wid);
        theme = prefs.widgetTheme(wid);
        transp = prefs.widgetTransparency(wid);

        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        root.setFitsSystemWindows(true);
        sv.addView(root);
        sv.setBackgroundColor(0xFFFFFFFF);

        root.addView(Ui.text(this, S.t(R.string.s_regler_le_widget), 20, 0xFF202124, true));
        TextView intro = Ui.text(this, accountWidget
                ? S.t(R.string.s_posez_un_widget_par_compte)
                : S.t(R.string.s_touchez_sur_le_widget_pour), 13, 0xFF5F6368, false);
        intro.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        root.addView(intro);

        if (accountWidget) {
            root.addView(section(S.t(R.string.s_compte_a_epingler)));
            List<Model.Account> accounts;
            // The list is copied under the Store.I lock so the loop is unaffected by a background
            // refresh replacing it.
            synchronized (Store.I) { accounts = new ArrayList<>(Store.I.cur.accounts); }
            // Without a session or a loaded cache, only a message is shown, and account keeps its
            // stored value, which save() still writes back.
            if (!prefs.hasToken() || !Store.I.loaded) {
                root.addView(Ui.text(this, prefs.hasToken()
                        ? S.t(R.string.s_aucun_compte_charge_ouvrez_l)
                        : S.t(R.string.s_ouvrez_d_abord_l_application_3), 14, 0xFF5F6368, false));
            } else {
                RadioGroup rg = new RadioGroup(this);
                // Maps radio index to account id: index 0 is the global view (0L), index n is the
                // nth account; checkedId 1002 gives ids.get(2), the second account's id.
                List<Long> ids = new ArrayList<>();
                Model.Global g = Store.I.cur.global;
                addRadio(rg, S.t(R.string.s_vue_globale_foyer_pointe) + Ui.money(g.pointe)
                        + S.t(R.string.s_reel_2) + Ui.money(g.reel), 0, account == Prefs.GLOBAL);
                ids.add(Prefs.GLOBAL);
                for (Model.Account a : accounts) {
                    String detail = a.typeLabel() + S.t(R.string.s_reel_2) + Ui.money(a.reel)
                            + (a.mine ? "" : S.t(R.string.s_partage_lecture_seule));
                    // ids.size() is read before this add, so it equals this entry's index.
                    addRadio(rg, a.icon() + "  " + a.name + " — " + detail, ids.size(), account == a.id);
                    ids.add(a.id);
                }
                rg.setOnCheckedChangeListener((g2, checkedId) ->
                        account = ids.get(checkedId - 1000));
                root.addView(rg);
            }
        }

        root.addView(section(S.t(R.string.s_action_au_toucher)));
        RadioGroup rgClick = new RadioGroup(this);
        addRadio(rgClick, S.t(accountWidget
                ? R.string.s_ouvrir_les_operations_de_ce
                : R.string.s_ouvrir_les_operations), Prefs.CLICK_OPS, click == Prefs.CLICK_OPS);
        addRadio(rgClick, S.t(R.string.s_saisir_directement_une_nouvelle_oper), Prefs.CLICK_ADD,
                click == Prefs.CLICK_ADD);
        addRadio(rgClick, S.t(R.string.s_ouvrir_l_application), Prefs.CLICK_APP,
                click == Prefs.CLICK_APP);
        addRadio(rgClick, S.t(R.string.s_actualiser_les_soldes), Prefs.CLICK_REFRESH,
                click == Prefs.CLICK_REFRESH);
        // Each radio's index is its click code, so the checked id gives the code back.
        rgClick.setOnCheckedChangeListener((g2, checkedId) -> click = checkedId - 1000);
        root.addView(rgClick);

        root.addView(section(S.t(R.string.s_apparence)));
        RadioGroup rgTheme = new RadioGroup(this);
        addRadio(rgTheme, S.t(R.string.s_auto_clair_sombre_selon_le), 0, theme == 0);
        addRadio(rgTheme, S.t(R.string.s_clair), 1, theme == 1);
        addRadio(rgTheme, S.t(R.string.s_sombre), 2, theme == 2);
        addRadio(rgTheme, S.t(R.string.s_anthracite_pro), 3, theme == 3);
        // Only theme and transparency change the preview, so only these listeners call
        // refreshPreview.
        rgTheme.setOnCheckedChangeListener((g2, checkedId) -> {
            theme = checkedId - 1000; refreshPreview(); });
        root.addView(rgTheme);

        transpLabel = Ui.text(this, "", 14, 0xFF202124, true);
        transpLabel.setPadding(0, Ui.dp(this, 14), 0, 0);
        root.addView(transpLabel);
        SeekBar sb = new SeekBar(this);
        // Progress 0..90 is the transparency percentage passed to WStyle.
        sb.setMax(90);
        sb.setProgress(transp);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) { transp = p; refreshPreview(); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(sb);

        preview = Ui.text(this, "", 15, 0xFF000000, true);
        preview.setGravity(Gravity.CENTER);
        preview.setPadding(Ui.dp(this, 12), Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18));
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pl.topMargin = Ui.dp(this, 10);
        preview.setLayoutParams(pl);
        root.addView(preview);

        TextView ok = Ui.text(this, S.t(R.string.s_enregistrer), 16, 0xFFFFFFFF, true);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(Ui.round(0xFF15803D, 0, 24, this));
        ok.setMinHeight(Ui.dp(this, 52));
        LinearLayout.LayoutParams ol = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ol.topMargin = Ui.dp(this, 18);
        ok.setLayoutParams(ol);
        ok.setOnClickListener(v -> save());
        root.addView(ok);

        // Must run after transpLabel and preview exist, since refreshPreview writes to both.
        refreshPreview();
        setContentView(sv);
    }

    private TextView section(String t) {
        TextView s = Ui.text(this, t, 15, 0xFF15803D, true);
        s.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 4));
        return s;
    }

    private void addRadio(RadioGroup g, String label, int idx, boolean checked) {
        RadioButton rb = new RadioButton(this);
        // Listeners subtract 1000 from the checked id to get back the option index.
        rb.setId(1000 + idx);
        rb.setText(label);
        rb.setTextSize(14);
        rb.setMinHeight(Ui.dp(this, 44));
        g.addView(rb);
        // Checking by id after addView makes the group hold the selection; if no option matches
        // the stored value, nothing is checked.
        if (checked) g.check(1000 + idx);
    }

    private void refreshPreview() {
        // WStyle turns the chosen theme and transparency into the text colour, background colour
        // and alpha used here.
        WStyle st = new WStyle(this, theme, transp);
        transpLabel.setText(S.t(R.string.s_transparence_du_fond) + transp + " %");
        preview.setText("💶  1 234,56 €   ·   +320 €");
        preview.setTextColor(st.text);
        // The alpha is shifted into the top byte and ORed with the background colour to form one
        // ARGB value.
        preview.setBackground(Ui.round(st.alpha << 24 | st.bg, 0, 18, this));
    }

    private void save() {
        // Style is always saved; the account only for account widgets.
        prefs.setWidgetStyle(wid, click, theme, transp);
        if (accountWidget) prefs.setWidgetAccount(wid, account);
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        if (accountWidget) {
            AccountWidget.update(this, mgr, wid);
        } else {
            // The summary widget is redrawn and its list told its data changed, so list items pick
            // up the new settings.
            Trial.push(this, mgr, wid, SummaryWidget.build(this, wid));
            mgr.notifyAppWidgetViewDataChanged(wid, R.id.s_list);
        }
        // The widget id returned with RESULT_OK confirms the configuration to the host.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid));
        finish();
    }
}
