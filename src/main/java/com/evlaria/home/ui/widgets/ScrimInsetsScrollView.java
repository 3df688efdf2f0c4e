/*
 * A ScrollView that records the system window insets and paints a scrim drawable over the four
 * inset strips at its edges, on top of the scrolled content. fitSystemWindows stores a copy of the
 * insets, turns drawing on only when a scrim drawable exists, asks for a redraw and passes the
 * insets to an optional callback. draw then paints the strips after the normal content, offset by
 * the scroll position so they stay fixed to the visible frame. The drawable's callback is attached
 * only while the view is in a window.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.evlaria.home.R;

public class ScrimInsetsScrollView extends ScrollView {

    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    private Rect systemInsets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsScrollView(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public ScrimInsetsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is passed as the default style attribute, so theme-supplied styles also apply.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, defStyle, 0);
        if (array != null) {
            scrimDrawable = array.getDrawable(0);
            array.recycle();
            // Drawing starts switched off; fitSystemWindows turns it on once insets arrive, if
            // there is a scrim drawable.
            setWillNotDraw(true);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, so later changes to the caller's Rect don't alter the stored
        // values.
        systemInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        if (insetsCallback != null) {
            insetsCallback.onInsetsChanged(insets);
        }
        // Returning true reports that this view has applied the insets, so they are not dispatched
        // any further.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // The content is drawn first, so the scrim strips land on top of it.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if ((systemInsets != null) && (scrimDrawable != null)) {
            int saveCount = canvas.save();
            // The canvas is in content coordinates, so shifting by the scroll offset pins the
            // strips to the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // The top and bottom strips span the full width. The side strips run only between
            // them, so the corners are painted once. With a 1000x2000 view and insets of 50 at the
            // top and 100 at the bottom, the strips are (0,0,1000,50) and (0,1900,1000,2000).
            scrimBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets an animated or state-changing scrim drawable invalidate this view;
            // it is cleared on detach so the drawable stops referring to the view.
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

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }

    /**
     * Implemented by callers who need the raw insets each time fitSystemWindows receives them.
     */
    public interface InsetsCallback {
        public void onInsetsChanged(Rect insets);
    }

}
