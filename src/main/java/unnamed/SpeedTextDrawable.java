/*
 * Draws the playback-speed label as text centred in the drawable's bounds. setSpeedText replaces
 * the label and redraws, and setAlpha and setColorFilter restyle the one shared Paint.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** The playback-speed button's image: the current speed as text ("1.0x"), centred. */
public class SpeedTextDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shown until setSpeedText is first called.
     */
    private String text = "1.0x";

    public SpeedTextDrawable(Context context, int textSizeRes, int colorRes) {
        paint.setTextSize(context.getResources().getDimension(textSizeRes));
        paint.setColor(context.getColor(colorRes));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSpeedText(String text) {
        this.text = text;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // ascent is negative and descent positive, so their half-sum is how far the glyph centre
        // sits from the baseline. With ascent -30 and descent 8 that is -11, which puts the
        // baseline at centerY + 11.
        float baseline = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2F;
        canvas.drawText(text, bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Measured on a fixed wide sample, not the current text, so the size stays put when the
        // speed changes.
        return Math.round(paint.measureText("0.00x"));
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(paint.getFontSpacing());
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the text pixels are drawn, so the rest of the bounds stays see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
