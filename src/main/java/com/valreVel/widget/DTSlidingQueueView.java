/*
 * Draws a horizontal strip of up to seven square covers centred on the data source's current
 * index, and animates the strip between pages. Gestures reach dragBy and applyFling through a
 * GestureDetector. Those two, snapToPage and the fling methods only set offset, targetOffset,
 * selectedIndex and state; draw then eases offset toward targetOffset each frame and keeps
 * invalidating until the state is IDLE again. offset is measured in cells, and a positive value
 * moves covers right; shiftSelection moves whole cells into selectedIndex once offset passes two
 * cells. When a fling settles, draw tells the SlideListener about the new page unless the data
 * source itself started the move.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;

import unnamed.Styleables;

public class DTSlidingQueueView extends View {

    /**
     * Interface to be able to lazily load  {@see CoverImage} images
     */
    public interface DataSource {
        /**
         * Total number of covers; draw shows nothing when this is 0.
         */
        int getCount();
        /**
         * Index shown at the centre when idle; draw shows nothing when this returns -1, and
         * animates a change of exactly one from the last drawn index.
         */
        int getCurrentIndex();
        /**
         * Takes a data source index and may return null, in which case drawCover shows the default
         * cover if one is set.
         */
        CoverImage getCover(int i);
    }

    /**
     * Interface to handle swipe events
     */
    public interface SlideListener {
        /**
         * This view passes -1 as the index for both taps and long presses.
         */
        void onTap(int index);
        void onLongPress2(int index);
        /**
         * Receives the selectedIndex the strip settled on, when it is past the data source's
         * current index and draw did not start the move itself to follow the data source.
         */
        void onPageAdvanced(int index);
        void onPageReversed(int index);
    }

    /**
     * Interface to retrieve an image and get the image ready
     */
    public interface CoverImage {
        /**
         * Set whether or not the cover has been loaded.
         */
        void setLoaded(boolean loaded);

        /**
         * Drawn scaled into the square cell bounds; drawCover calls setLoaded(false) after each
         * attempt to draw it.
         */
        Bitmap getBitmap();
    }

    /**
     * SCROLLING while a finger drags and offset follows it, FLINGING while draw animates offset
     * toward a whole-cell targetOffset, IDLE otherwise.
     */
    public enum ScrollState {
        IDLE,
        SCROLLING,
        FLINGING;
    };
    private static final String TAG = "DTSlidingQueueView";

    // configuration
    public boolean square = false; // whether it must have width == height
    public int extraHeight = 0;	// amount of additional height to add (if square == true)

    /**
     * Side of the square cell in pixels, the smaller of width and height, set in onSizeChanged;
     * also the horizontal distance between neighbouring covers.
     */
    public int cellSize = 0;

    // state machine
    public ScrollState state = ScrollState.IDLE;
    /**
     * Data source index drawn on the last IDLE frame, or -1 before any; draw compares it with the
     * current index to animate a one-step change.
     */
    public int lastIndex = -1;
    /**
     * Index at the centre while moving, -1 when idle; dragBy seeds it from the data source and
     * draw clears it on returning to IDLE.
     */
    public int selectedIndex = -1;
    /**
     * Set when draw starts a slide to follow the data source, so that the settle does not call the
     * listener back.
     */
    public boolean pendingSlide = false;
    /**
     * Time of the previous animation step in ms; reset when a drag or fling starts so the first
     * step is measured from that moment.
     */
    public long lastFrameTime = 0;

    // current position of the scroll view
    public float offset = 0;
    /**
     * Value offset is eased toward; snapToPage makes it a whole number, and -1 means the cover
     * right after selectedIndex ends up centred.
     */
    public  float targetOffset = 0;

    // fraction of the remaining distance covered per millisecond
    // used for both scrolling and flinging
    public final float friction = 0.009330001f;

    public DataSource dataSource;
    public SlideListener listener;
    public GestureDetector gestureDetector = null;
    /**
     * Scaled system touch slop in pixels; a horizontal move past it from touchDownX stops the
     * parent from intercepting.
     */
    public int touchSlop = 0;
    // detect when to stop parent touch events
    public float touchDownX = 0;

    // drawing
    public RectF bounds = new RectF();
    /**
     * Drawn, clipped to bounds, for any index whose cover is null.
     */
    public Drawable defaultCover;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public static final int[] drawOrder;
    public static final int drawCount;
    public static final int centerIndex;

    public DecelerateInterpolator interpolator = new DecelerateInterpolator(0.925f);

    /**
     * Routes detector callbacks into this view's movement methods; onFling returns false, but
     * applyFling has already set state to FLINGING, so the ACTION_UP handling that follows does
     * not snap again.
     */
    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            DTSlidingQueueView.this.applyFling(velocityX);
            return false;
        }
        // Long press and tap are reported only when a listener is set, each after an accessibility
        // event.
        public void onLongPress(MotionEvent e) {
            if (DTSlidingQueueView.this.listener != null) {
                DTSlidingQueueView.this.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
                DTSlidingQueueView.this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                DTSlidingQueueView.this.listener.onLongPress2(-1);
            }
        };
        // distanceX is the previous x minus the current x, so dragging left is positive and dragBy
        // lowers offset to bring the next cover in.
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            DTSlidingQueueView.this.dragBy(distanceX);
            return true;
        };
        // Returns false when there is no listener, leaving the tap unconsumed by the detector.
        public boolean onSingleTapUp(MotionEvent e) {
            if (DTSlidingQueueView.this.listener != null) {
                DTSlidingQueueView.this.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                DTSlidingQueueView.this.listener.onTap(-1);
                return true;
            }
            return false;
        };
    };

    static {
        // Slots 0 to 6 in drawing order, starting at the centre slot 3 and alternating outward,
        // right then left.
        drawOrder = new int[] { 3, 4, 2, 5, 1, 6, 0 };
        drawCount = drawOrder.length;
        // (7 - 1) / 2 = 3, the slot drawn at the centre of the view when offset is 0.
        centerIndex = (drawCount - 1) / 2;
    }

    public DTSlidingQueueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTSlidingQueueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        // Reads square, extraHeight rounded to whole pixels, and the default cover resource; an id
        // of 0 means none and leaves defaultCover null. The TypedArray is recycled even if a read
        // throws.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.DTSlidingQueueView, defStyle, 0);
        try {
            this.square = a.getBoolean(Styleables.DTSlidingQueueView_square, false);
            this.extraHeight = Math.round(a.getDimension(Styleables.DTSlidingQueueView_extraHeight, 0));
            int defaultID = a.getResourceId(Styleables.DTSlidingQueueView_defaultCover, 0);
            if (defaultID != 0) {
                Resources res = context.getResources();
                this.defaultCover = res.getDrawable(defaultID);
            }
        } finally {
            a.recycle();
        }

        // The detector must exist before any touch arrives, since onTouchEvent uses it without a
        // null check.
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        this.touchSlop = viewConfiguration.getScaledTouchSlop();
        this.gestureDetector = new GestureDetector(context, this.gestureListener);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // calculate new bounds of drawing area
        int done = Math.min(w, h);
        cellSize = done;

        // The cell is the largest centred square; e.g. w 1080 and h 1200 give size 1080, top 60,
        // bottom 1140, left 0 and right 1080.
        int offsetY = (h - done)/2;
        bounds.top = offsetY;
        bounds.bottom = offsetY + done;
        int offsetX = (w - done)/2;
        bounds.left = offsetX;
        bounds.right = offsetX + done;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces a square of the smaller offered size, plus extraHeight below it, ignoring the
        // spec modes; e.g. 720 by 1000 with extraHeight 40 measures exactly 720 by 760.
        if (this.square) {
            int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            int widthSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(size + this.extraHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, heightSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Set the SlideListener, can be null
     * @param listener SlideListener, can be null
     */
    public void setListener(SlideListener listener) {
        this.listener = listener;
    }

    /**
     * Set the DataSource
     * @param dataSource the DataSource
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Set the default cover, can be null to show no cover
     * @param defaultCover the default cover, can be null to show no cover
     */
    public void setDefaultCover(Drawable defaultCover) {
        this.defaultCover = defaultCover;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so drag and fling callbacks run before the up and
        // cancel handling below.
        boolean value = this.gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        switch (action) {
            // A drag that ends without a fling is snapped to the nearest whole cell.
            case MotionEvent.ACTION_UP: {
                if (state == ScrollState.SCROLLING) {
                    snapToPage();
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (state == ScrollState.SCROLLING) {
                    snapToPage();
                }
                return true;
            }
            case MotionEvent.ACTION_DOWN: {
                this.touchDownX = event.getX();
                // Returning true on down keeps the following move and up events coming to this
                // view.
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float deltaX = Math.abs(event.getX() - this.touchDownX);
                // Past the slop, the parent is asked not to intercept the rest of this gesture.
                if (deltaX > this.touchSlop) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return value;
            }
            default:
                return value;
        }
    }

    /**
     * Turns fling velocity into extra cells: 0.33 times the velocity in view widths per second,
     * capped at half a cell near the centre and 0.425 further out, with the total kept within two
     * cells, then snapped. E.g. width 1000, velocity -2000 and a targetOffset of -0.3 from the
     * drag: -0.66 is capped to -0.5, giving -0.8, which rounds to -1, the next cover.
     */
    public final void applyFling(float velocityX) {
        if (Math.abs(this.targetOffset) < 1) {
            this.targetOffset += Math.min(0.5f, Math.max(-0.5f, 0.33f * (velocityX / getWidth())));
        } else {
            this.targetOffset += Math.min(0.425f, Math.max(-0.425f, 0.33f * (velocityX / getWidth())));
        }
        this.targetOffset = Math.min(2, Math.max(-2, this.targetOffset));
        snapToPage();
    }

    /**
     * Converts the drag into cells of view width and halves it at either end of the list.
     * selectedIndex is taken from the data source on the first drag, so a data source must be set.
     */
    public final void dragBy(float distanceX) {
        if (this.selectedIndex == -1) {
            this.selectedIndex = this.dataSource.getCurrentIndex();
        }
        float f_position = this.selectedIndex - this.offset;
        float scale = f_position <= 0 || f_position >= this.dataSource.getCount() - 1 ? 0.5f : 1.0f;
        this.offset -= scale * (distanceX / getWidth());
        this.targetOffset = this.offset;
        // Moves whole cells into the selection; e.g. offset -2.3 shifts the selection by +2 and
        // leaves -0.3, so the seven drawn slots still cover the view.
        if (Math.abs(this.offset) > 2) {
            shiftSelection(-((int)this.targetOffset));
        }
        // Only the first drag event starts the animation clock and the redraw loop.
        if (this.state != ScrollState.SCROLLING) {
            Log.d(TAG, "State -> SCROLLING");
            this.lastFrameTime = System.currentTimeMillis();
            this.state = ScrollState.SCROLLING;
            invalidate();
        }
    }

    /**
     * Rounds the target to a whole cell and pulls it back inside the list; a call while already
     * flinging changes nothing.
     */
    public final void snapToPage() {
        if (this.state != ScrollState.FLINGING) {
            Log.d(TAG, "State -> FLINGING (snap)");
            this.targetOffset = Math.round(this.targetOffset);
            this.targetOffset = wrapOffset(this.targetOffset);
            this.state = ScrollState.FLINGING;
            invalidate();
        }
    }

    /**
     * Animates one cover back; when it settles, draw reports the move to the listener unless a
     * data-source slide is pending.
     */
    public void showPrevious() {
        flingPrevious(this.dataSource.getCount(), this.dataSource.getCurrentIndex());
        invalidate();
    }

    /**
     * From rest, aims one cell right unless already at index 0. Each call while flinging adds a
     * cell, limited to the covers before selectedIndex; e.g. selectedIndex 3 and target 1 become
     * 2. Targets beyond two cells are moved into selectedIndex.
     */
    public final void flingPrevious(int count, int currentIndex) {
        if (this.state != ScrollState.FLINGING) {
            Log.d(TAG, "State -> FLINGING (previous)");
            this.targetOffset = currentIndex - 1 < 0 ? 0 : 1;
            this.selectedIndex = currentIndex;
            this.state = ScrollState.FLINGING;
        } else {
            this.targetOffset += 1;
            this.targetOffset = Math.min(Math.abs(this.targetOffset), this.selectedIndex);
        }
        if (Math.abs(this.targetOffset) > 2) {
            shiftSelection(-((int) this.targetOffset));
        }
        this.lastFrameTime = System.currentTimeMillis();
    }

    public void showNext() {
        flingNext(this.dataSource.getCount(), this.dataSource.getCurrentIndex());
        invalidate();
    }

    /**
     * Mirror of flingPrevious: aims one cell left unless at the last index, and each call while
     * flinging goes one further, limited to count - 1 - selectedIndex cells.
     */
    public final void flingNext(int count, int currentIndex) {
        if (this.state != ScrollState.FLINGING) {
            Log.d(TAG, "State -> FLINGING (next)");
            this.targetOffset = (currentIndex == count - 1 ? 0 : -1);
            this.selectedIndex = currentIndex;
            this.state = ScrollState.FLINGING;
        } else {
            this.targetOffset -= 1;
            this.targetOffset = -Math.min(Math.abs(this.targetOffset), count - 1 - this.selectedIndex);
        }
        if (Math.abs(this.targetOffset) > 2) {
            shiftSelection(-((int) this.targetOffset));
        }
        this.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Moves a rounded target back one cell at a time until selectedIndex - offset is a valid
     * index; e.g. selectedIndex 4, count 5 and offset -1 give 5, past the end, so offset becomes
     * 0.
     */
    public final float wrapOffset(float offset) {
        if (((float) (-offset) > 0) && (float) (this.selectedIndex - offset) >= this.dataSource.getCount()) {
            return wrapOffset(offset + 1);
        } else if (((float) (-offset) < 0) && (float) (this.selectedIndex - offset) < 0) {
            return wrapOffset(offset - 1);
        }
        return offset;
    }

    // moves the selection by the given number of covers, clamped to the available range
    public final void shiftSelection(int change) {
        int before = this.selectedIndex;
        if (change > 0) {
            // E.g. selectedIndex 8, count 10 and change 3 apply only 1, giving 9.
            this.selectedIndex += Math.min(change, this.dataSource.getCount() - 1 - this.selectedIndex);
        } else if (change < 0) {
            this.selectedIndex -= Math.min(-change, this.selectedIndex);
        } else {
            return;
        }
        // Offset and target move by the change actually applied, so the covers stay where they
        // are on screen.
        int applied = this.selectedIndex - before;
        this.targetOffset += applied;
        this.offset += applied;
    }

    /**
     * Shifts the canvas to the slot's place relative to the centre, including the fractional
     * offset, and reports whether the cell starts within one view width either side; the caller
     * must save and restore the canvas.
     */
    public final boolean translateCell(Canvas canvas, int slot) {
        float translate = ((slot - centerIndex) + this.offset) * cellSize;
        canvas.translate(translate, 0);
        int width = getWidth();
        return !(translate < -width) && !(translate > width);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The fixed background fills the whole view before any cover and stays even when nothing
        // else is drawn.
        canvas.drawARGB(255, 56, 65, 74);
        if (this.dataSource == null) {
            return;
        }
        // determine the number of available covers from my DataSource
        int count = this.dataSource.getCount();
        // nothing to do if there are no covers
        if (count == 0) {
            return;
        }
        // query the DataSource for what it thinks is current
        int currentIndex = this.dataSource.getCurrentIndex();

        if (currentIndex == -1) {
            return;
        }
        // When not interacting and the data source moved by exactly one since the last idle frame,
        // animate the strip from the old index; larger jumps are simply drawn at the new index.
        if (this.selectedIndex == -1 && this.lastIndex != -1 && this.lastIndex != currentIndex) {
            if (currentIndex == this.lastIndex + 1) {
                this.pendingSlide = true;
                flingNext(count, this.lastIndex);
            } else if (currentIndex == this.lastIndex - 1) {
                this.pendingSlide = true;
                flingPrevious(count, this.lastIndex);
            }
        } else if (this.pendingSlide) {
            if (this.selectedIndex != -1) {
                if (Math.abs(this.selectedIndex - currentIndex) > 1) {
                    this.pendingSlide = false;
                    this.selectedIndex = -1;
                    this.targetOffset = 0;
                    this.offset = 0;
                    this.state = ScrollState.IDLE;
                }
            }
        }
        long now = System.currentTimeMillis();
        // Frame time is capped at 100 ms; e.g. 16 ms gives step 0.149, covering about 15% of the
        // remaining gap this frame, so offset approaches the target without overshooting.
        long delta = Math.min(100, now - this.lastFrameTime);
        float step = delta * 0.009330001f;
        this.lastFrameTime = now;
        this.offset = (this.offset + step * (this.targetOffset - this.offset));
        // Close enough: fold the whole cells into selectedIndex, zero both offsets and report the
        // change relative to the index the data source still holds.
        if ((this.state == ScrollState.FLINGING) && (Math.abs(this.offset - this.targetOffset) < 0.0025f)) {
            shiftSelection((int) (-this.targetOffset));
            this.targetOffset = 0;
            this.offset = 0;
            if (this.pendingSlide) {
                this.pendingSlide = false;	// don't notify when we move to an expected spot
            } else if ((this.listener != null) && (this.selectedIndex < currentIndex)) {
                // reverse page
                this.listener.onPageReversed(this.selectedIndex);
            } else if ((this.listener != null) && (this.selectedIndex > currentIndex)) {
                // advance page
                this.listener.onPageAdvanced(this.selectedIndex);
            }
            // Draw this frame at the settled index, since the data source may not have changed
            // yet.
            currentIndex = this.selectedIndex;
            this.state = ScrollState.IDLE;
            Log.d(TAG, "State FLINGING -> IDLE");
        }
        int index;
        // While moving, the centre is selectedIndex rather than the data source index.
        if ((this.state != ScrollState.IDLE) && (this.selectedIndex != -1)) {
            index = this.selectedIndex;
        } else {
            index = currentIndex;
        }
        for (int i = 0; i < drawOrder.length; i ++) {
            // Slot 3 maps to index, slot 0 to index - 3 and slot 6 to index + 3; positions outside
            // the list are skipped.
            int position = (index + (drawOrder[i] - centerIndex));
            if (position >= 0 && position < count) {
                canvas.save();
                if (translateCell(canvas, drawOrder[i])) {
                    drawCover(canvas, position);
                }
                canvas.restore();
            }
        }
        // Keeps redrawing while moving; on IDLE it records the drawn index and clears
        // selectedIndex so the next drag or data source change starts fresh.
        if (this.state != ScrollState.IDLE) {
            invalidate();
        } else {
            this.lastIndex = currentIndex;
            this.selectedIndex = -1;
        }
    }

    /**
     * slot here is a data source index. A cover's bitmap is scaled into the square bounds and a
     * runtime error while drawing is logged rather than thrown. Without a cover, the default
     * drawable is stretched to the bounds and clipped to them.
     */
    public final void drawCover(Canvas canvas, int slot) {
        CoverImage cover = this.dataSource.getCover(slot);
        if (cover != null) {
            try {
                canvas.drawBitmap(cover.getBitmap(), null, this.bounds, this.paint);
            } catch (RuntimeException error) {
                Log.e(TAG, "error drawing bitmap", error);
            }
            // Called after every attempt on a non-null cover, whether or not drawing succeeded.
            cover.setLoaded(false);
        } else if (this.defaultCover != null) {
            // show some default art while this cover is loading
            canvas.save();
            canvas.clipRect(this.bounds);
            this.defaultCover.setBounds((int)this.bounds.left,
                    (int)this.bounds.top,
                    (int)this.bounds.right,
                    (int)this.bounds.bottom);
            try {
                this.defaultCover.draw(canvas);
            } catch (OutOfMemoryError error) {
                Log.e(TAG, "oom drawing default cover", error);
            }
            canvas.restore();
        }
    }
}
