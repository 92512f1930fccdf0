/*
 * Robolectric tests for the measuring and layout widgets, built in code from attribute sets. The
 * measure helper always gives an exact height and lets each test choose the width mode, then lays
 * the view out at its measured size. The tests then check the resulting sizes, shadow pixels, the
 * seek bar's rotation offsets, and how touches are forwarded to another view.
 */
package com.valreVel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.valreVel.androidPlayerPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The measuring and layout widgets, built from attributes as a layout would give them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutWidgetsTest {
    /**
     * JUnit makes a new test instance per test method, so each test starts with its own activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    static void measure(View view, int widthMode, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void squareViewsAddTheirExtraHeight() {
        // The same attribute set feeds two widgets. square makes the height follow the width, and
        // extraHeight is added on top: 400 + 40 = 440 for the frame, 200 + 40 = 240 for the image.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.square, "true").addAttribute(R.attr.extraHeight, "40px").build();
        DTFrameLayout frame = new DTFrameLayout(activity, attrs);
        measure(frame, MeasureSpec.EXACTLY, 400, 600);
        assertEquals(400, frame.getMeasuredWidth());
        assertEquals(440, frame.getMeasuredHeight());

        SquareImageView image = new SquareImageView(activity, attrs);
        measure(image, MeasureSpec.EXACTLY, 200, 600);
        assertEquals(240, image.getMeasuredHeight());
    }

    @Test
    public void shadowIsDrawnAlongTheBottom() {
        // A 20-pixel shadow along the bottom should darken the last row, y = 99, while the centre
        // stays white.
        DrawShadowFrameLayout layout = new DrawShadowFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.shadowSize, "20px").build());
        layout.setBackgroundColor(Color.WHITE);
        measure(layout, MeasureSpec.EXACTLY, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 50));
        assertTrue(Color.red(bitmap.getPixel(50, 99)) < 240);

        layout.setShadowVisible(false);
        // The bitmap is erased before redrawing, so the white bottom row can only come from the
        // new draw with the shadow hidden.
        bitmap.eraseColor(0);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 99));
    }

    @Test
    public void verticalWrapperTurnsItsSeekBarUpright() {
        VerticalSeekBarWrapper wrapper = new VerticalSeekBarWrapper(activity, null);
        SeekBar seekBar = new SeekBar(activity);
        wrapper.addView(seekBar, new FrameLayout.LayoutParams(300, 40));
        seekBar.setRotation(270);
        // AT_MOST 1000 lets the wrapper choose its own width. The exact height of 300 becomes the
        // length of the upright bar.
        measure(wrapper, MeasureSpec.AT_MOST, 1000, 300);
        // The wrapper is as wide as the bar is thick and hands the bar a width equal to its own
        // height. The translation then centres the rotated bar: for a wrapper 40 px wide, −(300 −
        // 40) × 0.5 = −130.
        assertEquals(seekBar.getMeasuredHeight(), wrapper.getMeasuredWidth());
        assertEquals(300, wrapper.getMeasuredHeight());
        assertEquals(300, seekBar.getLayoutParams().width);
        assertEquals(-(300 - wrapper.getWidth()) * 0.5f, seekBar.getTranslationX(), 0.5f);
    }

    @Test
    public void touchProxyHandsHorizontalMovesToItsDestination() {
        FrameLayout parent = new FrameLayout(activity);
        final float[] seen = new float[2];
        View target = new View(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                seen[0] = event.getX();
                seen[1] = event.getY();
                return true;
            }
        };
        target.setId(android.R.id.text1);
        // The destination is given as an id reference, and the target with that id sits beside the
        // proxy in the same parent.
        DTTouchProxy proxy = new DTTouchProxy(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.destination, "@android:id/text1").build());
        parent.addView(target);
        parent.addView(proxy);
        measure(parent, MeasureSpec.EXACTLY, 200, 200);
        long now = SystemClock.uptimeMillis();
        assertTrue(proxy.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 70, 90, 0)));
        // The x of 70 reaches the destination unchanged while y arrives as 0, so only the
        // horizontal position is forwarded.
        assertEquals(70, seen[0], 0);
        assertEquals(0, seen[1], 0);
    }
}
