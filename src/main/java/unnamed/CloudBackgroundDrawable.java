package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The background of an onboarding page (placeholder art): one solid band in the page's colour
 * (page 0 the Google sign-in page, 1 the cloud-storage page) on a darker ground of the same colour,
 * so the theme's light texts read clearly. While the
 * background runs, scrollBy moves the band with the page's scrolling.
 */
public class CloudBackgroundDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int ground;
    private boolean running = false;
    private int offset = 0;

    public CloudBackgroundDrawable(Context context, int page) {
        paint.setColor(page == 0 ? Color.rgb(0x15, 0x65, 0xC0) : Color.rgb(0x2E, 0x7D, 0x32));
        ground = page == 0 ? Color.rgb(0x0D, 0x47, 0xA1) : Color.rgb(0x1B, 0x5E, 0x20);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void scrollBy(int dy) {
        if (!running)
            return;
        offset = dy;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawColor(ground);
        canvas.drawRect(b.left, b.top + offset, b.right, b.top + offset + b.height() / 3f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
