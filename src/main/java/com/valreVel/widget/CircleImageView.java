/*
 * ImageView that shows a spinning ProgressDrawable when it is inflated without an image, and keeps
 * the spinner running only while the view is attached and visible. Animation start and end
 * callbacks are forwarded to an optional listener. Before Lollipop, the measured size grows by
 * shadowRadius on each side. setBackgroundColor only recolours a ShapeDrawable background.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import unnamed.ProgressDrawable;

public class CircleImageView extends ImageView {

    /**
     * Stays null unless onFinishInflate creates it, which is why each lifecycle hook checks for
     * null.
     */
    public ProgressDrawable progressDrawable;
    public Animation.AnimationListener animationListener;
    /**
     * Added twice to each measured dimension below Lollipop; it defaults to 0.
     */
    public int shadowRadius;

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        progressDrawable = null;
    }

    public final boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();

        // The field is read into a local once, so the null check and the call use the same
        // listener.
        Animation.AnimationListener listener = animationListener;
        if (listener != null)
            listener.onAnimationEnd(getAnimation());
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();

        Animation.AnimationListener listener = animationListener;
        if (listener != null)
            listener.onAnimationStart(getAnimation());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        ProgressDrawable progressDrawable = this.progressDrawable;
        if (progressDrawable != null) {
            final boolean visible = getVisibility() == View.VISIBLE;
            // The false argument to setVisible means the drawable's animation is not restarted.
            progressDrawable.setVisible(visible, false);

            if (visible)
                progressDrawable.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ProgressDrawable progressDrawable = this.progressDrawable;
        if (progressDrawable != null) {
            // Stopping the spinner on detach means no animation keeps running for a view that is
            // off screen.
            progressDrawable.stop();
            progressDrawable.setVisible(false, false);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // A spinner is created only when no image was supplied through XML.
        if (getDrawable() == null) {
            progressDrawable = new ProgressDrawable(getContext(), this);
            progressDrawable.updateSizes(0);
            progressDrawable.setAlpha(255);
            setImageDrawable(progressDrawable);

            if (getVisibility() == View.VISIBLE) {
                progressDrawable.setVisible(true, false);
                progressDrawable.start();
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For example, with shadowRadius 4, a 40x40 measurement becomes 48x48.
        if (!isAtLeastLollipop())
            setMeasuredDimension(getMeasuredWidth() + shadowRadius * 2, getMeasuredHeight() + shadowRadius * 2);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // onVisibilityChanged also fires for ancestors; only this view's own visibility drives the
        // spinner.
        if (changedView == this) {
            ProgressDrawable progressDrawable = this.progressDrawable;
            if (progressDrawable != null) {
                final boolean isVisible = visibility == View.VISIBLE;
                if (isVisible)
                    progressDrawable.start();
                else
                    progressDrawable.stop();

                progressDrawable.setVisible(isVisible, false);
            }
        }
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    @Override
    public void setBackgroundColor(int c) {
        // For any other background type the call has no effect, and super is not called.
        if (getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) getBackground()).getPaint().setColor(c);
        }
    }

    public void setBackgroundColorRes(int id) {
        // Resources.getColor(int) resolves the colour without applying a theme.
        setBackgroundColor(getContext().getResources().getColor(id));
    }
}
