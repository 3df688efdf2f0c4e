/*
 * Draws a filled circle behind the view's normal content. The colour comes from setColor, and the
 * alpha is always 120, so whatever lies behind shows through.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircularColorView extends View {

    private Paint paint;

    public CircularColorView(Context context) {
        super(context);
        initPaint();
    }

    public CircularColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CircularColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAlpha(120);
        paint.setAntiAlias(true);
    }

    public void setColor(int color) {
        paint.setColor(color);
        // setColor replaces the alpha with the colour's own, so the fixed translucency is set
        // again afterwards.
        paint.setAlpha(120);

        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is half the longer side, so in a non-square view the circle is clipped on the
        // shorter sides; for example, 40x30 gives radius 20.
        canvas.drawCircle(
                getWidth() / 2,
                getHeight() / 2,
                Math.max(getWidth(), getHeight()) / 2,
                paint);


        super.draw(canvas);
    }
}
