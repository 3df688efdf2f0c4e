/*
 * One clamped value drives both drawing and the delegate: setValue stores it and redraws, onDraw
 * fills the track from the bottom up to it, and touch events turn the finger's height into a
 * value. getLightMetaData maps any given value, not only the current one.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.home.models.LightMetaData;

/**
 * Vertical brightness slider, 0 at the bottom and 100 at the top. The delegate hears every value
 * while the finger moves and the final value when it is lifted. With a background image (the
 * sunrise gradient) the light for a value takes the image's colour at that height.
 */
public class BrightnessSlider extends View {

    public interface Delegate {
        void onBrightnessChanging(int brightness);

        void onBrightnessChanged(int brightness);
    }

    private Delegate delegate;
    private int value;
    private Bitmap backgroundImage;
    private final Paint trackPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final Rect rect = new Rect();

    public BrightnessSlider(Context context) {
        this(context, null);
    }

    public BrightnessSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.DKGRAY);
        fillPaint.setColor(Color.WHITE);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setValue(int value) {
        // Clamps into 0..100, so touches above the top or below the bottom give 100 or 0.
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public int getBrightness() {
        return value;
    }

    /**
     * null goes back to the plain track.
     */
    public void setSliderBackgroundImage(Bitmap bitmap) {
        this.backgroundImage = bitmap;
        invalidate();
    }

    public LightMetaData getLightMetaData(int value) {
        LightMetaData data = new LightMetaData();
        int color = Color.WHITE;
        if (backgroundImage != null) {
            // Value 100 reads the top row and 0 the bottom row, from the centre column; with a
            // 201-pixel-high image, value 25 reads row 200 * 75 / 100 = 150. The value is expected
            // in 0..100.
            int y = (int) ((backgroundImage.getHeight() - 1) * (100 - value) / 100f);
            color = backgroundImage.getPixel(backgroundImage.getWidth() / 2, y);
        }
        data.rgb = new RGB((short) Color.red(color), (short) Color.green(color), (short) Color.blue(color));
        data.brightness = (byte) value;
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        rect.set(0, 0, getWidth(), getHeight());
        if (backgroundImage != null) {
            canvas.drawBitmap(backgroundImage, null, rect, null);
        } else {
            canvas.drawRect(rect, trackPaint);
        }
        // With a height of 400 and value 30 the fill starts at 400 - 120 = 280 and runs to the
        // bottom.
        int top = getHeight() - getHeight() * value / 100;
        rect.set(0, top, getWidth(), getHeight());
        // Over the image the fill is translucent so the gradient shows through; on the plain track
        // it is opaque.
        fillPaint.setAlpha(backgroundImage != null ? 96 : 255);
        canvas.drawRect(rect, fillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A zero height would divide by zero in valueAt; returning false also leaves the events to
        // other views.
        if (!isEnabled() || getHeight() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setValue(valueAt(event.getY()));
                if (delegate != null) {
                    delegate.onBrightnessChanging(value);
                }
                // Returning true on ACTION_DOWN is what makes the view receive the following move
                // and up events.
                return true;
            case MotionEvent.ACTION_UP:
                setValue(valueAt(event.getY()));
                if (delegate != null) {
                    delegate.onBrightnessChanged(value);
                }
                return true;
            // ACTION_CANCEL lands here, so a cancelled gesture never reaches onBrightnessChanged
            // and the delegate only heard the changing values.
            default:
                return true;
        }
    }

    private int valueAt(float y) {
        // Height 200 and y 50 give round(100 * 150 / 200) = 75; a y outside the view yields a
        // value past 0..100 that setValue clamps.
        return Math.round(100f * (getHeight() - y) / getHeight());
    }
}
