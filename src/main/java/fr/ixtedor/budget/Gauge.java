/*
 * A thin progress bar drawn in code: a light grey rounded track, filled from the start to the
 * given ratio in the given colour. The ratio is clamped to 0..1 for drawing, so a ratio above 1
 * (the epargne envelope passes its raw one) fills the whole track, and 0 or NaN draws only the track.
 */
package fr.ixtedor.budget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Jauge arrondie remplie selon un ratio. */
final class Gauge extends View {

    private final float ratio;
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /** Jauge remplie à {@code ratio} (0 à 1) dans la couleur donnée. */
    Gauge(Context c, double ratio, int color) {
        super(c);
        this.ratio = (float) Math.max(0, Math.min(1, ratio));
        this.color = color;
    }

    @Override protected void onDraw(Canvas canvas) {
        float h = getHeight(), r = h / 2;
        paint.setColor(0xFFE0E3E7);
        rect.set(0, 0, getWidth(), h);
        canvas.drawRoundRect(rect, r, r, paint);
        if (!(ratio > 0)) return;
        paint.setColor(color);
        // At least one height wide, so a small ratio still shows as a round dot.
        rect.right = Math.max(h, getWidth() * ratio);
        canvas.drawRoundRect(rect, r, r, paint);
    }
}
