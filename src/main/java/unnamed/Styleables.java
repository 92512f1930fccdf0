/*
 * Copies the resource styleable arrays and attribute indices into static constants of this
 * package. Custom views pass an array to obtainStyledAttributes and read the result at the
 * matching index.
 */
package unnamed;

import com.valreVel.androidPlayerPro.R;

/**
 * The app's styleable attribute arrays (res/values/attrs.xml); the views read the entries by
 * position.
 */
public final class Styleables {
    /**
     * An array holds the attribute ids of one styleable. The constants are set once when the class
     * initialises, from the R values of the build.
     */
    public static final int[] DTFrameLayout = R.styleable.DTFrameLayout;
    public static final int[] DTHorizontalScrollView = R.styleable.DTHorizontalScrollView;
    public static final int[] DTImageView = R.styleable.DTImageView;
    public static final int[] DTMediaRouteButton = R.styleable.DTMediaRouteButton;
    public static final int[] DTSeekBar = R.styleable.DTSeekBar;
    /**
     * An index into the DTSeekBar array's TypedArray, not an attribute id. It is only valid with
     * that array.
     */
    public static final int DTSeekBar_allowOutsideTouch = R.styleable.DTSeekBar_allowOutsideTouch;
    public static final int DTSeekBar_backgroundDrawable = R.styleable.DTSeekBar_backgroundDrawable;
    public static final int DTSeekBar_progressDrawable = R.styleable.DTSeekBar_progressDrawable;
    public static final int[] DTSlidingQueueView = R.styleable.DTSlidingQueueView;
    /**
     * The three DTSlidingQueueView indices are positions within the DTSlidingQueueView array
     * alone.
     */
    public static final int DTSlidingQueueView_defaultCover = R.styleable.DTSlidingQueueView_defaultCover;
    public static final int DTSlidingQueueView_square = R.styleable.DTSlidingQueueView_square;
    public static final int DTSlidingQueueView_extraHeight = R.styleable.DTSlidingQueueView_extraHeight;
    public static final int[] DTTouchProxy = R.styleable.DTTouchProxy;
    public static final int[] DrawShadowFrameLayout = R.styleable.DrawShadowFrameLayout;
    public static final int[] SquareImageView = R.styleable.SquareImageView;
    /**
     * Lowercase as the resource declares it. Renaming it needs the resource renamed too.
     */
    public static final int[] numberPickerPreference = R.styleable.numberPickerPreference;

    /**
     * A constants holder that is never instantiated.
     */
    private Styleables() {
    }
}
