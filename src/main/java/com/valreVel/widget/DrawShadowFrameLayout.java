/*
 * Draws a shadow band along its bottom edge on top of its children, with an opacity that can be
 * animated through the SHADOW_ALPHA property. The band's height and whether it starts enabled come
 * from layout attributes. onSizeChanged records the size and rebuilds the gradient shader, and
 * draw fills the bottom shadowSize pixels with that shader at the current alpha. setWillNotDraw is
 * kept in step with the enabled flag and size, so the view's own drawing is skipped when no shadow
 * would show.
 */
package com.valreVel.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Property;
import android.widget.FrameLayout;

import unnamed.Styleables;
import unnamed.ViewUtils;

/**
 * A FrameLayout that draws a shadow along it's bottom border
 */
public class DrawShadowFrameLayout extends FrameLayout {

    /**
     * Black at falling alphas, from the darkest at the bottom edge to fully transparent at the top
     * of the band.
     */
    public static final int SHADOW_START_COLOR = Color.parseColor("#37000000");
    public static final int SHADOW_MID_COLOR = Color.parseColor("#14000000");
    public static final int SHADOW_END_COLOR = Color.parseColor("#00000000");

    public ObjectAnimator shadowAnimator;
    /**
     * Multiplier from 0 to 1 for the paint alpha, changed by the animator.
     */
    public float shadowAlpha = 1;
    public Paint shadowPaint = null;
    /**
     * Last size from onSizeChanged; the shader and the band's position depend on height.
     */
    public int width, height;

    public boolean shadowEnabled;
    public int shadowSize;

    // animatable alpha of the shadow
    public static Property<DrawShadowFrameLayout, Float> SHADOW_ALPHA =
            new Property<DrawShadowFrameLayout, Float>(Float.class, "shadowAlpha") {
                @Override
                public Float get(DrawShadowFrameLayout object) {
                    return object.shadowAlpha;
                    }

                @Override
                public void set(DrawShadowFrameLayout object, Float value) {
                    object.shadowAlpha = value;
                    ViewUtils.requestRedraw(object);
                    }
                };

    public DrawShadowFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawShadowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.DrawShadowFrameLayout, 0, 0);
        try {
            // Attribute 0 is the shadow height in pixels (default 0) and attribute 1 the enabled
            // flag (default true).
            this.shadowSize = a.getDimensionPixelSize(0, 0);
            this.shadowEnabled = a.getBoolean(1, true);
        } finally {
            a.recycle();
        }
        // With the shadow off or zero high, the view tells the framework it has nothing of its own
        // to draw.
        final boolean willNotDraw = !this.shadowEnabled || 0 == this.shadowSize;
        setWillNotDraw(willNotDraw);
        this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        this.shadowPaint.setStyle(Paint.Style.FILL);
        this.shadowPaint.setDither(true);
    }

    //----------------------------------------------------------------------------------------------
    // shadow
    //----------------------------------------------------------------------------------------------

    /**
     * Show or hide the bottom shadow
     * @param visible a boolean indicating if the shadow should be shown.
     */
    public void setShadowVisible(boolean visible) {
        setShadowEnabledAnimated(visible, false);
    }

    /**
     * Sets the flag at once and cancels any fade in progress. When animated with a non-zero size,
     * alpha fades over 1000 ms, in from 0 or out from 1; without animation, shadowAlpha keeps its
     * last value.
     */
    public void setShadowEnabledAnimated(boolean visible, boolean animated) {
        this.shadowEnabled = visible;
        if (this.shadowAnimator != null) {
            this.shadowAnimator.cancel();
            this.shadowAnimator = null;
        }
        if (animated && 0 != this.shadowSize) {
            this.shadowAnimator = ObjectAnimator.ofFloat(this, SHADOW_ALPHA,
                    visible ? 0f : 1f, visible ? 1f : 0f);
            this.shadowAnimator.setDuration(1000);
            this.shadowAnimator.start();
        }
        ViewUtils.requestRedraw(this);
        final boolean willNotDraw = !this.shadowEnabled || 0 == this.shadowSize;
        setWillNotDraw(willNotDraw);
    }

    /**
     * Builds a vertical gradient from the bottom edge at y = height up to height - shadowSize,
     * with the middle colour halfway; e.g. height 800 and size 12 span y 800 to 788, and colours
     * are clamped beyond that.
     */
    public final void updateShadowShader() {
        LinearGradient shader;
        {
            final int h = this.height;
            final int s = this.shadowSize;
            final LinearGradient g = new LinearGradient(0, h, 0, h - s,
                    new int[]{ SHADOW_START_COLOR, SHADOW_MID_COLOR, SHADOW_END_COLOR },
                    new float[]{ 0, 0.5f, 1 },
                    Shader.TileMode.CLAMP);
            shader = g;
        }
        this.shadowPaint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (this.shadowEnabled) {
            final int s = this.shadowSize;
            if (s > 0) {
                // E.g. shadowAlpha 0.5 gives paint alpha 127, which scales the gradient's own
                // alphas.
                this.shadowPaint.setAlpha((int)(this.shadowAlpha * 255));
                float top = this.height - s;
                canvas.drawRect(0, top, this.width, this.height, this.shadowPaint);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        // Rebuilt here because the gradient uses absolute coordinates.
        updateShadowShader();
    }

}
