/*
 * Frame layout that paints an optional drawable on top of its children, stretched from a top
 * offset down to the bottom right corner. The drawable and an on/off flag come from styled
 * attributes. Bounds are refreshed on every size or offset change, and a nine-patch drawable gets
 * its paint alpha from shadowAlpha before each draw.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Property;
import android.widget.FrameLayout;

import com.evlaria.home.R;

public class DrawShadowFrameLayout extends FrameLayout {

    /**
     * Range 0 to 1, scaled to 0 to 255 when drawn; 1.0 is fully opaque.
     */
    private float shadowAlpha = 1.0f;

    private int shadowTopOffset;

    private Drawable shadowDrawable;
    private NinePatchDrawable ninePatchDrawable;

    private boolean drawShadow = true;

    private int viewHeight;
    private int viewWidth;

    public DrawShadowFrameLayout(Context context) {
        this(context, null, 0);
    }

    public DrawShadowFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawShadowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawShadowFrameLayout, 0, 0);
        // index 0: shadow drawable, index 1: whether to draw the shadow
        shadowDrawable = a.getDrawable(0);
        if (shadowDrawable != null) {
            // The callback lets the drawable ask this view to redraw when the drawable changes.
            shadowDrawable.setCallback(this);
            if (shadowDrawable instanceof NinePatchDrawable) {
                ninePatchDrawable = (NinePatchDrawable) shadowDrawable;
            }
        }
        drawShadow = a.getBoolean(1, true);
        // Drawing is skipped altogether when nothing would be painted; draw() repeats the same
        // checks.
        setWillNotDraw(!drawShadow || (shadowDrawable == null));
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        updateShadowBounds();
    }

    private void updateShadowBounds() {
        // Example: offset 20 on a 300 by 400 view gives bounds from (0, 20) to (300, 400).
        if (shadowDrawable != null)
            shadowDrawable.setBounds(0, shadowTopOffset, viewWidth, viewHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children draw first, so the shadow lands on top of them.
        super.draw(canvas);
        if (shadowDrawable != null && drawShadow) {
            // Only a nine-patch has its Paint reached here; other drawables keep their own alpha.
            // Example: shadowAlpha 0.5 gives (int) 127.5, which is 127.
            if (ninePatchDrawable != null)
                ninePatchDrawable.getPaint().setAlpha((int) (shadowAlpha * 255));
            shadowDrawable.draw(canvas);
        }
    }

    public void setShadowTopOffset(int offset) {
        this.shadowTopOffset = offset;
        updateShadowBounds();
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Exposes shadowAlpha to property-based animators; each set schedules a redraw so the new
     * alpha shows on the next frame.
     */
    private static Property<DrawShadowFrameLayout, Float> shadowAlphaProperty = new Property<DrawShadowFrameLayout, Float>(Float.class, "shadowAlpha") {
        @Override
        public Float get(DrawShadowFrameLayout view) {
            return view.shadowAlpha;
        }

        @Override
        public void set(DrawShadowFrameLayout view, Float value) {
            view.shadowAlpha = value;
            ViewCompat.postInvalidateOnAnimation(view);
        }
    };
}
