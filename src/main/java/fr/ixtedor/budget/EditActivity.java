/*
 * Shows the full operation form on a screen of its own. Without a "tx" extra it creates an
 * operation, preselecting the account of the "account" extra (0 = none); with one it edits the line
 * of that id in Store.I.shown(). A top bar holds a back arrow and a title saying new, edit, or
 * detail for someone else's line, which OpForm shows read-only. An id missing from the shown month
 * gets a notice instead of the form, so nothing can be saved. When OpForm reports a save, its
 * message is toasted and the activity finishes with RESULT_OK so the caller redraws.
 */
package fr.ixtedor.budget;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Écran complet de saisie ou de modification d'une opération. */
public class EditActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The cache must be loaded before the shown month and the accounts are read.
        Store.I.loadCache(this);

        boolean editing = getIntent().hasExtra("tx");
        long id = getIntent().getLongExtra("tx", 0);
        Model.Tx tx = null;
        if (editing) for (Model.Tx t : Store.I.shown().transactions) if (t.id == id) tx = t;

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFFFFFFFF);
        page.setFitsSystemWindows(true);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 6));
        TextView back = Ui.text(this, "‹", 26, 0xFF15803D, true);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        int title = !editing ? R.string.s_nouvelle_operation
                : tx != null && !tx.mine ? R.string.s_detail_de_l_operation : R.string.s_modifier_l_operation;
        top.addView(Ui.text(this, S.t(title), 20, 0xFF202124, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        page.addView(top);

        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 18), Ui.dp(this, 4), Ui.dp(this, 18), Ui.dp(this, 24));
        scroll.addView(box);
        if (editing && tx == null) {
            // The line is no longer in the shown month: say so and offer nothing to save.
            box.addView(Ui.text(this, S.t(R.string.s_operation_introuvable_actualisez_le_), 14, 0xFF5F6368, false));
        } else {
            box.addView(new OpForm(this, tx, getIntent().getLongExtra("account", 0), null, false, message -> {
                Ui.toast(this, "✓ " + message);
                setResult(RESULT_OK);
                finish();
            }).root);
        }
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(page);
    }
}
