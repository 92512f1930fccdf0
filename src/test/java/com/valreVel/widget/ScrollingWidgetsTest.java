/*
 * Robolectric tests for the widgets that follow a finger: the fine seek bar, the cover strip, the
 * snapping scroll row, the fast scroller and the route button. Gestures go through the touch
 * helper, which moves a shared clock and the main looper forward 100 ms before each event, so
 * velocities and timeouts see realistic spacing. The frames helper then lets animations settle by
 * idling and redrawing ten times. Assertions read scroll positions, progress, listener calls and
 * child views.
 */
package com.valreVel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayerPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The widgets that follow a finger: seek bars, the cover strip, the snapping row, the fast scroller. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valreVel.widget")
public class ScrollingWidgetsTest {
    /**
     * The route button test needs a support fragment manager, so the shared activity is an
     * AppCompatActivity.
     */
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    /**
     * This clock is shared by every touch in a test, so event times keep increasing across a
     * gesture.
     */
    long time = SystemClock.uptimeMillis();

    /**
     * Each event gets its own time as both down time and event time. Idling the looper first lets
     * any callbacks that are due, such as pending animation steps, run in order with the events.
     */
    boolean touch(View view, int action, float x, float y) {
        time += 100;
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** Draws ten frames 100 ms apart, as the screen would while an animation runs. */
    static void frames(View view) {
        // The view must already be laid out: Bitmap.createBitmap refuses a width or height of
        // zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 10; frame++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            view.draw(canvas);
        }
    }

    static void layout(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void seekBarSeeksAtHalfSpeedWhenTheFingerIsAboveIt() {
        // Both bars are laid out 1000 px wide and keep the default maximum of 100, so progress can
        // be compared directly.
        DTSeekBar fine = new DTSeekBar(activity, null);
        SeekBar plain = new SeekBar(activity);
        for (SeekBar bar : new SeekBar[] {fine, plain}) {
            layout(bar, 1000, 50);
        }
        // The finger goes down at x = 500, then rises 175 px above the 50-px bar and moves 200 px
        // right. At half speed that 200 px counts as 100, which equals a plain press at x = 600.
        touch(fine, MotionEvent.ACTION_DOWN, 500, 25);
        touch(fine, MotionEvent.ACTION_MOVE, 500, -150);
        touch(fine, MotionEvent.ACTION_MOVE, 700, -150);
        touch(plain, MotionEvent.ACTION_DOWN, 600, 25);
        assertTrue(plain.getProgress() > 50);
        assertEquals(plain.getProgress(), fine.getProgress());
    }

    @Test
    public void coverStripReportsSwipesAndTaps() {
        DTSlidingQueueView strip = new DTSlidingQueueView(activity, null);
        // Five items with the current one at index 2, and no cover images, so only the gestures
        // and the listener calls are tested.
        strip.setDataSource(new DTSlidingQueueView.DataSource() {
            public int getCount() { return 5; }
            public int getCurrentIndex() { return 2; }
            public DTSlidingQueueView.CoverImage getCover(int i) { return null; }
        });
        List<String> heard = new ArrayList<>();
        strip.setListener(new DTSlidingQueueView.SlideListener() {
            public void onTap(int index) { heard.add("tap " + index); }
            public void onLongPress2(int index) { heard.add("long " + index); }
            public void onPageAdvanced(int index) { heard.add("advanced " + index); }
            public void onPageReversed(int index) { heard.add("reversed " + index); }
        });
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(strip);
        layout(parent, 400, 400);
        touch(strip, MotionEvent.ACTION_DOWN, 300, 200);
        touch(strip, MotionEvent.ACTION_MOVE, 200, 200);
        // The repeated move at x = 50 leaves the finger at rest for 100 ms before it lifts. A
        // 250-px leftward swipe from 300 is expected to report "advanced 3", one past the current
        // index.
        touch(strip, MotionEvent.ACTION_MOVE, 50, 200);
        touch(strip, MotionEvent.ACTION_MOVE, 50, 200);
        touch(strip, MotionEvent.ACTION_UP, 50, 200);
        frames(strip);
        // The second gesture is dispatched directly, without the helper. The down and up are 50 ms
        // apart with no move between them, which makes it a tap; the test expects it to report
        // index -1.
        time += 1000;
        strip.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 200, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 200, 200, 0));
        assertEquals(List.of("advanced 3", "tap -1"), heard);
    }

    @Test
    public void scrollRowSizesItsItemsAndSnapsToTheNearest() {
        // An item width ratio of 0.8 in a 1000-px row makes each item 800 px wide, as asserted
        // below. The 10-px widths given in the layout params are replaced by that.
        DTHorizontalScrollView row = new DTHorizontalScrollView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.itemWidthRatio, "0.8").addAttribute(R.attr.centered, "true").build());
        LinearLayout items = new LinearLayout(activity);
        for (int i = 0; i < 3; i++) {
            items.addView(new View(activity), new LinearLayout.LayoutParams(10, 100));
        }
        row.addView(items);
        List<Float> offsets = new ArrayList<>();
        row.setListener(offsets::add);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(row, new FrameLayout.LayoutParams(1000, 200));
        activity.setContentView(parent);
        // Idling runs the layout pass queued by setContentView, so the children have their final
        // widths before the drag.
        ShadowLooper.idleMainLooper();
        assertEquals(800, items.getChildAt(1).getWidth());
        touch(row, MotionEvent.ACTION_DOWN, 600, 50);
        touch(row, MotionEvent.ACTION_MOVE, 450, 50);
        touch(row, MotionEvent.ACTION_MOVE, 300, 50);
        // After a 300-px drag to the left and the settling frames, scrollX lands on 800, exactly
        // one item width. The last offset reported to the listener is 1.0, matching that same
        // second item.
        touch(row, MotionEvent.ACTION_UP, 300, 50);
        frames(parent);
        assertEquals(800, row.getScrollX());
        assertEquals(1.0f, offsets.get(offsets.size() - 1), 0.001f);
    }

    @Test
    public void scrollRowPagesGetItsFullHeight() {
        DTHorizontalScrollView row = new DTHorizontalScrollView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.itemWidthRatio, "1").build());
        LinearLayout pages = new LinearLayout(activity);
        for (int i = 0; i < 2; i++) {
            // With a ratio of 1 the row sizes the page widths. The MATCH_PARENT heights still have
            // to resolve to the row's full 600 px.
            pages.addView(new View(activity), new LinearLayout.LayoutParams(10, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        row.addView(pages, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(row, new ViewGroup.LayoutParams(1000, 600));
        ShadowLooper.idleMainLooper();
        assertEquals(600, pages.getChildAt(1).getHeight());
    }

    /**
     * 200 rows of 50 px give a list far taller than the 400-px viewport. Each row's section text
     * is "Item n", so the bubble's text names the position being shown.
     */
    static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements FastScroller.SectionProvider {
        public int getItemCount() { return 200; }
        public String getSectionText(int position) { return "Item " + position; }
        public boolean hasSectionText() { return true; }
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            TextView text = new TextView(parent.getContext());
            text.setHeight(50);
            return new RecyclerView.ViewHolder(text) { };
        }
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(getSectionText(position));
        }
    }

    @Test
    public void fastScrollerDragsTheListAndShowsTheSection() {
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        list.setLayoutManager(manager);
        list.setAdapter(new Adapter());
        FastScroller scroller = new FastScroller(activity, null);
        scroller.setRecyclerView(list);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(list, new FrameLayout.LayoutParams(300, 400));
        parent.addView(scroller, new FrameLayout.LayoutParams(300, 400));
        activity.setContentView(parent);
        ShadowLooper.idleMainLooper();
        // The x one pixel inside the handle makes the touch land on the handle, which the down
        // event must accept.
        float x = scroller.handle.getX() + 1;
        assertTrue(touch(scroller, MotionEvent.ACTION_DOWN, x, 10));
        // Dragging to y = 399, the bottom edge of the 400-px scroller, is expected to scroll the
        // list to its end. After 300 ms of idling, the last visible position is 199 and the bubble
        // shows "Item 199".
        touch(scroller, MotionEvent.ACTION_MOVE, x, 399);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(199, manager.findLastVisibleItemPosition());
        assertEquals(View.VISIBLE, scroller.bubble.getVisibility());
        assertEquals("Item 199", scroller.bubble.getText().toString());
    }

    @Test
    public void routeButtonCapsItsWidthStaysEnabledAndOpensTheChooser() {
        DTMediaRouteButton button = new DTMediaRouteButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.maxWidth, "30px").build());
        activity.setContentView(button, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ShadowLooper.idleMainLooper();
        assertEquals(30, button.getWidth());
        // The button ignores being disabled: it stays enabled, and the click still goes through.
        button.setEnabled(false);
        assertTrue(button.isEnabled());
        assertTrue(button.performClick());
        // This runs the fragment transaction the click started. Only then is the chooser dialog
        // fragment the first fragment the manager holds.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0)
                instanceof MediaRouteChooserDialogFragment);
    }
}
