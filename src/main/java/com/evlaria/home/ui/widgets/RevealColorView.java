/*
 * Animates a change of background colour by scaling one oval child view from a touch point.
 * revealColor grows the oval, painted in the new colour, and at the end makes that colour the
 * container background and hides the oval. concealWithColor sets the new background at once and
 * shrinks the oval, still in its previous colour, down to the point. Both cancel any running
 * animation, place the oval with positionCircle and run configureAnimator before starting.
 * currentColor lets revealColor skip a repeat of the shown colour, and concealWithColor resets it.
 */
package com.evlaria.home.ui.widgets;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import com.evlaria.home.R;

import unnamed.Interpolators;

public class RevealColorView extends ViewGroup {

    private View circleView;
    private int maskHeight;
    private int maskWidth;
    private ShapeDrawable circleDrawable;
    private ViewPropertyAnimator revealAnimator;
    private int currentColor;
    private int defaultDuration;

    public RevealColorView(Context context) {
        this(context, null);
    }

    public RevealColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RevealColorView, 0, 0);
        // Attribute index 0 is read as a duration in milliseconds, with 420 when it is absent.
        defaultDuration = array.getInt(0, 420);

        // In the layout editor no oval child is created, which is why onLayout and onMeasure check
        // circleView for null.
        if (!isInEditMode()) {
            circleView = new View(context);
            addView(circleView);
            circleDrawable = new ShapeDrawable(new OvalShape());
            ViewCompat.setBackground(circleView, circleDrawable);
            circleView.setVisibility(View.INVISIBLE);
            array.recycle();
        }
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int b1) {
        if (circleView != null) {
            // The oval is always laid out at the origin; positionCircle moves it with translation
            // instead of layout.
            circleView.layout(0, 0, circleView.getMeasuredWidth(), circleView.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (circleView != null) {
            // Both dimensions use the content width, so the oval is a square circle as wide as the
            // padded area.
            final int circleSize = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            circleView.measure(
                    MeasureSpec.makeMeasureSpec(circleSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(circleSize, MeasureSpec.EXACTLY)
            );
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF0000FF);
        // With DST_IN, pixels already on the canvas are kept only where the rectangle is drawn,
        // scaled by the paint's alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(new Rect(0, 0, maskWidth, maskHeight), paint);
        super.onDraw(canvas);
    }


    @SuppressLint("NewApi")
    public void revealColor(int callbackX, int callbackY, final int color, int endRadiusDp, long duration, final Animator.AnimatorListener listener) {
        // A request for the colour already shown does nothing. concealWithColor sets currentColor
        // to 0, so the next reveal runs unless its colour is 0.
        if (color != currentColor) {
            currentColor = color;

            // Cancelling stops the running scale, so the new animation starts from the scale that
            // positionCircle sets.
            if (revealAnimator != null) {
                revealAnimator.cancel();
            }

            circleDrawable.getPaint().setColor(color);
            circleView.setVisibility(View.VISIBLE);

            // The start diameter is twice endRadiusDp over the oval's height. A radius of 20 with
            // a 400-pixel oval gives a scale of 0.1.
            float startScale = (endRadiusDp * 2.0f) / circleView.getHeight();
            // calcRevealScale returns 0.5 to 1, so the end scale is between 4 and 8 times the
            // oval's size.
            float endScale = calcRevealScale(callbackX, callbackY) * 8f;
            positionCircle(circleView, callbackX, callbackY, startScale);

            revealAnimator = circleView.animate()
                    .scaleX(endScale)
                    .scaleY(endScale)
                    .setDuration(duration)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public void onAnimationStart(Animator animator) {
                            if (listener != null) {
                                listener.onAnimationStart(animator);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The colour becomes the container background only on a normal end; a
                            // cancelled reveal leaves the old background in place.
                            RevealColorView.this.setBackgroundColor(color);
                            circleView.setVisibility(View.INVISIBLE);

                            if (listener != null) {
                                listener.onAnimationEnd(animator);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            if (listener != null) {
                                listener.onAnimationCancel(animator);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                            if (listener != null) {
                                listener.onAnimationRepeat(animator);
                            }
                        }
                    });
            configureAnimator(revealAnimator, 0);
            revealAnimator.start();
        }
    }

    public void concealWithColor(int callbackX, int callbackY, final int color, final int fromRadiusDp, long duration, final Animator.AnimatorListener listener) {
        // Clearing currentColor makes sure a following revealColor is not skipped as a repeat.
        currentColor = 0;
        if (revealAnimator != null) {
            revealAnimator.cancel();
        }

        circleView.setVisibility(View.VISIBLE);
        // The background changes first, so the oval, still painted with the last reveal colour,
        // shrinks away over the new colour.
        this.setBackgroundColor(color);

        float startScale = calcRevealScale(callbackX, callbackY) * 8.0f;
        // The oval is measured square, so dividing by its width gives the same scale as
        // revealColor's use of height.
        float endScale = (fromRadiusDp * 2.0f) / circleView.getWidth();
        positionCircle(circleView, callbackX, callbackY, startScale);

        revealAnimator = circleView.animate()
                .scaleX(endScale)
                .scaleY(endScale)
                .setDuration(duration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (listener != null) {
                            listener.onAnimationStart(animator);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        circleView.setVisibility(View.INVISIBLE);
                        if (listener != null) {
                            listener.onAnimationEnd(animator);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        if (listener != null) {
                            listener.onAnimationCancel(animator);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        if (listener != null) {
                            listener.onAnimationRepeat(animator);
                        }
                    }
                });
        configureAnimator(revealAnimator, 2);
        revealAnimator.start();
    }

    public ViewPropertyAnimator configureAnimator(ViewPropertyAnimator animator, int mode) {
        // On API 16 and above, withLayer renders the oval on a hardware layer for the length of
        // the animation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            animator.withLayer();
        }

        animator.setInterpolator(Interpolators.getInterpolator());

        return animator;
    }


    /**
     * Since the oval sits at (0,0), translating by half its size puts its centre on (x, y), and
     * the centred pivot keeps it there while it scales. A 400-pixel oval at (100, 300) is
     * translated by (-100, 100).
     */
    private void positionCircle(View circle, int x, int y, float scale) {
        int circleRadiusHalf = circle.getWidth() / 2;
        int circleHeightHalf = circle.getHeight() / 2;
        circle.setTranslationX(x - circleRadiusHalf);
        circle.setTranslationY(y - circleHeightHalf);
        circle.setPivotX(circleRadiusHalf);
        circle.setPivotY(circleHeightHalf);
        circle.setScaleX(scale);
        circle.setScaleY(scale);
    }

    //calculates how much to scale the circle path
    //so it doesn't leave empty spaces in final result
    private float calcRevealScale(int revealEpiX, int revealOriginY) {
        // Divides the distance from the view centre to the point by the half-diagonal and maps it
        // into 0.5..1. For a 600x800 view the half-diagonal is 500: the centre gives 0.5 and the
        // corner (0,0) gives 500/500*0.5 + 0.5 = 1.
        float w = getWidth() / 2f;
        float h = getHeight() / 2f;

        float maxLen = (float) Math.sqrt(w * w + h * h);
        float xDiff = w - revealEpiX;
        float yDiff = h - revealOriginY;
        float len = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
        return len / maxLen * 0.5f + 0.5f;
    }


}
