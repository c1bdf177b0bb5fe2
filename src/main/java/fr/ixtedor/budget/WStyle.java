/*
 * Colours and sizes of the home-screen widgets. An instance holds one widget's palette, picked from
 * its theme (0 follows the system's night mode, 1 light, 2 dark, 3 anthracite) and its background
 * transparency (0 to 90 %), and colours RemoteViews with it: the background image is tinted with
 * setColorFilter and faded with setImageAlpha, texts get setTextColor, and the button and chip get
 * the theme's drawable through setBackgroundResource. The static helpers read the widget's size
 * from the launcher's options (portrait: min width, max height) to give a density from 0 (micro)
 * to 3 (large), show or hide views, size texts, and find the largest text size that fits a cell.
 */
package fr.ixtedor.budget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/** Style d'un widget : palette du thème, transparence, densité et tailles de texte. */
final class WStyle {

    /**
     * One row a theme (light, dark, anthracite): background RGB, text, muted, accent, text on the
     * button, then the green, orange and red level colours.
     */
    private static final int[][] PALETTES = {
            {0xFFFFFF, 0xFF202124, 0xFF5F6368, 0xFF15803D, 0xFFFFFFFF, 0xFF15803D, 0xFFD97706, 0xFFC62828},
            {0x202124, 0xFFE8EAED, 0xFF9AA0A6, 0xFF4ADE80, 0xFF0B3D1E, 0xFF4ADE80, 0xFFFBBF24, 0xFFF87171},
            {0x2B2F36, 0xFFF5F5F5, 0xFFB0B7C0, 0xFF7DD3FC, 0xFF0F172A, 0xFF34D399, 0xFFFBBF24, 0xFFFB7185}};
    private static final int[] BUTTONS = {R.drawable.widget_btn_light, R.drawable.widget_btn_dark, R.drawable.widget_btn_anthracite};
    private static final int[] CHIPS = {R.drawable.widget_chip_light, R.drawable.widget_chip_dark, R.drawable.widget_chip_anthracite};

    /** Average glyph width and line height as fractions of the text size, used by fit. */
    private static final float CHAR_W = 0.6f, LINE_H = 1.2f;

    /** Couleurs du texte et des montants négatifs ; fond RVB sans alpha ; opacité 0–255. */
    final int text, warn, bg, alpha;
    private final int muted, accent, onAccent, ok, orange, button, chip;

    /** Style d'un thème (0 auto, 1 clair, 2 sombre, 3 anthracite) et d'une transparence en %. */
    WStyle(Context c, int theme, int transparency) {
        boolean night = (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Auto maps to light or dark; an unknown theme reads as light.
        int t = theme == 0 ? (night ? 1 : 0) : theme == 2 ? 1 : theme == 3 ? 2 : 0;
        int[] p = PALETTES[t];
        bg = p[0]; text = p[1]; muted = p[2]; accent = p[3]; onAccent = p[4];
        ok = p[5]; orange = p[6]; warn = p[7];
        button = BUTTONS[t];
        chip = CHIPS[t];
        // 0 % keeps the background opaque (255), 90 % leaves a tenth of it (26).
        alpha = Math.round(255 * (100 - Math.max(0, Math.min(90, transparency))) / 100f);
    }

    /** Style réglé pour ce widget. */
    static WStyle of(Context c, int widgetId) {
        Prefs p = new Prefs(c);
        return new WStyle(c, p.widgetTheme(widgetId), p.widgetTransparency(widgetId));
    }

    /** Couleur d'un niveau « green », « orange » ou « red » (vert par défaut). */
    int levelColor(String level) {
        return "red".equals(level) ? warn : "orange".equals(level) ? orange : ok;
    }

    /** Teinte l'image de fond et applique la transparence. */
    void background(RemoteViews v, int id) {
        v.setInt(id, "setColorFilter", 0xFF000000 | bg);
        v.setInt(id, "setImageAlpha", alpha);
    }

    void texts(RemoteViews v, int... ids) { color(v, text, ids); }

    void muteds(RemoteViews v, int... ids) { color(v, muted, ids); }

    void accents(RemoteViews v, int... ids) { color(v, accent, ids); }

    /** Pastille de l'icône, au fond du thème. */
    void chip(RemoteViews v, int id) { v.setInt(id, "setBackgroundResource", chip); }

    /** Bouton « + » : fond d'accent du thème et texte contrasté. */
    void button(RemoteViews v, int id) {
        v.setInt(id, "setBackgroundResource", button);
        v.setTextColor(id, onAccent);
    }

    private static void color(RemoteViews v, int color, int... ids) {
        for (int id : ids) v.setTextColor(id, color);
    }

    /** Densité d'après la taille : 0 micro, 1 serré, 2 normal, 3 grand. */
    static int density(Context c, int id) {
        int[] s = sizeDp(c, id);
        // One launcher cell (about 40–100 dp) either way is micro; two rows are tight, three
        // normal, and from four rows on a widget at least four cells wide is large.
        if (s[0] < 100 || s[1] < 100) return 0;
        if (s[1] < 150) return 1;
        return s[1] < 240 || s[0] < 250 ? 2 : 3;
    }

    /** Largeur et hauteur du widget en dp (portrait), 250 × 180 tant que le lanceur ne les donne pas. */
    static int[] sizeDp(Context c, int id) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        Bundle o = m == null ? Bundle.EMPTY : m.getAppWidgetOptions(id);
        // In portrait the launcher's cell is the minimum width and the maximum height.
        int w = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int h = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        return new int[]{w > 0 ? w : 250, h > 0 ? h : 180};
    }

    static void show(RemoteViews v, int id, boolean on) {
        v.setViewVisibility(id, on ? View.VISIBLE : View.GONE);
    }

    /** Taille de texte en sp. */
    static void size(RemoteViews v, int id, float sp) {
        v.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /** Taille de texte en dp (ne suit pas la taille de police du système). */
    static void sizeDp(RemoteViews v, int id, float dp) {
        v.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    /** Plus grande taille entière (≤ cap, ≥ 8) où le texte tient sur une ligne de la cellule. */
    static float fit(String text, float width, float height, float cap) {
        int n = Math.max(1, text == null ? 0 : text.length());
        float s = Math.min(cap, Math.min(width / (n * CHAR_W), height / LINE_H));
        return Math.max(8, (float) Math.floor(s));
    }
}
