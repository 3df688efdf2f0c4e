/*
 * Indeterminate circular progress indicator, animated frame by frame from field state. onDraw
 * first grows a translucent disc, then clears its middle outward to leave a thin ring, and once
 * the ring is reached it also draws a rotating arc. onDraw calls invalidate at its end, so frames
 * keep coming while the view is shown. The background attribute becomes the arc colour through the
 * overridden setBackgroundColor, which keeps the real background transparent.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import unnamed.TintedRelativeLayout;
import unnamed.AndroidUtils;

public class CircularProgressBar extends TintedRelativeLayout {

    /**
     * Arc colour; setBackgroundColor replaces it, and the translucent fill derives from it.
     */
    int color = Color.parseColor("#1E88E5");

    //Fill animation variables
    float fillRadius = 0;
    float clearRadius = 0;
    /**
     * Counts frames drawn with the clear radius at the ring's inner edge; the spinner starts after
     * the first of them, and after 50 the clear grows to the full edge.
     */
    int cycles = 0;
    /**
     * Set once the clear reaches half the width; after that the fill stage is no longer drawn.
     */
    boolean filled = false;

    //Spin animation variables
    int sweepAngle = 1;
    int startAngle = 0;
    float rotation = 0;
    int baseAngle = 0;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    protected void setAttributes(AttributeSet attrs) {
        this.setMinimumHeight(AndroidUtils.dpToPx(32, getResources()));
        this.setMinimumWidth(AndroidUtils.dpToPx(32, getResources()));

        int backgroundDefault = -1;
        // android:background is tried first as a resource id, then as a raw colour int, then the
        // default colour is used; -1 stands for "absent".
        int backgroundColorId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", backgroundDefault);

        if(backgroundColorId != backgroundDefault) {
            this.setBackgroundColor(getResources().getColor(backgroundColorId));
        } else {
            int backgroundColorInt = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "background", backgroundDefault);
            if (backgroundColorInt != backgroundDefault) {
                this.setBackgroundColor(backgroundColorInt);
            } else {
                this.setBackgroundColor(Color.parseColor("#1E88E5"));//Default color
            }
        }

        // Replaces the 32dp minimum height set above with 3dp; the minimum width stays 32dp.
        this.setMinimumHeight(AndroidUtils.dpToPx(3, getResources()));
    }

    protected int getTranslucentColor() {
        // Same RGB as color with alpha 128; for example 0xFF112233 gives argb(128, 0x11, 0x22,
        // 0x33).
        return Color.argb(128, (color >> 16) & 0xFF, (color >> 8) & 0xFF, (color >> 0) & 0xFF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(!filled) {
            drawFill(canvas);
        }

        if(cycles > 0) {
            drawSpinner(canvas);
        }

        //needs to invoke this method
        invalidate();
    }

    private void drawFill(Canvas canvas) {
        //First draw fill
        if(fillRadius < getWidth() / 2) {
            Paint fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(getTranslucentColor());
            fillRadius = fillRadius >= (getWidth() / 2) ? getWidth() / 2f : fillRadius + 1f;
            canvas.drawCircle((getWidth() / 2), (getHeight() / 2), fillRadius,fillPaint);
        } else {
            //Then clear the inner circle
            Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);

            //Static background paint
            Paint backgroundPaint = new Paint();
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setColor(getTranslucentColor());
            bitmapCanvas.drawCircle((getWidth() / 2), (getHeight() / 2),(getHeight() / 2), backgroundPaint);

            Paint clearPaint = new Paint();
            clearPaint.setAntiAlias(true);
            clearPaint.setColor(getResources().getColor(android.R.color.transparent));
            //To make transparent use Xfermode
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            // For the first 50 cycles the clear stops 4dp short of the edge. For example, at width
            // 64 with 4dp = 8px it holds at 24, leaving the ring; afterwards it grows to 32 and
            // the ring disappears.
            if(cycles < 50) {
                clearRadius = clearRadius >= (getWidth() / 2) - AndroidUtils.dpToPx(4, getResources()) ? getWidth() / 2f - AndroidUtils.dpToPx(4, getResources()): clearRadius + 1f;
            } else {
                clearRadius = clearRadius >= (getWidth() / 2) ? getWidth() / 2f : clearRadius + 1f;
            }
            bitmapCanvas.drawCircle((getWidth() / 2), (getHeight() / 2),clearRadius, clearPaint);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, 0, 0, paint);

            if(clearRadius >= (getWidth() / 2) - AndroidUtils.dpToPx(4, getResources())) {
                ++cycles;
            }

            if(clearRadius >= (getWidth() / 2)) {
                filled =true;
            }
        }
    }

    private void drawSpinner(Canvas canvas) {
        // The sweep grows 6 degrees per frame up to 290. Then the start advances 6 degrees while
        // the sweep shrinks by 6, so the tail catches up. Once the start passes base + 290, the
        // base moves there and the sweep restarts at 1.
        if( startAngle == baseAngle) {
            sweepAngle += 6;
        }
        if( sweepAngle >= 290 || startAngle > baseAngle) {
            startAngle += 6;
            sweepAngle -= 6;
        }
        if( startAngle > baseAngle + 290) {
            baseAngle = startAngle;
            startAngle = baseAngle;
            sweepAngle = 1;
        }

        // The rotation grows 4 degrees every frame on top of the arc motion and is never wrapped.
        rotation+=4;
        canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);

        Paint spinnerPaint = new Paint();
        spinnerPaint.setAntiAlias(true);
        spinnerPaint.setColor(color);
        bitmapCanvas.drawArc( new RectF(0,0,getWidth(),getHeight()),startAngle,sweepAngle,true,spinnerPaint);

        Paint clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setColor(getResources().getColor(android.R.color.transparent));

        //To make transparent use Xfermode
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Punches out the inner circle, leaving the same 4dp band as the fill stage.
        bitmapCanvas.drawCircle((getWidth() / 2), (getHeight() / 2), (getWidth() / 2) - AndroidUtils.dpToPx(4, getResources()), clearPaint);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public void setBackgroundColor(int resId) {
        // The real background stays transparent, and the requested colour becomes the arc colour;
        // while enabled, the previous arc colour is first copied into enabledColor.
        super.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        if(this.isEnabled()) {
            enabledColor = this.color;
        }
        this.color = resId;
    }
}
