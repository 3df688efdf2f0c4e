/*
 * Draws a circular progress indicator. It paints a full circle in the background colour, a pie
 * wedge in the fill colour that grows clockwise from the top as progress rises, and an icon
 * drawable on top that switches once progress reaches 100. XML attributes supply the two colours,
 * the starting progress and both drawables. The arc and drawable bounds are worked out on the
 * first draw. setProgress clamps the value into 0..100, recomputes the sweep and redraws.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evlaria.home.R;

public class OtaProgressView extends View {

    private Paint backgroundPaint;
    private int backgroundColor = Color.BLACK;

    private Paint fillPaint;
    /**
     * Colour 0 is fully transparent, so without the fill attribute the progress wedge is
     * invisible.
     */
    private int fillColor = 0;

    private Drawable inProgressDrawable;
    private Drawable completeDrawable;

    private int progress = 0;
    /**
     * drawArc measures angles clockwise from three o'clock, so 270 starts the wedge at twelve
     * o'clock.
     */
    private float startAngle = 270;
    private float sweepAngle;

    private RectF arcBounds = new RectF();

    /**
     * Cleared by initPaints and set by the first onDraw, so bounds are measured once, after layout
     * has given the view a size.
     */
    private boolean boundsComputed = false;

    public OtaProgressView(Context context) {
        this(context, null);
    }

    public OtaProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OtaProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // readAttributes must run first, because initPaints builds the paints from fillColor and
        // backgroundColor and clamps the progress read from XML.
        readAttributes(context, attrs);
        initPaints();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.OtaProgressView);
            // Attributes are read by index into the styleable array; a missing attribute keeps the
            // field's current default.
            fillColor = array.getColor(0, fillColor);
            progress = array.getInt(2, progress);
            backgroundColor = array.getColor(1, backgroundColor);
            inProgressDrawable = array.getDrawable(4);
            if (inProgressDrawable != null) {
                // The callback lets the drawable ask this view to redraw itself when its state
                // changes.
                inProgressDrawable.setCallback(this);
            }
            completeDrawable = array.getDrawable(3);

            if (completeDrawable != null) {
                completeDrawable.setCallback(this);
            }
            array.recycle();
        }
    }

    private void initPaints() {
        boundsComputed = false;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        // Copying fillPaint keeps anti-aliasing and the FILL style, so only the colour differs
        // between track and wedge.
        backgroundPaint = new Paint(fillPaint);
        backgroundPaint.setColor(backgroundColor);

        updateProgress(progress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // getWidth and getHeight are zero before layout, so the geometry is deferred to the first
        // draw.
        if (!boundsComputed) {
            boundsComputed = true;
            computeBounds();
            completeDrawable.setBounds(33, 15, getWidth() - 33, getHeight() - 14);
            inProgressDrawable.setBounds(33, 15, getWidth() - 33, getHeight() - 14);
        }

        // The order is the layer order: the track circle first, then the progress wedge over it,
        // then the icon on top.
        drawTrack(canvas, arcBounds);
        drawSweep(canvas, arcBounds);
        drawIndicator(canvas);
    }

    private void drawIndicator(Canvas canvas) {
        if (isComplete()) {
            completeDrawable.draw(canvas);
        } else {
            inProgressDrawable.draw(canvas);
        }
    }

    private boolean isComplete() {
        // updateProgress caps progress at 100, so in practice this is true exactly when progress
        // equals 100.
        return progress >= 100;
    }

    public void setProgress(int progress) {
        updateProgress(progress);
        invalidate();
    }

    /**
     * Clamps the value and derives the sweep at 3.6 degrees per percent: 50 gives a 180-degree
     * sweep, 150 gives 100 and 360, and -5 gives 0 and 0.
     */
    protected void updateProgress(int progress) {
        if ((progress >= 0) && (progress <= 100)) {
            this.progress = progress;
            this.sweepAngle = progress * 3.6F;
        } else if (progress > 100) {
            this.progress = 100;
            this.sweepAngle = 360;
        } else {
            this.progress = 0;
            this.sweepAngle = 0;
        }
    }

    private void drawSweep(Canvas canvas, RectF bounds) {
        // useCenter true joins the arc ends to the centre, so with the FILL style the result is a
        // solid pie wedge rather than a curved band.
        canvas.drawArc(bounds, startAngle, sweepAngle, true, fillPaint);
    }

    private void computeBounds() {
        int width = getWidth();
        int height = getHeight();
        float diameter = getDiameter();

        // Builds a square of side min(width, height) centred in the view. For example, 200x100
        // gives a diameter of 100 and the rectangle (50, 0, 150, 100).
        arcBounds = new RectF(width / 2 - diameter / 2.0F, height / 2 - diameter / 2.0F, width / 2 + diameter / 2.0F, height / 2 + diameter / 2.0F);
    }


    public float getDiameter() {
        return Math.min(getWidth(), getHeight());
    }

    private void drawTrack(Canvas canvas, RectF bounds) {
        // The bounds are square, so the oval is a full circle that the wedge covers as progress
        // grows.
        canvas.drawOval(bounds, backgroundPaint);
    }
}
