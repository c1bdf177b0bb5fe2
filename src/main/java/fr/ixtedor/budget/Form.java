/*
 * Form pieces shared by the operations tab and the operation form: choice chips whose selected
 * look (solid green, white text) differs from the unselected one (white, grey outline, dark text),
 * field labels, rows of chips, a multi-line notes field, and the sharing selector that offers
 * private, couple and foyer chips, of which exactly one is selected.
 */
package fr.ixtedor.budget;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Éléments de formulaire : puces de choix, libellés, champs et sélecteur de partage. */
final class Form {

    private Form() {}

    /** Puce de choix, non sélectionnée au départ. */
    static TextView chip(Context c, String text) {
        TextView t = Ui.text(c, text, 14, 0xFF202124, true);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(Ui.dp(c, 40));
        t.setPadding(Ui.dp(c, 14), Ui.dp(c, 6), Ui.dp(c, 14), Ui.dp(c, 6));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        p.setMargins(0, Ui.dp(c, 4), Ui.dp(c, 8), Ui.dp(c, 4));
        t.setLayoutParams(p);
        select(c, t, false);
        return t;
    }

    /** Dessine une puce sélectionnée ou non. */
    static void select(Context c, TextView chip, boolean on) {
        // setSelected also tells screen readers which chip is on.
        chip.setSelected(on);
        chip.setTextColor(on ? 0xFFFFFFFF : 0xFF202124);
        chip.setBackground(on ? Ui.round(0xFF15803D, 0, 20, c) : Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 20, c));
    }

    /** Libellé au-dessus d'un champ. */
    static TextView label(Context c, String text) {
        TextView t = Ui.text(c, text, 13, 0xFF5F6368, true);
        t.setPadding(0, Ui.dp(c, 14), 0, Ui.dp(c, 4));
        return t;
    }

    /** Range les puces par lignes de {@code perRow}. */
    static LinearLayout wrapRows(Context c, List<TextView> chips, int perRow) {
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < chips.size(); i++) {
            if (i % perRow == 0) box.addView(row = new LinearLayout(c));
            row.addView(chips.get(i));
        }
        return box;
    }

    /** Champ de texte sur plusieurs lignes ({@code lines} visibles au moins). */
    static EditText multiline(Context c, String hint, String value, int lines) {
        EditText e = Ui.field(c, hint, value);
        e.setSingleLine(false);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        e.setMinLines(lines);
        e.setGravity(Gravity.TOP | Gravity.START);
        return e;
    }

    /** Sélecteur de partage : une puce par choix offert, une seule sélectionnée. */
    static final class Share {

        /** La rangée de puces à placer dans l'écran. */
        final LinearLayout group;
        private final List<TextView> chips = new ArrayList<>();
        private String value;

        /**
         * Offers private always, then couple and foyer when {@code options} holds them; selects
         * {@code current} when offered, otherwise private.
         */
        Share(Context c, Set<String> options, String current) {
            group = new LinearLayout(c);
            String[] all = {Prefs.SHARE_PRIVATE, Prefs.SHARE_COUPLE, Prefs.SHARE_FOYER};
            value = Prefs.SHARE_PRIVATE;
            for (String v : all) {
                if (!v.equals(Prefs.SHARE_PRIVATE) && !options.contains(v)) continue;
                if (v.equals(current)) value = v;
                TextView chip = chip(c, Ui.shareLabel(v));
                chip.setTag(v);
                chip.setOnClickListener(x -> {
                    value = v;
                    for (TextView t : chips) select(c, t, v.equals(t.getTag()));
                });
                chips.add(chip);
                group.addView(chip);
            }
            for (TextView t : chips) select(c, t, value.equals(t.getTag()));
        }

        /** Le partage choisi. */
        String value() { return value; }

        /** Active ou grise les puces. */
        void setEnabled(boolean on) {
            for (TextView t : chips) {
                t.setEnabled(on);
                t.setAlpha(on ? 1f : 0.5f);
            }
        }
    }
}
