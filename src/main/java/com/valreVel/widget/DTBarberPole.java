/*
 * Animated striped progress bar: a repeating tile is scrolled horizontally inside a mask shape and
 * drawn over the view background. Each frame is built in an offscreen ARGB bitmap, with the mask
 * drawn first and the stripes drawn through an SRC_IN paint so they appear only where the mask is
 * opaque. The result is then copied onto the view at bitmapTop. A Handler message loop lowers
 * offset by speed on each tick, wrapping it to tileWidth, and invalidates the view while animate
 * is set. Visibility changes and window attach and detach start or pause the loop.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valreVel.androidPlayerPro.R;

public class DTBarberPole extends View {
    public int tileWidth = 0;
    public Bitmap bitmap;
    public BitmapShader tiler;
    public int bitmapTop = 0;
    public Bitmap bmpOffscreen;
    public Canvas canvasOffscreen;
    public Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint stripePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Drawable maskDrawable;
    public Rect clip_rect;
    public boolean animate = false;

    /**
     * offset is in pixels; speed is the number of pixels it moves per tick.
     */
    public float offset = 5;
    public float speed = 1;

    public DTBarberPole(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTBarberPole(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barberpole_tile);
        tileWidth = bitmap.getWidth();
        maskDrawable = getResources().getDrawable(R.drawable.barberpole_mask);
        tiler = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        stripePaint.setShader(tiler);
        // SRC_IN keeps stripe pixels only where the destination, the mask already drawn offscreen,
        // has alpha.
        stripePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public void start() {
        animate = true;
        // The first tick comes after 16 ms and later ticks every 32 ms. Calling start twice queues
        // two messages, but each tick removes the pending ones, so only one loop runs.
        animationHandler.sendEmptyMessageDelayed(0, 16);
    }

    public void stop() {
        animate = false;
    }

    @Override
    public void draw(Canvas canvas) {
        // Requires a background drawable; it is drawn straight to the view canvas before the
        // offscreen bitmap.
        getBackground().draw(canvas);
        // canvasOffscreen is only created in onSizeChanged(), so it may still be null here
        if (canvasOffscreen != null)
        {
            canvasOffscreen.drawARGB(0, 0, 0, 0);
            maskDrawable.draw(canvasOffscreen);

            canvasOffscreen.save();
            // Shifting left by offset moves the stripes. clip_rect is tileWidth wider than the
            // view, so with w 100, tile 20 and offset 5 the rect covers -5 to 115 and still fills
            // 0 to 100.
            canvasOffscreen.translate(-offset, 0);
            canvasOffscreen.drawRect(clip_rect, stripePaint);
            canvasOffscreen.restore();

            canvas.drawBitmap(bmpOffscreen, 0, bitmapTop, bitmapPaint);
        }
        else
        {
            Log.e("DTBarberPole", "NPE protection for MR-498. This is an error though, please report if you see anything weird in the UI.");
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced exactly to the tile height plus vertical padding; the width spec
        // passes through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(bitmap.getHeight() + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        Drawable bg = getBackground();

        final int bgHeight = bg.getIntrinsicHeight();
        // Centres the background vertically. For example, h 30, bgHeight 20 and paddingTop 2 give
        // bitmapTop 7.
        bitmapTop = ((h - bgHeight) / 2) + getPaddingTop();

        bg.setBounds(0, bitmapTop, w, bitmapTop + bgHeight);

        // Math.max(1, …) is needed because Bitmap.createBitmap throws for a width or height of 0.
        bmpOffscreen = Bitmap.createBitmap(Math.max(1, w), Math.max(1, bgHeight), Bitmap.Config.ARGB_8888);
        canvasOffscreen = new Canvas(bmpOffscreen);

        maskDrawable.setBounds(0, 0, w, bgHeight);
        clip_rect = new Rect(0, 0, w + tileWidth, bgHeight);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE)
            start();
        else
            stop();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // a pole that was running when it left the window runs again
        if (animate)
            start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending ticks are dropped, but animate is kept, so onAttachedToWindow resumes the loop.
        animationHandler.removeMessages(0);
    }

    public Handler animationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            offset -= speed;
            // With offset 5, speed 1 and tileWidth 20, offset goes 4, 3, 2, 1, 0, then -1, which
            // wraps to 20.
            if (offset < 0)
                offset = tileWidth;

            postInvalidate();

            // Clearing pending messages before rescheduling keeps at most one tick queued.
            animationHandler.removeMessages(0);

            if (animate)
                animationHandler.sendEmptyMessageDelayed(0, 32);
        }
    };

}
