/*
 * Scales the corner size with the bounds: each request returns scale times the rectangle's height,
 * so scale 0.5 on a 40-pixel-high rect gives 20.
 */
package unnamed;

import android.graphics.RectF;

import com.google.android.material.shape.CornerSize;

import java.util.Arrays;

public final class HeightScaleFactor implements CornerSize {
    public final float scale;

    public HeightScaleFactor(float scale) {
        this.scale = scale;
    }

    @Override
    public float getCornerSize(RectF rect) {
        return scale * rect.height();
    }

    @Override // java.lang.Object
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HeightScaleFactor)) {
            return false;
        }
        // equals and hashCode depend on scale alone.
        return scale == ((HeightScaleFactor) o).scale;
    }

    @Override // java.lang.Object
    public int hashCode() {
        return Arrays.hashCode(new Object[]{Float.valueOf(scale)});
    }
}
