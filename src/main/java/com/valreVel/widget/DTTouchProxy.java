/*
 * Hands every touch it receives to a sibling view in the same parent, looked up by a resource id
 * from its layout attributes, with the y coordinate set to 0.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import unnamed.Styleables;

/*
 * Forwards touch events to an existing view
 */
public class DTTouchProxy extends View {

    /**
     * Read from the first attribute in the styleable; -1 when unset.
     */
    public int destinationId;
    public View destination;

    public DTTouchProxy(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTTouchProxy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.destinationId = -1;
        this.destination = null; // must lookup the id
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.DTTouchProxy);
        try {
            this.destinationId = a.getResourceId(0, -1);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ViewParent parent = getParent();
        if (parent != null && (parent instanceof ViewGroup) && destinationId != -1) {
            // Looked up on every layout, so touches before the first layout get this view's
            // default handling.
            this.destination = ((ViewGroup) getParent()).findViewById(this.destinationId);
        } else {
            Log.e("DTTouchProxy", "no destination");
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (this.destination != null) {
            float x = event.getX();
            // The event is changed in place: x stays in this view's coordinates and y is forced to
            // 0, and the destination's return value decides whether it is consumed.
            event.setLocation(x, 0.0f);
            return this.destination.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
