/*
 * Draws a pie slice whose sweep follows the drawable level, with level 0 to 100 mapped to 0 to 360
 * degrees, drawn clockwise from the top. Bounds are inset by half the stroke width so the outline
 * stroke stays inside the drawable. initBounds caches them on first draw and refreshes them on
 * each bounds change.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

//
// Class representing a simple pie diagram.
//
public class PieDrawable extends Drawable
{
    public final float startAngle;
    public Paint paint;
    public RectF arcBounds;
    public RectF bounds;
    public float sweepAngle;

    public PieDrawable()
    {
        this.startAngle = 0;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3);
    }

    public void setColor(int color)
    {
        this.paint.setColor(color);
    }

    public final void initBounds(Rect bounds)
    {
        // The outline and the arc share the same inset rectangle
        this.bounds = arcBounds = new RectF(bounds);
        // Rounds half the stroke width to whole pixels: the default width 3 gives (int)(1.5 + 0.5)
        // = 2 on each side.
        int inset = (int) ((paint.getStrokeWidth()/2) + 0.5f);
        arcBounds.inset(inset, inset);
    }

    @Override
    public void draw(Canvas canvas)
    {
        Rect b = getBounds();
        // Bounds may not have reached onBoundsChange yet, so they are computed on first draw.
        if(bounds == null)
        {
            initBounds(b);
        }

        canvas.save();
        // Rotating -90 degrees about the center moves the arc's 0-degree start from three o'clock
        // to twelve o'clock.
        canvas.rotate(-90f, b.centerX(), b.centerY());
        // The outline is drawn only for a non-zero stroke width.
        if (paint.getStrokeWidth() != 0) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(bounds, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // useCenter true closes the arc through the center, giving a filled wedge instead of a
        // segment.
        canvas.drawArc(arcBounds, 0, sweepAngle, true, paint);
        canvas.restore();
    }

    @Override
    public int getOpacity()
    {
        switch (paint.getAlpha())
        {
        case 0:
            return PixelFormat.TRANSPARENT;
        case 255:
            return PixelFormat.OPAQUE;
        default:
            return PixelFormat.TRANSLUCENT;
        }
    }

    @Override
    public void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);
        initBounds(bounds);
    }

    @Override
    public boolean onLevelChange(int level)
    {
        // Example: level 25 gives 25 * 360 / 100 = 90 degrees, a quarter pie.
        float sweep = 0f + level * 360f / 100;
        // Returning true only on a real change makes Drawable redraw just when the sweep differs.
        boolean changed = sweep != sweepAngle;
        sweepAngle = sweep;
        return changed;
    }

    @Override
    public void setAlpha(int alpha)
    {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        paint.setColorFilter(cf);
    }
}
