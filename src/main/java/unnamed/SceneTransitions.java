/*
 * Animates scene cards in a list: it expands one to fill the screen below the status bar while
 * scrolling it up to the toolbar, collapses it back, slides the toolbar and a view group in and
 * out, and grows or shrinks selected cards. expandScene records the card's starting height and
 * screen position in static fields that collapseScene later reads, so a collapse is only
 * meaningful after an expand. Each expand or collapse runs three 400 ms animators together, then
 * slides the group out or back in with the caller's listener. The static animating flag lets only
 * one animateHeight run at a time.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.evlaria.home.R;

public class SceneTransitions {

    /**
     * Height and screen y recorded by expandScene and restored by collapseScene.
     */
    private static int viewHeight;
    private static int viewStartY;
    /**
     * Last animated scroll value; each frame scrolls the list by the difference from it.
     */
    private static int scrollOffset;
    /**
     * The toolbar's screen y, measured once by getToolbarY and reused for every later call.
     */
    private static int toolbarY;
    /**
     * Shared by all views: while true, animateHeight ignores new requests.
     */
    private static boolean animating = false;

    public static void expandScene(final View scene, final Toolbar toolbar, final RecyclerView recyclerView, final ViewGroup group, Context context, final AnimatorListenerAdapter animatorListener) {
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        final ViewGroup.LayoutParams layoutParams = scene.getLayoutParams();
        // Captured before the expansion so collapseScene can return to it.
        viewHeight = layoutParams.height;
        // For example, a 1920-pixel screen with a 72-pixel status bar expands the scene to 1848
        // pixels.
        int maxHeight = ScreenMetrics.screenHeight - AndroidUtils.getStatusBarHeight(context);
        ValueAnimator expandAnimation = ValueAnimator.ofInt(viewHeight, maxHeight);
        expandAnimation.setDuration(400);
        expandAnimation.setInterpolator(interpolator);
        expandAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();

                // update layout params
                layoutParams.height = animatedValue;
                scene.setLayoutParams(layoutParams);
            }
        });

        // remember the view's start position as the scroll offset
        int[] values = new int[2];
        scene.getLocationOnScreen(values);
        viewStartY = values[1];
        // Starting scrollOffset at the card's own y makes the first frame's delta zero.
        scrollOffset = viewStartY;

        // This local value is the same one getToolbarY caches in the static toolbarY field.
        int toolbarY = getToolbarY(toolbar);
        ValueAnimator scrollAnimation = ValueAnimator.ofInt(viewStartY, toolbarY);
        scrollAnimation.setDuration(400);
        scrollAnimation.setInterpolator(interpolator);
        scrollAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // scroll to animated value
                int animatedValue = (Integer)animation.getAnimatedValue();
                // Each frame scrolls only the change since the previous frame. With the card at y
                // 800 and the toolbar at 56, frames 800, 700 and 56 scroll by 0, 100 and 644,
                // moving the list up 744 pixels in total, so the card ends level with the toolbar.
                int yOffset = scrollOffset - animatedValue;
                scrollOffset = animatedValue;
                recyclerView.scrollBy(0, yOffset);
            }
        });

        final View text = scene.findViewById(R.id.iv_scene_logo);
        // The logo is scaled when it is visible; when it is GONE, the custom scene name is scaled
        // instead.
        final View view = text.getVisibility() == View.GONE
                ? scene.findViewById(R.id.ftv_custom_scene_name)
                : text;

        ValueAnimator scaleAnimation = ValueAnimator.ofFloat(.75f, 1f);
        scaleAnimation.setDuration(400);
        scaleAnimation.setInterpolator(interpolator);
        scaleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (Float)animation.getAnimatedValue();
                view.setScaleX(animatedValue);
                view.setScaleY(animatedValue);
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.playTogether(expandAnimation, scrollAnimation, scaleAnimation);
        // The group starts sliding out only after all three animators end, and the caller's
        // listener is attached to that slide, not to this set.
        set.addListener(new AnimatorListenerAdapter() {
            // slide the group out when animation completes
            public void onAnimationEnd(Animator animation) {
                slideGroupOut(group, animatorListener);
            }
        });
        set.start();
    }

    public static void collapseScene(final View scene, final Toolbar toolbar, final RecyclerView recyclerView, final ViewGroup group, Context context, final AnimatorListenerAdapter animatorListener) {
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        final ViewGroup.LayoutParams layoutParams = scene.getLayoutParams();
        // Runs from the full height back to the viewHeight saved by the last expandScene.
        ValueAnimator collapseAnimation = ValueAnimator.ofInt(ScreenMetrics.screenHeight - AndroidUtils.getStatusBarHeight(context), viewHeight);
        collapseAnimation.setDuration(400);
        collapseAnimation.setInterpolator(interpolator);
        collapseAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer)animation.getAnimatedValue();
                layoutParams.height = animatedValue;
                scene.setLayoutParams(layoutParams);
            }
        });

        // set scroll offset to toolbar
        scrollOffset = getToolbarY(toolbar);
        // Running from the toolbar back to viewStartY yields negative deltas, so scrollBy moves
        // the list down by the same total the expansion moved it up.
        ValueAnimator scrollAnimation = ValueAnimator.ofInt(scrollOffset, viewStartY);
        scrollAnimation.setDuration(400);
        scrollAnimation.setInterpolator(interpolator);
        scrollAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer)animation.getAnimatedValue();
                int yOffset = scrollOffset - animatedValue;

                scrollOffset = animatedValue;
                recyclerView.scrollBy(0, yOffset);
            }
        });

        final View text = scene.findViewById(R.id.iv_scene_logo);
        final View view = text.getVisibility() == View.GONE
                ? scene.findViewById(R.id.ftv_custom_scene_name)
                : text;

        ValueAnimator scaleAnimation = ValueAnimator.ofFloat(1f, .75f);
        scaleAnimation.setDuration(400);
        scaleAnimation.setInterpolator(interpolator);
        scaleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (Float)animation.getAnimatedValue();
                view.setScaleX(animatedValue);
                view.setScaleY(animatedValue);
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.playTogether(collapseAnimation, scrollAnimation, scaleAnimation);
        set.addListener(new AnimatorListenerAdapter() {
            // slide the group back in when animation completes
            public void onAnimationEnd(Animator animation) {
                slideGroupIn(group, animatorListener);
            }
        });
        set.start();
    }

    /**
     * The position is read only while the cached value is 0, so the first toolbar passed in fixes
     * the value for all later calls; a reading of 0 is measured again next time.
     */
    private static int getToolbarY(Toolbar toolbar) {
        if (toolbarY == 0) {
            int[] values = new int[2];
            toolbar.getLocationOnScreen(values);
            toolbarY = values[1];
        }
        return toolbarY;
    }

    public static void showBars(Toolbar toolbar, ViewGroup group, Context context) {
        slideToolbarIn(toolbar, context);
        slideGroupIn(group, null);
    }

    private static void slideToolbarIn(Toolbar toolbar, Context context) {
        // The toolbar is first placed one action bar height above its resting place, then animated
        // down to 0 over 300 ms.
        float offset = -AndroidUtils.getActionBarHeight(context);
        toolbar.setTranslationY(offset);
        toolbar.animate()
                .translationY(0f)
                .setDuration(300)
                .start();
    }

    private static void slideGroupIn(ViewGroup group, final AnimatorListenerAdapter animatorListener) {
        // A measure spec of 0 is UNSPECIFIED with size 0, so the measured height is the group's
        // unconstrained height, which is used as the distance to travel.
        group.measure(0, 0);
        group.setTranslationY(group.getMeasuredHeight());
        // Starting one full height below its place, the group rises over 300 ms with a light
        // overshoot. Setting the listener, even to null from showBars, replaces any listener left
        // on the view's animator by an earlier slide.
        group.animate()
                .translationY(0f)
                .setInterpolator(new OvershootInterpolator(1))
                .setListener(animatorListener)
                .setDuration(300)
                .start();
    }

    public static void hideBars(Toolbar toolbar, ViewGroup group, Context context, final AnimatorListenerAdapter animatorListener) {

        slideToolbarOut(toolbar, context);

        slideGroupOut(group, animatorListener);

    }

    private static void slideToolbarOut(Toolbar toolbar, Context context) {
        // Slides up by the action bar height, the reverse of slideToolbarIn, over a shorter 200
        // ms.
        float offset = -AndroidUtils.getActionBarHeight(context);
        toolbar.animate()
                .translationY(offset)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(200)
                .start();
    }

    private static void slideGroupOut(ViewGroup group, AnimatorListenerAdapter animatorListener) {
        group.measure(0, 0);
        // The group moves down by its own unconstrained height over 200 ms, accelerating as it
        // goes.
        float offset = group.getMeasuredHeight();
        group.animate()
                .translationY(offset)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(200)
                .setListener(animatorListener)
                .start();
    }

    public static void updateSelection(View view, boolean selected, Context context) {

        // Nothing happens when the view or either child is missing.
        if (view != null) {
            CardView cardViewBg = (CardView) view.findViewById(R.id.cv_scene_item_container);
            TextView tvSelected = (TextView) view.findViewById(R.id.tv_selected);

            if (cardViewBg != null && tvSelected != null) {
                animateSelection(cardViewBg, tvSelected, selected, context);
            }
        }
    }


    public static void animateSelection(final CardView cardViewBg, final TextView tvSelected, boolean selected, final Context context) {
        final int height = (int) context.getResources().getDimension(R.dimen.multi_scene_bg_height);
        final int heightSelected = (int) context.getResources().getDimension(R.dimen.multi_scene_bg_height_selected);
        final ViewGroup.LayoutParams params = cardViewBg.getLayoutParams();

        if (selected) {
            // Animating only from the exact resting height makes repeated calls with the same
            // state do nothing, and a card caught mid-animation matches neither height and is left
            // as it is.
            if (params.height == height) {
                ValueAnimator valueAnimator = ValueAnimator.ofInt(height, heightSelected);
                valueAnimator.setDuration(100);
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {

                        final int val = (Integer) animation.getAnimatedValue();
                        params.height = val;
                        cardViewBg.setLayoutParams(params);
                        // Elevation and the selected label appear only on the frame that reaches
                        // the full selected height.
                        if (val == heightSelected) {
                            cardViewBg.setCardElevation(context.getResources().getDimension(R.dimen.default_elevation));
                            tvSelected.setVisibility(View.VISIBLE);
                        }
                    }
                });

                valueAnimator.start();
            }
        } else {
            if (params.height == heightSelected) {
                // When deselecting, the label and elevation are removed at once, before the shrink
                // starts.
                tvSelected.setVisibility(View.GONE);
                cardViewBg.setCardElevation(0);
                ValueAnimator valueAnimator = ValueAnimator.ofInt(heightSelected, height);
                valueAnimator.setDuration(100);
                valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    public void onAnimationUpdate(ValueAnimator animation) {

                        final int val = (Integer) animation.getAnimatedValue();
                        params.height = val;
                        cardViewBg.setLayoutParams(params);
                    }
                });
                valueAnimator.start();
            }
        }
    }

    public static void animateHeight(final View view, int start, int end, int duration, AnimatorListenerAdapter listener) {
        // Calls made while a height animation is running are ignored, and their listener never
        // fires.
        if (!animating) {

            final ViewGroup.LayoutParams params = view.getLayoutParams();

            ValueAnimator animator = ValueAnimator.ofInt(start, end);
            animator.setDuration(duration);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                public void onAnimationUpdate(ValueAnimator animation) {

                    final int val = (Integer) animation.getAnimatedValue();
                    params.height = val;
                    view.setLayoutParams(params);
                    // The flag is set from the update listener and cleared when the animation
                    // ends.
                    animating = true;
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                }
            });
            // The caller's listener is added after the one that clears the flag, so the flag is
            // already clear when it runs on end.
            animator.addListener(listener);
            animator.start();
        }
    }

}
