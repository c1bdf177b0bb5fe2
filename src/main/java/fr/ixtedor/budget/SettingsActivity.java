/*
 * Builds the settings screen in code: one scrolling page with the connection to the server, the
 * account choices, the sharing of new operations and the background sync. Connecting stores a
 * "pbg_" token as typed, or exchanges a pairing code for a token and the holder's name through the
 * server's pair action; the network runs on a background thread and its result is posted back
 * through the main-looper handler, which then rebuilds the page. Every preference is written as
 * soon as it changes, so back only finishes and MainActivity rereads them on resume. An "open"
 * extra equal to 0 focuses the connection field, which always comes first.
 */
package fr.ixtedor.budget;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Réglages : connexion au serveur, comptes, partage des nouvelles opérations, synchronisation. */
public class SettingsActivity extends Activity {

    /** Network work whose failures become the texts that the page shows. */
    private interface Call { void run() throws Exception; }

    /** Views may only be touched on the main thread, so the threads post their results here. */
    private final Handler h = new Handler(Looper.getMainLooper());
    private Prefs prefs;
    private EditText field;
    private TextView message, syncInfo;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        Store.I.loadCache(this);
        setContentView(build());
        if (getIntent().getIntExtra("open", -1) == 0) {
            field.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /** The whole page; rebuilt after a connection or a disconnection changes what it shows. */
    private View build() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFFFFFFFF);
        sv.setFitsSystemWindows(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 24));
        sv.addView(root);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 22, 0xFF202124, true);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        top.addView(Ui.text(this, S.t(R.string.s_reglages), 20, 0xFF202124, true));
        root.addView(top);

        // Connexion
        boolean connected = prefs.hasToken();
        root.addView(section(S.t(R.string.s_connexion_ixtedor)));
        String name = prefs.accountName();
        root.addView(Ui.text(this, !connected ? S.t(R.string.s_aucun_compte_connecte)
                : name.isEmpty() ? S.t(R.string.s_connecte)
                : S.t(R.string.s_connecte_au_compte_de) + name, 14, 0xFF202124, true));
        root.addView(Form.label(this, S.t(R.string.s_code_d_appairage_ou_jeton)));
        field = Ui.field(this, S.t(R.string.s_abcd_2345_ou_pbg), null);
        root.addView(field);
        message = Ui.text(this, "", 14, 0xFFC5221F, true);
        message.setVisibility(View.GONE);
        root.addView(message);
        root.addView(button(S.t(R.string.s_connexion_ixtedor), true, v -> connect()));
        if (connected) {
            root.addView(button(S.t(R.string.s_tester_la_connexion), false, v -> run(
                    () -> new Api(prefs).get("get_budget"),
                    error -> say(error != null ? S.t(R.string.s_connexion_impossible) + error
                            : "✓ " + S.t(R.string.s_connecte)))));
            root.addView(button(S.t(R.string.s_deconnecter_ce_telephone), false, v -> disconnect()));
        }

        // Comptes
        root.addView(section(S.t(R.string.s_comptes)));
        root.addView(Form.label(this, S.t(R.string.s_compte_par_defaut_saisie)));
        List<Model.Account> own = Store.I.writable();
        if (own.isEmpty()) {
            root.addView(Ui.text(this, S.t(R.string.s_aucun_compte_charge_synchronisez_l), 13, 0xFF5F6368, false));
        } else {
            // Radio ids are the account ids; 0 stands for no default account.
            RadioGroup rg = new RadioGroup(this);
            radio(rg, S.t(R.string.s_aucun_compte_2), 0, prefs.defaultAccount());
            for (Model.Account a : own) radio(rg, a.icon() + "  " + a.name, (int) a.id, prefs.defaultAccount());
            rg.setOnCheckedChangeListener((g, id) -> prefs.setDefaultAccount(id));
            root.addView(rg);
        }
        root.addView(check(S.t(R.string.s_afficher_les_comptes_partages), prefs.showShared(),
                (c, on) -> prefs.setShowShared(on)));

        // Nouvelles opérations : partage par défaut puis les choix proposés par le formulaire
        root.addView(section(S.t(R.string.s_partage_des_nouvelles_operations)));
        String[][] shares = {
                {Prefs.SHARE_PRIVATE, S.t(R.string.s_prive_moi_uniquement)},
                {Prefs.SHARE_COUPLE, S.t(R.string.s_mon_conjoint_et_moi)},
                {Prefs.SHARE_FOYER, S.t(R.string.s_tout_le_foyer)}};
        RadioGroup rgShare = new RadioGroup(this);
        for (int i = 0; i < shares.length; i++) radio(rgShare, shares[i][1], 1000 + i,
                shares[i][0].equals(prefs.share()) ? 1000 + i : -1);
        rgShare.setOnCheckedChangeListener((g, id) -> prefs.setShare(shares[id - 1000][0]));
        root.addView(rgShare);
        root.addView(Form.label(this, S.t(R.string.s_vous_pouvez_changer_le_partage)));
        Set<String> options = prefs.shareOptions();
        for (String[] s : shares) {
            CheckBox c = check(s[1], options.contains(s[0]), (v, on) -> {
                Set<String> o = prefs.shareOptions();
                if (on) o.add(s[0]); else o.remove(s[0]);
                prefs.setShareOptions(o);
            });
            // Private is always offered (setShareOptions adds it back anyway).
            c.setEnabled(!Prefs.SHARE_PRIVATE.equals(s[0]));
            root.addView(c);
        }

        // Synchronisation
        root.addView(section(S.t(R.string.s_synchronisation_2)));
        root.addView(check(S.t(R.string.s_synchronisation_automatique), prefs.backgroundSync(), (c, on) -> {
            prefs.setBackgroundSync(on);
            Sync.reset(this);
        }));
        root.addView(Ui.text(this, S.t(R.string.s_toutes_les_6_heures_environ), 12, 0xFF5F6368, false));
        syncInfo = Ui.text(this, "", 13, 0xFF5F6368, false);
        syncInfo.setPadding(0, Ui.dp(this, 8), 0, 0);
        root.addView(syncInfo);
        showSync();
        root.addView(button(S.t(R.string.s_synchroniser_maintenant), false, v -> syncNow()));
        return sv;
    }

    private TextView section(String t) {
        TextView s = Ui.text(this, t, 15, 0xFF15803D, true);
        s.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 4));
        return s;
    }

    private Button button(String label, boolean primary, View.OnClickListener tap) {
        Button b = Ui.button(this, label, primary);
        b.setOnClickListener(tap);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48));
        p.topMargin = Ui.dp(this, 8);
        b.setLayoutParams(p);
        return b;
    }

    private CheckBox check(String label, boolean on, CompoundButton.OnCheckedChangeListener change) {
        CheckBox c = new CheckBox(this);
        c.setText(label);
        c.setTextSize(14);
        c.setMinHeight(Ui.dp(this, 44));
        c.setChecked(on);
        // Set after setChecked so that the initial state writes nothing.
        c.setOnCheckedChangeListener(change);
        return c;
    }

    /** Checks the radio whose id equals the stored value; the group's listener is set afterwards. */
    private void radio(RadioGroup g, String label, int id, long current) {
        RadioButton rb = new RadioButton(this);
        rb.setId(id);
        rb.setText(label);
        rb.setTextSize(14);
        rb.setMinHeight(Ui.dp(this, 44));
        g.addView(rb);
        if (id == current) g.check(id);
    }

    private void say(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    /**
     * Runs call on a background thread and hands its error text, or null, to done on the main
     * thread: the server's message, or the unreachable text when no answer came.
     */
    private void run(Call call, Consumer<String> done) {
        new Thread(() -> {
            String error = null;
            try {
                call.run();
            } catch (Api.ApiException e) {
                error = e.getMessage();
            } catch (Exception e) {
                error = S.t(R.string.s_serveur_injoignable_verifiez_la_conn);
            }
            String result = error;
            h.post(() -> done.accept(result));
        }, "ixtedor-budget-settings").start();
    }

    private void connect() {
        String code = field.getText().toString().trim();
        if (code.isEmpty()) { say(S.t(R.string.s_saisissez_le_code_d_appairage)); return; }
        Context app = getApplicationContext();
        say(S.t(R.string.s_connexion_a) + Prefs.server());
        run(() -> {
            // A token is kept only once the server accepted the code, so a failure leaves none.
            String token = code, name = "";
            if (!code.startsWith("pbg_")) {
                JSONObject r = new Api(prefs).post("pair", new JSONObject().put("code", code));
                token = r.getString("token");
                name = r.optString("name");
            }
            prefs.setToken(token);
            prefs.setAccountName(name);
            // Another account's figures must not stay on screen or on disk.
            Store.I.clear(app);
            String refused = Store.I.refresh(app);
            // A typed token is checked by this first fetch: refused or unanswered, it is forgotten.
            if (code.startsWith("pbg_") && (refused != null || Store.I.offline)) {
                prefs.forgetToken();
                if (refused != null) throw new Api.ApiException(0, refused);
                throw new IOException();
            }
        }, error -> {
            // A refused pairing code leaves all as it was; a refused typed token was forgotten.
            if (error != null && !code.startsWith("pbg_")) { say(error); return; }
            Sync.apply(this);
            Widgets.updateAll(this);
            setContentView(build());
            if (error != null) say(error);
        });
    }

    private void disconnect() {
        new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_deconnecter_ce_telephone_2))
                .setMessage(S.t(R.string.s_votre_budget_ne_sera_plus))
                .setNegativeButton(S.t(R.string.s_annuler), null)
                .setPositiveButton(S.t(R.string.s_deconnecter), (d, w) -> {
                    prefs.forgetToken();
                    Store.I.clear(this);
                    // Without a token apply cancels the job.
                    Sync.apply(this);
                    Widgets.updateAll(this);
                    setContentView(build());
                })
                .show();
    }

    private void showSync() {
        long ts = prefs.lastSync();
        String error = prefs.lastSyncError();
        syncInfo.setText((ts > 0 ? S.t(R.string.s_derniere_synchronisation) + Ui.dateTime(ts)
                : S.t(R.string.s_jamais_synchronise)) + (error.isEmpty() ? "" : "\n⚠  " + error));
    }

    private void syncNow() {
        if (!prefs.hasToken()) { Ui.toast(this, S.t(R.string.s_connectez_d_abord_l_application)); return; }
        Context app = getApplicationContext();
        Ui.toast(this, S.t(R.string.s_synchronisation));
        new Thread(() -> {
            // refresh records its time and error in the preferences, which showSync reads.
            String error = Store.I.refresh(app);
            h.post(() -> {
                showSync();
                Ui.toast(this, error != null ? "✗ " + error : Store.I.offline
                        ? S.t(R.string.s_hors_connexion_derniers_soldes_connu) : S.t(R.string.s_soldes_a_jour));
            });
        }, "ixtedor-budget-settings").start();
    }
}
