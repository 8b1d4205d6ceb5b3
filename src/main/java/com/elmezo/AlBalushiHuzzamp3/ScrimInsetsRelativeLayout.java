/*
 * Relative layout that paints a drawable over the system-window insets, using insetForeground from
 * the ScrimInsetsFrameLayout styleable. fitSystemWindows records the insets and lets the view
 * draw, and draw covers the top, bottom, left and right inset bands after the children are drawn.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout
{
    private Drawable scrimDrawable;
    /**
     * Shared scratch rect for the four bands, so draw allocates nothing per frame.
     */
    private Rect tempBounds = new Rect();
    /**
     * Null before the first fitSystemWindows, and draw skips the bands while it is null.
     */
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        // first attribute of the styleable: the scrim drawable
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing is switched off here and enabled later by fitSystemWindows when a drawable
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if ((insets != null) && (scrimDrawable != null)) {
            int count = canvas.save();
            // The scroll offset is added back so the bands stay at the view's edges.
            canvas.translate(getScrollX(), getScrollY());

            // For width 1080, height 2160, top 96, bottom 0, left 0 and right 0, only the top band
            // (0,0,1080,96) has area; the bottom band runs from 2160 to 2160.
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(count);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The copy keeps the insets for later draws; the invalidate on the next frame repaints
        // them, and returning true marks them consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The callback lets the drawable's invalidations repaint this view, and removing it on
        // detach leaves the drawable without a reference to the view.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public static interface OnInsetsCallback
    {
    }
}
