/*
 * Combines an animated circle view with a blurring overlay, both inflated from one layout, and
 * forwards color, light-show and animation calls to the circle view. Each time the circle view
 * finishes a frame it calls onBlurUpdate, which redraws the overlay so the blur follows the moving
 * circles.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlaria.home.R;

import java.util.List;

public class CustomSceneView extends RelativeLayout implements MovementView.BlurListener {

    private MovementView movementView;
    private BlurringView blurringView;

    public CustomSceneView(Context context) {
        this(context, null);
    }

    public CustomSceneView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSceneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_custom_scene, this, true);
        movementView = (MovementView) findViewById(R.id.mv_color_circle);

        // Outside the layout editor only; in the editor preview the overlay is never told to
        // redraw.
        if (!isInEditMode()) {
            movementView.setBlurListener(this);
        }

        blurringView = (BlurringView) findViewById(R.id.blurring_view);
        // The overlay samples the circle view, so both views must be found before they are linked.
        blurringView.setBlurredView(movementView);
    }

    public void setColorList(List<Integer> colorList) {
        movementView.setColorList(colorList);
    }

    public void setColorListAt(List<Integer> colorList, int index) {
        movementView.setColorListAt(colorList, index);
    }

    public void hideBlurring() {
        blurringView.setVisibility(View.GONE);
    }

    public void setLightShow(boolean enabled) {
        movementView.setLightShow(enabled);
    }

    public void setCircleColorAt(int index) {
        movementView.setCircleColorAt(index);
    }

    /**
     * Despite the name, this restores the first selected color, and only while the light show is
     * on.
     */
    public void resetCircleColor() {
        movementView.setDefaultCircleColor();
    }

    public void startAnimation() {
        movementView.startAnimation();
    }

    /**
     * Called from the circle view's onDraw after the circles are painted, so the overlay re-blurs
     * the new frame.
     */
    @Override
    public void onBlurUpdate() {
        blurringView.invalidate();
    }
}
