/*
 * Returns a view to a neutral drawing state: full opacity, unit scale, no translation or rotation,
 * pivot at the centre of its measured size, and no interpolator on its animator. Before the view
 * is measured, the pivot lands at 0, 0.
 */
package unnamed;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class ViewResetHelper {
    public static void resetViewState(final View view) {
        ViewCompat.setAlpha(view, 1f);
        ViewCompat.setScaleY(view, 1f);
        ViewCompat.setScaleX(view, 1f);
        ViewCompat.setTranslationY(view, 0f);
        ViewCompat.setTranslationX(view, 0f);
        ViewCompat.setRotation(view, 0f);
        ViewCompat.setRotationY(view, 0f);
        ViewCompat.setRotationX(view, 0f);
        view.setPivotY(view.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);
        ViewCompat.animate(view).setInterpolator(null);
    }
}
