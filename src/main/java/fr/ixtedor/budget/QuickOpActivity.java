/*
 * Shows a compact new-operation screen, optionally tied to an account id passed in the launch
 * intent. It loads the cached store first, then shows either a prompt to open the main app, when
 * there is no token or the store is not loaded, or an OpForm followed by a link to EditActivity
 * and a cancel link, all in one scroll view. The activity finishes after the form reports success,
 * after either link is tapped, or on cancel.
 */
package fr.ixtedor.budget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Saisie rapide : le formulaire d'opération, avec un lien vers l'écran complet.
 */
public class QuickOpActivity extends Activity {

    /**
     * Intent extra holding the account id; the EditActivity link passes the same name as a
     * literal.
     */
    static final String EXTRA_ACCOUNT = "account";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        Prefs prefs = new Prefs(this);
        // The cache must be loaded before Store.I.account and Store.I.loaded are read below.
        Store.I.loadCache(this);

        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 14));
        box.setBackgroundColor(0xFFFFFFFF);
        scroll.addView(box);

        // A missing extra gives 0, and only positive ids are looked up, so 0 leaves account null
        // and the title plain.
        long prefillAccount = getIntent().getLongExtra(EXTRA_ACCOUNT, 0);
        Model.Account account = prefillAccount > 0 ? Store.I.account(prefillAccount) : null;

        box.addView(Ui.text(this, S.t(R.string.s_nouvelle_operation) + (account != null ? " · " + account.name : ""),
                18, 0xFF202124, true));

        // The two messages differ by whether a token exists, so a signed-in user with no loaded
        // data sees other text than a signed-out one.
        if (!prefs.hasToken() || !Store.I.loaded) {
            TextView msg = Ui.text(this,
                    S.t(prefs.hasToken() ? R.string.s_ouvrez_d_abord_l_application
                        : R.string.s_ouvrez_d_abord_l_application_2),
                    14, 0xFF5F6368, false);
            msg.setPadding(0, Ui.dp(this, 10), 0, 0);
            box.addView(msg);

            TextView open = Ui.text(this, S.t(R.string.s_ouvrir_ixtedor_budget), 15, 0xFF15803D, true);
            open.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
            open.setOnClickListener(v -> {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            });
            box.addView(open);

            setContentView(scroll);
            // Returns early so no form is built without a token and loaded data.
            return;
        }

        long initial = prefillAccount;

        // Compte partagé en lecture seule : pas de saisie dessus, on repart sans compte
        // présélectionné (0).
        if (account != null && !account.mine) {
            initial = 0;

            Ui.toast(this, S.t(R.string.s_compte_partage_lecture_seule_choisis));
        }

        OpForm form = new OpForm(this, null, initial, null, true, message -> {
            Ui.toast(this, "✓ " + message);
            finish();
        });

        box.addView(form.root);

        TextView more = Ui.text(this, S.t(R.string.s_plus_d_options_tiers_paiement), 14, 0xFF15803D, true);
        more.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 2));

        // A separate copy is needed because initial may be reassigned above, and the lambda can
        // only capture an effectively final local.
        long accountId = initial;

        more.setOnClickListener(v -> {
            startActivity(new Intent(this, EditActivity.class).putExtra("account", accountId));
            finish();
        });

        box.addView(more);

        TextView cancel = Ui.text(this, S.t(R.string.s_annuler), 15, 0xFF5F6368, true);
        cancel.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 4));
        cancel.setOnClickListener(v -> finish());
        box.addView(cancel);

        // Full width with content height, so the scroll view wraps the form instead of filling the
        // window.
        setContentView(scroll, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
