/*
 * Robolectric tests that build the image widgets in code, passing attribute sets the way a layout
 * would, and check what they draw and how they time their work. The shared draw helper renders a
 * view as an exact square into a bitmap drawn with native graphics, so pixel colours can be read
 * back. Animated or repeating behaviour is driven by idling the main looper for a set number of
 * milliseconds and then drawing again, or by inspecting the widget's handler messages.
 */
package com.valreVel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;

import com.valreVel.androidPlayerPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/** The image views and buttons, built from attributes as a layout would give them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.valreVel.widget")
public class ImageWidgetsTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own activity
     * and no view state carries over.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Measure and layout have to come before draw: a view that was never laid out has zero size
     * and would leave the bitmap empty.
     */
    static Bitmap draw(View view, int size) {
        view.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void imageViewCentresItsInnerDrawableAndShowsThePressedOverlay() {
        // dtAlpha "0.5" should give the image drawable the alpha of 128 asserted below, since 0.5
        // × 255 = 127.5 is rounded up. showPressed turns on the overlay that the last assertion
        // looks for.
        DTImageView view = new DTImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dtAlpha, "0.5").addAttribute(R.attr.showPressed, "true").build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // The left bound of 46 asserted below, inside a 100-pixel square, puts this resource
        // drawable in the middle of the view.
        view.setInnerSrc(R.drawable.pushstate);
        view.setBackgroundColor(Color.BLACK);
        // This snapshot is taken before the press, so the corner pixel shows the widget at rest
        // for comparison with the pressed snapshot.
        Bitmap idle = draw(view, 100);
        assertEquals(128, view.getDrawable().getAlpha());
        assertEquals(46, view.innerDrawable.getBounds().left);
        view.setPressed(true);
        Bitmap pressed = draw(view, 100);
        assertEquals(Color.BLACK, idle.getPixel(10, 10));
        // The assertion only requires the red channel to rise above 60 once pressed, not an exact
        // overlay colour.
        assertTrue(Color.red(pressed.getPixel(10, 10)) > 60);
    }

    @Test
    public void imageViewSpinsItsImage() {
        // A null attribute set leaves every option at its default, so the image is drawn at full
        // alpha.
        DTImageView view = new DTImageView(activity, null);
        ShapeDrawable image = new ShapeDrawable();
        image.getPaint().setColor(Color.RED);
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        view.setBackgroundColor(Color.BLACK);
        // While the image is still, the red square covers the corner pixel (2, 2).
        assertEquals(Color.RED, draw(view, 100).getPixel(2, 2));
        view.setAutoRotate(true);
        // Advancing the main looper by 300 ms lets the rotation run. Any angle that is not a
        // multiple of 90 degrees pulls the square's corner away and uncovers the black background
        // at (2, 2).
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(Color.BLACK, draw(view, 100).getPixel(2, 2));
    }

    @Test
    public void repeatingButtonRepeatsWhileHeldAndReportsTheRelease() {
        RepeatingImageButton button = new RepeatingImageButton(activity, null);
        // The button is put into the activity's window, as it would be on screen, before repeating
        // starts.
        activity.setContentView(button);
        List<Integer> counts = new ArrayList<>();
        // The last argument is the repeat interval in milliseconds. With 250 ms idled below, calls
        // fall at 0, 100 and 200 ms, which gives counts 0, 1 and 2; the next call at 300 ms is
        // past the window.
        button.setRepeatListener((view, duration, count) -> counts.add(count), 100);
        button.setPressed(true);
        button.performLongClick();
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals(List.of(0, 1, 2), counts);
        button.setPressed(false);
        // On release the listener hears a count of -1. The following 500 ms idle proves no further
        // repeats are queued after it.
        button.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(List.of(0, 1, 2, -1), counts);
    }

    @Test
    public void checkableImageTogglesOnClickAndDimsWhenChecked() {
        CheckableImageView view = new CheckableImageView(activity, null);
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
        view.setCheckmarkDrawable(new ColorDrawable(Color.GREEN));
        boolean[] seen = new boolean[1];
        // The listener reads isChecked from inside the click, so seen[0] holds the state after the
        // toggle. This shows the view toggles before the click listener runs.
        view.setOnClickListener(v -> seen[0] = ((CheckableImageView) v).isChecked());
        assertEquals(Color.WHITE, draw(view, 100).getPixel(5, 5));
        view.performClick();
        assertTrue(seen[0]);
        Bitmap checked = draw(view, 100);
        // When checked, the white image is dimmed below half red, and the green checkmark covers
        // the centre pixel.
        assertTrue(Color.red(checked.getPixel(5, 5)) < 128);
        assertEquals(Color.GREEN, checked.getPixel(50, 50));
        view.performClick();
        assertFalse(seen[0]);
    }

    @Test
    public void circleImageSpinsUntilHidden() {
        CircleImageView view = new CircleImageView(activity, null);
        // The view is built in code rather than inflated, so onFinishInflate is called by hand to
        // run its setup. That setup is what installs the ProgressDrawable checked below.
        view.onFinishInflate();
        activity.setContentView(view);
        assertTrue(view.getDrawable() instanceof unnamed.ProgressDrawable);
        assertTrue(view.progressDrawable.isRunning());
        view.setVisibility(View.GONE);
        assertFalse(view.progressDrawable.isRunning());
    }

    @Test
    public void barberPoleScrollsItsStripes() {
        DTBarberPole pole = new DTBarberPole(activity, null);
        // The overridden intrinsic height of 16 gives the pole a tile height to build its stripes
        // from.
        pole.setBackground(new ColorDrawable(Color.BLUE) {
            @Override public int getIntrinsicHeight() { return 16; }
        });
        Bitmap first = draw(pole, 64);
        // Making the pole visible starts the stripes scrolling; the first snapshot, taken before
        // this, still shows the orange stripe at (24, 30).
        pole.setVisibility(View.VISIBLE);
        // 112 ms (16 + 32 × 3) is the time the test expects to move the stripes far enough that
        // the same pixel shows the blue background.
        ShadowLooper.idleMainLooper(16 + 32 * 3, TimeUnit.MILLISECONDS);
        Bitmap later = draw(pole, 64);
        assertEquals(Color.rgb(255, 140, 0), first.getPixel(24, 30));
        assertEquals(Color.BLUE, later.getPixel(24, 30));
    }

    /** The pole is as tall as its tile and padding, and its animation rests while it is off the window. */
    @Test
    public void barberPoleTakesItsTileHeightAndRestsOffTheWindow() {
        DTBarberPole pole = new DTBarberPole(activity, null);
        pole.setBackground(new ColorDrawable(Color.BLUE) {
            @Override public int getIntrinsicHeight() { return 16; }
        });
        pole.setPadding(0, 3, 0, 5);
        // With an UNSPECIFIED height, the pole picks its own height. The test expects that height
        // to be the tile bitmap's height plus the top and bottom padding, 3 + 5 = 8.
        pole.measure(MeasureSpec.makeMeasureSpec(64, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(pole.bitmap.getHeight() + 8, pole.getMeasuredHeight());

        activity.setContentView(pole);
        pole.setVisibility(View.VISIBLE);
        // Swapping the content detaches the pole, and message 0 is expected to leave its handler.
        // Putting the pole back must post that message again.
        activity.setContentView(new View(activity));
        assertFalse(pole.animationHandler.hasMessages(0));
        activity.setContentView(pole);
        assertTrue(pole.animationHandler.hasMessages(0));
    }
}
