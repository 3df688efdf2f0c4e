/*
 * Shows a centre-cropped image that slides vertically inside its frame as the view moves on
 * screen, giving a parallax effect. onMeasure works out how many pixels of the scaled image don't
 * fit the view height. Scroll and global-layout listeners, registered only while the view is
 * attached, both call updateParallax. That method maps the view's on-screen position to a factor
 * between -0.5 and 0.5, multiplies it by that overflow and applies the result with setScrollY. The
 * screen height is read once, at construction.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

public class ParallaxImageView extends ImageView {

    /**
     * Pixels by which the scaled image is taller than the view; 0 disables the parallax shift.
     */
    private float overflow = 0f;
    private float screenHeight = 0f;
    private float viewHeight = 0f;
    private int imageHeight = 0;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public ParallaxImageView(Context context) {
        this(context, null);
    }

    public ParallaxImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParallaxImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        setScaleType(ScaleType.CENTER_CROP);
        readScreenHeight();
        // Both listeners are kept in fields so the very same instances can be removed on detach.
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateParallax();
            }
        };
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateParallax();
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the listeners stops the tree observer from calling updateParallax after the
        // view has left the window.
        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getDrawable() != null) {
            imageHeight = getDrawable().getIntrinsicHeight();
            int imageWidth = getDrawable().getIntrinsicWidth();

            viewHeight = getMeasuredHeight();
            int viewWidth = getMeasuredWidth();

            float scaledImageHeight;
            // Compares aspect ratios by cross-multiplying. For image 1000x500 in view 400x400,
            // 400000 > 200000, so the image fits the height and overflow is 0. For image 500x1000,
            // 200000 < 400000, so the scaled height is 400/500*1000 = 800 and overflow is 400.
            if (imageWidth * viewHeight > imageHeight * viewWidth) {
                scaledImageHeight = viewHeight;
            } else {
                scaledImageHeight = ((float) viewWidth / imageWidth) * imageHeight;
            }

            overflow = (scaledImageHeight > viewHeight) ? scaledImageHeight - viewHeight : 0;
        }
    }

    private void readScreenHeight() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point windowSize = new Point();
        display.getSize(windowSize);
        screenHeight = windowSize.y;
    }

    private void updateParallax() {
        int locationOnScreen[] = new int[2];
        this.getLocationOnScreen(locationOnScreen);

        // With no overflow the image fills the view exactly, so no shift is applied.
        if (overflow != 0) {
            float viewCenter = locationOnScreen[1] + (viewHeight / 2) + (viewHeight / 2);
            // Together with the next line this clamps the factor into [-0.5, 0.5]. With
            // screenHeight 1000 and viewHeight 200: a top at 400 gives viewCenter 600, factor 0.5
            // - 600/1200 = 0 and offset 0. A top at -200 gives viewCenter 0 and factor 0.5, so
            // with overflow 400 the offset is -200.
            float parallaxLayer = Math.max(0.5f - (viewCenter / (screenHeight + viewHeight)), -0.5f);
            parallaxLayer = Math.min(parallaxLayer, 0.5f);
            int offset = (int) (parallaxLayer * -overflow);
            setScrollY(offset);
        }
    }

}
