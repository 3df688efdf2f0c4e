package unnamed;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the scene list; the home screen sets its add and remove durations.
 */
public class SceneItemAnimator extends DefaultItemAnimator {
}
