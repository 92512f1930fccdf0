/*
 * Precomputes the slope and the half-width of the rising span from the threshold, so
 * getInterpolation only compares and multiplies.
 */
package unnamed;

import android.view.animation.Interpolator;

//
// Interpolator that stays at 0 up to the threshold, at 1 from
// 1 - threshold on, and rises linearly in between.
//
public class ThresholdInterpolator implements Interpolator
{
    public final float threshold;
    public final float plateauWidth;
    public final float slope;

    public ThresholdInterpolator()
    {
        this(0.3f);
    }

    public ThresholdInterpolator(float threshold)
    {
        // A threshold of 0.5 would make the denominator zero, and a larger one would make it
        // negative.
        if(!(0 <= threshold && threshold < 0.5f))
        {
            throw new IllegalArgumentException(
                    "Invalid threshold range: " + threshold);
        }
        float plateauDenom = 1f - 2 * threshold;
        this.threshold = threshold;
        // Example: threshold 0.3 gives denominator 0.4, half-width 0.2 and slope 2.5, so inputs
        // strictly between 0.3 and 0.7 rise linearly.
        this.plateauWidth = (plateauDenom / 2);
        this.slope = 1f / plateauDenom;
    }

    @Override
    public float getInterpolation(float input)
    {
        if(Math.abs(input - 0.5f) < plateauWidth)
        {
            // Example with 0.3: input 0.5 gives (0.5 - 0.3) * 2.5 = 0.5.
            return (input - threshold) * slope;
        }
        else if(input < 0.5f)
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }
}
