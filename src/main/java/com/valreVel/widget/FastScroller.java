/*
 * Draws a draggable handle and an optional text bubble beside a RecyclerView, lets the user drag
 * the handle to jump through the list, and moves the handle to follow the list when it scrolls by
 * other means. Touches go through onTouchEvent to setPosition, which places the handle and bubble,
 * and to setRecyclerViewPosition, which maps the finger's height to an adapter position and
 * scrolls there. The scroll listener added in setRecyclerView works the other way, mapping scroll
 * offset to handle height, but only while no drag is in progress. The animator fields, the
 * dragging flag and the shared Handler coordinate the fades, so that a new fade either cancels the
 * running one or gives way to it.
 */
package com.valreVel.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayerPro.R;

public class FastScroller extends LinearLayout {

	public TextView bubble = null;
	public View handle = null;
	/**
	 * Usable height for the handle in pixels: the view height minus top and bottom padding, set in
	 * onSizeChanged. Positions computed against it get getPaddingTop() added back.
	 */
	public int trackHeight = 0;

	/**
	 * Each animator field is non-null only while its fade runs. The listeners reset it to null on
	 * end or cancel, and the show and hide methods test it to avoid starting a second fade.
	 */
	public ObjectAnimator handleFadeOutAnimator = null;
	public ObjectAnimator handleFadeInAnimator = null;
	public ObjectAnimator bubbleAnimator = null;

	public RecyclerView recyclerView = null;
	/**
	 * True from an accepted ACTION_DOWN until ACTION_UP or ACTION_CANCEL. While it is set, the
	 * scroll listener leaves the handle alone, so list scrolling does not fight the finger.
	 */
	public boolean dragging = false;
	
	public Handler handler = new Handler();
	/**
	 * One shared instance, used for lists of more than 1000 items. Each drag move overwrites its
	 * position and queues it again with a 500 ms delay.
	 */
	public ScrollToPositionTask scrollTask = new ScrollToPositionTask();
	public class ScrollToPositionTask implements Runnable {
		public int position;
		
		@Override
		public void run() {
			recyclerView.scrollToPosition(position);

			// Drops the other copies still queued, so a burst of moves ends in one scrollToPosition call with
			// the last position.
			handler.removeCallbacks(this);
		}
	}
	
	/**
	 * Fades the handle out over 150 ms and then hides the whole scroller. It returns at once if a
	 * fade-out is already running or the scroller is already invisible, and it cancels any fade-in
	 * first so the two never overlap.
	 */
	public Runnable hideHandleTask = new Runnable() {

		@Override
		public void run() {
			if (handleFadeOutAnimator != null)
				return;
			
			if (handleFadeInAnimator != null)
				handleFadeInAnimator.cancel();

			if (getVisibility() == View.INVISIBLE)
				return;
			
			handleFadeOutAnimator = ObjectAnimator.ofFloat(handle, "alpha",
					1.0f, 0.0f).setDuration(150);
			handleFadeOutAnimator.addListener(new AnimatorListenerAdapter() {

				// Cancelling also hides the scroller. As a result, showHandle, which cancels this
				// fade, then sees a view that is not visible and shows it again.
				@Override
				public void onAnimationCancel(Animator animation) {
					setVisibility(View.INVISIBLE);
					handleFadeOutAnimator = null;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					setVisibility(View.INVISIBLE);
					handleFadeOutAnimator = null;				
				}
				
			});
			handleFadeOutAnimator.start();
		}

	};

	public FastScroller(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FastScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Lets the children draw outside their own bounds.
		setClipChildren(false);
		setOrientation(HORIZONTAL);

		// Inflates the layout straight into this view as its children, so the lookups below find
		// the bubble and handle.
		LayoutInflater.from(context).inflate(R.layout.fast_scroller, this, true);

		bubble = findViewById(R.id.fastscroller_bubble);
		handle = findViewById(R.id.fastscroller_handle);

		// The bubble starts hidden, so the visibility check in showBubble lets its first fade-in
		// run.
		bubble.setVisibility(View.INVISIBLE);
	}

	/**
	 * Implemented by a {@link RecyclerView} adapter to show section text
	 * in the bubble of the {@link FastScroller}.
	 */
	public interface SectionProvider {
		String getSectionText(int position);
		boolean hasSectionText();
	}

	/**
	 * Moves the scroll listener from the old list to the new one; passing null just detaches it.
	 */
	public void setRecyclerView(RecyclerView recyclerView) {
		if (this.recyclerView != null)
			this.recyclerView.removeOnScrollListener(scrollListener);
		
		this.recyclerView = recyclerView;
		if (this.recyclerView != null)
			this.recyclerView.addOnScrollListener(scrollListener);
	}

	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		trackHeight = h - getPaddingTop() - getPaddingBottom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no attached list, the scroller does not handle touches itself.
		if (recyclerView == null)
			return super.onTouchEvent(event);		

		final float x = event.getX();
		final float y = event.getY();

		// by holds the handle's x and bx its y; the hit test below uses both.
		final float by = handle.getX();
		final float bx = handle.getY();
		final float bh = handle.getHeight();
		final float ph = bh / 2;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Takes the touch only if it is at or to the right of the handle's left edge and
				// within the handle stretched by half its height above and below. For a 40 px
				// handle at y 100, that is y from 80 up to but not including 160. Returning false
				// lets the touch go elsewhere.
				if (x >= by
						&& y >= Math.max(0, bx - ph)
						&& y < (bx + bh + ph)) {
					handle.setSelected(true);
					dragging = true;

					// Shows the handle at once, without a fade, since the finger is already on it.
					showHandle(false);
					showBubble();

					setPosition(y);
					setRecyclerViewPosition(y);
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				setPosition(y);
				setRecyclerViewPosition(y);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The handle fades out half a second after release, unless a scroll or a new touch
				// calls showHandle first, which removes this post.
				handler.postDelayed(hideHandleTask, 500);
				handle.setSelected(false);
				dragging = false;
				hideBubble();
				return true;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Returns value limited to the range min to max; if max is below min, max wins.
	 */
	public final int clamp(int min, int max, int value) {
		return Math.min(Math.max(min, value), max);
	}
	
	private void setPosition(float y) {
		int bubbleHeight = bubble.getHeight();
		int handleHeight = handle.getHeight();
		int paddingTop = getPaddingTop();
		
		// Centres the handle on the finger within the track. With trackHeight 1000, a 40 px handle
		// and y 10, y - 20 is -10 and clamps to 0. The bubble sits with its bottom at the finger
		// and stops half a handle height short of the track's end.
		handle.setY(paddingTop + clamp(0, trackHeight - handleHeight, (int) (y - handleHeight / 2)));
		bubble.setY(paddingTop + clamp(0, trackHeight - bubbleHeight - handleHeight / 2, (int) (y - bubbleHeight)));
	}

	private void setRecyclerViewPosition(float y) {
		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

		int itemCount = adapter.getItemCount();
		float relativePos = 0.0f;
		// Maps the finger to a fraction of the list. The fraction is 0 while the handle's y is 0,
		// and 1 once the handle's bottom is within 5 px of the track's end; otherwise it is y
		// divided by trackHeight.
		if (handle.getY() != 0) {
			float handleBottom = handle.getY() + handle.getHeight();
			if (handleBottom >= trackHeight - 5) {
				relativePos = 1.0f;
			} else {
				relativePos = y / trackHeight;
			}
		}
		
		// With 200 items, y 250 and trackHeight 1000, the fraction 0.25 gives position 50. A
		// fraction of 1 gives 200, which clamps to the last index, 199.
		int position = clamp(0, itemCount - 1, (int) (relativePos * itemCount));
		
		// Lists of up to 1000 items scroll on every move. Larger ones defer the scroll by 500 ms
		// through scrollTask, so only the latest position is applied.
		if (itemCount <= 1000) {
			recyclerView.scrollToPosition(position);
		} else {
			scrollTask.position = position;
			handler.postDelayed(scrollTask, 500);
		}

		// The bubble text changes only when the adapter offers section text.
		if (adapter instanceof SectionProvider) {
			SectionProvider sp = (SectionProvider)adapter;
			if (sp.hasSectionText()) {
				String sectionText = sp.getSectionText(position);
				bubble.setText(sectionText);
			}
		}
	}


	/**
	 * Fades the bubble out over 200 ms after cancelling any running bubble fade; the listener
	 * hides it on end or cancel.
	 */
	public final void hideBubble() {
		if (bubbleAnimator != null)
			bubbleAnimator.cancel();

		if (bubble.getVisibility() == View.INVISIBLE)
			return;
		
		bubbleAnimator = ObjectAnimator.ofFloat(bubble, "alpha",
				1.0f, 0.0f).setDuration(200);
		bubbleAnimator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationCancel(Animator animation) {
				bubble.setVisibility(View.INVISIBLE);
				bubbleAnimator = null;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				bubble.setVisibility(View.INVISIBLE);
				bubbleAnimator = null;				
			}
			
		});
		bubbleAnimator.start();
	}

	/**
	 * Cancels any pending hide first, so a scroll or a touch keeps the handle up. A fade-in that
	 * is already running is left alone. A running fade-out is cancelled, and its listener hides
	 * the scroller, so the check below then fails and the handle is shown again. With animated
	 * false the handle appears at full alpha at once; with true its alpha fades in over 250 ms.
	 */
	public final void showHandle(boolean animated) {		
		handler.removeCallbacks(hideHandleTask);

		if (handleFadeInAnimator != null)
			return;
		
		if (handleFadeOutAnimator != null)
			handleFadeOutAnimator.cancel();

		if (getVisibility() == View.VISIBLE && handle.getAlpha() == 1.0f)
			return;

		if (!animated) {
			setVisibility(View.VISIBLE);
			handle.setAlpha(1.0f);
		} else {
			handleFadeInAnimator = ObjectAnimator.ofFloat(handle, "alpha",
					0.0f, 1.0f).setDuration(250);
			handleFadeInAnimator.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart (Animator animation) {
					setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					handleFadeInAnimator = null;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					handleFadeInAnimator = null;				
				}
				
			});
			handleFadeInAnimator.start();
		}
	}

	/**
	 * Shows the bubble only when the adapter implements SectionProvider and reports section text;
	 * otherwise the bubble stays hidden during the drag. Cancelling a running fade-out hides the
	 * bubble, so the fade-in below then runs.
	 */
	public final void showBubble() {
		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		if (!(adapter instanceof SectionProvider))
			return;

		SectionProvider sp = (SectionProvider)adapter;
		if (!sp.hasSectionText())
			return;
		
		if (bubbleAnimator != null)
			bubbleAnimator.cancel();

		if (bubble.getVisibility() == View.VISIBLE)
			return;

		bubbleAnimator = ObjectAnimator.ofFloat(bubble, "alpha",
				0.0f, 1.0f).setDuration(200);
		bubbleAnimator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart (Animator animation) {
				bubble.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				bubbleAnimator = null;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				bubbleAnimator = null;
			}
			
		});
		bubbleAnimator.start();
	}
	
	public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			if (dragging)
				return;

			// When all content fits, that is when the range equals the extent, no hide is
			// scheduled.
			if (recyclerView.computeVerticalScrollRange() == recyclerView.computeVerticalScrollExtent())
				return;
			
			if (newState == RecyclerView.SCROLL_STATE_IDLE)
				handler.postDelayed(hideHandleTask, 500);
		}
		
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			if (dragging)
				return;

			// Only a jump of more than 1.8% of the scroller's height, with a floor of 10 px,
			// brings the handle back. At a height of 1000 px the threshold is 18; at 400 px it
			// stays 10.
			if (Math.abs(dy) > Math.max(10, (int) (getHeight() * 0.018f)))
				showHandle(true);
			
			int scrollRange = FastScroller.this.recyclerView.computeVerticalScrollRange();
			int scrollExtent = FastScroller.this.recyclerView.computeVerticalScrollExtent();
			int scrollOffset = FastScroller.this.recyclerView.computeVerticalScrollOffset();
			
			// Takes the scroll offset as a fraction of the scrollable distance, then scales it to
			// the track. Offset 500 with range 3000 and extent 1000 gives 0.25, which places the
			// handle for y 250 on a 1000 px track.
			float position = (float)scrollOffset / (scrollRange - scrollExtent);
			setPosition(trackHeight * position);
		}
		
	};	
}
