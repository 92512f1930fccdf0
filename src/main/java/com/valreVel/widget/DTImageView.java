package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.valreVel.androidPlayerPro.R;

import unnamed.Styleables;

/**
 * {@link ImageView} with support for custom alpha and inner drawable centered in view. Draws an
 * overlay drawable while pressed if enabled, and can rotate its image drawable.
 */
public class DTImageView extends AppCompatImageView {

    public Drawable overlayDrawable = null;
    public Drawable innerDrawable = null;
    public boolean overlayOnTop;
    public boolean autoRotate = false;
    public float rotationAngle = 0;
    public float elapsedTime = 0;
    /**
     * Length of one rotation leg in milliseconds.
     */
    public float baseDuration = 1333;
    public float duration = 1333;
    public int direction = 1;
    /**
     * 0 rotates forward only, 1 ping-pongs, 2 runs in reverse.
     */
    public int mode = 0;
    /**
     * Set in onSizeChanged once a drawable is present; rotation is skipped while it is null.
     */
    public Rect drawBounds = null;
    /**
     * -1 means no alpha is applied to the drawable.
     */
    public int alphaValue = -1;
    public float rotationX;
    public float pivotX;
    public float pivotY;
    public float alphaFraction;
    public boolean showPressed;
    public double lastFrameTime = 0;
    public double currentTime = 0;
    public float frameDelta = 0;
    public float progress = 0;
    public boolean pressed = false;
    public Interpolator interpolator = new AccelerateDecelerateInterpolator();
    public float baseRotation = 0;

    public DTImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.DTImageView, defStyle, 0);

        try {
            innerDrawable = a.getDrawable(1);
            alphaFraction = a.getFloat(0, -1);
            // Fraction to 0..255: 0.5 gives Math.round(127.5) = 128.
            alphaValue = alphaFraction >= 0 ? Math.round(alphaFraction * 255) : -1;
            showPressed = a.getBoolean(2, false);
            overlayOnTop = a.getBoolean(4, true);

            if (a.hasValue(3)) {
                overlayDrawable = a.getDrawable(3);
            } else {
                // Falls back to the pushstate drawable when no overlay is given.
                overlayDrawable = getResources().getDrawable(R.drawable.pushstate);
            }
        } catch (OutOfMemoryError e) {
            // ignored; the view keeps whatever was read so far
        } finally {
            a.recycle();
        }
    }

    /**
     * Centers the inner drawable inside the given container bounds.
     *
     * @param cw The container width.
     * @param ch The container height.
     */
    public final void centerDrawable(int cw, int ch) {
        int dw = innerDrawable.getIntrinsicWidth();
        int dh = innerDrawable.getIntrinsicHeight();

        // Example: container 100 and drawable 40 give left 30, bounds 30..70.
        int left = (cw / 2) - (dw / 2);
        int top = (ch / 2) - (dh / 2);
        innerDrawable.setBounds(left, top, dw + left, dh + top);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        if (!showPressed) {
            return;
        }

        boolean p = false;

        for (int s : getDrawableState()) {
            if (s == android.R.attr.state_pressed) {
                p = true;
                break;
            }
        }

        // Redraws only when the pressed state actually flips.
        boolean redraw = p != pressed;
        pressed = p;
        if (redraw) {
            invalidate();
        }

    }

    public final boolean isAnimating() {
        // A fixed baseRotation also counts, so a static tilt is applied even without animation.
        return autoRotate || rotationAngle != 0 || baseRotation != 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With overlayOnTop false, the overlay is drawn first, beneath the image.
        if (showPressed && pressed && !overlayOnTop && overlayDrawable != null) {
            overlayDrawable.draw(canvas);
        }

        Drawable d = getDrawable();

        if (d != null && alphaValue != -1) {
            d.setAlpha(alphaValue);
        }

        if (innerDrawable != null) {
            innerDrawable.draw(canvas);
        }

        // Save and restore confine the rotation to the image, so the overlay drawn on top
        // afterwards is not rotated.
        canvas.save();

        if (drawBounds != null && isAnimating()) {
            if (autoRotate || rotationAngle != 0) {
                updateAnimation();
            }

            // Pivot is the center of drawBounds: 10..90 gives 50.
            pivotX = Math.round((drawBounds.right + drawBounds.left) * 0.5f);
            pivotY = Math.round((drawBounds.bottom + drawBounds.top) * 0.5f);
            rotationX = baseRotation + rotationAngle;
            canvas.rotate(rotationX, pivotX, pivotY);
        }

        if (innerDrawable != null && d != null) {
            // draw our own drawable instead so we can control bounds (in case we enable rotation)
            if (drawBounds != null) {
                d.setBounds(drawBounds);
            }
            d.draw(canvas);
        } else {
            super.onDraw(canvas);
        }

        canvas.restore();

        if (showPressed && pressed && overlayOnTop && overlayDrawable != null) {
            overlayDrawable.draw(canvas);
        }

        // Keeps requesting frames while the rotation runs.
        if (autoRotate || rotationAngle != 0) {
            invalidate();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ScaleType scaleType = getScaleType();
        Drawable d = getDrawable();

        // We need special handling if using CENTER_CROP scale type...
        if (scaleType == ScaleType.CENTER_CROP && d != null) {
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            int scaledWidth;
            int scaledHeight;

            // if layout params were set, make sure not to over-measure.
            ViewGroup.LayoutParams lp = getLayoutParams();
            // Explicit layout sizes smaller than the spec cap the measurement.
            if (lp.width > 0 && lp.width < maxWidth) {
                maxWidth = lp.width;
            }
            if (lp.height > 0 && lp.height < maxHeight) {
                maxHeight = lp.height;
            }

            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();

            if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT || lp.width > 0) {
                // height depends on width
                scaledWidth = maxWidth;
                // Example: intrinsic 200x100 at width 400 gives height 200, at least the suggested
                // minimum.
                float heightRatio = (float) height / width;
                scaledHeight = Math.round(scaledWidth * heightRatio);
                scaledHeight = Math.max(getSuggestedMinimumHeight(), scaledHeight);
            } else {
                // Width depends on height
                scaledHeight = maxHeight;
                float widthRatio = (float) width / height;
                scaledWidth = Math.round(scaledHeight * widthRatio);
                scaledWidth = Math.max(getSuggestedMinimumWidth(), scaledWidth);
            }
            setMeasuredDimension(scaledWidth, scaledHeight);
        } else {
            // Default stuff for every other scale type...
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            int max_w = getMaxWidth();
            int max_h = getMaxHeight();

            // The default measurement is capped by the max width and height.
            if (w > max_w || h > max_h) {
                w = w > max_w ? max_w : w;
                h = h > max_h ? max_h : h;
                setMeasuredDimension(w, h);
            }
        }
    }

    public final void updateAnimation() {
        currentTime = System.currentTimeMillis();
        // The first frame only records the time. startAnimation also seeds lastFrameTime.
        if (lastFrameTime == 0) {
            // First frame
            lastFrameTime = currentTime;
        } else {
            double elapsed64 = (currentTime - lastFrameTime);
            // Each step is clamped to 1..299 ms, so a long gap between frames advances the
            // animation by at most 299 ms.
            frameDelta = Math.max(1, Math.min(299, (float) elapsed64));
            lastFrameTime = currentTime;

            elapsedTime += frameDelta;
            // cheap clamp
            elapsedTime = Math.min(duration, elapsedTime);
            // A negative direction runs progress from 1 down to 0.
            progress = direction > 0 ? elapsedTime / duration : 1 - (elapsedTime / duration);
            rotationAngle = interpolator.getInterpolation(progress) * 360;

            if (elapsedTime >= duration) {
                if (mode == 0) {
                    // one way only
                    direction = 1;
                } else if (mode == 1) {
                    // ping pong
                    duration = direction > 0 ? baseDuration : baseDuration * 0.5f;
                    direction = -direction;
                } else if (mode == 2) {
                    // one way in reverse
                    direction = -1;
                }
                elapsedTime = 0;
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (innerDrawable != null) {
            centerDrawable(w, h);
        }

        Drawable bgDrawable = getDrawable();

        if (bgDrawable != null) {
            // Set up rect for drawing inner drawable with
            int x = w - getPaddingLeft() - getPaddingRight();
            int y = h - getPaddingTop() - getPaddingBottom();
            int iw = bgDrawable.getIntrinsicWidth();
            int ih = bgDrawable.getIntrinsicHeight();

            int dw = Math.min(iw, x);
            int dh = Math.min(ih, y);
            int left = (x / 2) - (dw / 2);
            int top = (y / 2) - (dh / 2);

            drawBounds = new Rect(left, top, left + dw, top + dh);
        }

        if (bgDrawable != null && alphaValue != -1) {
            bgDrawable.setAlpha(alphaValue);
        }

        if (showPressed && overlayDrawable != null) {
            // Calculate crop bounds for overlay drawable
            Rect r;

            // Bounds form a centered square. For w 100 and h 160, x = 30, giving 0,30,100,130.
            if (w == h) {
                r = new Rect(0, 0, w, h);
            } else if (w < h) {
                int x = (h - w) / 2;
                r = new Rect(0, x, w, x + w);
            } else {
                int y = (w - h) / 2;
                r = new Rect(y, 0, y + h, h);
            }

            overlayDrawable.setBounds(r);
        }
    }

    /**
     * Retrieve whether this image is auto-rotating or not; that is, should it be continuously
     * animated?
     *
     * @return <code>true</code> if auto-rotating is set, <code>false</code> otherwise.
     */
    public boolean getAutoRotate() {
        return autoRotate;
    }

    /**
     * Enables rotation animation of the image drawable.
     *
     * @param autoRotate Whether or not to automatically start rotating the image drawable.
     */
    public void setAutoRotate(final boolean autoRotate) {
        // Restarts from angle 0 using baseDuration.
        startAnimation(autoRotate, baseDuration, true);
    }

    /**
     * Sets the alpha factor to use for rendering the background drawable.
     *
     * @param a Alpha factor in the [0 .. 1] range.
     */
    public void setDtAlpha(float a) {
        alphaFraction = Math.min(1, Math.max(0, a));
        // Stores the clamped fraction, then applies it through the int overload. 0.5 becomes 128.
        setDtAlpha(alphaValue = Math.round(alphaFraction * 255));
    }

    /**
     * Sets the alpha to use for rendering the background drawable.
     *
     * @param a Alpha value in the [0 .. 255] range.
     */
    public void setDtAlpha(int a) {
        alphaValue = Math.min(255, Math.max(0, a));

        Drawable d = getDrawable();

        if (d != null) {
            d.setAlpha(alphaValue);
        }

        invalidate();
    }

    /**
     * Sets the drawable for this view's inner drawable, centered within the bounds of the image
     * view.
     *
     * @param resourceId The id of the new inner drawable to center; or a negative value if no
     *                   drawable is to be drawn inside the parent image view.
     */
    public void setInnerSrc(int resourceId) {
        // Zero counts as a resource id; only negative values clear the drawable.
        if (resourceId >= 0) {
            innerDrawable = getContext().getResources().getDrawable(resourceId);
            // Ensure correct positioning if container layout has been done
            if (getWidth() > 0) {
                centerDrawable(getWidth(), getHeight());
            }
        } else {
            innerDrawable = null;
        }
        requestLayout();
    }

    /**
     * Enables or disables drawing the overlay when pressed.
     *
     * @param showPressed <code>true</code> to draw the overlay when pressed, <code>false</code>
     *                    otherwise.
     */
    public void setShowPressed(final boolean showPressed) {
        this.showPressed = showPressed;
        invalidate();
    }

    public void startAnimation(boolean autoRotate, float durationInMs, boolean reset) {
        this.autoRotate = autoRotate;
        elapsedTime = 0;
        baseDuration = durationInMs;
        duration = durationInMs;
        direction = 1;
        if (reset) {
            rotationAngle = 0;
        }
        // Sets the timestamp so the first frame measures from now, not from a stale time.
        lastFrameTime = (double) System.currentTimeMillis();
        invalidate();
    }
}
