/*
 * Turns a long press into a series of repeat callbacks. performLongClick records the start time,
 * resets the count and posts repeatRunnable. That runnable reports to the listener and reposts
 * itself every repeatInterval milliseconds while the view stays pressed. A release by touch, or by
 * the centre or Enter key, removes the runnable and sends one last callback with count -1.
 * pressStartTime also serves as the in-progress flag: it is non-zero from the long click until
 * that last callback.
 */
package com.valreVel.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class RepeatingImageButton extends DTImageView {

	public long pressStartTime;
	public long repeatInterval;
	public int repeatCount;
	public RepeatListener listener;

	public RepeatingImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RepeatingImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// The delay between repeats is 500 ms until setRepeatListener replaces it.
		repeatInterval = 500;
		
		setFocusable(true);
		setLongClickable(true);
	}

	/**
	 * Reports the time elapsed since the press and a count that starts at 0 and rises by one per
	 * call. The final call passes -1 and leaves the count alone.
	 */
	public final void dispatchRepeat(boolean finalTime) {
		final long now = SystemClock.elapsedRealtime();
		if (listener != null) {
			listener.onRepeat(this, now - pressStartTime, finalTime ? -1 : repeatCount++);
		}
	}
	
    /**
     * The interval is read at each repost, so a change takes effect from the next repeat.
     */
    public void setRepeatListener(RepeatListener listener, long interval) {
		this.listener = listener;
		this.repeatInterval = interval;

	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            // Centre and Enter are reported as handled whatever the superclass returns.
            super.onKeyDown(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		// stop repeating
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
        	removeCallbacks(repeatRunnable);
        	// Only a press that reached the long click sends the final callback, and zeroing the
        	// start time afterwards prevents a second one.
        	if (pressStartTime != 0) {
        		dispatchRepeat(true);
        		pressStartTime = 0;
        	}
    	    break;
        }

        return super.onKeyUp(keyCode, event);
    }

	@Override
    public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// stop repeating
			removeCallbacks(repeatRunnable);
			if (pressStartTime != 0) {
				dispatchRepeat(true);
				pressStartTime = 0;
			}
		}
        
        return super.onTouchEvent(event);
    }

    @Override
	public boolean performLongClick() {
		// once the long click is performed, don't allow touch events to be intercepted
        getParent().requestDisallowInterceptTouchEvent(true);

        pressStartTime = SystemClock.elapsedRealtime();
        repeatCount = 0;
        post(repeatRunnable);
        return true;
    }

    public Runnable repeatRunnable = new Runnable() {
        @Override
		public void run() {
        	dispatchRepeat(false);
            // Stops reposting once the view is no longer pressed; the release handlers also remove
            // it.
            if (isPressed()) {
                postDelayed(this, repeatInterval);
            }
        }
    };
    
    public interface RepeatListener {
        void onRepeat(View view, long duration, int repeatCount);
    }
}
