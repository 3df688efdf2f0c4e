/*
 * Paints colored circles on black and moves them from a background thread. The color list decides
 * how many circles exist (one, two or three) and where they start; circles are rebuilt in onDraw,
 * and only when colorsChanged has been set by a color or size change. The thread steps the circles
 * about every 60 ms and posts a redraw: one circle bounces off the edges, several orbit. Each
 * frame ends with a BlurListener call, and in light-show mode the circles are smaller and the
 * first gets a translucent beam.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AndroidUtils;
import unnamed.ScreenMetrics;

public class MovementView extends View {

    private int viewWidth, viewHeight;
    /**
     * Set by setColorList, setColorListAt and onSizeChanged, and cleared once the circles are
     * rebuilt, so circles keep their positions between frames.
     */
    private boolean colorsChanged;

    private List<MovingCircle> circles;

    private List<Integer> colorList;
    /**
     * Keeps the full list for setCircleColorAt, while colorList then holds only the one chosen
     * color.
     */
    private List<Integer> selectedColors;
    private Paint circlePaint;
    private Paint pathPaint;
    /**
     * A Thread can be started only once, so startAnimation replaces this after it has run.
     */
    private AnimationThread animationThread;

    private boolean lightShow = false;

    private BlurListener blurListener;

    public MovementView(Context context) {
        this(context, null);
    }

    public MovementView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MovementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        pathPaint = new Paint();
        pathPaint.setAntiAlias(true);
        pathPaint.setStyle(Paint.Style.FILL);

        circles = new ArrayList<>();
        animationThread = new AnimationThread();
    }

    public void setColorList(List<Integer> colorList) {
        // The list is kept by reference; changes to it made later take effect only at the next
        // rebuild.
        this.colorList = colorList;
        colorsChanged = true;
        postInvalidate();
    }

    public void setColorListAt(List<Integer> colorList, int index) {
        // A null or empty list is ignored and the current circles stay.
        if (colorList != null && !colorList.isEmpty()) {
            selectedColors = colorList;
            // An index at or past the end falls back to 0: with 3 colors, index 5 picks the first.
            index = index >= colorList.size() ? 0 : index;
            List<Integer> colors = new ArrayList<>();
            colors.add(colorList.get(index));
            this.colorList = colors;
            colorsChanged = true;
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size means radius and start positions must be recomputed on the next draw.
        colorsChanged = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes are refreshed here because setColorCircleList, called from drawCircles, uses them.
        viewWidth = getWidth();
        viewHeight = getHeight();
        canvas.drawColor(Color.BLACK);

        if (colorList == null || colorList.size() == 0) {
            // With no colors only black is drawn and the blur listener is not called.
            return;
        }

        drawCircles(canvas);

        if (blurListener != null) {
            blurListener.onBlurUpdate();
        }
    }

    private void drawCircles(Canvas canvas) {
        // Does nothing unless colorsChanged is set.
        setColorCircleList(colorList);
        for (MovingCircle circle : circles) {
            circlePaint.setColor(circle.getColor());
            canvas.drawCircle(circle.getX(), circle.getY(), circle.getRadius(), circlePaint);
        }

        if (lightShow && !circles.isEmpty()) {
            // translucent beam from the lower right corner to the first circle
            Path path = new Path();
            // The beam's base uses screen dimensions, not the view size. Example: a 1080 by 1920
            // screen starts at (1080, 1536), then goes to 864 across and 64 dp above the bottom;
            // the tip spans the first circle's width at its center height.
            path.moveTo(ScreenMetrics.screenWidth, ScreenMetrics.screenHeight / 5 * 4);
            path.lineTo(ScreenMetrics.screenWidth / 5 * 4, ScreenMetrics.screenHeight - AndroidUtils.dpToPx(64.0F, this.getResources()));
            path.lineTo(circles.get(0).getX() - circles.get(0).radius, circles.get(0).getY());
            path.lineTo(circles.get(0).getX() + circles.get(0).radius, circles.get(0).getY());
            path.close();

            pathPaint.setColor(circles.get(0).getColor());
            // Set after the color, since setColor also replaces the paint's alpha; 30 of 255 keeps
            // the beam faint.
            pathPaint.setAlpha(30);
            canvas.drawPath(path, pathPaint);
        }
    }

    /**
     * Synchronized with advanceCircles, so the thread does not move circles while the list is
     * being rebuilt.
     */
    public synchronized void setColorCircleList(List<Integer> colors) {
        if (!colorsChanged) {
            return;
        }
        circles.clear();
        // Example: a width of 900 gives radius 450, or 300 in light-show mode.
        int radius = lightShow ? viewWidth / 3 : viewWidth / 2;
        // One circle sits centered; two start at the left and right edges at mid-height; three or
        // more start at the right edge, one radius in from the left and one radius above the
        // middle, and the left edge. Colors past the third are ignored.
        if (colors.size() == 1) {
            MovingCircle circle = new MovingCircle(colors.get(0), radius, viewWidth / 2, viewHeight / 2, viewWidth, viewHeight);
            circles.add(circle);
        } else if (colors.size() == 2) {
            MovingCircle circle = new MovingCircle(colors.get(0), radius, 0, viewHeight / 2, viewWidth, viewHeight);
            circles.add(circle);
            circle = new MovingCircle(colors.get(1), radius, viewWidth, viewHeight / 2, viewWidth, viewHeight);
            circles.add(circle);
        } else if (colors.size() >= 3) {
            MovingCircle circle = new MovingCircle(colors.get(0), radius, viewWidth, viewHeight / 2, viewWidth, viewHeight);
            circles.add(circle);
            circle = new MovingCircle(colors.get(1), radius, radius, viewHeight / 2 - radius, viewWidth, viewHeight);
            circles.add(circle);
            circle = new MovingCircle(colors.get(2), radius, 0, viewHeight / 2, viewWidth, viewHeight);
            circles.add(circle);
        }
        colorsChanged = false;
    }

    public void startAnimation() {
        // A thread that has already started is replaced, because it cannot be started again.
        if (!animationThread.isRunning()) {
            if (animationThread.getState() != Thread.State.NEW) {
                animationThread = new AnimationThread();
            }
            animationThread.setRunning(true);
            animationThread.start();
        }
    }

    public void stopAnimation() {
        // The loop ends at its next check; the thread is not joined.
        animationThread.setRunning(false);
    }

    public void setLightShow(boolean enabled) {
        lightShow = enabled;
    }

    public synchronized void advanceCircles() {
        if (circles == null || circles.size() == 0) {
            return;
        }
        // A single circle bounces; two or more orbit.
        if (circles.size() == 1) {
            circles.get(0).bounce();
        } else {
            for (MovingCircle circle : circles) {
                circle.orbit();
            }
        }
    }

    /**
     * Inner class, so it steps and redraws the enclosing view directly.
     */
    public class AnimationThread extends Thread {

        private final int frameInterval = 60;
        private long lastFrameTime;
        private AtomicBoolean running = new AtomicBoolean(false);

        public void setRunning(boolean running) {
            this.running.set(running);
        }

        public boolean isRunning() {
            return running.get();
        }

        @Override
        public void run() {
            lastFrameTime = System.currentTimeMillis();
            while (running.get()) {
                long currentTimeMillis = System.currentTimeMillis();
                // The loop checks the clock without sleeping and steps only when 60 ms have
                // passed. Example: last frame at 1000, then 1059 skips and 1060 steps.
                if (currentTimeMillis - lastFrameTime >= frameInterval) {
                    advanceCircles();
                    // postInvalidate is used because this runs off the UI thread.
                    postInvalidate();
                    lastFrameTime = currentTimeMillis;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops the thread and drops the listener, so no more frames or blur callbacks
        // follow.
        stopAnimation();
        setBlurListener(null);
    }

    public void setBlurListener(BlurListener blurListener) {
        this.blurListener = blurListener;
    }

    public void setCircleColorAt(int index) {
        if (circles == null || selectedColors == null || selectedColors.isEmpty() || circles.isEmpty()) {
            return;
        }

        // An index past the end falls back to the first selected color.
        index = index >= selectedColors.size() ? 0 : index;

        int color = selectedColors.get(index);
        circles.get(0).setColor(color);
    }

    public void setDefaultCircleColor() {
        // Only in light-show mode; otherwise the color set by setCircleColorAt stays.
        if (!lightShow || circles == null || selectedColors == null || circles.isEmpty() || selectedColors.isEmpty()) {
            return;
        }
        int color = selectedColors.get(0);
        circles.get(0).setColor(color);
    }

    public class MovingCircle {

        private int color;
        private int radius;
        private int x, y;

        private int areaWidth, areaHeight;

        private int speed = 1;
        private int angle = 0;

        private int dx, dy;

        /**
         * The starting angle comes from the start x: left edge 0, right edge 180, anywhere else
         * 90. The start y only matters for bouncing.
         */
        public MovingCircle(int color, int radius, int x, int y, int areaWidth, int areaHeight) {
            this.color = color;
            this.radius = radius;
            this.x = x;
            this.y = y;
            this.areaWidth = areaWidth;
            this.areaHeight = areaHeight;
            if (x == 0) {
                angle = 0;
            } else if (x == areaWidth) {
                angle = 180;
            } else {
                angle = 90;
            }

            // Bouncing moves 5 px per step on each axis.
            dx = 5;
            dy = 5;
        }

        public int getY() {
            return y;
        }

        public int getX() {
            return x;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getRadius() {
            return radius;
        }

        // moves the circle one degree along a circle of its own radius, quadrant by quadrant
        public void orbit() {
            angle += speed;
            // The path is centered at (radius, areaHeight / 2) whatever the start x. Example:
            // radius 300 and height 800 give angle 0 at (0, 400), 90 at (300, 100), 180 at (600,
            // 400) and 270 at (300, 700).
            if (angle >= 0 && angle <= 90) {
                x = radius - (int) (radius * Math.cos(Math.toRadians(angle)));
                y = (areaHeight / 2) - (int) (radius * Math.sin(Math.toRadians(angle)));
            } else if (angle > 90 && angle <= 180) {
                x = radius + (int) (radius * Math.sin(Math.toRadians(angle - 90)));
                y = (areaHeight / 2) - (int) (radius * Math.cos(Math.toRadians(angle - 90)));
            } else if (angle > 180 && angle <= 270) {
                x = radius + (int) (radius * Math.cos(Math.toRadians(angle - 180)));
                y = (areaHeight / 2) + (int) (radius * Math.sin(Math.toRadians(angle - 180)));
            } else if (angle > 270 && angle <= 360) {
                x = radius - (int) (radius * Math.sin(Math.toRadians(angle - 270)));
                y = (areaHeight / 2) + (int) (radius * Math.cos(Math.toRadians(angle - 270)));
            }
            // Wrapping at 360 keeps the angle within the four quadrant ranges.
            if (angle == 360) {
                angle = 0;
            }
        }

        public void bounce() {
            x += dx;
            y += dy;

            // In light-show mode the circle bounces only within the top half.
            int bottomSpace = lightShow ? viewHeight / 2 : viewHeight;
            if (y - radius < 0 || y + radius > bottomSpace) {
                // Pushed back inside and reversed. Example: radius 100, height 800, y = 705 gives
                // y + r = 805, so y becomes 700 and dy becomes -5.
                y = y - radius < 0 ? radius : bottomSpace - radius;
                dy *= -1;
            }

            if (x - radius < 0 || x + radius > viewWidth) {
                x = x - radius < 0 ? radius : viewWidth - radius;
                dx *= -1;
            }
        }
    }

    /**
     * Called after each drawn frame so a view that copies this one can refresh.
     */
    public interface BlurListener {
        void onBlurUpdate();
    }
}
